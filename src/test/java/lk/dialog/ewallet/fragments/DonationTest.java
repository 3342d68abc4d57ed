/*
 * Tests donation payments to receivers on the institute grid. The form needs an amount but no
 * mobile number, and the receiver's code appears in the recorded transaction. The tests also cover
 * leaving the form at once and offering the whole balance when it falls short.
 */
package lk.dialog.ewallet.fragments;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

import lk.dialog.ewallet.R;

/** Donation: a receiver of the institute grid and the donation form. */
public class DonationTest extends PaymentTestCase {

    @Test
    public void aDonationIsPaidFromTheInstituteTile() throws Exception {
        openTile("771000704", R.id.institute);
        tapTile("Children's Hospital Fund");
        // An empty amount is refused before any PIN is asked.
        tap(R.id.tvButton);
        closeMessage("Please enter the amount to continue.");
        type(R.id.editTextMobileNumber, "0771234567");
        type(R.id.editTextAmount, "500");
        tap(R.id.tvButton);
        pin("4242");
        confirm("Pay Rs. 500.00 to 0771234567?");
        closePaid();

        // 5000 less the 500 donation leaves 4500, recorded as TX_COTC to the receiver's code.
        assertEquals(4500, balance("771000704"), 0.001);
        JSONObject paid = lastTransaction("771000704");
        assertEquals("TX_COTC", paid.getString("tx_type"));
        assertEquals("DONATION DON_CHF", paid.getString("to"));
        waitFor(() -> view(R.id.institute) != null);
    }

    @Test
    public void backAtOnceFromTheFormReturnsToTheGrid() throws Exception {
        backAtOnceFromTheForm("771000704", R.id.institute, "Children's Hospital Fund", () -> view(R.id.editTextMobileNumber) != null);
    }

    @Test
    public void aShortBalanceIsOfferedWhole() throws Exception {
        openTile("771000711", R.id.institute);
        tapTile("Flood Relief");
        type(R.id.editTextAmount, "200");
        tap(R.id.tvButton);
        pin("4242");
        confirm("Your balance is lower than the amount. Continue with your whole balance?");
        // No mobile number was typed, so the confirmation ends in "to ?" and the whole 150 is
        // paid.
        confirm("Pay Rs. 150.00 to ?");
        closePaid();
        assertEquals(0, balance("771000711"), 0.001);
        assertEquals("DONATION DON_FLR", lastTransaction("771000711").getString("to"));
    }
}
