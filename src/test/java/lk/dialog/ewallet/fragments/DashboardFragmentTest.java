/*
 * Tests the home screen: its banners and balance, the screen each tile puts in front, the
 * promotions shown on first sign-in only, and the upward swipe that starts the QR scanner. Helpers
 * here are shared by other tests: front reads the fragment in the home activity's holder and
 * swipeUp swipes over the scan button. Tile taps return home with back after each check, so one
 * test can try every tile in turn.
 */
package lk.dialog.ewallet.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import lk.dialog.ewallet.AppTestCase;
import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.activities.HomeActivity;
import lk.dialog.ewallet.activities.MyQrActivity;
import lk.dialog.ewallet.activities.QRScanActivity;
import lk.dialog.ewallet.activities.SplashActivity;
import lk.dialog.ewallet.util.AppPreferences;

public class DashboardFragmentTest extends AppTestCase {

    /**
     * Returns whatever fragment holds the home activity's fragment holder, or null when none does.
     */
    public static Fragment front(Activity home) {
        return ((FragmentActivity) home).getSupportFragmentManager().findFragmentById(R.id.fragmentHolder);
    }

    /** Taps the home tile of the id and returns the screen it puts in front (then goes back home). */
    private static Fragment tap(Activity home, int tile) throws Exception {
        // The looper idles a second after the tap and again after back, so both transitions finish
        // before the next tap.
        home.findViewById(tile).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle(home, 300);
        Fragment shown = front(home);
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shown;
    }

    /** An upward swipe over the scan button at the foot of the home screen. */
    public static void swipeUp(Activity home) {
        dragUp(home, 200);
    }

    /** A finger dragged up by the given pixels from the middle of the scan button, through the home window. */
    private static void dragUp(Activity home, int pixels) {
        View button = home.findViewById(R.id.layoutQrButton);
        int[] at = new int[2];
        button.getLocationInWindow(at);
        // Touch coordinates are the button's centre in window coordinates, since the events go to
        // the activity window.
        float x = at[0] + button.getWidth() / 2f, y = at[1] + button.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down, a move halfway and up at the full distance, 20 ms apart, form one drag; idling
        // delivers what the gesture posts.
        home.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        home.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y - pixels / 2f, 0));
        home.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y - pixels, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<ShadowActivity.IntentForResult> scansStarted(Activity home) {
        List<ShadowActivity.IntentForResult> scans = new ArrayList<>();
        // The loop drains every started-for-result intent and keeps only scanner starts, so a
        // later call sees only newer ones.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(home).getNextStartedActivityForResult()) != null; ) {
            if (started.intent.getComponent() != null && started.intent.getComponent().getClassName().equals(QRScanActivity.class.getName())) {
                scans.add(started);
            }
        }
        return scans;
    }

    @Test
    public void theHomeScreenShowsBannersAndBalanceAndItsTilesOpenTheirScreens() throws Exception {
        Activity home = openHome("771000501");
        waitFor(() -> home.findViewById(R.id.layoutBanners).getVisibility() == View.VISIBLE);
        // The balance cached on MainApplication must equal the server's balance once home has
        // loaded.
        assertEquals(server().balance("771000501"), MainApplication.getInstance().balance, 0.001);

        assertTrue(tap(home, R.id.llSendMoney) instanceof SendMoneyFragment);
        assertTrue(tap(home, R.id.reload) instanceof BillPaymentFragment);
        // Opening bill payment from the home tile sets this flag on MainApplication.
        assertTrue(MainApplication.getInstance().billPaymentFromHome);
        assertTrue(tap(home, R.id.btn_remittance) instanceof RemittanceFragment);
        assertTrue(tap(home, R.id.merchant) instanceof PayMerchantFragment);
        assertTrue(tap(home, R.id.institute) instanceof InstitutePaymentFragment);
        assertTrue(tap(home, R.id.frequently) instanceof FrequentNumbersFragment);
        assertTrue(tap(home, R.id.btn_promotion) instanceof PromotionsFragment);
        assertTrue(front(home) instanceof DashboardFragment);

        home.findViewById(R.id.myQr).performClick();
        assertEquals(MyQrActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void thePromotionsOpenOnTheFirstSignInOnly() throws Exception {
        AppPreferences preferences = new AppPreferences(RuntimeEnvironment.getApplication());
        preferences.setPhoneNumber("771000502");
        // A valid token in preferences lets the splash screen sign in at once; the loop gives it
        // up to ten more seconds to reach HomeActivity.
        preferences.setAuthToken(server().issueToken("771000502"));
        preferences.setTokenType(1);
        Activity home = settle(launch(new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(),
                SplashActivity.class)), 1500);
        for (int i = 0; i < 10 && !(home instanceof HomeActivity); i++) {
            home = settle(home, 1000);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(front(home) instanceof PromotionsFragment);
        // The promotions fragment is in front on this first sign-in, and the flag that it was
        // shown is saved.
        assertTrue(preferences.isPromoShown());

        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(front(home) instanceof DashboardFragment);
    }

    @Test
    public void anUpwardSwipeOpensTheScannerForAResultOnce() throws Exception {
        Activity home = openHome("771000502");
        // A 30-pixel drag is too short to start the scanner; two full swipes start it only once.
        dragUp(home, 30);
        assertEquals(0, scansStarted(home).size());
        swipeUp(home);
        swipeUp(home);
        List<ShadowActivity.IntentForResult> scans = scansStarted(home);
        assertEquals(1, scans.size());
        assertEquals("scan_to_pay", scans.get(0).intent.getStringExtra("mode"));
        assertEquals("QR_DIRECT", scans.get(0).intent.getStringExtra("directqr"));
    }
}
