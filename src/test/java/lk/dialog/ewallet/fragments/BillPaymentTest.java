/*
 * Drives the reload and bill-payment flow with PaymentTestCase helpers and checks the results
 * against the test server's balances, last transactions and stored bills. A payment goes from a
 * tile grid to the GSM Mobile form, then number and amount, a PIN when asked, a confirmation
 * dialog and the success message. Several tests change server state while a dialog is open, to
 * show that the server's answer decides the outcome. The last test seeds the recent-number list
 * through AppPreferences and reads it back from the number field's suggestions.
 */
package lk.dialog.ewallet.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lk.dialog.ewallet.R;
import lk.dialog.ewallet.activities.LoginActivity;
import lk.dialog.ewallet.model.FrequentAccount;
import lk.dialog.ewallet.util.AppPreferences;

/** Bill payment and reload: the provider grid, the pay form and its chain to the server. */
public class BillPaymentTest extends PaymentTestCase {

    /**
     * Opens the reload grid for the wallet and then its GSM Mobile provider, landing on the pay
     * form.
     */
    private void openGsmForm(String msisdn) throws Exception {
        openTile(msisdn, R.id.reload);
        tapTile("GSM Mobile");
    }

    /** Pays the typed amount to the number through PIN (when asked), confirmation and success. */
    private void pay(String number, String amount, String pin, String confirmation) throws Exception {
        type(R.id.editTextAccountNumber, number);
        type(R.id.editTextAmount, amount);
        tap(R.id.tvButton);
        // A null pin skips the PIN step for flows where none is asked.
        if (pin != null) {
            pin(pin);
        }
        confirm(confirmation);
        closePaid();
    }

    @Test
    public void aPrepaidNumberIsReloadedWithAnInternetCardFromTheReloadTile() throws Exception {
        openTile("771000701", R.id.reload);
        // Waiting for another provider's tile proves the grid has loaded before GSM Mobile is
        // tapped.
        waitFor(() -> tileTitled("Electricity Board") != null);
        tapTile("GSM Mobile");

        type(R.id.editTextAccountNumber, "0771112233");
        // A typed number brings up the card panel; waiting for exactly three rows means the card
        // list has loaded.
        waitFor(() -> view(R.id.layoutCards).getVisibility() == View.VISIBLE
                && ((RecyclerView) view(R.id.recycleView)).getChildCount() == 3);
        ((RecyclerView) view(R.id.recycleView)).getChildAt(1).performClick();
        // Tapping the second card fills its price, 649, into the amount field and locks the field.
        idle();
        assertEquals("649", text(R.id.editTextAmount));
        assertFalse(view(R.id.editTextAmount).isEnabled());

        tap(R.id.tvButton);
        pin("4242");
        // The typed 0771112233 appears as 771112233, without the leading zero, here and in the
        // recorded "to" field.
        confirm("Pay GSM Mobile Rs. 649.00 for account 771112233?");
        closePaid();

        // The wallet starts at 5000, so the single 649 payment leaves 4351.
        assertEquals(5000 - 649, balance("771000701"), 0.001);
        JSONObject paid = lastTransaction("771000701");
        assertEquals("TX_CTOB", paid.getString("tx_type"));
        assertEquals("GSM 771112233", paid.getString("to"));
        waitFor(() -> view(R.id.reload) != null);
    }

    @Test
    public void aPostpaidBillShowsWhatIsOutstandingAndPayingLowersIt() throws Exception {
        openGsmForm("771000707");
        type(R.id.editTextAccountNumber, "0772223344");
        tap(R.id.btBillInfo);
        // Bill info for a postpaid number shows the amount outstanding and keeps the card panel
        // hidden.
        waitFor(() -> text(R.id.tvBillInfo).equals("Outstanding on 2026-12-05: Rs. 1450.75"));
        assertEquals(View.GONE, view(R.id.layoutCards).getVisibility());

        pay("0772223344", "450.75", "4242", "Pay GSM Mobile Rs. 450.75 for account 772223344?");
        // 1450.75 outstanding less the 450.75 paid leaves 1000 in the server's GSM bill record for
        // that number.
        assertEquals(1000.0, server().data().getJSONObject("bills").getJSONObject("GSM")
                .getJSONObject("772223344").getDouble("outstanding"), 0.001);
        assertEquals(5000 - 450.75, balance("771000707"), 0.001);

        // a number without a bill: the server has none to show
        tap(R.id.reload);
        tapTile("GSM Mobile");
        type(R.id.editTextAccountNumber, "0771112299");
        tap(R.id.btBillInfo);
        closeMessage("The service is not available right now. Please try again later.");
    }

    @Test
    public void backAtOnceFromTheFormReturnsToTheGrid() throws Exception {
        // The lambda tells backAtOnceFromTheForm when the form is showing; here the
        // frequent-number checkbox marks it.
        backAtOnceFromTheForm("771000701", R.id.reload, "GSM Mobile", () -> view(R.id.cbFrequently) != null);
    }

