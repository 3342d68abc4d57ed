/*
 * Robolectric tests of the balance-check screen opened by the home screen's balance button. Each
 * test signs in with openHome, taps that button and judges the result by the fragment in the home
 * activity's fragment holder, which DashboardFragmentTest.front reads. They cover a balance that
 * changed on the server after home loaded, a session token the server refuses, and leaving the
 * screen before it has settled.
 */
package lk.dialog.ewallet.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import lk.dialog.ewallet.AppTestCase;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.activities.LoginActivity;
import lk.dialog.ewallet.util.AppPreferences;

public class BalanceCheckFragmentTest extends AppTestCase {

    @Test
    public void theBalanceCheckShowsTheWalletsBalanceAsTheServerNowHoldsIt() throws Exception {
        Activity home = openHome("771000501");
        // money comes in after the home screen has loaded the balance
        assertEquals(5, server().pay("771000502", "771000501", 25.5, "TX_CTC", "Money transfer"));
        // The expected text is formatted with two decimals from the server's balance after the
        // incoming payment, so a screen that showed the balance home loaded earlier would never
        // match.
        String expected = String.format("%.2f", server().balance("771000501"));

        home.findViewById(R.id.btnBalnce).performClick();
        // Both conditions are polled together because the balance text arrives after the fragment
        // is already in front.
        waitFor(() -> DashboardFragmentTest.front(home) instanceof BalanceCheckFragment
                && expected.equals(((TextView) home.findViewById(R.id.tvBalance)).getText().toString()));
        assertEquals("771000501", ((TextView) home.findViewById(R.id.textViewPhoneNumber)).getText().toString());
    }

    @Test
    public void aRefusedSessionEndsInSignIn() throws Exception {
        Activity home = openHome("771000501");
        // Replacing the stored token with one the server never issued makes the balance request
        // fail.
        new AppPreferences(RuntimeEnvironment.getApplication()).setAuthToken("expired-session");
        home.findViewById(R.id.btnBalnce).performClick();
        // settle returns the activity in front after 1500 ms; it must be sign-in, and home must be
        // finishing so back does not return to it.
        assertTrue(settle(home, 1500) instanceof LoginActivity);
        assertTrue(home.isFinishing());
    }

    @Test
    public void leavingTheBalanceCheckRightAfterItOpensReturnsHome() throws Exception {
        Activity home = openHome("771000501");
        home.findViewById(R.id.btnBalnce).performClick();
        waitFor(() -> DashboardFragmentTest.front(home) instanceof BalanceCheckFragment);
        // back from its toolbar before the balance and its button have faded in
        DashboardFragmentTest.front(home).getView().findViewById(R.id.back).performClick();
        // 600 ms of settling lets the back navigation and the pending fade-in run before the front
        // fragment is checked.
        settle(home, 600);
        assertTrue(DashboardFragmentTest.front(home) instanceof DashboardFragment);
    }
}
