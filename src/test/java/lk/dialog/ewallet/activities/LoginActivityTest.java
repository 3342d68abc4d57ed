/*
 * Drives the sign-in screen from a cold launch through SMS-code verification against the test
 * server. openSignIn starts SplashActivity and insists that the start-up chain lands on
 * LoginActivity. signIn types a number and presses sign in, codeDialog finds the verification
 * dialog fragment by its tag, and typeCode answers it. Tests then check the resulting screen, the
 * session fields in AppPreferences, and server records such as the uploaded push token. Number
 * normalisation, input validation, a refused code and an unknown number are covered as separate
 * paths.
 */
package lk.dialog.ewallet.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import lk.dialog.ewallet.AppTestCase;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.util.AppPreferences;

public class LoginActivityTest extends AppTestCase {

    private final Context app = RuntimeEnvironment.getApplication();

    /** The launcher with no kept session: the start-up chain ends on the sign-in screen. */
    private Activity openSignIn() throws Exception {
        server();
        // Allows 1500 for the splash chain, longer than the 300 to 500 used for single screen
        // changes elsewhere in these tests.
        Activity front = settle(launch(new Intent(Intent.ACTION_MAIN).setClass(app, SplashActivity.class)), 1500);
        assertTrue(front instanceof LoginActivity);
        return front;
    }

    private static void signIn(Activity login, String typed) {
        ((EditText) login.findViewById(R.id.editTextMobileNumber)).setText(typed);
        login.findViewById(R.id.textViewSignIn).performClick();
    }

    /** The verification code dialog once it shows, or null. */
    private static Dialog codeDialog(Activity login) {
        // Null covers three states: the fragment is not added yet, it is added but its dialog is
        // not created, or the dialog is no longer showing. Callers poll this through waitFor until
        // it turns non-null.
        DialogFragment fragment = (DialogFragment) ((AppCompatActivity) login).getSupportFragmentManager()
                .findFragmentByTag("VerificationCodeDialogFragment");
        return fragment == null || fragment.getDialog() == null || !fragment.getDialog().isShowing() ? null : fragment.getDialog();
    }

    private static void typeCode(Dialog dialog, String code) {
        ((EditText) dialog.findViewById(R.id.editTextCode)).setText(code);
        dialog.findViewById(R.id.btnViewOK).performClick();
    }

    @Test
    public void signInWithTheSmsCodeOpensHomeAndUploadsThePushToken() throws Exception {
        Activity login = openSignIn();
        // Keep me signed in is ticked here; the token type asserted below as 1 is the same kept
        // state that SplashActivityTest's storeSession writes.
        login.findViewById(R.id.cbKeepMe).performClick();
        // Typed with the +94 country code and spaces; the stored number asserted below, 771000301,
        // shows both are stripped.
        signIn(login, "+94 77 100 0301");
        waitFor(() -> codeDialog(login) != null);

        // The code is read back from the server for this number, with no SMS involved.
        typeCode(codeDialog(login), server().verificationCode("771000301"));
        assertTrue(settle(login, 1500) instanceof HomeActivity);
        AppPreferences preferences = new AppPreferences(app);
        assertEquals("771000301", preferences.getPhoneNumber());
        assertEquals(1, preferences.getTokenType());
        assertFalse(preferences.getAuthToken().isEmpty());

        // the push token registrar sends the device's token for the signed-in wallet
        String pushToken = FirebaseInstanceId.getInstance().getToken();
        // The upload is polled for, since it may complete after home is already in front.
        waitFor(() -> pushToken.equals(server().account("771000301").optString("push_token")));
        assertEquals(pushToken, preferences.getPushToken());
    }

    @Test
    public void aNumberWithTheInternationalDoubleZeroPrefixIsTakenAsTheLocalNumber() throws Exception {
        Activity login = openSignIn();
        // 0094 77 100 0301 ends up stored as 771000301: the 00 prefix with 94 is dropped just as
        // +94 is.
        signIn(login, "0094 77 100 0301");
        waitFor(() -> codeDialog(login) != null);
        assertEquals("771000301", new AppPreferences(app).getPhoneNumber());
    }

    @Test
    public void badNumbersWrongCodesAndUnknownNumbersAreHandled() throws Exception {
        Activity login = openSignIn();
        String invalid = app.getString(R.string.please_enter_a_valid_mobile_number_to_continue);
        // An empty number and a too-short one (077 123 45, eight digits) both produce the same
        // invalid-number message.
        signIn(login, "");
        assertTrue(dialogText().contains(invalid));
        clickInDialog(R.id.btnOk);
        signIn(login, "077 123 45");
        assertTrue(dialogText().contains(invalid));
        clickInDialog(R.id.btnOk);

        // a wrong code: the server refuses it (401), and the code dialog opens again after the message
        signIn(login, "0771000301");
        waitFor(() -> codeDialog(login) != null);
        typeCode(codeDialog(login), "not-the-code");
        waitFor(() -> dialogText().contains(app.getString(R.string.sorry_entered_verification_code_is_invalid)));
        clickInDialog(R.id.btnOk);
        assertNotNull(codeDialog(login));
        // The refused attempt leaves no token stored.
        assertTrue(new AppPreferences(app).getAuthToken().isEmpty());
        // Cancelled so the next sign-in starts with no code dialog open.
        codeDialog(login).findViewById(R.id.btnViewCancel).performClick();

        // a number with no wallet goes to registration with the number filled in
        signIn(login, "771000399");
        Activity register = settle(login, 1500);
        assertTrue(register instanceof RegisterActivity);
        assertEquals("771000399", ((EditText) register.findViewById(R.id.editTextMobileNumber)).getText().toString());
    }
}
