/*
 * Shows a PDF loaded from the app's assets under a toolbar whose back button pops the fragment
 * back stack. The asset path must be given through setPdfPath before the view is created, because
 * onCreateView reads it only once. After loading, the document is scaled to the view's width, and
 * swiping through pages is enabled.
 */
package lk.dialog.ewallet.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;

import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.R;

public class TermsFragment extends Fragment {

    private String pdfPath = "";
    private PDFView pdfView;

    private void setupToolbar(RelativeLayout toolbar, String title, int icon) {
        ((TextView) toolbar.findViewById(R.id.tvTitle)).setText(title);
        ((ImageView) toolbar.findViewById(R.id.ivImage)).setBackgroundResource(icon);

        ((RelativeLayout) toolbar.findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        com.facebook.appevents.AppEventsLogger.newLogger(getActivity()).logEvent(TermsFragment.class.getSimpleName());
        MainApplication.getInstance().trackScreen(TermsFragment.class.getSimpleName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_terms, container, false);
        setupToolbar((RelativeLayout) view.findViewById(R.id.toolbar), getString(R.string.terms_and_conditons), R.drawable.ic_terms_bar);

        pdfView = (PDFView) view.findViewById(R.id.pdfView);
        // The path is resolved against the app's assets folder, not the file system.
        PDFView.Configurator pdfViewerConfigurator = pdfView.fromAsset(pdfPath);
        pdfViewerConfigurator.enableSwipe(true);
        pdfViewerConfigurator.onLoad(new com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener() {
            @Override
            public void loadComplete(int page) {
                // Runs after the document has loaded, when the page sizes needed for fitting are
                // known.
                pdfView.fitToWidth();
            }
        });
        pdfViewerConfigurator.load();

        return view;
    }

    /**
     * Takes effect only if called before onCreateView, since the path is not read again after
     * that.
     */
    public void setPdfPath(String pdfPath) {
        this.pdfPath = pdfPath;
    }
}
