/*
 * Shows promotions loaded from the server, split into a promotion-of-the-day section and a regular
 * list, plus freeZoneImage, which is made visible only after a successful availability check and
 * opens a code-entry dialog. onCreateView binds the views, creates the progress dialog and may
 * start the availability check; onActivityCreated then fetches the promotions, hiding the content
 * until the reply arrives. Each promotion view carries its Promotion as a tag, and clicks on it
 * are passed to the hosting HomeActivity. A code submitted from the dialog is posted for
 * redemption, and the outcome is shown as a success or error dialog.
 */
package lk.dialog.ewallet.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import network.http.client.core.ApiError;
import network.http.client.core.ApiRequest;
import network.http.client.core.ApiResponse;
import network.http.client.core.ApiTask;
import network.http.client.core.callback.ApiCallback;
import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.activities.HomeActivity;
import lk.dialog.ewallet.dialogs.PromoCodeDialog;
import lk.dialog.ewallet.model.Promotion;
import lk.dialog.ewallet.util.AppPreferences;
import lk.dialog.ewallet.util.DialogUtils;
import lk.dialog.ewallet.util.DisplayOptions;
import lk.dialog.ewallet.util.PreloaderDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionsFragment extends Fragment implements OnClickListener, PromoCodeDialog.PromoCodeListener {

    /**
     * Shared by the promotions fetch and the redeem request; the availability check runs without
     * it.
     */
    private ProgressDialog progressDialog;

    private ScrollView contentScroll;
    /**
     * Made visible when at least one item is flagged as the offer of the day; no code in this
     * class hides it again.
     */
    private LinearLayout promotionOfTheDayLayout;
    private LinearLayout promotionOfTheDayList;
    /**
     * Shown when the reply lists one or more promotions; hidden when it lists none, fails to
     * parse, or comes back as a non-401 error.
     */
    private LinearLayout promotionsContainer;
    private LinearLayout promotionsList;
    /**
     * Made visible by handleAvailabilityResponse on a reply whose success is true; tapping it
     * opens the code dialog.
     */
    private RoundedImageView freeZoneImage;

    private void setupToolbar(RelativeLayout toolbar, String title, int imageResId) {
        TextView titleText = (TextView) toolbar.findViewById(R.id.tvTitle);
        titleText.setText(title);
        ImageView image = (ImageView) toolbar.findViewById(R.id.ivImage);
        image.setBackgroundResource(imageResId);

        final RelativeLayout back = (RelativeLayout) toolbar.findViewById(R.id.back);
        back.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();

            }
        });
    }

    /**
     * handle response of check free zone REST call
     */
    private void handleAvailabilityResponse(ApiResponse response) {
        // Silent on every failure: there is no dialog and no progress dialog to dismiss, and the
        // image keeps whatever visibility it already had.
        if (response.isSuccessful()) {
            try {
                JSONObject object = new JSONObject(response.getBody());
                if (object.getBoolean("success")) {
                    freeZoneImage.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void handlePromotionsResponse(ApiResponse response) {
        if (response.isSuccessful()) {
            try {
                LayoutInflater inflater = LayoutInflater.from(getActivity());

                // Both lists are cleared before rebuilding, so a repeated fetch replaces the shown
                // items instead of appending to them.
                promotionsList.removeAllViews();
                promotionOfTheDayList.removeAllViews();

                JSONObject object = new JSONObject(response.getBody());
                JSONArray array = object.getJSONArray("promotions");
                final int count = array.length();
                // Each item must have id, title, description, banner_image and offer_for_day. A
                // missing key throws, which ends the loop and hides the whole container, even if
                // earlier items were already added.
                for (int i = 0; i < count; i++) {
                    Promotion promotion = new Promotion();
                    JSONObject item = array.getJSONObject(i);
                    promotion.setId(item.getInt("id"));
                    promotion.setTitle(item.getString("title"));
                    promotion.setDescription(item.getString("description"));
                    promotion.setBannerImage(item.getString("banner_image"));

                    View view = inflater.inflate(R.layout.layout_promotion, promotionsList, false);

                    RoundedImageView image = (RoundedImageView) view.findViewById(R.id.imageViewBanner);
                    try {
                        String imageUrl = "https://mobile-api.example" + promotion.getBannerImage();
                        ImageLoader.getInstance().displayImage(imageUrl, image, DisplayOptions.default_image);
                    } catch (Exception e) {}

                    view.setTag(promotion);
                    view.setOnClickListener(this);

                    // An offer_for_day of 1 puts a newly inflated view, with the same tag and
                    // listener, into the day list; any other value adds the view built above to
                    // the regular list. E.g. three items flagged 0, 1, 0 give two regular views
                    // and one day view.
                    if (item.getInt("offer_for_day") == 1) {
                        view = inflater.inflate(R.layout.layout_promotion, promotionsList, false);
                        image = (RoundedImageView) view.findViewById(R.id.imageViewBanner);
                        try {
                            String imageUrl = "https://mobile-api.example" + promotion.getBannerImage();
                            ImageLoader.getInstance().displayImage(imageUrl, image, DisplayOptions.default_image);
                        } catch (Exception e) {}

                        view.setTag(promotion);
                        view.setOnClickListener(this);
                        promotionOfTheDayList.addView(view);
                        promotionOfTheDayLayout.setVisibility(View.VISIBLE);
                    } else {
                        promotionsList.addView(view);
                    }
                }

                if (count > 0) {
                    promotionsContainer.setVisibility(View.VISIBLE);
                } else {
                    promotionsContainer.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                promotionsContainer.setVisibility(View.GONE);
            }
        } else {
            progressDialog.dismiss();
            // On a 401, only the unauthorized handler runs and the method returns, so
            // contentScroll stays hidden.
            if (response.getStatusCode() == 401) {
                MainApplication.getInstance().handleUnauthorized(getActivity());
                return;
            }
            promotionsContainer.setVisibility(View.GONE);
        }
        progressDialog.dismiss();
        // Reached after success, a parse failure or a non-401 error; it shows the content area
        // again after fetchPromotions hid it.
        contentScroll.setVisibility(View.VISIBLE);
    }

    /**
     * handle response of redeem Code REST call
     */
    private void handleRedeemResponse(ApiResponse response) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // On success the server's message field is shown. If it cannot be parsed, nothing is
        // shown, because the generic error below belongs only to the failure branch.
        if (response.isSuccessful()) {
            try {
                JSONObject object = new JSONObject(response.getBody());

                String message = object.getString("message");
                DialogUtils.showSuccess(getActivity(), message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // A transport error shows the no-connection message whatever its code. An HTTP error
            // shows the message field from its body. The generic service error appears only when
            // one of those steps throws.
            if (response.hasError()) {
                try {
                    int error = response.getError().getCode();
                    if (error == ApiError.NO_CONNECTION) {
                        DialogUtils.showError(getActivity(), getString(R.string.no_internet_msg));
                    } else {
                        DialogUtils.showError(getActivity(), getString(R.string.no_internet_msg));
                    }
                    return;
                } catch (Exception e) {
                }
            } else {
                try {
                    JSONObject object = new JSONObject(response.getBody());
                    String message = object.getString("message");
                    DialogUtils.showError(getActivity(), message);
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            DialogUtils.showError(getActivity(), getString(R.string.freezone_service_error));
        }
    }

    /**
     * submit code to the backend and redeem code
     */
    private void redeemCode(String code) {
        // Called from onSubmit with the text the user entered, sent as redeem_code;
        // handleRedeemResponse dismisses the progress dialog this method shows.
        try {
            ApiRequest request = new ApiRequest("https://mobile-api.example/api/v3/freezone/redeem", ApiRequest.HttpMethod.POST);
            JSONObject object = new JSONObject();
            object.put("redeem_code", code);

            request.setBody(object);

            ApiTask task = new ApiTask(getActivity(), request, new ApiCallback() {

                @Override
                public void onResponse(ApiResponse response) {
                    handleRedeemResponse(response);
                }

            });
            progressDialog.show();
            task.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * check whether free zone is available
     */
    private void checkFreezoneAvailability() {
        try {
            // This GET runs in the background with no progress dialog, and only a reply whose
            // success is true changes the UI.
            ApiRequest request = new ApiRequest("https://mobile-api.example/api/v3/freezone/checkAvailability", ApiRequest.HttpMethod.GET);

            ApiTask task = new ApiTask(getActivity(), request, new ApiCallback() {

                @Override
                public void onResponse(ApiResponse response) {
                    handleAvailabilityResponse(response);
                }

            });
            task.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!getUserVisibleHint()) {
            return;
        }

        // log the screen view
        AppEventsLogger.newLogger(getActivity()).logEvent(PromotionsFragment.class.getSimpleName());
        MainApplication.getInstance().trackScreen(PromotionsFragment.class.getSimpleName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainApplication application = (MainApplication) getActivity().getApplication();

        View view = inflater.inflate(R.layout.fragment_promotions, container, false);
        RelativeLayout toolbar = (RelativeLayout) view.findViewById(R.id.toolbar);
        setupToolbar(toolbar, getString(R.string.promotions), R.drawable.ic_promotions);
        progressDialog = new PreloaderDialog(getActivity());

        contentScroll = (ScrollView) view.findViewById(R.id.layoutContent);

        freeZoneImage = (RoundedImageView) view.findViewById(R.id.ivFreeZone);
        freeZoneImage.setOnClickListener(this);
        promotionOfTheDayLayout = (LinearLayout) view.findViewById(R.id.layoutPromotionOfTheDay);
        promotionOfTheDayList = (LinearLayout) view.findViewById(R.id.layoutPromoOfTheDayList);
        promotionsContainer = (LinearLayout) view.findViewById(R.id.layoutPromotionsContainer);
        promotionsList = (LinearLayout) view.findViewById(R.id.layoutPromotonsList);

        AppPreferences preferences = new AppPreferences(getActivity());
        // The check runs only when the application flag is on and the stored referrer equals the
        // expected value, ignoring case. setPromoShown(true) is stored as soon as the request
        // starts, before its outcome is known.
        if (application.freezoneCheckEnabled && preferences.getReferrer().length() > 0
                && preferences.getReferrer().equalsIgnoreCase("rewards.partner.example")) {
            checkFreezoneAvailability();
            preferences.setPromoShown(true);
        }

        return view;
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onSubmit(String text) {
        redeemCode(text);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // fetchPromotions uses progressDialog and contentScroll, which are assigned in onCreateView. If
        // either is still null, the exception is caught and logged and no request is sent.
        fetchPromotions();
    }

    /**
     * Public, so callers can refresh the list; each call hides the content and shows the progress
     * dialog until handlePromotionsResponse restores them.
     */
    public void fetchPromotions() {
        try {
            ApiRequest request = new ApiRequest("https://mobile-api.example/api/v3/getpromotions", ApiRequest.HttpMethod.GET);
            ApiTask task = new ApiTask(getActivity(), request, new ApiCallback() {

                @Override
                public void onResponse(ApiResponse response) {
                    handlePromotionsResponse(response);
                }

            });
            // 24 * 60 * 60 * 1000 is 86,400,000, the number of milliseconds in a day.
            request.setCacheDuration(24 * 60 * 60 * 1000);
            progressDialog.show();
            contentScroll.setVisibility(View.GONE);
            task.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser && isResumed()) {
            onResume();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == freeZoneImage) {
            PromoCodeDialog dialog = new PromoCodeDialog();
            dialog.setListener(this);
            // The dialog is shown through the child fragment manager with this fragment as its
            // listener, so onSubmit receives the entered code.
            dialog.show(getChildFragmentManager(), "FreezoneCodeDialogFragment");
        } else {
            // Any other clicked view is taken to be a promotion item carrying its Promotion tag.
            // getActivity() must return a HomeActivity here or the cast throws.
            Promotion promotion = (Promotion) view.getTag();
            ((HomeActivity) getActivity()).showPromotionDetail(promotion);
        }
    }
}
