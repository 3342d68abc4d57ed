/*
 * Shows a single promotion's banner, title and description, under a toolbar whose back area pops
 * the fragment. The caller hands over the Promotion through setPromotion, and onCreateView binds
 * the views and at once copies the promotion's fields into them through loadPromotion. The screen
 * view is logged on resume, and again when the page becomes visible while the fragment is resumed.
 */
package lk.dialog.ewallet.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.model.Promotion;
import lk.dialog.ewallet.util.DisplayOptions;

public class PromotionViewFragment extends Fragment {

    private RoundedImageView bannerImage;
    private TextView titleView;
    private TextView descriptionView;

    /**
     * Set only through setPromotion. loadPromotion dereferences it outside its try block, so a
     * null promotion throws at the title line during view creation.
     */
    private Promotion promotion;

    /**
     * Sets the toolbar title and image, and makes the back area pop this fragment's back-stack
     * entry.
     */
    private void setupToolbar(RelativeLayout toolbar, String title, int imageResId) {
        TextView titleText = (TextView) toolbar.findViewById(R.id.tvTitle);
        titleText.setText(title);
        ImageView image = (ImageView) toolbar.findViewById(R.id.ivImage);
        image.setBackgroundResource(imageResId);

        RelativeLayout back = (RelativeLayout) toolbar.findViewById(R.id.back);
        back.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });
    }

    /**
     * load promotion details
     */
    private void loadPromotion() {
        try {
            // The model's banner path is appended to the fixed host. Any exception while starting
            // the image load is swallowed, so the title and description below are still set.
            String imageUrl = "https://mobile-api.example" + promotion.getBannerImage();
            ImageLoader.getInstance().displayImage(imageUrl, bannerImage, DisplayOptions.default_image);
        } catch (Exception e) {}

        titleView.setText(promotion.getTitle());
        descriptionView.setText(promotion.getDescription());
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!getUserVisibleHint()) {
            return;
        }

        // log the screen view
        AppEventsLogger.newLogger(getActivity()).logEvent(PromotionViewFragment.class.getSimpleName());
        MainApplication.getInstance().trackScreen(PromotionViewFragment.class.getSimpleName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_promotion_view, container, false);

        RelativeLayout toolbar = (RelativeLayout) view.findViewById(R.id.toolbar);
        setupToolbar(toolbar, getString(R.string.promotions), R.drawable.ic_promotions);
        titleView = (TextView) view.findViewById(R.id.textViewTitle);
        bannerImage = (RoundedImageView) view.findViewById(R.id.imageViewBanner);
        descriptionView = (TextView) view.findViewById(R.id.textViewDescription);

        loadPromotion();
        return view;
    }

    /**
     * Must be called before the view is created, since onCreateView reads the promotion at once. Later
     * changes are not shown.
     */
    public void setPromotion(Promotion promotion) {
        this.promotion = promotion;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // When the page turns visible while the fragment is already resumed, onResume runs again
        // so that the screen view is logged.
        if (isVisibleToUser && isResumed()) {
            onResume();
        }
    }
}
