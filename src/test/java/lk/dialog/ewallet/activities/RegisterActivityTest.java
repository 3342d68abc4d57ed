/*
 * Covers wallet registration: reaching RegisterActivity from sign-in with an unknown number, and
 * the form's own checks. fill sets the number, both PIN fields and the three spinners by position,
 * then presses register. waitForKycLists holds off every selection until the source list is
 * populated. Outcomes are read from dialogs and from the account the server holds for the number.
 */
package lk.dialog.ewallet.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import lk.dialog.ewallet.AppTestCase;
import lk.dialog.ewallet.R;

public class RegisterActivityTest extends AppTestCase {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Spinner arguments are positions; position 0 counts as nothing selected, as the please_select
     * cases below show.
     */
    private static void fill(Activity register, String number, String pin, String confirm, int language, int purpose, int source) {
        ((EditText) register.findViewById(R.id.editTextMobileNumber)).setText(number);
        ((EditText) register.findViewById(R.id.editTextPin)).setText(pin);
        ((EditText) register.findViewById(R.id.editTextPinConfirm)).setText(confirm);
        ((Spinner) register.findViewById(R.id.spinnerLanguage)).setSelection(language);
        ((Spinner) register.findViewById(R.id.spinnerPurpose)).setSelection(purpose);
        ((Spinner) register.findViewById(R.id.spinnerSource)).setSelection(source);
        register.findViewById(R.id.textViewRegister).performClick();
    }

    private static void waitForKycLists(Activity register) throws Exception {
        // Polls until the source spinner holds 4 entries; the assertions and fills that follow use
        // positions up to 3, which need the list in place.
        waitFor(() -> ((Spinner) register.findViewById(R.id.spinnerSource)).getCount() == 4);
    }

    @Test
    public void anUnknownNumberRegistersAWalletFromSignIn() throws Exception {
        server();
        // SMS permissions are granted here, so this is the path without a refusal; the second test
        // delivers a refusal.
        shadowOf((Application) app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
        Activity login = settle(launch(new Intent(Intent.ACTION_MAIN).setClass(app, SplashActivity.class)), 1500);
        ((EditText) login.findViewById(R.id.editTextMobileNumber)).setText("0771000398");
        login.findViewById(R.id.textViewSignIn).performClick();
        Activity register = settle(login, 1500);
        assertTrue(register instanceof RegisterActivity);
        waitForKycLists(register);
        assertEquals("Business income", ((Spinner) register.findViewById(R.id.spinnerSource)).getItemAtPosition(2).toString());

        // Language position 1 is stored on the server as E, as asserted at the end.
        fill(register, "0771000398", "4826", "4826", 1, 3, 2);
        waitFor(() -> dialogText().contains(app.getString(R.string.register_success)));
        clickInDialog(R.id.btnOk);
        assertTrue(register.isFinishing());

        JSONObject account = server().account("771000398");
        assertEquals("4826", account.getString("pin"));
        assertEquals("E", account.getString("language"));
    }

    @Test
    public void eachMissingEntryHasItsMessageAndTheServerRefusesAKnownNumber() throws Exception {
        server();
        // Launched directly with the phone_number extra, skipping sign-in.
        Activity register = launch(new Intent(app, RegisterActivity.class).putExtra("phone_number", "771000397"));
        waitForKycLists(register);
        // Each row holds number, PIN, confirmation, then the language, purpose and source
        // positions, then the expected message. Each row differs from a valid entry in one field,
        // so every message is tied to one check; 77100039 has only eight digits.
        String[][] cases = {
                {"77100039", "1111", "1111", "1", "1", "1", app.getString(R.string.please_enter_a_valid_mobile_number_to_continue)},
                {"771000397", "", "", "1", "1", "1", app.getString(R.string.please_enter_valid_pin)},
                {"771000397", "1111", "2222", "1", "1", "1", app.getString(R.string.pin_not_match)},
                {"771000397", "1111", "1111", "0", "1", "1", app.getString(R.string.please_select_language)},
                {"771000397", "1111", "1111", "1", "0", "1", app.getString(R.string.please_select_purpose)},
                {"771000397", "1111", "1111", "1", "1", "0", app.getString(R.string.please_select_source)},
        };
        for (String[] c : cases) {
            fill(register, c[0], c[1], c[2], Integer.parseInt(c[3]), Integer.parseInt(c[4]), Integer.parseInt(c[5]));
            assertTrue(c[6], dialogText().contains(c[6]));
            clickInDialog(R.id.btnOk);
        }
        // None of the refused forms created an account.
        assertNull(server().account("771000397"));

        // SMS permissions refused: registration still goes on, and the server refuses a number that has a wallet
        fill(register, "+94 77 123 4567", "1111", "1111", 2, 1, 1);
        // Delivers a refusal of both SMS permissions to the activity directly, with request code
        // 51.
        register.onRequestPermissionsResult(51, new String[]{Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        waitFor(() -> dialogText().contains("This number already has a wallet."));
        // The existing wallet's PIN is still 1234, so the refused registration did not overwrite
        // it with 1111.
        assertEquals("1234", server().account("771234567").getString("pin"));
    }
}
