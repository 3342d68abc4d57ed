/*
 * Shows a full-screen, swipeable tutorial of eight image pages with a circle indicator and a text
 * view that reads "Skip" or "Finish". The activity listens to its own ViewPager so it can relabel
 * that view on the last page, and tapping the view logs an analytics event and closes the
 * tutorial. Page views, scrolling and the screen itself are reported to analytics through
 * MainApplication and the Facebook events logger.
 */
package lk.dialog.ewallet.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.fragments.TutorialFragment;

public class TutorialActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private CirclePageIndicator indicator;
    private TextView skipView;
    private TutorialPagerAdapter adapter;

    /**
     * Serves a fixed list of fragments built in onCreate; the list supplies both the page count
     * and the fragment for each position.
     */
    public class TutorialPagerAdapter extends FragmentPagerAdapter {

        List<TutorialFragment> pages = null;

        public TutorialPagerAdapter(FragmentManager fm, List<TutorialFragment> pages) {
            super(fm);
            this.pages = pages;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public TutorialFragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when it first needs a fragment for a
            // position, so this reports page creation, 1-based, not every visit.
            MainApplication.getInstance().trackEvent("Tutorial", "Scrolling: Page " + (position + 1));
            return pages.get(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The last page offers "Finish" instead of "Skip"
        if (position == 7) {
            skipView.setText("Finish");
        } else {
            skipView.setText("Skip");
        }
    }

    /**
     * Only textViewSkip is handled, and the same view reads "Finish" on the last page, so both
     * labels close the tutorial and log "Skip tutorial".
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.textViewSkip:
                MainApplication.getInstance().trackEvent("Tutorial", "Skip tutorial");
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView adds content, so this order is
        // required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_tutorial);

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        skipView = (TextView) findViewById(R.id.textViewSkip);

        FragmentManager fm = getSupportFragmentManager();
        List<TutorialFragment> pages = new ArrayList<TutorialFragment>();
        // List order is page order, and the list size is what the adapter's getCount() reports as
        // the page count.
        pages.add(new TutorialFragment("assets://tips/1.png"));
        pages.add(new TutorialFragment("assets://tips/2.png"));
        pages.add(new TutorialFragment("assets://tips/3.png"));
        pages.add(new TutorialFragment("assets://tips/4.png"));
        pages.add(new TutorialFragment("assets://tips/5.png"));
        pages.add(new TutorialFragment("assets://tips/6.png"));
        pages.add(new TutorialFragment("assets://tips/7.png"));
        pages.add(new TutorialFragment("assets://tips/8.png"));
        adapter = new TutorialPagerAdapter(fm, pages);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(this);

        // The indicator is bound after the adapter is set, since it reads the pager's pages;
        // setSnap(false) lets it follow the scroll between pages.
        indicator.setViewPager(viewPager);
        indicator.setSnap(false);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs the screen name to both analytics services each time the activity returns to the
        // foreground.
        AppEventsLogger.newLogger(this).logEvent(TutorialActivity.class.getSimpleName());
        MainApplication.getInstance().trackScreen(TutorialActivity.class.getSimpleName());
    }

}