    @Test
    public void theFormRefusesNumbersAndAmountsItCannotPay() throws Exception {
        openGsmForm("771000709");
        // An empty number and a 078 number are both refused; the spaced +94 form is accepted, so
        // the check moves on to the missing amount.
        tap(R.id.tvButton);
        closeMessage("Please enter a valid number to continue.");
        type(R.id.editTextAccountNumber, "0781234567");
        tap(R.id.tvButton);
        closeMessage("Please enter a valid number to continue.");
        type(R.id.editTextAccountNumber, "+94 77 123 4567");
        tap(R.id.tvButton);
        closeMessage("Please enter the amount to continue.");

        // a wrong PIN, then an amount under the TX_CTOB limits
        type(R.id.editTextAmount, "5");
        // The wrong PIN is rejected first; with the right PIN the amount of 5 then fails the Rs.
        // 10 to 20000 limit, and nothing is paid.
        tap(R.id.tvButton);
        pin("0000");
        closeMessage("The PIN you entered is incorrect.");
        tap(R.id.tvButton);
        pin("4242");
        closeMessage("The amount must be between Rs. 10.00 and Rs. 20000.00.");
        assertEquals(5000, balance("771000709"), 0.001);

        // the money goes elsewhere while the user confirms: the server refuses the payment
        type(R.id.editTextAmount, "100");
        tap(R.id.tvButton);
        waitForDialog("Pay GSM Mobile Rs. 100.00 for account 771234567?");
        // While the confirmation is open, 4940 of the wallet's 5000 goes elsewhere, leaving 60, so
        // the confirmed 100 is refused by the server and 60 remains.
        assertEquals(5, server().pay("771000709", "elsewhere", 4940, "OTHER", "spent elsewhere"));
        confirm("Pay GSM Mobile Rs. 100.00 for account 771234567?");
        closeMessage("Your balance is not sufficient.");
        assertEquals(60, balance("771000709"), 0.001);

        // the session ends while the user confirms: the payment is refused and sign-in opens
        type(R.id.editTextAmount, "50");
        tap(R.id.tvButton);
        waitForDialog("Pay GSM Mobile Rs. 50.00 for account 771234567?");
        // The stored token is swapped for one the server does not know, so the confirmed payment
        // is refused, sign-in opens and the balance stays 60.
        new AppPreferences(RuntimeEnvironment.getApplication()).setAuthToken("a-token-the-server-forgot");
        confirm("Pay GSM Mobile Rs. 50.00 for account 771234567?");
        assertTrue(settle(home, 500) instanceof LoginActivity);
        assertEquals(60, balance("771000709"), 0.001);
    }

    @Test
    public void aShortBalanceIsOfferedWholeAndAnEmptyWalletIsRefused() throws Exception {
        openGsmForm("771000706");
        type(R.id.editTextAccountNumber, "0771234567");
        type(R.id.editTextAmount, "200");
        tap(R.id.tvButton);
        pin("4242");
        // The wallet holds 150, less than the 200 typed; accepting the offer confirms and pays
        // 150, leaving 0.
        confirm("Your balance is lower than the amount. Continue with your whole balance?");
        confirm("Pay GSM Mobile Rs. 150.00 for account 771234567?");
        closePaid();
        assertEquals(0, balance("771000706"), 0.001);
        assertEquals(150, lastTransaction("771000706").getDouble("amount"), 0.001);

        // With the wallet now at 0, a payment of 50 is refused right after the PIN, without a
        // confirmation dialog.
        tap(R.id.reload);
        tapTile("GSM Mobile");
        type(R.id.editTextAccountNumber, "0771234567");
        type(R.id.editTextAmount, "50");
        tap(R.id.tvButton);
        pin("4242");
        closeMessage("Your balance is not sufficient for this transaction.");
    }

    @Test
    public void recentNumbersKeepTheTenNewestWithoutRepeats() throws Exception {
        List<String> stored = new ArrayList<>();
        // Builds ten numbers newest first: i from 10 down to 1 gives 772000009 down to 772000000.
        for (int i = 10; i >= 1; i--) {
            stored.add("77200000" + (i - 1));
        }
        // The list is stored for the GSM provider as a JSON array before the form opens, so the
        // form starts with it.
        new AppPreferences(RuntimeEnvironment.getApplication()).saveBillPayRecentNumber("GSM",
                new org.json.JSONArray(stored).toString());
        openGsmForm("771000710");
        assertEquals(stored, suggestions());

        // paying a number already in the list moves it to the front
        pay("0772000004", "100", "4242", "Pay GSM Mobile Rs. 100.00 for account 772000004?");
        tap(R.id.reload);
        tapTile("GSM Mobile");
        // The paid number moves to the front, the rest keep their order, and the list stays at
        // ten.
        assertEquals(Arrays.asList("772000004", "772000009", "772000008", "772000007", "772000006",
                "772000005", "772000003", "772000002", "772000001", "772000000"), suggestions());

        // a new number goes first and the oldest drops off
        pay("772000099", "100", "4242", "Pay GSM Mobile Rs. 100.00 for account 772000099?");
        tap(R.id.reload);
        tapTile("GSM Mobile");
        // The new number leads and the oldest, 772000000, drops off, keeping ten entries.
        assertEquals(Arrays.asList("772000099", "772000004", "772000009", "772000008", "772000007",
                "772000006", "772000005", "772000003", "772000002", "772000001"), suggestions());
    }

    /** The numbers the number field suggests, once the user has refused the contacts. */
    private List<String> suggestions() {
        // Answering the contacts request with a denial, request code 56, on each resumed
        // BillPaymentFragment2 makes the field suggest the stored numbers.
        for (Fragment fragment : ((FragmentActivity) home).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BillPaymentFragment2 && fragment.isResumed()) {
                fragment.onRequestPermissionsResult(56, new String[]{"android.permission.READ_CONTACTS"},
                        new int[]{PackageManager.PERMISSION_DENIED});
            }
        }
        idle();
        ListAdapter adapter = ((AutoCompleteTextView) view(R.id.editTextAccountNumber)).getAdapter();
        List<String> numbers = new ArrayList<>();
        // A null adapter gives an empty list instead of failing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            numbers.add(((FrequentAccount) adapter.getItem(i)).getNumber());
        }
        return numbers;
    }
}
