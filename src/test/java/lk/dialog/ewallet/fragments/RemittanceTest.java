/*
 * Drives the remittance hub in a Robolectric test, starting from the home screen. openRemittance
 * taps the home tile and waits until the hub is in front with its banners visible, and the first
 * two tests start from that point. One test opens the reference-number form. Another walks the
 * not-linked dialog to a browser intent, then to sign-in on a token the server refuses. The last
 * leaves the hub before its banner reply is handled and collects any uncaught exception raised
 * afterwards.
 */
package lk.dialog.ewallet.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import lk.dialog.ewallet.AppTestCase;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.activities.LoginActivity;
import lk.dialog.ewallet.util.AppPreferences;

public class RemittanceTest extends AppTestCase {

    /** Opens the remittance hub from its home tile and waits for its banners. */
    static Activity openRemittance(String msisdn) throws Exception {
        Activity home = openHome(msisdn);
        home.findViewById(R.id.btn_remittance).performClick();
        // Waiting on the banner strip as well as the fragment means the hub's first reply has been
        // handled before the caller starts clicking.
        waitFor(() -> MerchantSearchTest.front(home) instanceof RemittanceFragment
                && home.findViewById(R.id.layoutBanners).getVisibility() == View.VISIBLE);
        return home;
    }

    @Test
    public void theRemittanceHubFromItsHomeTileShowsBannersAndOpensMoneyGram() throws Exception {
        Activity home = openRemittance("771234567");
        home.findViewById(R.id.linearLayoutMoneyGram).performClick();
        waitFor(() -> MerchantSearchTest.front(home) instanceof MoneyGramFragment);
        assertTrue(home.findViewById(R.id.editTextMGRefNumber).isShown());
    }

    @Test
    public void payoneerNotLinkedOffersTheRegistrationPageAndARefusedSessionSignsOut() throws Exception {
        Activity home = openRemittance("771234567");
        home.findViewById(R.id.linearLayoutPayoneer).performClick();
        waitFor(() -> dialogText().startsWith("Link Payoneer"));
        assertEquals("Link Payoneer\nYour Payoneer account is not linked yet. Link it to continue.\nLink", dialogText());
        clickInDialog(R.id.btnOk);
        // The Link button only fires a view intent and leaves the hub in front; the intent is read
        // from the shadow's record of started activities.
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://registration.partner.example/registration/main", browser.getDataString());
        assertTrue(MerchantSearchTest.front(home) instanceof RemittanceFragment);

        // With a token the server rejects, the next tap on the same tile must end with the sign-in
        // screen as the activity settle returns.
        new AppPreferences(home).setAuthToken("expired-token");
        home.findViewById(R.id.linearLayoutPayoneer).performClick();
        assertTrue(settle(home, 1000) instanceof LoginActivity);
    }

    @Test
    public void leavingTheRemittanceHubBeforeItsBannersArriveLeavesNoBannerTimerRunning() throws Exception {
        Activity home = openHome("771234567");
        FragmentManager screens = ((FragmentActivity) home).getSupportFragmentManager();
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions from a late banner callback are collected in the list. The finally
        // block puts the previous handler back so later tests keep it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            home.findViewById(R.id.btn_remittance).performClick();
            // Running the pending transactions puts the hub in front at once, so the back view
            // clicked next belongs to the hub.
            screens.executePendingTransactions();
            // back from its toolbar before the banner reply has been handled
            MerchantSearchTest.front(home).getView().findViewById(R.id.back).performClick();
            screens.executePendingTransactions();
            settle(home, 1000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertTrue(MerchantSearchTest.front(home) instanceof DashboardFragment);
        // Comparing against an empty list makes any recorded crash show up in the failure message.
        assertEquals(new ArrayList<Throwable>(), crashes);
    }
}
