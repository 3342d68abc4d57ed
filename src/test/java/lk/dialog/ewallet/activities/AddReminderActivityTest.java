/*
 * Drives the calendar's reminder screens through the signed-in app against the shared in-process
 * server, then checks what the server stored and what the lists show. Each flow opens home,
 * reaches the calendar page from the side menu, and uses settle to follow the app into the add or
 * update form. A form counts as ready once its scroll view is visible. Two tests remove the
 * server's "payments" data to make the provider lists fail to load. They put it back in a finally
 * block, because every later test in the process reads that same server.
 */
package lk.dialog.ewallet.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import lk.dialog.ewallet.R;
import lk.dialog.ewallet.fragments.JobSteps;
import lk.dialog.ewallet.model.PaymentProvider;

/** Adding, updating and deleting a reminder from the calendar. */
public class AddReminderActivityTest extends JobSteps {

    /**
     * Sets the text directly, with no key events, so only listeners that watch the text itself
     * react.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** The calendar page with today's list, from the side menu. */
    private static ListView openCalendar(Activity home) throws Exception {
        // The short settle lets the page open. The day list is ready once it either gets an
        // adapter or the no-data message shows, because a day without reminders leaves the adapter
        // null.
        home.findViewById(R.id.btnCalendar).performClick();
        settle(home, 300);
        ListView day = home.findViewById(R.id.listView);
        waitFor(() -> day.getAdapter() != null || home.findViewById(R.id.textViewNoDataMsg).getVisibility() == View.VISIBLE);
        return day;
    }

    private static void waitForForm(Activity form) throws Exception {
        waitFor(() -> form.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE);
    }

    /** The add form, from the calendar page's Add. */
    private static Activity openAddForm(Activity home) throws Exception {
        // settle returns whichever activity the click opened, so the check below confirms the add
        // form came up in front of home.
        home.findViewById(R.id.add).performClick();
        Activity form = settle(home, 500);
        assertTrue(form instanceof AddReminderActivity);
        waitForForm(form);
        return form;
    }

    /** The update form of the day's first reminder, from its row. */
    private static Activity openUpdateForm(Activity home, ListView day) throws Exception {
        // Builds a fresh view for row 0 and clicks it, so the day needs at least one reminder;
        // with none, the adapter is null and this call throws.
        day.performItemClick(day.getAdapter().getView(0, null, day), 0, 0);
        Activity form = settle(home, 500);
        assertTrue(form instanceof UpdateReminderActivity);
        waitForForm(form);
        return form;
    }

