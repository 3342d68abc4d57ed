/*
 * Checks that a screen opened with a token the server does not accept sends the app to sign-in and
 * clears the stored token.
 */
package lk.dialog.ewallet.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import lk.dialog.ewallet.AppTestCase;
import lk.dialog.ewallet.util.AppPreferences;

public class BaseActivityTest extends AppTestCase {

    @Test
    public void aScreenResumedWithARefusedSessionEndsItAndOpensSignIn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppPreferences preferences = new AppPreferences(app);
        preferences.setPhoneNumber("771234567");
        preferences.setAuthToken("revoked-or-expired");
        // The token was never issued by the server; starting the server also sets the address the
        // app calls.
        server();
        assertTrue(settle(launch(new Intent(app, ChangePinActivity.class)), 1000) instanceof LoginActivity);
        assertEquals("", preferences.getAuthToken());
    }
}
