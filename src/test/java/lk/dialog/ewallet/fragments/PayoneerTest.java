/*
 * Tests withdrawing a linked USD balance into the wallet from the remittance screen. The form is
 * used only once its exchange rate has loaded. An amount in USD is converted to rupees at that
 * rate, and a confirmation dialog decides whether the test server credits the wallet. Balances are
 * read from the server before and after each flow.
 */
package lk.dialog.ewallet.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

import lk.dialog.ewallet.AppTestCase;
import lk.dialog.ewallet.R;

public class PayoneerTest extends AppTestCase {

    private static Activity openPayoneer(String msisdn) throws Exception {
        Activity home = RemittanceTest.openRemittance(msisdn);
        home.findViewById(R.id.linearLayoutPayoneer).performClick();
        // Waits for the rate text as well as the fragment, since the rupee amount is worked out
        // from that rate.
        waitFor(() -> MerchantSearchTest.front(home) instanceof PayoneerFragment
                && ((TextView) home.findViewById(R.id.tvExRate)).length() > 0);
        return home;
    }

    private static void withdraw(Activity home, String usd) {
        ((EditText) home.findViewById(R.id.editTextAmount)).setText(usd);
        home.findViewById(R.id.tvButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aLinkedPayoneerBalanceIsWithdrawnIntoTheWalletAtTheRate() throws Exception {
        Activity home = openPayoneer("771000203");
        double before = server().balance("771000203");
        assertEquals("Exchange rate: 1 USD = Rs. 300.00", ((TextView) home.findViewById(R.id.tvExRate)).getText().toString());
        withdraw(home, "50");
        // At 300 rupees per dollar, 50 USD shows as 50 × 300 = 15000.00.
        assertEquals("15000.00", ((TextView) home.findViewById(R.id.tvAmountLkr)).getText().toString());
        waitFor(() -> dialogText().contains("Withdraw USD 50.00 (Rs. 15000.00) to your wallet?"));
        clickInDialog(R.id.textViewOK);
        waitFor(() -> dialogText().startsWith("Successful"));
        assertEquals("Successful\nThe transaction was successful.\nOK", dialogText());
        assertEquals(before + 15000, server().balance("771000203"), 0.001);
    }

    @Test
    public void aWithdrawalNeedsAnAmountWithinThePayoneerBalanceAndAConfirmation() throws Exception {
        Activity home = openPayoneer("771000203");
        double before = server().balance("771000203");
        withdraw(home, "");
        assertEquals("Error\nPlease enter the amount to continue.\nOK", dialogText());
        clickInDialog(R.id.btnOk);

        // 1000 USD is refused, after a wait, with the remittable-amount error.
        withdraw(home, "1000");
        waitFor(() -> dialogText().startsWith("Error"));
        assertEquals("Error\nThe amount does not match the remittable amount.\nOK", dialogText());
        clickInDialog(R.id.btnOk);

        withdraw(home, "10");
        waitFor(() -> dialogText().contains("Withdraw USD 10.00 (Rs. 3000.00)"));
        // Cancelling the confirmation for 10 USD (10 × 300 = 3000) sends nothing, so the balance
        // stays as before.
        clickInDialog(R.id.textViewCancel);
        settle(home, 500);
        assertEquals(before, server().balance("771000203"), 0.001);
    }
}