    @Test
    public void aReminderAddedFromTheCalendarIsKeptForTheWalletAndListed() throws Exception {
        // Adds a reminder through the form, reads it back from the server's account data, and then
        // finds its date heading on the reminders tab.
        Activity home = openHome("772200005");
        openCalendar(home);
        Activity form = openAddForm(home);

        type(form, R.id.editTextTitle, "Electricity");
        type(form, R.id.editTextAmount, "2750");
        ((Spinner) form.findViewById(R.id.spinnerProviderType)).setSelection(2);
        Spinner provider = form.findViewById(R.id.spinnerPaymentProvider);
        // A selected provider with id -1 is not treated as loaded, so the code read later is a
        // real provider's.
        waitFor(() -> provider.getSelectedItem() != null && ((PaymentProvider) provider.getSelectedItem()).getProviderId() != -1);
        type(form, R.id.editTextAccountNumber, "0301234567");
        ((Spinner) form.findViewById(R.id.spinnerRepeat)).setSelection(4);
        type(form, R.id.editTextNotes, "before the 20th");
        // The due time is two days from now at 18:30. Its seconds stay those of now, which is why
        // the date check compares whole minutes.
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DAY_OF_MONTH, 2);
        due.set(Calendar.HOUR_OF_DAY, 18);
        due.set(Calendar.MINUTE, 30);
        form.findViewById(R.id.textViewDate).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The shadow's listener is called directly, so the form receives the date as if the user
        // had picked it.
        shadowOf(datePicker).getOnDateSetListenerCallback().onDateSet(datePicker.getDatePicker(),
                due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH));
        form.findViewById(R.id.textViewTime).performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(18, 30);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 18:30 appears in the form as "6:30 PM" when the default locale is English.
        assertEquals(new SimpleDateFormat("h:mm a").format(due.getTime()), ((TextView) form.findViewById(R.id.textViewTime)).getText().toString());
        form.findViewById(R.id.textViewAdd).performClick();
        // Waits for the form to close before reading what the server stored.
        waitFor(form::isFinishing);

        JSONObject saved = server().account("772200005").getJSONArray("reminders").getJSONObject(0);
        assertEquals("Electricity", saved.getString("title"));
        assertEquals(2750, saved.getDouble("amount"), 0);
        assertEquals(2, saved.getInt("payment"));
        assertEquals("TX_CUBP", saved.getString("tx_type_code"));
        // The stored "account" holds the chosen provider's code, not the account number typed into
        // the form.
        assertEquals(((PaymentProvider) provider.getSelectedItem()).getCode(), saved.getString("account"));
        assertEquals("every_month", saved.getString("remind_repeat"));
        assertEquals("772200005", saved.getString("user_id"));
        // Compares minutes: the due time in milliseconds divided by 60000 against the stored
        // seconds divided by 60. For example, 1,700,000,000,123 ms and 1,700,000,010 s both give
        // 28,333,333.
        assertEquals(due.getTimeInMillis() / 60000, saved.getLong("date_time") / 60);

        bringBack(home);
        // The reminders tab holds an expandable list that groups reminders under a date heading.
        home.findViewById(R.id.tvReminder).performClick();
        ExpandableListView list = find(home.findViewById(R.id.pageViewer), ExpandableListView.class);
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 1);
        // The single group's heading is the due date formatted as "dd MMMM yyyy".
        assertEquals(new SimpleDateFormat("dd MMMM yyyy").format(due.getTime()), list.getExpandableListAdapter().getGroup(0));
    }

    @Test
    public void aListedReminderIsUpdatedAndThenDeleted() throws Exception {
        // Seeds one reminder with payment type 3, provider code LIFE and weekly repeat, so the
        // update form must restore each of these.
        server().account("772200006").put("reminders", new JSONArray()
                .put(reminder(61, "Water", 1500, secondsAt(0, 9)).put("payment", 3).put("account", "LIFE")
                        .put("tx_type_code", "TX_CIMP").put("provider_name", "Life Insurance").put("remind_repeat", "every_week")));
        Activity home = openHome("772200006");
        ListView day = openCalendar(home);
        Activity form = openUpdateForm(home, day);
        Spinner provider = form.findViewById(R.id.spinnerPaymentProvider);
        // Life Insurance is not the first of its type's list
        waitFor(() -> provider.getSelectedItem() != null && "LIFE".equals(((PaymentProvider) provider.getSelectedItem()).getCode()));
        assertEquals("Water", ((EditText) form.findViewById(R.id.editTextTitle)).getText().toString());
        // "every_week" maps back to repeat position 2.
        assertEquals(2, ((Spinner) form.findViewById(R.id.spinnerRepeat)).getSelectedItemPosition());

        type(form, R.id.editTextTitle, "Water and sewerage");
        type(form, R.id.editTextAmount, "1800");
        // Only the title and amount change; the lines after confirm that the provider and the
        // repeat are kept as they were.
        form.findViewById(R.id.textViewUpdate).performClick();
        waitFor(form::isFinishing);
        JSONObject saved = server().account("772200006").getJSONArray("reminders").getJSONObject(0);
        assertEquals("Water and sewerage", saved.getString("title"));
        assertEquals(1800, saved.getDouble("amount"), 0);
        assertEquals("LIFE", saved.getString("account"));
        assertEquals("every_week", saved.getString("remind_repeat"));

        bringBack(home);
        // After returning, the day's row shows the new title and the amount with two decimals
        // followed by LKR.
        waitFor(() -> day.getAdapter() != null && rows(day).toString().contains("Water and sewerage 1800.00 LKR"));
        // The delete button is taken from a freshly built row, so it carries the adapter's own
        // listener.
        day.getAdapter().getView(0, null, day).findViewById(R.id.btnDelete).performClick();
        settle(home, 200);
        // Deleting asks for confirmation first; OK in that dialog sends the delete.
        clickInDialog(R.id.textViewOK);
        // The app sets the day list's adapter back to null once the day has no reminders left; the
        // no-data message then shows.
        waitFor(() -> server().account("772200006").getJSONArray("reminders").length() == 0 && day.getAdapter() == null);
        assertEquals(View.VISIBLE, home.findViewById(R.id.textViewNoDataMsg).getVisibility());
    }

    @Test
    public void aProviderTypeCanBePickedWhenTheProvidersFailedToLoad() throws Exception {
        // the payments request fails: the server has no provider lists
        Object payments = server().data().remove("payments");
        // The restore runs in finally, so a failed assertion still leaves the shared server whole
        // for the next test.
        try {
            Activity home = openHome("772200005");
            openCalendar(home);
            Activity form = openAddForm(home);
            ((Spinner) form.findViewById(R.id.spinnerProviderType)).setSelection(1);
            settle(form, 300);
            // With no provider data, choosing a type leaves the provider list empty, and the form
            // stays usable.
            assertEquals(0, ((Spinner) form.findViewById(R.id.spinnerPaymentProvider)).getCount());
        } finally {
            server().data().put("payments", payments);
        }
    }

    @Test
    public void aReminderWithAProviderOpensForUpdateWhenTheProvidersFailedToLoad() throws Exception {
        server().account("772200006").put("reminders", new JSONArray()
                .put(reminder(62, "Phone bill", 950, secondsAt(0, 9)).put("payment", 1).put("account", "GSM")
                        .put("tx_type_code", "TX_CTOB").put("provider_name", "Mobile")));
        Object payments = server().data().remove("payments");
        try {
            Activity home = openHome("772200006");
            ListView day = openCalendar(home);
            Activity form = openUpdateForm(home, day);
            Spinner type = form.findViewById(R.id.spinnerProviderType);
            Spinner provider = form.findViewById(R.id.spinnerPaymentProvider);
            // the provider list of the reminder's type is set once its row shows
            waitFor(() -> provider.getAdapter() != null);
            assertEquals("Phone bill", ((EditText) form.findViewById(R.id.editTextTitle)).getText().toString());
            // The reminder's payment value 1 selects type position 1, even though no provider list
            // has loaded.
            assertEquals(1, type.getSelectedItemPosition());

            // the user picks another type
            type.setSelection(2);
            settle(form, 300);
            // Switching to another type also gives an empty provider list.
            assertEquals(0, provider.getCount());
        } finally {
            server().data().put("payments", payments);
        }
    }

    /**
     * Add is refused three times, each time with the next missing field named, in the order title,
     * amount, account number. Then, with a session the server no longer accepts, it opens sign-in
     * and stores nothing.
     */
    @Test
    public void theFormAsksForTitleAmountAndAccountNumberInTurnAndAnExpiredSessionOpensSignIn() throws Exception {
        signIn("772200005");
        Activity form = launch(new Intent(RuntimeEnvironment.getApplication(), AddReminderActivity.class));
        waitForForm(form);
        form.findViewById(R.id.textViewAdd).performClick();
        assertTrue(dialogText(), dialogText().contains(form.getString(R.string.please_enter_the_title_to_continue)));
        type(form, R.id.editTextTitle, "Rent");
        form.findViewById(R.id.textViewAdd).performClick();
        assertTrue(dialogText(), dialogText().contains(form.getString(R.string.please_enter_the_amount_to_continue)));
        type(form, R.id.editTextAmount, "30000");
        form.findViewById(R.id.textViewAdd).performClick();
        assertTrue(dialogText(), dialogText().contains(form.getString(R.string.please_enter_the_account_number_to_continue)));

        type(form, R.id.editTextAccountNumber, "A-12");
        // String.valueOf turns a missing reminders array into "null", so the comparison works
        // whether or not the account had reminders.
        String kept = String.valueOf(server().account("772200005").optJSONArray("reminders"));
        expireSession();
        form.findViewById(R.id.textViewAdd).performClick();
        // A refused session makes the app open sign-in; the check after it shows the server's
        // reminders are unchanged.
        assertTrue(settle(form, 1500) instanceof LoginActivity);
        assertEquals(kept, String.valueOf(server().account("772200005").optJSONArray("reminders")));
    }
}
