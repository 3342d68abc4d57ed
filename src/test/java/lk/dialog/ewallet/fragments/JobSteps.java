package lk.dialog.ewallet.fragments;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import lk.dialog.ewallet.AppTestCase;
import lk.dialog.ewallet.util.AppPreferences;

/** Steps the calendar, reminder and parking tests share. */
public abstract class JobSteps extends AppTestCase {

    /** The session of a signed-in wallet, for a screen opened straight. */
    protected static void signIn(String msisdn) {
        AppPreferences preferences = new AppPreferences(RuntimeEnvironment.getApplication());
        preferences.setPhoneNumber(msisdn);
        preferences.setAuthToken(server().issueToken(msisdn));
        preferences.setTokenType(1);
    }

    /** The session's token as the server no longer knows it. */
    protected static void expireSession() {
        new AppPreferences(RuntimeEnvironment.getApplication()).setAuthToken("expired-token");
    }

    /** The screen comes to the front again, as when the screen it opened closes. */
    protected static void bringBack(Activity activity) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnResume(activity);
    }

    /** Hands the finished activity's result to the activity that started it for one. */
    protected static void returnResult(Activity finished, Activity caller) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    /** Every shown text under the view, one a line. */
    protected static String texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return String.join("\n", out);
    }

    private static void collect(View view, List<String> out) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The texts of every row the list's adapter holds (also those scrolled out of sight). */
    protected static List<String> rows(AdapterView<?> list) {
        List<String> out = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            out.add(texts(adapter.getView(i, null, list)).replace('\n', ' '));
        }
        return out;
    }

    /** The first view of the type under the root, or null. */
    protected static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root) && root.getVisibility() == View.VISIBLE) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static long secondsAt(int daysFromToday, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, daysFromToday);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        return calendar.getTimeInMillis() / 1000;
    }

    /** A reminder without a payment as the server keeps it. */
    protected static JSONObject reminder(int id, String title, double amount, long seconds) throws Exception {
        return new JSONObject().put("reminder_id", id).put("title", title).put("amount", amount)
                .put("date_time", String.valueOf(seconds)).put("payment", 0).put("account", "")
                .put("account_number", "0112345678").put("tx_type_code", "").put("provider_name", "")
                .put("remind_repeat", "never").put("notes", "").put("user_id", "");
    }
}
