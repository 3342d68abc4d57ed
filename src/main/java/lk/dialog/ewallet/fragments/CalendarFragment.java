/*
 * Shows a month calendar of the user's reminders and lists the ones due on the selected day.
 * Reminders are fetched from the wallet API with the stored auth token and stored as calendar
 * events keyed by their due time. Each event carries its Reminder as data. Day taps, month scrolls
 * and the arrow buttons all end in showRemindersOn, which rebuilds the list and dismisses the
 * progress dialog. Deleting asks for confirmation, sends a DELETE request, then refetches.
 * Entrance fade-ins and the fetch run only while this page is the visible page of its pager;
 * pausing hides the animated views again.
 */
package lk.dialog.ewallet.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.github.sundeepk.compactcalendarview.domain.Event;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.activities.UpdateReminderActivity;
import lk.dialog.ewallet.adapter.ReminderAdapter;
import lk.dialog.ewallet.model.Reminder;
import lk.dialog.ewallet.dialogs.ConfirmationDialog;
import lk.dialog.ewallet.util.AppPreferences;
import lk.dialog.ewallet.util.PreloaderDialog;

import network.http.client.core.ApiHeader;
import network.http.client.core.ApiRequest;
import network.http.client.core.ApiResponse;
import network.http.client.core.ApiTask;
import network.http.client.core.callback.ApiCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to the calendar for day taps and month scrolls, to the arrow buttons for clicks, to the
 * adapter for delete requests, and to the list for item taps.
 */
