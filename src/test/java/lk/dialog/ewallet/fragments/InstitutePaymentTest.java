/*
 * Pays an institute from the home tile through PaymentTestCase's steps, then checks the recorded
 * transaction's type, recipient and label along with the balance. It also checks the payee grid
 * that joins several lists, the grid's search filter, and the form's checks when the institute is
 * typed by hand. A quick back from the form is checked through the shared backAtOnceFromTheForm
 * step.
 */
package lk.dialog.ewallet.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;

import lk.dialog.ewallet.R;

/** Institute payment: the payee grid of three lists and the institute form. */
public class InstitutePaymentTest extends PaymentTestCase {

    @Test
    public void aUniversityIsPaidFromTheInstituteTile() throws Exception {
        // Picking City University fills the account type with its name. The confirmation shows the
        // amount with two decimals: 2500 typed reads Rs. 2500.00.
        openTile("771000703", R.id.institute);
        tapTile("City University");
        assertEquals("City University", text(R.id.etAccountType));
        type(R.id.editTextAccountNumber, "STU-1001");
        type(R.id.editTextAmount, "2500");
        tap(R.id.tvButton);
        pin("4242");
        confirm("Pay City University Rs. 2500.00 for account STU-1001?");
        closePaid();

        // After paying 2500 the balance reads 2500, and the transaction's to field joins
        // INSTITUTE, the institute's code and the account number.
        assertEquals(2500, balance("771000703"), 0.001);
        JSONObject paid = lastTransaction("771000703");
        assertEquals("TX_CIMP", paid.getString("tx_type"));
        assertEquals("INSTITUTE UNI STU-1001", paid.getString("to"));
        waitFor(() -> view(R.id.institute) != null);
    }

    @Test
    public void backAtOnceFromTheFormReturnsToTheGrid() throws Exception {
        backAtOnceFromTheForm("771000703", R.id.institute, "City University", () -> view(R.id.etAccountType) != null);
    }

    @Test
    public void theGridJoinsItsListsAndOtherAccountsNeedATypedInstitute() throws Exception {
        openTile("771000712", R.id.institute);
        // Waiting for the Flood Relief tile lets the lists load before all six titles are checked.
        waitFor(() -> tileTitled("Flood Relief") != null);
        for (String title : new String[]{"Other Accounts", "Central College", "City University", "Life Insurance",
                "CTF Loan", "Children's Hospital Fund"}) {
            assertTrue(title, tileTitled(title) != null);
        }
        // "coll" leaves one row and drops City University. Since lowercase "coll" has to match
        // "Central College", the filter ignores case.
        type(R.id.etSearch, "coll");
        assertEquals(1, ((RecyclerView) view(R.id.recycleView)).getChildCount());
        assertNull(tileTitled("City University"));
        type(R.id.etSearch, "");
        tapTile("Other Accounts");

        // Other Accounts leaves the account type editable. The form checks account type first,
        // then amount. The range check comes only after the PIN, where 10 falls below the Rs.
        // 20.00 minimum.
        assertTrue(view(R.id.etAccountType).isEnabled());
        type(R.id.editTextAccountNumber, "RC-77");
        tap(R.id.tvButton);
        closeMessage("Please enter the account type to continue.");
        type(R.id.etAccountType, "Rotary Club");
        tap(R.id.tvButton);
        closeMessage("Please enter the amount to continue.");
        type(R.id.editTextAmount, "10");
        tap(R.id.tvButton);
        pin("4242");
        closeMessage("The amount must be between Rs. 20.00 and Rs. 50000.00.");

        type(R.id.editTextAmount, "300");
        tap(R.id.tvButton);
        confirm("Pay Other Accounts Rs. 300.00 for account RC-77?");
        closePaid();
        JSONObject paid = lastTransaction("771000712");
        assertEquals("INSTITUTE Rotary Club RC-77", paid.getString("to"));
        assertEquals("Rotary Club RC-77", paid.getString("label"));
        // For Other Accounts the typed type goes into both to and label. Paying 300 leaves a
        // balance of 4700.
        assertEquals(4700, balance("771000712"), 0.001);
    }
}
