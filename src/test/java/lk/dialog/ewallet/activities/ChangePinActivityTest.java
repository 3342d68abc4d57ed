/*
 * Checks the PIN change screen: a change made from home's drawer is stored on the server. The
 * screen also rejects short or mismatched entries before any request, shows the server's refusal
 * of a wrong old PIN, and sends a refused session to sign-in, leaving the PIN unchanged.
 */
package lk.dialog.ewallet.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import lk.dialog.ewallet.AppTestCase;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.util.AppPreferences;

public class ChangePinActivityTest extends AppTestCase {

    /**
     * Assigned per instance, so the application is read after Robolectric has set it up for the
     * test.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Fills the old, new and confirmation fields, then submits with the screen's button.
     */
    private static void change(Activity screen, String oldPin, String newPin, String confirm) {
        ((EditText) screen.findViewById(R.id.editTextOldPin)).setText(oldPin);
        ((EditText) screen.findViewById(R.id.editTextNewPin)).setText(newPin);
        ((EditText) screen.findViewById(R.id.editTextNewPinConfirmation)).setText(confirm);
        screen.findViewById(R.id.tvButton).performClick();
    }

    @Test
    public void theDrawersChangePinStoresTheNewPin() throws Exception {
        Activity home = openHome("771000302");
        home.findViewById(R.id.btnChangePin).performClick();
        Activity screen = settle(home, 500);
        assertTrue(screen instanceof ChangePinActivity);

        // The dialog shows the app's success title first, then the server's message.
        change(screen, "1357", "8642", "8642");
        waitFor(() -> dialogText().contains("Transaction successful."));
        assertTrue(dialogText(), dialogText().startsWith(app.getString(R.string.successful) + "\n"));
        assertEquals("8642", server().account("771000302").getString("pin"));
        // The old PIN field is cleared after a successful change.
        assertEquals("", ((EditText) screen.findViewById(R.id.editTextOldPin)).getText().toString());
    }

    @Test
    public void badEntriesAWrongOldPinAndARefusedSessionAreHandled() throws Exception {
        AppPreferences preferences = new AppPreferences(app);
        preferences.setPhoneNumber("771000301");
        preferences.setAuthToken(server().issueToken("771000301"));
        Activity screen = launch(new Intent(app, ChangePinActivity.class));

        // A three-digit old PIN fails the four-digit rule, and no request is sent.
        change(screen, "258", "1111", "1111");
        assertTrue(dialogText().contains(app.getString(R.string.all_inputs_should_have_4_digits)));
        clickInDialog(R.id.btnOk);
        change(screen, "2580", "1111", "2222");
        assertTrue(dialogText().contains(app.getString(R.string.new_passwords_didnt_match)));
        clickInDialog(R.id.btnOk);
        // Four digits that match but are wrong reach the server; the error title comes before its
        // message.
        change(screen, "0000", "1111", "1111");
        waitFor(() -> dialogText().contains("The PIN you entered is incorrect."));
        assertTrue(dialogText(), dialogText().startsWith(app.getString(R.string.error) + "\n"));
        clickInDialog(R.id.btnOk);
        assertEquals("2580", server().account("771000301").getString("pin"));

        // the server no longer knows the session: back to sign-in
        preferences.setAuthToken("a-token-the-server-never-issued");
        change(screen, "2580", "1111", "1111");
        // The refused session opens sign-in, and the stored PIN is still the old one.
        assertTrue(settle(screen, 500) instanceof LoginActivity);
        assertEquals("2580", server().account("771000301").getString("pin"));
    }
}
