package lk.dialog.ewallet.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.model.Banner;
import lk.dialog.ewallet.util.DialogUtils;
import lk.dialog.ewallet.util.DisplayOptions;
import lk.dialog.ewallet.util.PreloaderDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemittanceFragment extends android.support.v4.app.g {

    private ProgressDialog progressDialog;
    private LinearLayout moneyGramLayout;
    private LinearLayout payoneerLayout;

    private LinearLayout bannersLayout;
    private ImageView bannerImage;
    private List<Banner> banners;
    /**
     * Starts at -1 so that the first showNextBanner call shows index 0.
     */
    private int currentBannerIndex = -1;
    private Timer bannerTimer;

    @Override
    public void S() {
        super.S();
        // Stopping here prevents timer ticks from updating views while rotation is not wanted.
        this.stopBannerRotation();
    }

    @Override
    public void T() {
        super.T();
        // Tracking and banner rotation run only when C() returns true.
        if (C()) {
            com.facebook.c0.g.b(f()).a(RemittanceFragment.class.getSimpleName());
            MainApplication.getInstance().trackScreen(RemittanceFragment.class.getSimpleName());
            startBannerRotation();
        }

    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainApplication app = (MainApplication) f().getApplication();
        this.progressDialog = new PreloaderDialog(f());
        View view = inflater.inflate(R.layout.fragment_remittance, container, false);
        RelativeLayout toolbar = (RelativeLayout) view.findViewById(R.id.toolbar);
        this.setupToolbar(toolbar, d(R.string.remittance), R.drawable.ic_remittance);
        this.moneyGramLayout = (LinearLayout) view.findViewById(R.id.linearLayoutMoneyGram);
        this.payoneerLayout = (LinearLayout) view.findViewById(R.id.linearLayoutPayoneer);

        this.bannersLayout = (LinearLayout) view.findViewById(R.id.layoutBanners);
        this.bannerImage = (ImageView) view.findViewById(R.id.imageViewBanner);

        this.moneyGramLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                MoneyGramFragment fragment = new MoneyGramFragment();
                android.support.v4.app.r transaction = r().a();
                // Replaces within the parent container of this fragment's own root view, and adds
                // to the back stack.
                transaction.a(((ViewGroup) D().getParent()).getId(), fragment);
                transaction.a((String) null);
                transaction.a();

            }
        });

        this.payoneerLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checkPayoneerStatus();
            }
        });
        this.loadBanners();
        return view;
    }

    private void setupToolbar(RelativeLayout toolbar, String title, int icon) {
        ((TextView) toolbar.findViewById(R.id.tvTitle)).setText(title);
        ((ImageView) toolbar.findViewById(R.id.ivImage)).setBackgroundResource(icon);
        ((RelativeLayout) toolbar.findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                RemittanceFragment.this.r().e();
            }
        });
    }

    private void checkPayoneerStatus() {

        try {
            b.a.a.a.d_2 apiRequest = new b.a.a.a.d_2("https://api.wallet.example/api/v3/customer/accounts/payoneer/status", b.a.a.a.d_2.b_2.GET);
            apiRequest.a(new b.a.a.a.c_2("X-Service", "Middleware"));
            b.a.a.a.f apiTask = new b.a.a.a.f(f(), apiRequest, new b.a.a.a.i.a_2() {
                @Override
                public void a(b.a.a.a.e_2 response) {
                    RemittanceFragment.this.handlePayoneerStatus(response);
                }
            });
            // Shown just before the request starts. handlePayoneerStatus dismisses it first,
            // whatever the outcome.
            this.progressDialog.show();
            apiTask.b();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handlePayoneerStatus(b.a.a.a.e_2 response) {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }

        if (response.g()) {
            try {
                JSONObject jsonRoot = new JSONObject(response.c()).getJSONObject("result").getJSONObject("data");
                String mStatus = jsonRoot.getString("status");

                // Compared without regard to case. Any other status offers the link dialog instead
                // of opening the Payoneer view.
                if (mStatus.equalsIgnoreCase("ACTIVE")) {
                    openPayoneerFragment();
                    return;
                } else {
                    DialogUtils.showActionDialog(f(), false, d(R.string.link_payoneer), d(R.string.payoneer_link_msg), d(R.string.link), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                Intent i = new Intent("android.intent.action.VIEW");
                                i.setData(Uri.parse("https://registration.partner.example/registration/main"));
                                // An exception from starting the browser is swallowed, so the
                                // dialog click does nothing.
                                RemittanceFragment.this.a(i);
                            } catch (Exception e) {
                            }
                        }
                    });
                    return;
                }
            } catch (JSONException e) {
            }
        } else if (response.d() == 401) {
            MainApplication.getInstance().handleUnauthorized(f());
            return;
        }

        DialogUtils.showErrorMessage(f(), d(R.string.ez_cash_service_error));
    }

    private void openPayoneerFragment() {
        PayoneerFragment fragment = new PayoneerFragment();
        android.support.v4.app.r transaction = r().a();
        transaction.a(((ViewGroup) D().getParent()).getId(), fragment);
        transaction.a((String) null);
        transaction.a();
    }

    public void loadBanners() {
        try {
            b.a.a.a.d_2 apiRequest = new b.a.a.a.d_2("https://api.wallet.example/api/v3/getRemittanceBanners", b.a.a.a.d_2.b_2.GET);
            b.a.a.a.f apiTask = new b.a.a.a.f(f(), apiRequest, new b.a.a.a.i.a_2() {
                @Override
                public void a(b.a.a.a.e_2 response) {
                    RemittanceFragment.this.handleBannersResponse(response);
                }
            });
            apiRequest.a(86400000);
            apiTask.b();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-401 failure or a parse error shows nothing. The banner area stays in whatever state it
     * had.
     */
    private void handleBannersResponse(b.a.a.a.e_2 response) {
        if (response.g()) {
            try {
                JSONArray jsonRoot = new JSONObject(response.c()).getJSONArray("remittance_banners");

                int count = jsonRoot.length();
                // The list is replaced before parsing. If one item fails, the items parsed so far
                // are kept, but rotation is not started.
                this.banners = new ArrayList<Banner>();

                for (int i = 0; i < count; i++) {
                    Banner banner = new Banner();
                    //parse the JSON and map it to banner object
                    JSONObject jo = jsonRoot.getJSONObject(i);
                    banner.setName(jo.getString("name"));
                    banner.setStatus(jo.getInt("status"));
                    banner.setImageUrl(jo.getString("image_url"));
                    this.banners.add(banner);
                }
                // An empty array starts no rotation, which also avoids reloading from
                // startBannerRotation again.
                if (banners != null && banners.size() > 0) {
                    this.startBannerRotation();
                }
            } catch (Exception e) {
            }
        } else {
            if (response.d() == 401) {
                MainApplication.getInstance().handleUnauthorized(f());
            }
        }
    }

    @Override
    public void i(boolean isVisibleToUser) {
        super.i(isVisibleToUser);
        // When the fragment becomes visible to the user and L() holds, T() is rerun so tracking
        // and rotation restart.
        if (isVisibleToUser && L()) {
            this.T();
        }
    }

    private void startBannerRotation() {
        // Cancelling first means repeated calls never leave two timers ticking.
        this.stopBannerRotation();
        if (this.banners != null && this.banners.size() > 0) {
            this.bannerTimer = new Timer();
            // The first banner appears after 300 ms, then the next one every 5000 ms at a fixed
            // rate.
            this.bannerTimer.scheduleAtFixedRate(new BannerTask(), 300, 5000);
        } else {
            // With no banners yet, a load is triggered instead. A non-empty response calls back
            // into this method.
            this.loadBanners();
        }
    }

    private void stopBannerRotation() {
        // Works when no timer exists: the exception from a null bannerTimer is swallowed.
        try {
            this.bannerTimer.cancel();
            this.bannerTimer.purge();
        } catch (Exception e) {
        }
        this.bannerTimer = null;
    }

    private void showNextBanner() {

        if (this.banners != null && this.banners.size() > 0) {

            this.currentBannerIndex++;

            // Wraps around, so with 3 banners the index runs 0, 1, 2, 0.
            if (this.currentBannerIndex > (this.banners.size() - 1)) {
                this.currentBannerIndex = 0;
            }

            try {
                Banner banner = this.banners.get(this.currentBannerIndex);
                try {
                    // image_url is appended directly to the API host, so it is used as a path on
                    // that host.
                    String imageUrl = "https://api.wallet.example" + banner.getImageUrl();
                    b.c.a.b.d_2.b().a(imageUrl, this.bannerImage, DisplayOptions.defaultImageOptions);

                } catch (Exception e) {
                }

                // The banner area is made visible only once a banner has been picked. With no
                // banners it is GONE.
                this.bannersLayout.setVisibility(View.VISIBLE);
            } catch (Exception e) {
            }

        } else {
            this.bannersLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Timer tasks run on the timer's own thread, so the view update is posted to the UI thread.
     */
    private class BannerTask extends TimerTask {

        @Override
        public void run() {
            f().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    showNextBanner();
                }
            });
        }
    }

}
