/*
 * Feeds push messages straight to PushMessagingService and follows the reminder notifications it
 * posts. The message helpers put a JSON string under the message key of the data bundle, with a
 * type and a nested reminder. notifications reads what the shadow notification manager has posted.
 * The first test checks that nothing is posted while signed out or for other types, and that a
 * reminder's notification opens home, asks for the PIN and reaches the payment form. The second
 * test recreates home after that payment and checks that no PIN pad comes back.
 */
package lk.dialog.ewallet.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import lk.dialog.ewallet.AppTestCase;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.activities.HomeActivity;
import lk.dialog.ewallet.fragments.InstitutePaymentFragment2;
import lk.dialog.ewallet.util.AppPreferences;

public class PushMessagingServiceTest extends AppTestCase {

    private final Context app = RuntimeEnvironment.getApplication();

    private static RemoteMessage message(String type) throws Exception {
        // A phone bill reminder with default values; only the type varies.
        return message(type, "Phone bill", 450.0, 1, "GSM", "TX_CTOB", "Mobile");
    }

    private static RemoteMessage message(String type, String title, double amount, int payment, String account,
                                         String txType, String provider) throws Exception {
        JSONObject reminder = new JSONObject().put("title", title).put("amount", amount).put("payment", payment)
                .put("account", account).put("account_number", "771000301").put("notes", "monthly")
                .put("tx_type_code", txType).put("provider_name", provider);
        Bundle data = new Bundle();
        // The whole payload travels as a single JSON string, with the reminder nested inside it.
        data.putString("message", new JSONObject().put("type", type).put("reminder", reminder).toString());
        return new RemoteMessage(data);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void aReminderNotificationOpensItsPaymentAfterThePin() throws Exception {
        PushMessagingService service = Robolectric.setupService(PushMessagingService.class);
        // signed out, or not a reminder: no notification
        service.onMessageReceived(message("reminder"));
        AppPreferences preferences = new AppPreferences(app);
        // A phone number, a token issued by the test server, the token type and the promo flag are
        // all set before the next messages arrive.
        preferences.setPhoneNumber("771000301");
        preferences.setAuthToken(server().issueToken("771000301"));
        preferences.setTokenType(1);
        preferences.setPromoShown(true);
        // A message of type offer posts nothing, even with a session stored.
        service.onMessageReceived(message("offer"));
        assertTrue(notifications().isEmpty());

        service.onMessageReceived(message("reminder"));
        Notification notification = notifications().get(0);
        assertEquals(app.getString(R.string.ezcash_reminder), shadowOf(notification).getContentTitle());
        assertEquals("Phone bill", shadowOf(notification).getContentText());
        // The channel named by the notification must be registered with the manager.
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(notification.getChannelId()));

        // a second push, a second later: each notification opens its own reminder
        Thread.sleep(1100);
        service.onMessageReceived(message("reminder", "Life Insurance", 3100, 3, "LIFE", "TX_CIMP", "Life Insurance"));
        // A count of 2 shows that the second post did not replace the first.
        assertEquals(2, notifications().size());
        // The notification is picked by its content text, not by its place in the list.
        Notification second = notifications().stream().filter(n -> "Life Insurance".equals(shadowOf(n).getContentText()))
                .findFirst().get();
        // The intent saved in the notification is launched. If the first settle ends on another
        // screen, a longer settle is allowed to reach home.
        Activity front = settle(launch(shadowOf(second.contentIntent).getSavedIntent()), 1500);
        Activity home = front instanceof HomeActivity ? front : settle(front, 3000);
        assertTrue(home instanceof HomeActivity);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.btnOk) != null);
        // The PIN pad is the showing dialog with btnOk; the right PIN leads on to the reminder's
        // payment form.
        enterPin("2580");
        waitFor(() -> ((AppCompatActivity) home).getSupportFragmentManager().findFragmentById(R.id.fragmentHolder)
                instanceof InstitutePaymentFragment2);
    }

    @Test
    public void aReminderPaidFromItsNotificationDoesNotAskForThePinAgainWhenHomeIsRecreated() throws Exception {
        AppPreferences preferences = new AppPreferences(app);
        preferences.setPhoneNumber("771000301");
        preferences.setAuthToken(server().issueToken("771000301"));
        preferences.setTokenType(1);
        preferences.setPromoShown(true);
        Robolectric.setupService(PushMessagingService.class)
                .onMessageReceived(message("reminder", "Life Insurance", 3100, 3, "LIFE", "TX_CIMP", "Life Insurance"));
        Activity front = settle(launch(shadowOf(notifications().get(0).contentIntent).getSavedIntent()), 1500);
        Activity home = front instanceof HomeActivity ? front : settle(front, 3000);
        assertTrue(home instanceof HomeActivity);
        waitFor(PushMessagingServiceTest::pinPadShows);
        enterPin("2580");
        waitFor(() -> ((AppCompatActivity) home).getSupportFragmentManager().findFragmentById(R.id.fragmentHolder)
                instanceof InstitutePaymentFragment2);
        // Settling lets the payment form finish loading before home is recreated.
        settle(home, 1000);

        // the phone is turned: home is made again from the same launch
        home.recreate();
        // Idling the main looper runs the recreation. The new home is told apart from the old one
        // by identity among the resumed activities.
        shadowOf(Looper.getMainLooper()).idle();
        Activity again = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).stream()
                .filter(a -> a instanceof HomeActivity && a != home).findFirst().get();
        settle(again, 1000);
        // The PIN entered before the recreation still counts, so the new home does not ask for it
        // again.
        assertFalse(pinPadShows());
    }

    private static boolean pinPadShows() {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.btnOk) != null;
    }
}
