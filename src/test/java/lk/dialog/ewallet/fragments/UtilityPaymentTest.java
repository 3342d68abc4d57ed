/*
 * Pays utility bills through the grid under the reload tile, using the PaymentTestCase helpers.
 * Picking a provider opens the form; after the account, amount, PIN and confirmation, the paid
 * dialog closes and the server's balance and last transaction are checked. Other tests cover the
 * field and limit checks and the recent accounts the account field suggests. They also check that
 * two payments in one second carry different request ids and that the bill-info button sends an
 * SMS.
 */
package lk.dialog.ewallet.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lk.dialog.ewallet.R;
import lk.dialog.ewallet.model.FrequentAccount;

/** Utility payment: from the reload tile's grid to the utility form and the server. */
public class UtilityPaymentTest extends PaymentTestCase {

    @Test
    public void anElectricityBillIsPaidFromTheReloadTile() throws Exception {
        openTile("771000702", R.id.reload);
        tapTile("Electricity Board");
        // The name of the tile picked fills the account type field.
        assertEquals("Electricity Board", text(R.id.etAccountType));
        type(R.id.editTextAccountNumber, "0123456789");
        type(R.id.editTextAmount, "1500");
        tap(R.id.tvButton);
        pin("4242");
        confirm("Pay Electricity Board Rs. 1500.00 for account 0123456789?\nService charges are applicable.");
        closePaid();

        assertEquals(3500, balance("771000702"), 0.001);
        JSONObject paid = lastTransaction("771000702");
        assertEquals("TX_CUBP", paid.getString("tx_type"));
        // The server records the payee as a provider code followed by the account number.
        assertEquals("CEB 0123456789", paid.getString("to"));
        waitFor(() -> view(R.id.reload) != null);
    }

    @Test
    public void theFormChecksItsFieldsAndLimitsAndKeepsRecentAccountsWithoutCaseRepeats() throws Exception {
        openTile("771000708", R.id.reload);
        tapTile("Water Supply");
        tap(R.id.tvButton);
        closeMessage("Please enter the account number to continue.");
        type(R.id.editTextAccountNumber, "AB-1001");
        tap(R.id.tvButton);
        closeMessage("Please enter the amount to continue.");
        type(R.id.editTextAmount, "50");
        tap(R.id.tvButton);
        pin("4242");
        // Rs. 50 is refused only after the PIN is entered, so the limit is checked after the
        // empty-field checks. The balance stays at 5000.
        closeMessage("The amount must be between Rs. 100.00 and Rs. 50000.00.");
        assertEquals(5000, balance("771000708"), 0.001);

        // the PIN stays held after a utility payment, so later payments ask for none
        for (String account : new String[]{"AB-1001", "CD-2002", "ab-1001"}) {
            type(R.id.editTextAccountNumber, account);
            type(R.id.editTextAmount, "100");
            tap(R.id.tvButton);
            // No PIN is entered in the loop. Each pass pays 100, returns through the reload tile
            // and reopens the form, so three passes take 5000 to 4700.
            confirm("Pay Water Supply Rs. 100.00 for account " + account + "?\nService charges are applicable.");
            closePaid();
            tap(R.id.reload);
            tapTile("Water Supply");
        }
        assertEquals(4700, balance("771000708"), 0.001);
        // Accounts that differ only in case count as one, and the latest spelling replaces the
        // older one. That leaves ab-1001 first and CD-2002 second.
        assertEquals(Arrays.asList("ab-1001", "CD-2002"), suggestions());
    }

    @Test
    public void twoPaymentsWithinOneSecondGoWithTwoRequestIds() throws Exception {
        openTile("771000716", R.id.reload);
        tapTile("Water Supply");
        type(R.id.editTextAccountNumber, "WS-3003");
        type(R.id.editTextAmount, "100");
        tap(R.id.tvButton);
        pin("4242");
        waitForDialog("Pay Water Supply Rs. 100.00 for account WS-3003?");
        // Starting at a fresh second aims to put both payments within one second, which must still
        // give two different request ids.
        atTheStartOfASecond();
        confirm("Pay Water Supply Rs. 100.00 for account WS-3003?");
        closePaid();
        String first = lastTransaction("771000716").getString("request_id");

        tap(R.id.reload);
        tapTile("Water Supply");
        type(R.id.editTextAccountNumber, "WS-3003");
        type(R.id.editTextAmount, "100");
        tap(R.id.tvButton);
        confirm("Pay Water Supply Rs. 100.00 for account WS-3003?");
        closePaid();
        // Two payments of 100 take the balance from 5000 to 4800.
        assertEquals(4800, balance("771000716"), 0.001);
        assertNotEquals(first, lastTransaction("771000716").getString("request_id"));
    }

    @Test
    public void theBillInfoButtonAsksForTheElectricityBillBySms() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        openTile("771000702", R.id.reload);
        tapTile("Electricity Board");
        type(R.id.editTextAccountNumber, "0123456789");
        assertEquals(View.VISIBLE, view(R.id.btBillInfo).getVisibility());
        tap(R.id.btBillInfo);
        confirm("An SMS will be sent to confirm. Continue?");
        closeMessage("An SMS has been sent.");
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("5556", sms.getDestinationAddress());
        // The request goes by SMS to the number asserted above, with the text B, a space and the
        // account number.
        assertEquals("B 0123456789", sms.getText());
    }

    /** Waits for the clock's next second to begin, so that what follows falls within one second. */
    private static void atTheStartOfASecond() throws InterruptedException {
        // Sleeps for the rest of the current second: at 12.300 s the remainder is 300 ms, so the
        // thread wakes after 700 ms, at 13.000 s.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000);
    }

    /** The accounts the account field suggests, once the user has refused the contacts. */
    private List<String> suggestions() {
        for (Fragment fragment : ((FragmentActivity) home).getSupportFragmentManager().getFragments()) {
            // Each resumed utility form is told that the contacts request, with request code 57,
            // was denied. The account field then offers the stored recent accounts.
            if (fragment instanceof UtilityPaymentFragment && fragment.isResumed()) {
                fragment.onRequestPermissionsResult(57, new String[]{"android.permission.READ_CONTACTS"},
                        new int[]{PackageManager.PERMISSION_DENIED});
            }
        }
        idle();
        ListAdapter adapter = ((AutoCompleteTextView) view(R.id.editTextAccountNumber)).getAdapter();
        List<String> accounts = new ArrayList<>();
        // A null adapter gives an empty list instead of throwing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            accounts.add(((FrequentAccount) adapter.getItem(i)).getNumber());
        }
        return accounts;
    }
}
