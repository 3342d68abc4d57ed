/*
 * Tests the promotions screen reached from home. The promotion of the day is listed apart from the
 * rest, and tapping a promotion opens its detail view. The promo code dialog is reached through
 * the free zone image, which is hidden in the first test and appears after an install-referrer
 * broadcast in the second. openPromotions waits until the fragment is in front and its content is
 * visible. openCodeDialog taps the free zone image and returns the latest dialog, which redeem
 * fills and confirms; a redeemed code credits the wallet on the test server once.
 */
package lk.dialog.ewallet.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import lk.dialog.ewallet.AppTestCase;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.activities.LoginActivity;
import lk.dialog.ewallet.util.AppPreferences;

public class PromotionsTest extends AppTestCase {

    private static Activity openPromotions(String msisdn) throws Exception {
        Activity home = openHome(msisdn);
        home.findViewById(R.id.btn_promotion).performClick();
        // Waits for the content as well as the fragment, so the lists are filled when they are
        // read.
        waitFor(() -> MerchantSearchTest.front(home) instanceof PromotionsFragment
                && home.findViewById(R.id.layoutContent).getVisibility() == View.VISIBLE);
        return home;
    }

    /** Types the code into the promo code dialog and presses OK. */
    private static void redeem(Dialog dialog, String code) {
        ((EditText) dialog.findViewById(R.id.editTextCode)).setText(code);
        dialog.findViewById(R.id.btnViewOK).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog openCodeDialog(Activity home) {
        home.findViewById(R.id.ivFreeZone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the most recent dialog, which is the code dialog the click just opened.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void promotionsFromTheHomeTileListTheOfferOfTheDayApartAndOpenOnesDetails() throws Exception {
        Activity home = openPromotions("771234567");
        LinearLayout ofTheDay = home.findViewById(R.id.layoutPromoOfTheDayList);
        LinearLayout others = home.findViewById(R.id.layoutPromotonsList);
        assertEquals(1, ofTheDay.getChildCount());
        assertEquals(View.VISIBLE, home.findViewById(R.id.layoutPromotionOfTheDay).getVisibility());
        // One promotion of the day and two others, with the free zone hidden for this wallet.
        assertEquals(2, others.getChildCount());
        assertEquals(View.GONE, home.findViewById(R.id.ivFreeZone).getVisibility());

        // The second of the other promotions opens the detail view.
        others.getChildAt(1).performClick();
        waitFor(() -> MerchantSearchTest.front(home) instanceof PromotionViewFragment);
        settle(home, 200);
        assertEquals("Send money for free", ((TextView) home.findViewById(R.id.textViewTitle)).getText().toString());
        assertEquals("No fee on money transfers below 5000.00 this month.",
                ((TextView) home.findViewById(R.id.textViewDescription)).getText().toString());
    }

    @Test
    public void aPromoCodeRedeemsOnceAndCreditsTheWalletWhenItCarriesCredit() throws Exception {
        // the free zone is for users whose install came from the rewards partner, as the store tells
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=Rewards.Partner.Example&utm_medium=banner"));
        shadowOf(Looper.getMainLooper()).idle();
        Activity home = openHome("771000201");
        home.findViewById(R.id.btn_promotion).performClick();
        waitFor(() -> home.findViewById(R.id.ivFreeZone) != null
                && home.findViewById(R.id.ivFreeZone).getVisibility() == View.VISIBLE);

        Dialog codeDialog = openCodeDialog(home);
        // An empty code is refused in the dialog itself, which stays open and is used again for
        // the next code.
        redeem(codeDialog, "");
        assertEquals("Error\nPlease enter the promo code to continue.\nOK", dialogText());
        clickInDialog(R.id.btnOk);

        redeem(codeDialog, "freezone100");
        // The code is accepted in lower case, and the dialog closes once it is sent.
        assertTrue(!codeDialog.isShowing());
        waitFor(() -> dialogText().startsWith("Successful"));
        assertEquals("Successful\nYour promo code is redeemed: 100.00 has been added to your wallet.\nOK", dialogText());
        assertEquals(1100.0, server().balance("771000201"), 0.001);
        clickInDialog(R.id.btnOk);

        // The same code in upper case counts as already redeemed, so codes match regardless of
        // case; an unknown code is not valid.
        for (String[] refused : new String[][]{{"FREEZONE100", "You have already redeemed this promo code."},
                {"NOSUCHCODE", "This promo code is not valid."}}) {
            // A fresh dialog is opened for each refusal, since the successful redeem closed the
            // first one.
            redeem(openCodeDialog(home), refused[0]);
            waitFor(() -> dialogText().startsWith("Error"));
            assertEquals("Error\n" + refused[1] + "\nOK", dialogText());
            clickInDialog(R.id.btnOk);
        }
        // Neither refusal changed the balance after the 100 credit.
        assertEquals(1100.0, server().balance("771000201"), 0.001);
    }

    @Test
    public void aRefusedSessionEndsThePromotionsOnTheSignInScreen() throws Exception {
        Activity home = openHome("771234567");
        // Stores a token that the server refuses, before the promotions request is made.
        new AppPreferences(home).setAuthToken("expired-token");
        home.findViewById(R.id.btn_promotion).performClick();
        // settle returns the activity in front after 1000 ms, which must be the sign-in screen.
        assertTrue(settle(home, 1000) instanceof LoginActivity);
    }
}