public class CalendarFragment extends Fragment implements CompactCalendarView.CompactCalendarViewListener, View.OnClickListener,
        ReminderAdapter.OnReminderSelectedListener, AdapterView.OnItemClickListener {

    private CompactCalendarView calendarView;
    private String[] monthNames;
    private String[] dayNames;
    private TextView yearMonthText;
    private TextView selectedDateText;
    private ImageView previousButton;
    private ImageView nextButton;

    /**
     * The day whose reminders are listed; kept so that a refetch lists the same day again.
     */
    private Date selectedDate;
    /**
     * Produces text such as the two-digit day, the full month name and the year, using the
     * device's default locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM, yyyy");

    private ListView listView;
    private ProgressDialog progressDialog;
    private TextView noDataText;


    @Override
    public void onPause() {
        super.onPause();
        // Makes the animated views invisible so the fade-ins can replay on the next visible
        // resume.
        hideAnimatedViews();
    }

    @Override
    public void onResume() {
        super.onResume();

        // only refresh while this page is the one shown in the pager
        if (!getUserVisibleHint()) {
            return;
        }
        playEntranceAnimations();
        fetchReminders();
        com.facebook.appevents.AppEventsLogger.newLogger(getActivity()).logEvent(CalendarFragment.class.getSimpleName());
        MainApplication.getInstance().trackScreen(CalendarFragment.class.getSimpleName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Indexed by Calendar.MONTH in showMonth, so it needs twelve entries starting with
        // January.
        monthNames = getResources().getStringArray(R.array.months);
        dayNames = getResources().getStringArray(R.array.days);

        View view = inflater.inflate(R.layout.fragment_calender, container, false);

        progressDialog = new PreloaderDialog(getActivity());
        previousButton = (ImageView) view.findViewById(R.id.imageViewPrevious);
        previousButton.setOnClickListener(this);

        nextButton = (ImageView) view.findViewById(R.id.imageViewNext);
        nextButton.setOnClickListener(this);

        yearMonthText = (TextView) view.findViewById(R.id.textViewYearMonth);
        noDataText = (TextView) view.findViewById(R.id.textViewNoDataMsg);

        calendarView = (CompactCalendarView) view.findViewById(R.id.compactCalendarView);
        // Replaces the calendar's weekday header labels with the string array resource.
        calendarView.setDayColumnNames(dayNames);
        calendarView.setListener(this);

        listView = (ListView) view.findViewById(R.id.listView);

        selectedDateText = (TextView) view.findViewById(R.id.textViewSelectedDate);
        // Starts on the current date, so the first list shows today's reminders.
        selectedDate = Calendar.getInstance().getTime();
        // Passing null makes showMonth use the current month for the header.
        showMonth(null);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request codes 20 and 30 reload the reminders; any other code is
        // ignored.
        if (requestCode == 20 || requestCode == 30) {
            fetchReminders();
        }
    }

    @Override
    public void onDayClick(Date date) {
        showRemindersOn(date);
    }

    @Override
    public void onDeleteReminder(final Reminder reminder) {
        // The reminder is deleted only from onConfirm; cancelling closes the dialog and changes
        // nothing.
        ConfirmationDialog dialog = new ConfirmationDialog();
        dialog.setMessage(getString(R.string.delete_reminder_msg));
        dialog.setOkText(getString(R.string.yes));
        dialog.setCancelText(getString(R.string.no));
        dialog.setListener(new ConfirmationDialog.ConfirmationListener() {
            @Override
            public void onConfirm() {
                deleteReminder(reminder.getReminderId());
            }

            @Override
            public void onCancel() {

            }
        });

        dialog.show(getFragmentManager(), "ConfirmationDialogFragment");
    }

    @Override
    public void onMonthScroll(Date date) {
        // Updates the year and month header and lists the reminders for the date the calendar
        // reports.
        showMonth(date);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The pager sets this hint when a page becomes current. Calling onResume here runs the
        // fetch and animations for a page that was already resumed offscreen, and the visibility
        // check in onResume stops them for pages that are not shown.
        if (isVisibleToUser && isResumed()) {
            onResume();
        }
    }

    /**
     * Handles the delete result. Success refetches all reminders so the calendar and list drop the
     * deleted one. A 401 is passed to the application's unauthorized handler, and other failures
     * only dismiss the dialog.
     */
    private void onDeleteResponse(ApiResponse response) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (response.isSuccessful()) {
            fetchReminders();
        } else if (response.getStatusCode() == 401) {
            MainApplication.getInstance().handleUnauthorized(getActivity());
        }
    }

    /**
     * Parses the reminders JSON into calendar events and then refreshes the list for selectedDate.
     * Existing events are cleared first, so the calendar mirrors the latest response only. Any
     * parse error after that point dismisses the dialog and keeps whatever events were added
     * before it. A failed response dismisses the dialog and sends a 401 to the unauthorized
     * handler.
     */
    private void onRemindersResponse(ApiResponse response) {
        if (response.isSuccessful()) {
            try {
                JSONObject jsonObject = new JSONObject(response.getBody());
                JSONArray array = jsonObject.getJSONArray("reminders");
                int length = array.length();
                calendarView.removeAllEvents();

                for (int i = 0; i < length; i++) {
                    JSONObject object = array.getJSONObject(i);
                    Reminder reminder = new Reminder();

                    try {
                        // A missing or non-integer reminder_id falls back to 999. Amount and
                        // payment below fall back to zero in the same way, while the string fields
                        // have no fallback and abort parsing if absent.
                        reminder.setReminderId(object.getInt("reminder_id"));
                    } catch (JSONException ignored) {
                        reminder.setReminderId(999);
                    }
                    reminder.setTitle(object.getString("title"));

                    try {
                        reminder.setAmount(object.getDouble("amount"));
                    } catch (JSONException ignored) {
                        reminder.setAmount(0.0);
                    }

                    // the server sends the time in seconds
                    long timeStamp = Long.parseLong(object.getString("date_time"));
                    // Multiplying by 1000 gives milliseconds, so "1500000000" becomes
                    // 1500000000000 ms.
                    reminder.setDate(new Date(timeStamp * 1000));

                    try {
                        reminder.setPayment(object.getInt("payment"));
                    } catch (JSONException ignored) {
                        reminder.setPayment(0);
                    }

                    reminder.setAccount(object.getString("account"));
                    reminder.setAccountNumber(object.getString("account_number"));
                    reminder.setTxTypeCode(object.getString("tx_type_code"));
                    reminder.setProviderName(object.getString("provider_name"));
                    reminder.setRemindRepeat(object.getString("remind_repeat"));
                    reminder.setNotes(object.getString("notes"));
                    reminder.setUserId(object.getString("user_id"));

                    // The event's time is the reminder's due time, which places it on that day in
                    // the calendar. The Reminder rides along as event data for the adapter and for
                    // onItemClick.
                    Event event = new Event(R.color.white, reminder.getDate().getTime(), reminder);

                    // The second argument makes the calendar redraw after each event is added.
                    calendarView.addEvent(event, true);
                }

                showRemindersOn(selectedDate);
            } catch (Exception ignored) {
                progressDialog.dismiss();
            }
        } else {
            progressDialog.dismiss();
            if (response.getStatusCode() == 401) {
                MainApplication.getInstance().handleUnauthorized(getActivity());
            }
        }
    }

    /**
     * Sets the date label and selectedDate, then asks the calendar for that day's events. A
     * non-empty list gets a fresh adapter wired for delete and item taps; an empty one clears the
     * adapter and shows the no-data text. Every path ends by dismissing the progress dialog, which
     * the fetch shows.
     */
    private void showRemindersOn(Date date) {
        selectedDateText.setText(dateFormat.format(date));
        selectedDate = date;

        List<Event> events = calendarView.getEvents(date);

        // When the list is empty, it stays hidden. fetchReminders sets it to GONE, and only this
        // branch makes it visible again.
        if (events.size() > 0) {
            ReminderAdapter adapter = new ReminderAdapter(getActivity(), events);
            adapter.setOnReminderSelectedListener(this);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            listView.setVisibility(View.VISIBLE);

            noDataText.setVisibility(View.GONE);
        } else {
            listView.setAdapter(null);
            noDataText.setVisibility(View.VISIBLE);
        }

        progressDialog.dismiss();
    }

    private void showMonth(Date dateTime) {
        // Calendar.getInstance() starts at now, so a null argument shows the current month.
        Calendar calendar = Calendar.getInstance();

        if (dateTime != null) {
            calendar.setTime(dateTime);
        }

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        // Calendar.MONTH is zero-based; for March it returns 2, so the header reads the year
        // followed by monthNames[2].
        String text = String.valueOf(year) + " " + monthNames[month];
        yearMonthText.setText(text);

        showRemindersOn(calendar.getTime());
    }

    @Override
    public void onClick(View view) {
        // Scrolling the calendar fires onMonthScroll, which updates the header and the list.
        if (view == previousButton) {
            calendarView.scrollLeft();
        }

        if (view == nextButton) {
            calendarView.scrollRight();
        }
    }

    /**
     * Sends DELETE to the reminder's URL with the bearer token. The progress dialog is shown
     * before the task starts and is dismissed in onDeleteResponse. Errors while building the
     * request are only printed.
     */
    private void deleteReminder(int reminderId) {
        try {
            String url = "https://wallet-api.example/api/v3/deletereminder/" + reminderId;

            ApiRequest request = new ApiRequest(url, ApiRequest.HttpMethod.DELETE);
            request.addHeader(new ApiHeader("Authorization", "Bearer " + new AppPreferences(getActivity()).getAuthToken()));

            ApiCallback callback = new ApiCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    onDeleteResponse(response);
                }
            };

            ApiTask task = new ApiTask(getActivity(), request, callback);

            progressDialog.show();
            task.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Triggers a fetch, then fades in the calendar, date label and list container at 110, 210 and
     * 310 ms. This staggers the entries by 100 ms, and each fade lasts 500 ms.
     */
    private void playEntranceAnimations() {
        fetchReminders();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                RelativeLayout layout = (RelativeLayout) getView().findViewById(R.id.layoutCalendar);
                layout.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(500).playOn(layout);
            }
        }, 110);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                selectedDateText.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(500).playOn(selectedDateText);
            }
        }, 210);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                RelativeLayout layout = (RelativeLayout) getView().findViewById(R.id.anim_container1);
                layout.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(500).playOn(layout);
            }
        }, 310);
    }

    private void hideAnimatedViews() {
        // Reverses the visibility set by playEntranceAnimations for the same three views.
        getView().findViewById(R.id.anim_container1).setVisibility(View.INVISIBLE);
        selectedDateText.setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.layoutCalendar).setVisibility(View.INVISIBLE);
    }

    /**
     * Requests all reminders with the bearer token and hands the response to onRemindersResponse.
     * Meanwhile it shows the progress dialog and hides both the list and the no-data text until
     * showRemindersOn decides which to show.
     */
    private void fetchReminders() {
        try {
            String url = "https://wallet-api.example/api/v3/getreminders";

            ApiRequest request = new ApiRequest(url, ApiRequest.HttpMethod.GET);
            request.addHeader(new ApiHeader("Authorization", "Bearer " + new AppPreferences(getActivity()).getAuthToken()));

            ApiCallback callback = new ApiCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    onRemindersResponse(response);
                }
            };

            ApiTask task = new ApiTask(getActivity(), request, callback);

            task.execute();

            progressDialog.show();

            listView.setVisibility(View.GONE);
            noDataText.setVisibility(View.GONE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's items are Events, so the Reminder is read from the event data, as set in
        // onRemindersResponse.
        Event event = (Event) parent.getAdapter().getItem(position);

        Reminder reminder = (Reminder) event.getData();
        Intent intent = new Intent(getActivity(), UpdateReminderActivity.class);
        // Passes the whole Reminder under the "reminder" key for UpdateReminderActivity to read.
        intent.putExtra("reminder", reminder);
        startActivity(intent);

    }
}
