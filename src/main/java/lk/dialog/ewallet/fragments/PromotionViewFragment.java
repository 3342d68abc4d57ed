package lk.dialog.ewallet.fragments;

import android.os.Bundle;
import android.support.v4.app.g;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;

import b.c.a.b.d_2;
import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.models.Promotion;
import lk.dialog.ewallet.util.DisplayOptions;

/**
 * Shows a single promotion passed in through setPromotion: its banner, title and description.
 */
public class PromotionViewFragment extends g {

    private RoundedImageView bannerImage;
    private TextView titleView;
    private TextView descriptionView;

    private Promotion promotion;

    private void setupToolbar(RelativeLayout toolbar, String title, int imageResId) {
        TextView titleText = (TextView) toolbar.findViewById(R.id.tvTitle);
        titleText.setText(title);
        ImageView image = (ImageView) toolbar.findViewById(R.id.ivImage);
        image.setBackgroundResource(imageResId);

        RelativeLayout back = (RelativeLayout) toolbar.findViewById(R.id.back);
        back.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                PromotionViewFragment.this.r().e();
            }
        });
    }

    /**
     * load promotion details
     */
    private void loadPromotion() {
        try {
            // The promotion's banner path is appended to the API host. Any failure while loading
            // the image is swallowed so that title and description are still set.
            String imageUrl = "https://mobile-api.example" + promotion.getBannerImage();
            d_2.b().a(imageUrl, bannerImage, DisplayOptions.defaultImageOptions);
        } catch (Exception e) {}

        // promotion must be non-null here. A null promotion fails at this line, since the failure
        // in the image block above is swallowed.
        titleView.setText(promotion.getTitle());
        descriptionView.setText(promotion.getDescription());
    }

    @Override
    public void T() {
        super.T();

        if (!C()) {
            return;
        }

        // log the screen view
        com.facebook.c0.g.b(f()).a(PromotionViewFragment.class.getSimpleName());
        MainApplication.getInstance().trackScreenView(PromotionViewFragment.class.getSimpleName());
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_promotion_view, container, false);

        RelativeLayout toolbar = (RelativeLayout) view.findViewById(R.id.toolbar);
        setupToolbar(toolbar, d(R.string.promotions), R.drawable.ic_promotions);
        titleView = (TextView) view.findViewById(R.id.textViewTitle);
        bannerImage = (RoundedImageView) view.findViewById(R.id.imageViewBanner);
        descriptionView = (TextView) view.findViewById(R.id.textViewDescription);

        loadPromotion();
        return view;
    }

    /**
     * Must be called before the view is created, since a(...) reads the promotion at once. Later
     * changes are not shown.
     */
    public void setPromotion(Promotion promotion) {
        this.promotion = promotion;
    }

    @Override
    public void i(boolean isVisibleToUser) {
        super.i(isVisibleToUser);

        if (isVisibleToUser && L()) {
            T();
        }
    }
}
