/*
 * Checks the statement screen against the test server. Payments are made directly on the server,
 * then home is opened for a wallet. The statement is reached either from its own button or through
 * the balance check, with the PIN entered before any list shows. The row helper renders one
 * adapter row and joins its five text views, so a whole statement line is compared as one string.
 * shownList waits until the list view is visible and has an adapter, since the list fills only
 * after the PIN.
 */
package lk.dialog.ewallet.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;

import lk.dialog.ewallet.AppTestCase;
import lk.dialog.ewallet.R;

public class MiniStatementFragmentTest extends AppTestCase {

    /** The texts of a statement row: date, type, counterpart, reference, amount. */
    private static String row(ListView list, int position) {
        // Asks the adapter to build the row with no view to recycle, so the texts come from a
        // freshly bound view for that position.
        View row = list.getAdapter().getView(position, null, list);
        StringBuilder text = new StringBuilder();
        for (int id : new int[]{R.id.textViewDate, R.id.textViewType, R.id.textViewAlias, R.id.textViewRn, R.id.textViewAmount}) {
            // The separator is added only after the first text, e.g. the date and then the type
            // give "yy/MM/dd | Bill payment".
            text.append(text.length() == 0 ? "" : " | ").append(((TextView) row.findViewById(id)).getText());
        }
        return text.toString();
    }

    private static ListView shownList(Activity home) throws Exception {
        waitFor(() -> home.findViewById(R.id.listView) != null && home.findViewById(R.id.listView).getVisibility() == View.VISIBLE
                && ((ListView) home.findViewById(R.id.listView)).getAdapter() != null);
        return (ListView) home.findViewById(R.id.listView);
    }

    @Test
    public void theMiniStatementListsTheWalletsPaymentsNewestFirst() throws Exception {
        assertEquals(5, server().pay("771000502", "771000501", 100, "TX_CTC", "Money transfer"));
        String transfer = server().lastSerial();
        assertEquals(5, server().pay("771000502", "GSM/0771234567", 250, "TX_CTOB", "Bill payment"));
        String bill = server().lastSerial();
        // The rows show a two-digit year, month and day in this pattern, so the expected date is
        // the date of the run.
        String today = new SimpleDateFormat("yy/MM/dd").format(new Date());

        Activity home = openHome("771000502");
        home.findViewById(R.id.btnStatement).performClick();
        // Runs the queued main-thread work so the PIN pad opened by the click is showing before
        // enterPin types into it.
        shadowOf(Looper.getMainLooper()).idle();
        enterPin("2581");
        ListView list = shownList(home);
        assertTrue(DashboardFragmentTest.front(home) instanceof MiniStatementFragment);
        // The bill payment, made last, is at position 0 and the transfer at 1, so the list is
        // newest first; both are debits with a minus sign.
        assertEquals(today + " | Bill payment | GSM/0771234567 | RN - " + bill + " | -250.00 LKR", row(list, 0));
        assertEquals(today + " | Send money | 771000501 | RN - " + transfer + " | -100.00 LKR", row(list, 1));
    }

    @Test
    public void theStatementFromTheBalanceCheckAsksThePinAndAnEmptyOneShowsNoList() throws Exception {
        // from the balance check: the PIN is asked first, then the receiver's side of a transfer shows
        assertEquals(5, server().pay("771000502", "771000501", 40, "TX_CTC", "Money transfer"));
        Activity home = openHome("771000501");
        home.findViewById(R.id.btnBalnce).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.tvButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        enterPin("1470");
        // The receiving wallet shows the same serial as the sender's transfer, as a credit with a
        // plus sign.
        assertTrue(row(shownList(home), 0).endsWith(" | Receive money | 771000501 | RN - " + server().lastSerial() + " | +40.00 LKR"));

        // a wallet with no payments yet
        home = openHome("771000503");
        home.findViewById(R.id.btnStatement).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        enterPin("3692");
        // Copied into a new local because home is reassigned above, and the lambda needs an
        // effectively final variable.
        Activity empty = home;
        waitFor(() -> empty.findViewById(R.id.textViewNoDataMsg) != null
                && empty.findViewById(R.id.textViewNoDataMsg).getVisibility() == View.VISIBLE);
        // With no payments the no-data message shows and the list is set to GONE rather than shown
        // empty.
        assertEquals(View.GONE, home.findViewById(R.id.listView).getVisibility());
    }
}
