/*
 * Lists a set of merchants supplied by the caller and opens a merchant's detail screen when its
 * row is tapped. The caller must pass the list through setMerchants before the view is created,
 * because onCreateView hands it straight to the adapter. Analytics are logged on resume only while
 * the fragment is marked visible to the user. setUserVisibleHint re-runs onResume when the
 * fragment becomes visible after it has already resumed, so a page that turns visible later is
 * still logged once it is shown.
 */
package lk.dialog.ewallet.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;

import java.util.List;

import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.adapter.MerchantAdapter;
import lk.dialog.ewallet.model.Merchant;

public class MerchantResultFragment extends Fragment implements AdapterView.OnItemClickListener {

    private ListView listView;
    /**
     * Package-private and filled by setMerchants; it is read once in onCreateView.
     */
    List<Merchant> merchants;

    private void setupToolbar(RelativeLayout toolbar, String title, int drawable) {

        //Title
        TextView tvTitleBar = (TextView) toolbar.findViewById(R.id.tvTitle);
        tvTitleBar.setText(title);

        //Image
        ImageView imageView = (ImageView) toolbar.findViewById(R.id.ivImage);
        imageView.setBackgroundResource(drawable);

        //Back Button
        RelativeLayout back = (RelativeLayout) toolbar.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skips logging while the fragment is resumed but not shown; setUserVisibleHint triggers
        // the log later when it becomes visible.
        if(!getUserVisibleHint()) return;

        AppEventsLogger.newLogger(this.getActivity()).logEvent(MerchantResultFragment.class.getSimpleName());
        MainApplication.getInstance().trackScreen(MerchantResultFragment.class.getSimpleName());

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                  ViewGroup container,
                  Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_merchant_result, container, false);

        RelativeLayout toolbar = (RelativeLayout) rootView.findViewById(R.id.toolbar);
        setupToolbar(toolbar, getString(R.string.merchant_results), R.drawable.ic_merchant_bar);

        listView = (ListView) rootView.findViewById(R.id.listView);

        MainApplication mainApplication = (MainApplication) getActivity().getApplication();
        showMerchants(merchants);

        return rootView;
    }

    /**
     * Needs listView, so it works only after onCreateView. Each call installs a new adapter over
     * the given list.
     */
    public void showMerchants(List<Merchant> merchants) {
        MerchantAdapter adapter = new MerchantAdapter(getActivity(), merchants);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    public void setMerchants(List<Merchant> merchants) {
        this.merchants = merchants;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The isResumed check keeps this from logging before the fragment has resumed; in that
        // case onResume logs on its own.
        if(isVisibleToUser && isResumed()) {
            onResume();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads the row from the adapter rather than the field, so it matches whatever list
        // showMerchants last installed.
        Merchant merchant = (Merchant) parent.getAdapter().getItem(position);

        MerchantViewFragment merchantViewFragment = new MerchantViewFragment();
        merchantViewFragment.setMerchant(merchant);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Added to the back stack so the detail screen's back action returns to this list.
        transaction.replace(R.id.fragmentHolder, merchantViewFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

}
