/*
 * Builds the support screen. onCreateView wires the toolbar and the two tab buttons, then
 * setupPager fills the ViewPager through CustomerPagerAdapter from a list of page fragments
 * managed by the child fragment manager. Tab clicks call setCurrentItem with a fixed position.
 * onPageSelected, registered as the pager's change listener, switches the tab backgrounds and
 * records a tracking event on each page change.
 */
package lk.dialog.ewallet.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.R;

/**
 * Hosts the support pages in a ViewPager, with two tab buttons above it. The tab highlight follows
 * the current page through onPageSelected(position).
 */
public class CustomerSupportFragment extends Fragment implements ViewPager.OnPageChangeListener, OnClickListener {

    /**
     * Assigned in onCreateView before setupPager runs, since setupPager sets its adapter and
     * listener.
     */
    private ViewPager pager;

    private RelativeLayout hotlineTab;
    private RelativeLayout complaintsTab;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_customer_page_viewer, container,false);
        RelativeLayout toolbar = (RelativeLayout) v.findViewById(R.id.toolbar);
        setupToolbar(toolbar,getString(R.string.customer_support),R.drawable.ic_customer);

        pager = (ViewPager)v.findViewById(R.id.pageViewer);
        hotlineTab = (RelativeLayout)v.findViewById(R.id.tvCalender);
        hotlineTab.setOnClickListener(this);
        complaintsTab = (RelativeLayout)v.findViewById(R.id.tvReminder);
        complaintsTab.setOnClickListener(this);

        // Must come after pager is assigned above, because setupPager uses it directly.
        setupPager();

        return v;
    }

    /**
     * Required by ViewPager.OnPageChangeListener. No code here depends on scroll progress.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

        // Only position 1 highlights complaintsTab. Every other position highlights hotlineTab.
        // Each page change also records a tracking event.
        if(position==1){
            complaintsTab.setBackgroundResource(R.drawable.round_right);
            hotlineTab.setBackgroundColor(Color.TRANSPARENT);
            MainApplication.getInstance().trackEvent("Customer support", "Hotline dialing");
        }else{
            hotlineTab.setBackgroundResource(R.drawable.round_left);
            complaintsTab.setBackgroundColor(Color.TRANSPARENT);
            MainApplication.getInstance().trackEvent("Customer support", "Complaints");
        }
    }

    /**
     * Required by the listener interface. Scroll state is not used.
     */
    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View view) {

        // The tabs map to fixed pager positions: hotlineTab to 0, complaintsTab to 1.
        if(view==hotlineTab){
            pager.setCurrentItem(0);
        }

        if(view==complaintsTab){
            pager.setCurrentItem(1);
        }
    }

    //set up toolbar
    private void setupToolbar(RelativeLayout toolbar,String title, int res){
        TextView titleView = (TextView)toolbar.findViewById(R.id.tvTitle);
        titleView.setText(title);
        ImageView imageView = (ImageView)toolbar.findViewById(R.id.ivImage);
        imageView.setBackgroundResource(res);
        RelativeLayout back = (RelativeLayout)toolbar.findViewById(R.id.back);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops this fragment off the back stack, and its pager pages go with it.
                getFragmentManager().popBackStack();
            }
        });
        RelativeLayout add = (RelativeLayout)toolbar.findViewById(R.id.add);

    }

    private void setupPager(){
        // The order of this list sets the pager positions that the tabs and onPageSelected(position) use.
        List<Fragment> pages = new ArrayList<>();
        pages.add(new CustomerHotlineFragment());

        // The child fragment manager is used because the pages live inside this fragment rather
        // than in the activity.
        CustomerPagerAdapter pagerAdapter = new CustomerPagerAdapter(getChildFragmentManager(),pages);
        pager.setAdapter(pagerAdapter);
        // Keeps one page on each side of the current page alive instead of destroying it when it
        // moves offscreen.
        pager.setOffscreenPageLimit(1);
        pager.addOnPageChangeListener(this);
    }

    /**
     * getItem returns the prebuilt instance from the list instead of creating a new page. The page
     * count and positions follow the list order built in setupPager.
     */
    private class CustomerPagerAdapter extends FragmentPagerAdapter {
        private List<Fragment> pages;
        public CustomerPagerAdapter(FragmentManager fm, List<Fragment> pages) {
            super(fm);
            this.pages = pages;
        }
        @Override
        public int getCount() {
            return pages.size();
        }
        @Override
        public Fragment getItem(int position) {
            return pages.get(position);
        }
    }
}
