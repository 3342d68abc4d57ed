/*
 * Shows one Merchant's name, address, contact and transaction-type labels under a toolbar whose
 * back area pops the back stack. The caller hands the merchant in through setMerchant before the
 * view exists, and onCreateView copies it into the fields once. As on the search screen, onPause
 * hides four animated containers and onResume fades them back in with staggered delays.
 */
package lk.dialog.ewallet.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.appevents.AppEventsLogger;

import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.model.Merchant;

/**
 * Merchant viewing related operations
 */
public class MerchantViewFragment extends Fragment {

    /**
     * Must be set through setMerchant before the view is created. onCreateView reads it once, so a later
     * call does not refresh the fields. When it is null the fields stay empty and the list gets no
     * adapter.
     */
    private Merchant merchant;
    /**
     * Bound in onCreateView; they show only what the merchant held when the view was built.
     */
    private EditText nameInput, addressInput, contactInput;
    private ListView transactionTypeList;

    /**
     * Sets the Merchant object which has retrieved in the response
     * @param merchant object
     */
    public void setMerchant(Merchant merchant) {
        this.merchant = merchant;
    }

    /**
     * Fills the toolbar of the activity
     * @param toolbarLayout toolbar layout
     * @param title text title to show
     * @param res image resource
     */
    private void setupToolbar(RelativeLayout toolbarLayout, String title, int res) {
        // Sets the title and icon, and the back area pops the fragment manager's back stack to the
        // screen that pushed this one.
        TextView txtTitle = (TextView) toolbarLayout.findViewById(R.id.tvTitle);
        txtTitle.setText(title);

        ImageView img = (ImageView) toolbarLayout.findViewById(R.id.ivImage);
        img.setBackgroundResource(res);

        RelativeLayout back = (RelativeLayout) toolbarLayout.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides all four containers so the staggered fade in onResume() replays each time.
        hideAnimationContainers();
    }

    /**
     * Starts the fade-in, then reports the screen under the class's simple name to both the
     * app-events logger and the application tracker.
     */
    @Override
    public void onResume() {
        super.onResume();
        startAnimations();

        AppEventsLogger.newLogger(getActivity()).logEvent(MerchantViewFragment.class.getSimpleName());
        MainApplication.getInstance().trackScreen(MerchantViewFragment.class.getSimpleName());
    }
    
    /**
     * The adapter wraps the merchant's transaction-type list with the simple_adapter row, one row
     * per label; an empty list gives an empty ListView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_merchant_view, container, false);

        RelativeLayout toolbar = (RelativeLayout) view.findViewById(R.id.toolbar);
        setupToolbar(toolbar, getString(R.string.merchant_details), R.drawable.ic_merchant_bar);

        nameInput = (EditText) view.findViewById(R.id.etName);
        addressInput = (EditText) view.findViewById(R.id.etAddress);
        contactInput = (EditText) view.findViewById(R.id.etContact);
        transactionTypeList = (ListView) view.findViewById(R.id.listView);

        if (merchant != null) {
            nameInput.setText(merchant.getName());
            addressInput.setText(merchant.getAddress());
            contactInput.setText(merchant.getContact());
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(),
                    R.layout.simple_adapter, merchant.getTransactionTypes());
            transactionTypeList.setAdapter(arrayAdapter);

            // Each label is also written to the debug log under the tag walletdev.
            for (String transactionType : merchant.getTransactionTypes()) {
                Log.d("walletdev", transactionType);
            }
        }
        return view;
    }

    // Delay Animation
    private void startAnimations() {
        // Every runnable first checks getView(): if the view is gone when a delay ends, as after
        // leaving the screen within 410 ms, it returns without touching a missing view. Containers
        // 1 to 4 appear at 110, 210, 310 and 410 ms, each fading in over 500 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getView() == null) return;
                LinearLayout container = (LinearLayout) getView().findViewById(R.id.anim_container1);
                container.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(500).playOn(container);
            }
        }, 110);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getView() == null) return;
                LinearLayout container = (LinearLayout) getView().findViewById(R.id.anim_container2);
                container.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(500).playOn(container);
            }
        }, 210);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getView() == null) return;
                LinearLayout container = (LinearLayout) getView().findViewById(R.id.anim_container3);
                container.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(500).playOn(container);
            }
        }, 310);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getView() == null) return;
                LinearLayout container = (LinearLayout) getView().findViewById(R.id.anim_container4);
                container.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(500).playOn(container);
            }
        }, 410);
    }

    // Hide the animated views
    private void hideAnimationContainers() {
        // Runs from onPause while the view still exists. INVISIBLE keeps each container's layout
        // space, so nothing shifts when they fade back in.
        getView().findViewById(R.id.anim_container1).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.anim_container2).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.anim_container3).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.anim_container4).setVisibility(View.INVISIBLE);
    }
}
