/*
 * Drives the home screen's side-menu information items with Robolectric and checks what each one
 * opens: the tutorial pager, the web pages behind the information and games tiles, the terms
 * document, and the support call with and without the phone permission. It also checks the
 * install-referrer broadcast that ends up in AppPreferences. Each test starts from openHome with
 * the same number and clicks views by id. It then reads either the activity that settle gives back
 * or the intents and requests that Robolectric's shadows recorded. pageOpenedBy and openDrawerItem
 * share that click-then-settle order, and pageOpenedBy finishes each page it opened before
 * returning.
 */
package lk.dialog.ewallet.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import lk.dialog.ewallet.AppTestCase;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.activities.CustomerChargesWebViewActivity;
import lk.dialog.ewallet.activities.GamesWebViewActivity;
import lk.dialog.ewallet.activities.GeneralProductInfoWebViewActivity;
import lk.dialog.ewallet.activities.InstructionWebViewActivity;
import lk.dialog.ewallet.activities.TutorialActivity;
import lk.dialog.ewallet.receivers.ReferrerReceiver;
import lk.dialog.ewallet.util.AppPreferences;

/** The drawer's information items (tutorial, information pages, games, terms, support call) and the install referrer. */
public class InformationScreensTest extends AppTestCase {

    /**
     * Application context taken from Robolectric's runtime; it supplies the expected strings, the
     * permission grants on its shadow and the AppPreferences that the referrer test reads.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** Taps the view, opens the activity it starts and returns the URL its web view loaded. */
    private static String pageOpenedBy(Activity host, int tile, Class<? extends Activity> expected) throws Exception {
        host.findViewById(tile).performClick();
        // The activity that settle gives back must be the page the tile started; asserting its
        // exact class keeps one page's URL from being credited to a tile wired to another screen.
        Activity page = settle(host, 300);
        assertEquals(expected, page.getClass());
        // Robolectric's WebView shadow records the last URL handed to the view, so the page's
        // request is read without any network.
        String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
        // The page is finished before returning, so the next tile is clicked on the host again
        // rather than on a page still open over it.
        page.finish();
        return url;
    }

    /**
     * Clicks a side-menu item and returns what settle gives back. For the tutorial that is a new
     * activity. The information, games and terms items are read from home afterwards, so for them
     * the swap happens inside the home activity.
     */
    private static Activity openDrawerItem(Activity home, int item) throws Exception {
        home.findViewById(item).performClick();
        return settle(home, 300);
    }

    @Test
    public void tutorialInformationGamesAndTermsShowTheirPages() throws Exception {
        Activity home = openHome("771234567");

        TutorialActivity tutorial = (TutorialActivity) openDrawerItem(home, R.id.btnTutorial);
        ViewPager pager = tutorial.findViewById(R.id.viewPager);
        TextView skip = tutorial.findViewById(R.id.textViewSkip);
        assertEquals(8, pager.getAdapter().getCount());
        // Waiting for the first page's image lets the pager finish loading before its label is
        // checked.
        waitFor(() -> ((ImageView) tutorial.findViewById(R.id.imageView)).getDrawable() != null);
        // Index 7 is the last of eight pages, where the label reads Finish. Going back to index 2
        // must turn it back to Skip, so the label follows the current page in both directions.
        pager.setCurrentItem(7);
        assertEquals("Finish", skip.getText().toString());
        pager.setCurrentItem(2);
        assertEquals("Skip", skip.getText().toString());
        skip.performClick();
        assertTrue(tutorial.isFinishing());

        // The information item shows its three tiles on home itself, so home is the host passed to
        // pageOpenedBy for each of them.
        openDrawerItem(home, R.id.btnInfo);
        assertEquals("https://mobileapi.example/wallet/index.html",
                pageOpenedBy(home, R.id.instructionRelativeLayout, InstructionWebViewActivity.class));
        assertEquals("https://app.example/wallet/gfi.html",
                pageOpenedBy(home, R.id.generalProductInfoRelativeLayout, GeneralProductInfoWebViewActivity.class));
        assertEquals("https://app.example/wallet/customer.html",
                pageOpenedBy(home, R.id.customerChargersRelativeLayout, CustomerChargesWebViewActivity.class));

        // Both game tiles open the same activity, so only the loaded URL tells them apart; a
        // swapped pair of tiles fails here.
        openDrawerItem(home, R.id.btnFunAndGames);
        assertEquals("https://app.example/uploads/games/Flappy/index.html",
                pageOpenedBy(home, R.id.imageViewSpaceCrash, GamesWebViewActivity.class));
        assertEquals("https://app.example/uploads/games/spacejump/index.html",
                pageOpenedBy(home, R.id.imageViewSpaceJump, GamesWebViewActivity.class));

        openDrawerItem(home, R.id.btnTC);
        // The terms fragment is read from the home activity's fragment holder. The PDF view's page
        // count is then read through ReflectionHelpers by the field name pageCount, so a rename of
        // that field fails at run time, not at compile time.
        TermsFragment terms = (TermsFragment) ((AppCompatActivity) home).getSupportFragmentManager().findFragmentById(R.id.fragmentHolder);
        // the general terms document has one page
        assertEquals(1, (int) ReflectionHelpers.getField(terms.getView().findViewById(R.id.pdfView), "pageCount"));
    }

