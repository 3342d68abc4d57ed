package lk.dialog.ewallet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import lk.dialog.ewallet.activities.HomeActivity;
import lk.dialog.ewallet.activities.SplashActivity;
import lk.dialog.ewallet.util.AppPreferences;
import stubserver.StubServer;

/**
 * Base of the app's tests: Robolectric keeps a test class's statics between tests, while a phone
 * starts each process afresh, so the app's process-wide singletons are dropped after every test.
 * Job tests share one in-process stand-in server, which the app reaches through api.base.url.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    private static StubServer server;

    protected static synchronized StubServer server() {
        if (server == null) {
            try {
                server = new StubServer(StubServer.DEFAULT_DATA);
                System.setProperty("api.base.url", server.start(0));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /** Runs the main looper until the condition holds (the app's requests answer on other threads). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            RuntimeException notYet = null;
            try {
                if (condition.call()) {
                    return;
                }
            } catch (RuntimeException e) {
                // a view or list the condition reads may not be there yet
                notYet = e;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting", notYet);
            }
            Thread.sleep(10);
        }
    }

    /** Starts the activity of the intent through its whole start-up (create, start, resume). */
    protected static Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Runs the app for the given quiet time, opening each activity that it starts (as the phone
     * would), and returns the one in front.
     */
    protected static Activity settle(Activity front, long quietMillis) throws Exception {
        long quietUntil = System.currentTimeMillis() + quietMillis;
        while (System.currentTimeMillis() < quietUntil) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                front = launch(next);
                quietUntil = System.currentTimeMillis() + quietMillis;
            }
            Thread.sleep(10);
        }
        return front;
    }

    /**
     * Starts the app from its launcher as the signed-in wallet (a kept session the server issued,
     * the promotions popup already seen) and returns the home screen.
     */
    protected static Activity openHome(String msisdn) throws Exception {
        AppPreferences preferences = new AppPreferences(RuntimeEnvironment.getApplication());
        preferences.setPhoneNumber(msisdn);
        preferences.setAuthToken(server().issueToken(msisdn));
        preferences.setTokenType(1);
        preferences.setPromoShown(true);
        Activity front = settle(launch(new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(),
                SplashActivity.class)), 1500);
        // a cold first start can take longer than the quiet time
        for (int i = 0; i < 10 && !(front instanceof HomeActivity); i++) {
            front = settle(front, 1500);
        }
        if (!(front instanceof HomeActivity)) {
            throw new AssertionError("home did not open: " + front);
        }
        return front;
    }

    /** Types the PIN on the PIN pad in front and presses OK. */
    protected static void enterPin(String pin) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (char digit : pin.toCharArray()) {
            dialog.findViewById(digit == '0' ? R.id.textView11
                    : RuntimeEnvironment.getApplication().getResources().getIdentifier("textView" + digit, "id",
                    RuntimeEnvironment.getApplication().getPackageName())).performClick();
        }
        dialog.findViewById(R.id.btnOk).performClick();
    }

    /** The texts of the dialog in front, or "" when none shows. */
    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return "";
        }
        List<String> texts = new ArrayList<>();
        AppStart.collectTexts(dialog.getWindow().getDecorView(), texts);
        return String.join("\n", texts);
    }

    /** Waits until the dialog in front shows the text. */
    protected static void waitForDialog(String text) throws Exception {
        try {
            waitFor(() -> dialogText().contains(text));
        } catch (AssertionError e) {
            throw new AssertionError("no dialog with \"" + text + "\"; in front: \"" + dialogText() + "\"");
        }
    }

    /** Clicks the view of the id in the dialog in front. */
    protected static void clickInDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void dropProcessState() throws Exception {
        ImageLoader.getInstance().destroy();
        Field cache = Class.forName("network.http.client.core.ApiTask").getDeclaredField("CACHE");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        for (String name : new String[]{"lk.dialog.ewallet.util.AnalyticsTrackers", "lk.dialog.ewallet.util.StatusMessageDb",
                "lk.dialog.ewallet.util.InstallationId", "lk.dialog.ewallet.MainApplication"}) {
            Field field = Class.forName(name).getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
