/*
 * Lists the user's reminders grouped by day in an expandable list, with each day string as a group
 * and that day's reminders as its children. loadReminders clears the groups and fetches the list
 * with the stored bearer token. onListResponse then parses the reply into dateKeys and
 * remindersByDate, the two collections the adapter was built on, and notifies the adapter. The
 * list reloads when the fragment is resumed while visible, becomes visible while resumed, gets an
 * activity result with either of two request codes, or after a confirmed delete succeeds. Tapping
 * a reminder opens the update screen for it.
 */
package lk.dialog.ewallet.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.activities.UpdateReminderActivity;
import lk.dialog.ewallet.adapter.ReminderAdapter2;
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

public class ReminderListFragment extends android.support.v4.app.Fragment implements ReminderAdapter2.ReminderActionListener, ExpandableListView.OnChildClickListener {

    private TextView noDataView;
    private ExpandableListView listView;
    private ProgressDialog progressDialog;
    /**
     * Group order: day keys in the order they first appear in the reply. The adapter shares this
     * list, so it is cleared and refilled in place, never replaced.
     */
    private List<String> dateKeys;
    /**
     * Maps each day key to that day's reminders; also shared with the adapter.
     */
    private HashMap<String, List<Reminder>> remindersByDate;
    private ReminderAdapter2 adapter;
    /**
     * dayReminders, dateKey and reminderJson are scratch values used only inside onListResponse's
     * loop.
     */
    private List<Reminder> dayReminders;
    private String dateKey;
    /**
     * Created in onCreateView; it turns reminder dates into day keys, so reminders on the same
     * calendar day share one group.
     */
    private SimpleDateFormat sdf;
    private JSONObject reminderJson;

    @Override
    public void onResume() {
        super.onResume();
        // Skipped while the fragment is not visible to the user, so a fragment that is resumed but
        // hidden neither loads nor logs the screen.
        if (!getUserVisibleHint()) return;

        loadReminders();

        // Logs the screen by class name with the app-events logger and the application's tracker.
        com.facebook.appevents.AppEventsLogger.newLogger(getActivity()).logEvent(ReminderListFragment.class.getSimpleName());

        MainApplication.getInstance().trackScreen(ReminderListFragment.class.getSimpleName());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time the fragment becomes visible while it is resumed, onResume() runs again, which
        // reloads the list.
        if (isVisibleToUser && isResumed()) {
            onResume();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reminders, container, false);

        progressDialog = new PreloaderDialog(getActivity());
        noDataView = view.findViewById(R.id.textViewNoDataMsg);
        listView = view.findViewById(R.id.listView);
        dateKeys = new ArrayList<>();
        remindersByDate = new HashMap<>();
        adapter = new ReminderAdapter2(getActivity(), dateKeys, remindersByDate);
        adapter.setActionListener(this);
        listView.setAdapter(adapter);

        MainApplication application = (MainApplication) getActivity().getApplication();
        sdf = new SimpleDateFormat("dd MMMM yyyy");

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with request code 20 or 30 triggers a reload; the result code and data are not
        // checked.
        if (requestCode == 20 || requestCode == 30) {
            loadReminders();
        }
    }

