/*
 * Exercises the two account actions in the home screen's drawer against the test server. Each test
 * opens home for its own wallet number and clicks a drawer button. It then checks three things:
 * the activity in front, what AppPreferences holds afterwards, and what the server records or
 * answers. tokenCheck calls the server directly, so a test can tell whether a token was
 * invalidated there and not only cleared on the device.
 */
package lk.dialog.ewallet.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;

import lk.dialog.ewallet.AppTestCase;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.util.AppPreferences;

/** The drawer's account items: log out and change language. */
public class HomeActivityAccountTest extends AppTestCase {

    /**
     * The Robolectric application context, used both to build AppPreferences and to read string
     * resources for matching dialog text.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Sends a bare request with the token as a Bearer header and returns the HTTP status, outside
     * the app, so the server's own view of the token is what is observed.
     */
    private static int tokenCheck(String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server().baseUrl() + "/api/v3/tokenCheck").openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + token);
        return connection.getResponseCode();
    }

    @Test
    public void logOutAfterConfirmingEndsTheSessionOnTheServer() throws Exception {
        Activity home = openHome("771000303");
        // Read before logging out, because logout empties the stored token and the old value is
        // still needed for the server check at the end.
        String token = new AppPreferences(app).getAuthToken();
        home.findViewById(R.id.btnLogout).performClick();
        waitFor(() -> dialogText().contains(app.getString(R.string.logout_confirmation)));

        clickInDialog(R.id.textViewOK);
        assertTrue(settle(home, 500) instanceof LoginActivity);
        assertEquals("", new AppPreferences(app).getAuthToken());
        // A 401 shows the server itself no longer accepts the old token, beyond the device having
        // forgotten it.
        assertEquals(401, tokenCheck(token));
    }

    @Test
    public void changeLanguageIsSavedOnTheServerAndApplied() throws Exception {
        Activity home = openHome("771000304");
        // The starting language must differ from Sinhala for the switch to be observable.
        assertEquals("ta", new AppPreferences(app).getLanguage());
        home.findViewById(R.id.btnChangeLanguage).performClick();
        Activity front = settle(home, 300);
        front.findViewById(R.id.radioButtonSinhala).performClick();
        front.findViewById(R.id.textViewConfirm).performClick();

        Activity renewed = settle(front, 500);
        // Applying the language restarts home: a new HomeActivity instance is in front and the old
        // one is finishing.
        assertTrue(renewed instanceof HomeActivity && renewed != home && home.isFinishing());
        // The server keeps the language as a single letter, while the app keeps a locale code such
        // as si.
        assertEquals("S", server().account("771000304").getString("language"));
        assertEquals("si", new AppPreferences(app).getLanguage());
        assertEquals("si", app.getResources().getConfiguration().locale.getLanguage());
    }
}
