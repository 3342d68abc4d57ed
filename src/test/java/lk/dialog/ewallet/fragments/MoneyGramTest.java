/*
 * Tests receiving a remittance by reference number from the remittance screen's tile. The form is
 * filled and submitted, and the PIN pad only stores the PIN in the application. A second press of
 * the submit button then asks for confirmation and credits the wallet on the server. Balances are
 * read from the test server before and after, showing that only a valid, unused reference with the
 * right PIN moves money.
 */
package lk.dialog.ewallet.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;

import lk.dialog.ewallet.AppTestCase;
import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.R;

public class MoneyGramTest extends AppTestCase {

    private static Activity openMoneyGram(String msisdn) throws Exception {
        Activity home = RemittanceTest.openRemittance(msisdn);
        home.findViewById(R.id.linearLayoutMoneyGram).performClick();
        waitFor(() -> MerchantSearchTest.front(home) instanceof MoneyGramFragment);
        // Lets the fragment's opening work run for 200 ms before the form is used.
        return settle(home, 200);
    }

    private static void submit(Activity home, String reference) {
        ((EditText) home.findViewById(R.id.editTextMGRefNumber)).setText(reference);
        home.findViewById(R.id.tvButton).performClick();
        // Idles the main looper so the error dialog or PIN pad raised by the click is already
        // showing when the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aMoneyGramTransferIsReceivedIntoTheWalletOnce() throws Exception {
        Activity home = openMoneyGram("771000202");
        double before = server().balance("771000202");
        submit(home, "80012345");
        enterPin("1357");
        // The PIN counts as stored once the application's getPin returns it; pressing Receive
        // before then could find no PIN.
        waitFor(() -> MainApplication.getInstance().getPin().equals("1357"));
        // the PIN pad only keeps the PIN: the user presses Receive again
        home.findViewById(R.id.tvButton).performClick();
        waitFor(() -> dialogText().contains("Receive Rs. 25000.00 to your wallet?"));
        clickInDialog(R.id.textViewOK);
        waitFor(() -> dialogText().startsWith("Successful"));
        assertTrue(dialogText(), dialogText().contains("The transaction was successful. Confirmation ID: MG"));
        assertEquals(before + 25000, server().balance("771000202"), 0.001);
        clickInDialog(R.id.btnOk);

        // The same reference sent again, with the PIN still stored, ends in the invalid-reference
        // error, and the balance stays at before plus 25000, so a reference credits once.
        submit(home, "80012345");
        waitFor(() -> dialogText().startsWith("Error"));
        assertEquals("Error\nThe MoneyGram reference number entered is invalid.\nOK", dialogText());
        assertEquals(before + 25000, server().balance("771000202"), 0.001);
    }

    @Test
    public void aMissingOrUnknownReferenceOrAWrongPinReceivesNothing() throws Exception {
        Activity home = openMoneyGram("771000202");
        double before = server().balance("771000202");
        submit(home, "");
        // An empty reference is refused on the click itself, so the dialog text is read without
        // waiting.
        assertEquals("Error\nPlease enter a valid MoneyGram reference number to continue.\nOK", dialogText());
        clickInDialog(R.id.btnOk);

        submit(home, "80067890");
        // A wrong PIN ends in the incorrect-PIN error rather than any credit.
        enterPin("0000");
        waitFor(() -> dialogText().startsWith("Error"));
        assertEquals("Error\nThe PIN you entered is incorrect.\nOK", dialogText());
        clickInDialog(R.id.btnOk);

        submit(home, "99999999");
        enterPin("1357");
        waitFor(() -> MainApplication.getInstance().getPin().equals("1357"));
        home.findViewById(R.id.tvButton).performClick();
        waitFor(() -> dialogText().startsWith("Error"));
        assertEquals("Error\nThe MoneyGram reference number entered is invalid.\nOK", dialogText());
        // None of the three refused attempts changed the wallet's balance.
        assertEquals(before, server().balance("771000202"), 0.001);
    }
}
