/*
 * Hosts the calendar and the reminder list as two pages of a ViewPager, below a toolbar and a pair
 * of tab buttons. Tapping a tab moves the pager. Each page change restyles the tabs and logs an
 * analytics event, so swipes and taps update the tabs the same way. The toolbar's back button pops
 * the fragment back stack, and its add button opens AddReminderActivity.
 */
package lk.dialog.ewallet.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.activities.AddReminderActivity;

public class CalendarPageFragment extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private ViewPager pager;
    private RelativeLayout calendarTab;
    private RelativeLayout reminderTab;
    public RelativeLayout addButton;

    /**
     * Fills in the shared toolbar layout with the title and icon. It also reveals the add button,
     * which other screens that use this layout may keep hidden.
     */
    private void setupToolbar(RelativeLayout toolbar, String title, int icon) {
        ((TextView) toolbar.findViewById(R.id.tvTitle)).setText(title);
        ((ImageView) toolbar.findViewById(R.id.ivImage)).setBackgroundResource(icon);

        ((RelativeLayout) toolbar.findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });

        addButton = (RelativeLayout) toolbar.findViewById(R.id.add);
        addButton.setVisibility(View.VISIBLE);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AddReminderActivity.class);
                startActivity(intent);
            }
        });
    }

    private void setupPager() {
        List<Fragment> fragments = new ArrayList<>();
        // Page order matters: index 0 is the calendar and index 1 the reminder list, matching
        // onPageSelected and the tab clicks.
        fragments.add(new CalendarFragment());
        fragments.add(new ReminderListFragment());

        // The child fragment manager ties the page fragments to this fragment's lifecycle rather
        // than the activity's.
        CalendarPagerAdapter adapter = new CalendarPagerAdapter(getChildFragmentManager(), fragments);
        pager.setAdapter(adapter);
        // With only two pages, this keeps both page fragments alive. The page that is not shown is
        // still resumed, which is why CalendarFragment checks its visibility hint.
        pager.setOffscreenPageLimit(2);
        pager.addOnPageChangeListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calender_page, container, false);
        setupToolbar((RelativeLayout) view.findViewById(R.id.toolbar), getString(R.string.calendar), R.drawable.ic_calender_bar);

        pager = (ViewPager) view.findViewById(R.id.pageViewer);
        calendarTab = (RelativeLayout) view.findViewById(R.id.tvCalender);
        calendarTab.setOnClickListener(this);
        reminderTab = (RelativeLayout) view.findViewById(R.id.tvReminder);
        reminderTab.setOnClickListener(this);
        setupPager();

        return view;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Position 1 is the reminder list. Any other position is treated as the calendar page,
        // which gets the left rounded background.
        if (position == 1) {
            MainApplication.getInstance().trackEvent("Calender & Reminders", "Selecting Reminders");
            reminderTab.setBackgroundResource(R.drawable.round_right);
            calendarTab.setBackgroundColor(Color.TRANSPARENT);

        } else {
            MainApplication.getInstance().trackEvent("Calender & Reminders", "Selecting Calender");
            calendarTab.setBackgroundResource(R.drawable.round_left);
            reminderTab.setBackgroundColor(Color.TRANSPARENT);

        }
    }

    @Override
    public void onClick(View view) {

        if (view == calendarTab) {
            pager.setCurrentItem(0);
        }

        if (view == reminderTab) {
            pager.setCurrentItem(1);
        }
    }

    /**
     * Serves the prebuilt page fragments by index. FragmentPagerAdapter calls getItem only when
     * the manager has no fragment stored for that position, so these instances are used on first
     * creation.
     */
    private class CalendarPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

        private List<Fragment> fragments;

        public CalendarPagerAdapter(FragmentManager supportFragmentManager, List<Fragment> fragments) {
            super(supportFragmentManager);
            this.fragments = fragments;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }

}