    @Override
    public void onDeleteReminder(final Reminder reminder) {
        // Deletion waits for confirmation; only onConfirm tracks the event and sends the request.
        ConfirmationDialog confirm = new ConfirmationDialog();
        confirm.setMessage(getString(R.string.delete_reminder_msg));
        confirm.setOkText(getString(R.string.yes));
        confirm.setCancelText(getString(R.string.no));
        confirm.setListener(new ConfirmationDialog.ConfirmationListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm() {
                MainApplication.getInstance().trackEvent("Calender & Reminders","Reminders","Deleting Reminder");
                deleteReminder(reminder.getReminderId());
            }
        });
        confirm.show(getFragmentManager(), "ConfirmationDialogFragment");
    }

    private void deleteReminder(int reminderId) {
        ApiRequest request;
        ApiTask task;
        try {
            // The reminder id is appended to the path, and the request has no body.
            String url = "https://mobileapi.payments.example/api/v3/deletereminder/"+reminderId;
            request = new ApiRequest(url, ApiRequest.HttpMethod.DELETE);

            AppPreferences prefs = new AppPreferences(getActivity());
            request.addHeader(new ApiHeader("Authorization", "Bearer " + prefs.getAuthToken()));

            task = new ApiTask(getActivity(), request, new ApiCallback() {
                @Override
                public void onResponse(ApiResponse apiResponse) {
                    onDeleteResponse(apiResponse);
                }
            });

            progressDialog.show();
            task.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onDeleteResponse(ApiResponse response) {

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // Success reloads the list; a 401 is passed to the application; any other failure only
        // closes the progress dialog.
        if(response.isSuccessful()){
            loadReminders();
        }else{
            if(response.getStatusCode() == 401){
                MainApplication.getInstance().handleUnauthorized(getActivity());
                return;
            }
        }
    }

    public void loadReminders() {

        // Emptying the shared collections and notifying the adapter first clears the old rows
        // while the request runs. Errors here, such as fields still unset because onCreateView has
        // not run, are ignored.
        try{
            dateKeys.clear();
            remindersByDate.clear();
            adapter.notifyDataSetChanged();
        }catch (Exception e){}

        try {
            ApiRequest request = new ApiRequest("https://mobileapi.payments.example/api/v3/getreminders", ApiRequest.HttpMethod.GET);
            AppPreferences prefs = new AppPreferences(getActivity());
            request.addHeader(new ApiHeader("Authorization", "Bearer " + prefs.getAuthToken()));
            ApiTask task = new ApiTask(getActivity(), request, new ApiCallback() {
                @Override
                public void onResponse(ApiResponse apiResponse) {
                    onListResponse(apiResponse);
                }
            });
            // The progress dialog is shown just after the task starts, and onListResponse
            // dismisses it on both the success and failure paths.
            task.execute();
            progressDialog.show();
            noDataView.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onListResponse(ApiResponse response) {

        // If the body has no "reminders" array, or any item lacks a field read with getString,
        // parsing stops and the no-data message is shown.
        if (response.isSuccessful()) {
            JSONObject json;
            Date date;
            String dateStr;
            try {
                json = new JSONObject(response.getBody());
                JSONArray remindersArray = json.getJSONArray("reminders");
                // The reply replaces the groups, so two loads in flight show each reminder once.
                dateKeys.clear();
                remindersByDate.clear();

                int count = remindersArray.length();
                for (int i = 0; i < count; i++) {

                    reminderJson = remindersArray.getJSONObject(i);
                    Reminder reminder = new Reminder();
                    List<Reminder> reminders = new ArrayList<>();

                    try {
                        // A missing or non-integer reminder_id becomes 999, and a missing amount
                        // or payment becomes 0; the fields read with getString are required.
                        reminder.setReminderId(reminderJson.getInt("reminder_id"));
                    }catch (JSONException e){
                        reminder.setReminderId(999);
                    }
                    reminder.setTitle(reminderJson.getString("title"));
                    try {
                        reminder.setAmount(reminderJson.getDouble("amount"));
                    }catch (JSONException e){
                        reminder.setAmount(0);
                    }
                    dateStr = reminderJson.getString("date_time");
                    // date_time is a string of seconds since the epoch; multiplying by 1000 gives
                    // the milliseconds that Date expects. A non-numeric value throws and ends the
                    // parse.
                    long timestamp = Long.parseLong(dateStr);
                    date = new Date(timestamp*1000);
                    reminder.setDate(date);
                    // Fallback key kept if formatting throws; in that case the key is not added to
                    // dateKeys.
                    dateKey = " ";
                    try {
                        date = reminder.getDate();
                        dateKey = String.valueOf(sdf.format(date));
                        if (!dateKeys.contains(dateKey)) {
                            dateKeys.add(dateKey);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        reminder.setPayment(reminderJson.getInt("payment"));
                    }catch (Exception e){
                        reminder.setPayment(0);
                    }
                    reminder.setAccount(reminderJson.getString("account"));
                    reminder.setAccountNumber(reminderJson.getString("account_number"));
                    reminder.setTxTypeCode(reminderJson.getString("tx_type_code"));
                    reminder.setProviderName(reminderJson.getString("provider_name"));
                    reminder.setRemindRepeat(reminderJson.getString("remind_repeat"));
                    reminder.setNotes(reminderJson.getString("notes"));
                    reminder.setUserId(reminderJson.getString("user_id"));

                    reminders.add(reminder);

                    // The first reminder of a day stores its new one-item list, and later
                    // reminders of that day are appended to the stored list. For example, two
                    // reminders on the same day give one key in dateKeys and one list of two.
                    if (remindersByDate.get(dateKey) == null) {
                        remindersByDate.put(dateKey, reminders);
                    }else{
                        dayReminders = remindersByDate.get(dateKey);
                        dayReminders.add(reminder);
                        remindersByDate.put(dateKey, dayReminders);
                    }

                }

                adapter.notifyDataSetChanged();

                // The child-click listener is attached only once there is data; an empty array
                // shows the no-data message.
                if (dateKeys.size() > 0) {
                    listView.setOnChildClickListener(this);
                    listView.setVisibility(View.VISIBLE);
                    noDataView.setVisibility(View.GONE);
                } else {
                    noDataView.setVisibility(View.VISIBLE);
                }

            } catch (Exception e) {
                noDataView.setVisibility(View.VISIBLE);
            }

            progressDialog.dismiss();

        } else {
            progressDialog.dismiss();
            // A 401 goes to the application's unauthorized handler and leaves the no-data message
            // hidden; other failures show it.
            if(response.getStatusCode() == 401){
                MainApplication.getInstance().handleUnauthorized(getActivity());
                return;
            }
            noDataView.setVisibility(View.VISIBLE);
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
        Reminder reminder = adapter.getChild(groupPosition, childPosition);
        // Opens the update screen with the tapped reminder as the "reminder" extra; returning
        // false reports the click as not consumed.
        Intent intent = new Intent(getActivity(), UpdateReminderActivity.class);
        intent.putExtra("reminder", reminder);
        startActivity(intent);
        return false;
    }
}
