/*
 * Tests the reminder calendar behind the home screen's calendar button. Reminders are written into
 * the server account before sign-in, then read back through the day list, the grouped reminder
 * list and the edit form it opens. The tests also check an empty day, the next-month arrow and an
 * expired session. The JobSteps helpers build reminders and read rows.
 */
package lk.dialog.ewallet.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import lk.dialog.ewallet.R;
import lk.dialog.ewallet.activities.LoginActivity;
import lk.dialog.ewallet.activities.UpdateReminderActivity;
import lk.dialog.ewallet.model.Reminder;

public class CalendarFragmentTest extends JobSteps {

    /**
     * The calendar is the first child fragment of the CalendarPageFragment in the fragment holder;
     * any other fragment in front fails the cast.
     */
    private static CalendarFragment calendarPage(Activity home) {
        CalendarPageFragment page = (CalendarPageFragment) ((FragmentActivity) home).getSupportFragmentManager()
                .findFragmentById(R.id.fragmentHolder);
        return (CalendarFragment) page.getChildFragmentManager().getFragments().get(0);
    }

    @Test
    public void theCalendarListsTheDaysRemindersAndTheListGroupsThemByDay() throws Exception {
        // The first two reminders share a day and the third lies on another, which gives two rows
        // on the day list and two groups, the first holding two, in the grouped list.
        server().account("772200001").put("reminders", new JSONArray()
                .put(reminder(11, "Water bill", 1500, secondsAt(0, 9)))
                .put(reminder(12, "School fees", 12000, secondsAt(0, 11)))
                .put(reminder(13, "Insurance", 4200.5, secondsAt(2, 10))));
        Activity home = openHome("772200001");
        home.findViewById(R.id.btnCalendar).performClick();
        settle(home, 300);
        ListView day = home.findViewById(R.id.listView);
        waitFor(() -> day.getVisibility() == View.VISIBLE && day.getAdapter() != null);
        // Rows show the amount with two decimals and LKR, and the time in 12-hour form.
        assertEquals(Arrays.asList("Delete Water bill 1500.00 LKR 09:00 AM", "Delete School fees 12000.00 LKR 11:00 AM"), rows(day));

        home.findViewById(R.id.tvReminder).performClick();
        ExpandableListView list = find(home.findViewById(R.id.pageViewer), ExpandableListView.class);
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 2);
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
        assertEquals("Insurance", ((Reminder) list.getExpandableListAdapter().getChild(1, 0)).getTitle());

        list.expandGroup(1);
        // The group must be expanded before the child has a flat position; clicking it opens the
        // edit form filled with that reminder.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        Activity form = settle(home, 500);
        assertTrue(form instanceof UpdateReminderActivity);
        waitFor(() -> ((TextView) form.findViewById(R.id.editTextTitle)).getText().toString().equals("Insurance"));
    }

    @Test
    public void anEmptyDayShowsTheNoDataTextAndTheArrowsTurnTheMonth() throws Exception {
        server().account("772200002").put("reminders", new JSONArray().put(reminder(21, "Rent", 30000, secondsAt(0, 8))));
        Activity home = openHome("772200002");
        home.findViewById(R.id.btnCalendar).performClick();
        settle(home, 300);
        ListView day = home.findViewById(R.id.listView);
        waitFor(() -> day.getVisibility() == View.VISIBLE && day.getAdapter() != null);

        Calendar other = Calendar.getInstance();
        // Moves three days back after the 15th and forward otherwise, so the chosen day stays in
        // this month and holds no reminder.
        other.add(Calendar.DAY_OF_MONTH, other.get(Calendar.DAY_OF_MONTH) > 15 ? -3 : 3);
        calendarPage(home).onDayClick(other.getTime());
        assertEquals(View.VISIBLE, home.findViewById(R.id.textViewNoDataMsg).getVisibility());
        // An empty day clears the list's adapter to null, not to an empty adapter.
        assertNull(day.getAdapter());

        String[] months = home.getResources().getStringArray(R.array.months);
        Calendar next = Calendar.getInstance();
        next.add(Calendar.MONTH, 1);
        home.findViewById(R.id.imageViewNext).performClick();
        // The header is the year, a space and the name from the months array at the zero-based
        // month index of next month.
        waitFor(() -> ((TextView) home.findViewById(R.id.textViewYearMonth)).getText().toString()
                .equals(next.get(Calendar.YEAR) + " " + months[next.get(Calendar.MONTH)]));
    }

    @Test
    public void anExpiredSessionOnTheCalendarOpensSignIn() throws Exception {
        Activity home = openHome("772200001");
        expireSession();
        home.findViewById(R.id.btnCalendar).performClick();
        // The first request after the session expires must end on sign-in within 1500 ms.
        assertTrue(settle(home, 1500) instanceof LoginActivity);
    }
}
