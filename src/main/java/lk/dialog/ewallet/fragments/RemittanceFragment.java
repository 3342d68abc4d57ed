/*
 * Shows a remittance menu with two service entries and a rotating banner strip. Banners come from
 * a GET request and are parsed into a list. A Timer then fires every 5 s and hops to the UI thread
 * to show the next image in a cycle. Rotation starts on resume when the fragment is visible, or
 * when banners arrive while it is resumed, and it stops on pause. One entry opens the next screen
 * directly. The other first checks an account status behind a progress dialog, and either opens
 * its screen or offers a link to an external registration page.
 */
package lk.dialog.ewallet.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import network.http.client.core.ApiHeader;
import network.http.client.core.ApiRequest;
import network.http.client.core.ApiResponse;
import network.http.client.core.ApiTask;
import network.http.client.core.callback.ApiCallback;
import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.model.Banner;
import lk.dialog.ewallet.util.DialogUtils;
import lk.dialog.ewallet.util.DisplayOptions;
import lk.dialog.ewallet.util.PreloaderDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemittanceFragment extends Fragment {

    private ProgressDialog progressDialog;
    private LinearLayout moneyGramLayout;
    private LinearLayout payoneerLayout;

    private LinearLayout bannersLayout;
    private ImageView bannerImage;
    private List<Banner> banners;
    /**
     * Starts at -1 so that the first increment in showNextBanner selects index 0.
     */
    private int currentBannerIndex = -1;
    /**
     * Holds a timer only while rotation runs; stopBannerRotation resets it to null.
     */
    private Timer bannerTimer;

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling here stops ticks from posting banner changes while the fragment is paused.
        this.stopBannerRotation();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tracking and banner rotation run only when getUserVisibleHint() returns true.
        if (getUserVisibleHint()) {
            AppEventsLogger.newLogger(getActivity()).logEvent(RemittanceFragment.class.getSimpleName());
            MainApplication.getInstance().trackScreen(RemittanceFragment.class.getSimpleName());
            startBannerRotation();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainApplication app = (MainApplication) getActivity().getApplication();
        // Shown just before the status request runs and dismissed first thing in its handler.
        this.progressDialog = new PreloaderDialog(getActivity());
        View view = inflater.inflate(R.layout.fragment_remittance, container, false);
        RelativeLayout toolbar = (RelativeLayout) view.findViewById(R.id.toolbar);
        this.setupToolbar(toolbar, getString(R.string.remittance), R.drawable.ic_remittance);
        this.moneyGramLayout = (LinearLayout) view.findViewById(R.id.linearLayoutMoneyGram);
        this.payoneerLayout = (LinearLayout) view.findViewById(R.id.linearLayoutPayoneer);

        this.bannersLayout = (LinearLayout) view.findViewById(R.id.layoutBanners);
        this.bannerImage = (ImageView) view.findViewById(R.id.imageViewBanner);

        this.moneyGramLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                MoneyGramFragment fragment = new MoneyGramFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                // The new fragment replaces whatever the container holding this view shows, so it
                // takes this screen's place. commitAllowingStateLoss lets the commit go through
                // even after the activity's state has been saved.
                transaction.replace(((ViewGroup) getView().getParent()).getId(), fragment);
                transaction.addToBackStack(null);
                transaction.commitAllowingStateLoss();

            }
        });

        this.payoneerLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checkPayoneerStatus();
            }
        });
        // Banners are requested at view creation. startBannerRotation requests them again if the
        // list is still empty.
        this.loadBanners();
        return view;
    }

    private void setupToolbar(RelativeLayout toolbar, String title, int icon) {
        ((TextView) toolbar.findViewById(R.id.tvTitle)).setText(title);
        ((ImageView) toolbar.findViewById(R.id.ivImage)).setBackgroundResource(icon);
        ((RelativeLayout) toolbar.findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
    }

    private void checkPayoneerStatus() {

        try {
            ApiRequest apiRequest = new ApiRequest("https://api.wallet.example/api/v3/customer/accounts/payoneer/status", ApiRequest.HttpMethod.GET);
            apiRequest.addHeader(new ApiHeader("X-Service", "Middleware"));
            ApiTask apiTask = new ApiTask(getActivity(), apiRequest, new ApiCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    handlePayoneerStatus(response);
                }
            });
            this.progressDialog.show();
            apiTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The progress dialog is dismissed first on every path. In a successful response, an "ACTIVE"
     * status opens the account screen, and any other status offers the registration link. A JSON
     * failure falls through to the generic error. A 401 signs the user out, and any other HTTP
     * failure shows the generic error.
     */
    private void handlePayoneerStatus(ApiResponse response) {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }

        if (response.isSuccessful()) {
            try {
                JSONObject jsonRoot = new JSONObject(response.getBody()).getJSONObject("result").getJSONObject("data");
                String status = jsonRoot.getString("status");

                // The comparison ignores case, so "active" or "Active" also opens the screen.
                if (status.equalsIgnoreCase("ACTIVE")) {
                    openPayoneerFragment();
                    return;
                } else {
                    DialogUtils.showMessageDialog(getActivity(), false, getString(R.string.link_payoneer), getString(R.string.payoneer_link_msg), getString(R.string.link), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("https://registration.partner.example/registration/main"));
                                // startActivity throws when no app can handle the URL; the
                                // exception is swallowed, so the click does nothing.
                                startActivity(intent);
                            } catch (Exception e) {
                            }
                        }
                    });
                    return;
                }
            } catch (JSONException e) {
            }
        } else if (response.getStatusCode() == 401) {
            MainApplication.getInstance().handleUnauthorized(getActivity());
            return;
        }

        DialogUtils.showError(getActivity(), getString(R.string.ez_cash_service_error));
    }

    private void openPayoneerFragment() {
        PayoneerFragment fragment = new PayoneerFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(((ViewGroup) getView().getParent()).getId(), fragment);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    public void loadBanners() {
        try {
            ApiRequest apiRequest = new ApiRequest("https://api.wallet.example/api/v3/getRemittanceBanners", ApiRequest.HttpMethod.GET);
            ApiTask apiTask = new ApiTask(getActivity(), apiRequest, new ApiCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    handleBannersResponse(response);
                }
            });
            // Passes one day (DateUtils.DAY_IN_MILLIS, 86,400,000 ms) to setCacheDuration before
            // the task runs.
            apiRequest.setCacheDuration(DateUtils.DAY_IN_MILLIS);
            apiTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects a top-level "remittance_banners" array of objects with name, status and image_url. A
     * fresh list replaces the old one before parsing. If an element fails, the exception is
     * dropped and the list keeps the banners parsed so far. Rotation starts here only when the
     * fragment is resumed; otherwise the next onResume starts it.
     */
    private void handleBannersResponse(ApiResponse response) {
        if (response.isSuccessful()) {
            try {
                JSONArray jsonRoot = new JSONObject(response.getBody()).getJSONArray("remittance_banners");

                int count = jsonRoot.length();
                this.banners = new ArrayList<Banner>();

                for (int i = 0; i < count; i++) {
                    Banner banner = new Banner();
                    //parse the JSON and map it to banner object
                    JSONObject bannerObject = jsonRoot.getJSONObject(i);
                    banner.setName(bannerObject.getString("name"));
                    banner.setStatus(bannerObject.getInt("status"));
                    banner.setImageUrl(bannerObject.getString("image_url"));
                    this.banners.add(banner);
                }
                // An empty array starts no rotation, and the next startBannerRotation will request
                // banners again.
                if (banners != null && banners.size() > 0) {
                    if (isResumed()) {
                        this.startBannerRotation();
                    }
                }
            } catch (Exception e) {
            }
        } else {
            // Failures other than 401 are ignored, and the banner strip stays as it was.
            if (response.getStatusCode() == 401) {
                MainApplication.getInstance().handleUnauthorized(getActivity());
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When the fragment becomes visible to the user and isResumed() holds, onResume() is rerun so tracking
        // and rotation restart.
        if (isVisibleToUser && isResumed()) {
            // Calls onResume directly. Because startBannerRotation cancels any existing timer
            // first, this cannot leave two timers running.
            this.onResume();
        }
    }

    private void startBannerRotation() {
        // Cancelling first keeps at most one timer running, however often this is called.
        this.stopBannerRotation();
        if (this.banners != null && this.banners.size() > 0) {
            this.bannerTimer = new Timer();
            // Fixed-rate schedule: the first banner shows after 300 ms, then the next every 5000
            // ms.
            this.bannerTimer.scheduleAtFixedRate(new BannerTask(), 300, 5000);
        } else {
            // With no banners, they are requested again. The response handler starts rotation once
            // a non-empty list arrives while resumed.
            this.loadBanners();
        }
    }

    private void stopBannerRotation() {
        try {
            // Before the first start the timer is null; the resulting exception is caught, so stop
            // can be called at any point.
            this.bannerTimer.cancel();
            this.bannerTimer.purge();
        } catch (Exception e) {
        }
        this.bannerTimer = null;
    }

    /**
     * Advances the index cyclically. With 3 banners it goes -1 → 0 → 1 → 2 → 0.
     */
    private void showNextBanner() {

        if (this.banners != null && this.banners.size() > 0) {

            this.currentBannerIndex++;

            if (this.currentBannerIndex > (this.banners.size() - 1)) {
                this.currentBannerIndex = 0;
            }

            try {
                Banner banner = this.banners.get(this.currentBannerIndex);
                try {
                    // The banner's image_url is treated as a path and appended to the API host.
                    String imageUrl = "https://api.wallet.example" + banner.getImageUrl();
                    ImageLoader.getInstance().displayImage(imageUrl, this.bannerImage, DisplayOptions.default_image);

                } catch (Exception e) {
                }

                this.bannersLayout.setVisibility(View.VISIBLE);
            } catch (Exception e) {
            }

        } else {
            // An empty or absent list hides the whole strip.
            this.bannersLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Timer callbacks run on a background thread, so each tick posts showNextBanner to the UI
     * thread, where views may be changed.
     */
    private class BannerTask extends TimerTask {

        @Override
        public void run() {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    showNextBanner();
                }
            });
        }
    }

}
