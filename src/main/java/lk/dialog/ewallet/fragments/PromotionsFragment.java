package lk.dialog.ewallet.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.g;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;

import b.a.a.a.d_2;
import b.a.a.a.e_2;
import b.a.a.a.f;
import b.a.a.a.i.a_2;
import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.activities.HomeActivity;
import lk.dialog.ewallet.dialogs.PromoCodeDialog;
import lk.dialog.ewallet.models.Promotion;
import lk.dialog.ewallet.util.AppPreferences;
import lk.dialog.ewallet.util.DialogUtils;
import lk.dialog.ewallet.util.DisplayOptions;
import lk.dialog.ewallet.util.PreloaderDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists promotions, with promotions of the day in their own section. A free zone image for code
 * entry is shown only when the availability check succeeds.
 */
public class PromotionsFragment extends g implements OnClickListener, PromoCodeDialog.PromoCodeListener {

    private ProgressDialog progressDialog;

    private ScrollView contentScroll;
    private LinearLayout promotionOfTheDayLayout;
    private LinearLayout promotionOfTheDayList;
    private LinearLayout promotionsContainer;
    private LinearLayout promotionsList;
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
                PromotionsFragment.this.r().e();

            }
        });
    }

    /**
     * handle response of check free zone REST call
     */
    private void handleAvailabilityResponse(e_2 response) {
        // This handler only ever shows the free zone image. Failures and a false flag leave it as
        // it was.
        if (response.g()) {
            try {
                JSONObject object = new JSONObject(response.c());
                if (object.getBoolean("success")) {
                    freeZoneImage.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void handlePromotionsResponse(e_2 response) {
        if (response.g()) {
            try {
                LayoutInflater inflater = LayoutInflater.from(f());

                // Both lists are cleared first so a repeated fetch does not duplicate entries.
                promotionsList.removeAllViews();
                promotionOfTheDayList.removeAllViews();

                JSONObject object = new JSONObject(response.c());
                JSONArray array = object.getJSONArray("promotions");
                final int count = array.length();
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
                        b.c.a.b.d_2.b().a(imageUrl, image, DisplayOptions.defaultImageOptions);
                    } catch (Exception e) {}

                    // The tag carries the Promotion that onClick reads back when the item is
                    // tapped.
                    view.setTag(promotion);
                    view.setOnClickListener(this);

                    // Items with offer_for_day 1 go only to the day list and make its section
                    // visible; all others go to the main list.
                    if (item.getInt("offer_for_day") == 1) {
                        view = inflater.inflate(R.layout.layout_promotion, promotionsList, false);
                        image = (RoundedImageView) view.findViewById(R.id.imageViewBanner);
                        try {
                            String imageUrl = "https://mobile-api.example" + promotion.getBannerImage();
                            b.c.a.b.d_2.b().a(imageUrl, image, DisplayOptions.defaultImageOptions);
                        } catch (Exception e) {}

                        view.setTag(promotion);
                        view.setOnClickListener(this);
                        promotionOfTheDayList.addView(view);
                        promotionOfTheDayLayout.setVisibility(View.VISIBLE);
                    } else {
                        promotionsList.addView(view);
                    }
                }

                // The count includes promotions of the day, so the container is shown even if
                // every item went to the day list.
                if (count > 0) {
                    promotionsContainer.setVisibility(View.VISIBLE);
                } else {
                    promotionsContainer.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                // A parse error partway through hides the container. Items added before the error
                // stay in the lists.
                promotionsContainer.setVisibility(View.GONE);
            }
        } else {
            progressDialog.dismiss();
            // A value of 401 returns before contentScroll is made visible again.
            if (response.d() == 401) {
                MainApplication.getInstance().handleUnauthorized(f());
                return;
            }
            promotionsContainer.setVisibility(View.GONE);
        }
        // Success and non-401 failures both end with the content shown again, undoing the hide
        // done in fetchPromotions.
        progressDialog.dismiss();
        contentScroll.setVisibility(View.VISIBLE);
    }

    /**
     * handle response of redeem Code REST call
     */
    private void handleRedeemResponse(e_2 response) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (response.g()) {
            try {
                JSONObject object = new JSONObject(response.c());

                String message = object.getString("message");
                // If the success body lacks "message", nothing is shown and the exception is only
                // logged.
                DialogUtils.showSuccessMessage(f(), message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Both branches below show the same no-internet message. An exception while reading
            // the error value falls through to the generic freezone error.
            if (response.f()) {
                try {
                    int error = response.a().a();
                    if (error == -4) {
                        DialogUtils.showMessage(f(), d(R.string.no_internet_msg));
                    } else {
                        DialogUtils.showMessage(f(), d(R.string.no_internet_msg));
                    }
                    return;
                } catch (Exception e) {
                }
            } else {
                try {
                    // The server's own message is shown when the body parses; otherwise the
                    // generic freezone error is shown.
                    JSONObject object = new JSONObject(response.c());
                    String message = object.getString("message");
                    DialogUtils.showMessage(f(), message);
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            DialogUtils.showMessage(f(), d(R.string.freezone_service_error));
        }
    }

    /**
     * submit code to the backend and redeem code
     */
    private void redeemCode(String code) {
        try {
            d_2 request = new d_2("https://mobile-api.example/api/v3/freezone/redeem", d_2.b_2.POST);
            JSONObject object = new JSONObject();
            // The code is sent exactly as the dialog passed it, including an empty string.
            object.put("redeem_code", code);

            request.a(object);

            f task = new f(f(), request, new a_2() {

                @Override
                public void a(e_2 response) {
                    handleRedeemResponse(response);
                }

            });
            progressDialog.show();
            task.b();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * check whether free zone is available
     */
    private void checkFreezoneAvailability() {
        try {
            d_2 request = new d_2("https://mobile-api.example/api/v3/freezone/checkAvailability", d_2.b_2.GET);

            f task = new f(f(), request, new a_2() {

                @Override
                public void a(e_2 response) {
                    handleAvailabilityResponse(response);
                }

            });
            // No progress dialog here: the check runs in the background, and its handler shows
            // nothing on failure.
            task.b();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void T() {
        super.T();

        if (!C()) {
            return;
        }

        // log the screen view
        com.facebook.c0.g.b(f()).a(PromotionsFragment.class.getSimpleName());
        MainApplication.getInstance().trackScreenView(PromotionsFragment.class.getSimpleName());
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainApplication application = (MainApplication) f().getApplication();

        View view = inflater.inflate(R.layout.fragment_promotions, container, false);
        RelativeLayout toolbar = (RelativeLayout) view.findViewById(R.id.toolbar);
        setupToolbar(toolbar, d(R.string.promotions), R.drawable.ic_promotions);
        progressDialog = new PreloaderDialog(f());

        contentScroll = (ScrollView) view.findViewById(R.id.layoutContent);

        freeZoneImage = (RoundedImageView) view.findViewById(R.id.ivFreeZone);
        freeZoneImage.setOnClickListener(this);
        promotionOfTheDayLayout = (LinearLayout) view.findViewById(R.id.layoutPromotionOfTheDay);
        promotionOfTheDayList = (LinearLayout) view.findViewById(R.id.layoutPromoOfTheDayList);
        promotionsContainer = (LinearLayout) view.findViewById(R.id.layoutPromotionsContainer);
        promotionsList = (LinearLayout) view.findViewById(R.id.layoutPromotonsList);

        AppPreferences preferences = new AppPreferences(f());
        // The check runs only with the flag set and a matching domain. The promo is marked shown
        // when the check starts, whatever its result.
        if (application.freezoneCheckEnabled && preferences.getDomain().length() > 0
                && preferences.getDomain().equalsIgnoreCase("rewards.example")) {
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
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);
        // fetchPromotions uses progressDialog and contentScroll, which are assigned in a(...). If
        // either is still null, the exception is caught and logged and no request is sent.
        fetchPromotions();
    }

    public void fetchPromotions() {
        try {
            d_2 request = new d_2("https://mobile-api.example/api/v3/getpromotions", d_2.b_2.GET);
            f task = new f(f(), request, new a_2() {

                @Override
                public void a(e_2 response) {
                    handlePromotionsResponse(response);
                }

            });
            // 24 * 60 * 60 * 1000 = 86,400,000, i.e. one day in milliseconds.
            request.a(24 * 60 * 60 * 1000);
            progressDialog.show();
            // The content stays hidden until handlePromotionsResponse shows it again.
            contentScroll.setVisibility(View.GONE);
            task.b();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void i(boolean isVisibleToUser) {
        super.i(isVisibleToUser);

        if (isVisibleToUser && L()) {
            T();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == freeZoneImage) {
            PromoCodeDialog dialog = new PromoCodeDialog();
            dialog.setListener(this);
            dialog.a(l(), "FreezoneCodeDialogFragment");
        } else {
            // Any other clicked view is taken to be a promotion item carrying its Promotion tag.
            // f() must return a HomeActivity here or the cast throws.
            Promotion promotion = (Promotion) view.getTag();
            ((HomeActivity) f()).showTransactionDetail(promotion);
        }
    }
}