    /**
     * Checks the WebView settings of a game page, which the URL checks in the first test cannot
     * show: JavaScript must be on.
     */
    @Test
    public void aGamePageRunsItsScripts() throws Exception {
        Activity home = openHome("771234567");
        openDrawerItem(home, R.id.btnFunAndGames);
        home.findViewById(R.id.imageViewSpaceCrash).performClick();
        Activity game = settle(home, 300);
        assertEquals(GamesWebViewActivity.class, game.getClass());
        assertTrue(((WebView) game.findViewById(R.id.webview)).getSettings().getJavaScriptEnabled());
    }

    @Test
    public void theHotlineCallsWhenAllowedAndTheInstallReferrerIsKept() throws Exception {
        Activity home = openHome("771234567");
        openDrawerItem(home, R.id.btCustomer);
        // The dial button exists only once the support screen's view is built, so the test waits
        // for it before clicking.
        waitFor(() -> home.findViewById(R.id.textViewDialNow) != null);

        // refused: the permission prompt's answer shows the message
        home.findViewById(R.id.textViewDialNow).performClick();
        // The request code comes from the recorded permission request and is answered with a
        // denial, as the system prompt would answer it. The dialog must then contain the
        // call_perm_denied string.
        int request = shadowOf(home).getLastRequestedPermission().requestCode;
        home.onRequestPermissionsResult(request, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(dialogText().contains(app.getString(R.string.call_perm_denied)));
        clickInDialog(R.id.btnOk);

        // allowed: the call is placed
        shadowOf((Application) app).grantPermissions(Manifest.permission.CALL_PHONE);
        // With CALL_PHONE granted, the click places the call without prompting. The next started
        // intent is therefore ACTION_CALL with the tel URI.
        home.findViewById(R.id.textViewDialNow).performClick();
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:5550100"), call.getData());
        // the drawer's contact item calls the same line
        home.findViewById(R.id.btnContact).performClick();
        // getNextStartedActivity hands out recorded intents one at a time, so this reads the
        // contact item's intent and not the hotline's again.
        assertEquals(Uri.parse("tel:5550100"), shadowOf(home).getNextStartedActivity().getData());

        // install referrer: a partner's source is kept, any other is not
        ReferrerReceiver receiver = new ReferrerReceiver();
        // The referrer extra is a query-style string. The stored value is its utm_source
        // lowercased: Shop.Partner.Example becomes shop.partner.example.
        receiver.onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=Shop.Partner.Example&utm_medium=web"));
        assertEquals("shop.partner.example", new AppPreferences(app).getReferrer());
        // A second broadcast with a non-partner source must leave the stored referrer as it was,
        // neither replacing nor clearing it.
        receiver.onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=other.example"));
        assertEquals("shop.partner.example", new AppPreferences(app).getReferrer());
    }

    @Test
    public void theTutorialStillShowsItsPageAfterThePhoneTurns() throws Exception {
        Activity home = openHome("771234567");
        home.findViewById(R.id.btnTutorial).performClick();
        // The tutorial is built by hand from the intent the click started. The test then owns its
        // ActivityController and can recreate it, as when the phone turns.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<TutorialActivity> tutorial = Robolectric.buildActivity(TutorialActivity.class, opened).setup();
        waitFor(() -> ((ImageView) tutorial.get().findViewById(R.id.imageView)).getDrawable() != null);

        // After recreate the image must load again and the pager must still hold eight pages.
        tutorial.recreate();
        waitFor(() -> ((ImageView) tutorial.get().findViewById(R.id.imageView)).getDrawable() != null);
        assertEquals(8, ((ViewPager) tutorial.get().findViewById(R.id.viewPager)).getAdapter().getCount());
    }
}
