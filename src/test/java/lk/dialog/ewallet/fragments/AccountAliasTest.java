/*
 * Checks that a payment made with frequently used ticked offers an alias dialog and stores the
 * number on the server. It uses PaymentTestCase's steps to make a payment, fills the alias dialog
 * found through ShadowDialog, and reads the account's frequent_numbers array. saveAlias fills and
 * submits the alias dialog, then waits for the reload tile to return. describe flattens a saved
 * entry into one string for comparison.
 */
package lk.dialog.ewallet.fragments;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import lk.dialog.ewallet.R;

/** Saving an alias after a payment with "frequently used" ticked. */
public class AccountAliasTest extends PaymentTestCase {

    @Test
    public void aPaidNumberIsSavedUnderItsAlias() throws Exception {
        openTile("771000713", R.id.reload);
        tapTile("GSM Mobile");
        type(R.id.editTextAccountNumber, "0771234567");
        type(R.id.editTextAmount, "100");
        tap(R.id.cbFrequently);
        tap(R.id.tvButton);
        pin("4242");
        // The confirmation shows the account as 771234567, without the leading 0 that was typed.
        confirm("Pay GSM Mobile Rs. 100.00 for account 771234567?");
        closePaid();

        // The alias dialog carries the provider name, and its account field is prefilled with the
        // paid number.
        waitForDialog("GSM Mobile");
        Dialog alias = ShadowDialog.getLatestDialog();
        assertEquals("771234567", ((TextView) alias.findViewById(R.id.editTextAccountNumber)).getText().toString());
        // Adding with an empty description is refused first, and the dialog stays open for the
        // retry.
        alias.findViewById(R.id.textViewAdd).performClick();
        closeMessage("Please enter the description to continue.");
        ((TextView) alias.findViewById(R.id.editTextAccountAlias)).setText("Amma");
        alias.findViewById(R.id.textViewAdd).performClick();
        waitFor(() -> !alias.isShowing());

        JSONArray saved = server().account("771000713").getJSONArray("frequent_numbers");
        assertEquals(1, saved.length());
        JSONObject number = saved.getJSONObject(0);
        assertEquals("Amma", number.getString("accountAlias"));
        assertEquals("771234567", number.getString("accountNumber"));
        assertEquals("TX_CTOB", number.getString("txTypeCode"));
        assertEquals("GSM Mobile", number.getString("providerName"));
        // A non-null reload view is taken as the sign that the tile screen is back.
        waitFor(() -> view(R.id.reload) != null);
    }

    @Test
    public void utilityAndInstitutePaymentsSaveTheirAliasesToo() throws Exception {
        openTile("771000714", R.id.reload);
        tapTile("Water Supply");
        type(R.id.editTextAccountNumber, "WS-55");
        type(R.id.editTextAmount, "200");
        tap(R.id.cbFrequently);
        tap(R.id.tvButton);
        pin("4242");
        confirm("Pay Water Supply Rs. 200.00 for account WS-55?");
        closePaid();
        saveAlias("Water at home");

        // The second payment is made in the same session from the institute tile.
        tap(R.id.institute);
        tapTile("Life Insurance");
        type(R.id.editTextAccountNumber, "POL-9");
        type(R.id.editTextAmount, "300");
        tap(R.id.cbFrequently);
        tap(R.id.tvButton);
        // a utility payment leaves the PIN held, so none is asked here
        confirm("Pay Life Insurance Rs. 300.00 for account POL-9?");
        closePaid();
        saveAlias("Policy");

        JSONArray saved = server().account("771000714").getJSONArray("frequent_numbers");
        assertEquals(2, saved.length());
        // Entries are kept in the order saved, each with its own transaction type: TX_CUBP for the
        // utility and TX_CIMP for the institute.
        assertEquals("TX_CUBP Water Supply WS-55 Water at home", describe(saved.getJSONObject(0)));
        assertEquals("TX_CIMP Life Insurance POL-9 Policy", describe(saved.getJSONObject(1)));
    }

    private void saveAlias(String name) throws Exception {
        // Waits for a showing dialog that has the alias field, so a message dialog shown just
        // before is not mistaken for it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.editTextAccountAlias) != null);
        Dialog alias = ShadowDialog.getLatestDialog();
        ((TextView) alias.findViewById(R.id.editTextAccountAlias)).setText(name);
        alias.findViewById(R.id.textViewAdd).performClick();
        waitFor(() -> !alias.isShowing() && view(R.id.reload) != null);
    }

    private static String describe(JSONObject number) throws Exception {
        // Joins type code, provider, number and alias with spaces, for example TX_CUBP Water
        // Supply WS-55 Water at home.
        return number.getString("txTypeCode") + " " + number.getString("providerName") + " "
                + number.getString("accountNumber") + " " + number.getString("accountAlias");
    }
}
