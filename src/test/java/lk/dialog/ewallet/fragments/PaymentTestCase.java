package lk.dialog.ewallet.fragments;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.Duration;
import java.util.concurrent.Callable;

import lk.dialog.ewallet.AppTestCase;
import lk.dialog.ewallet.R;

/**
 * Helpers of the payment screens' tests: the user's taps and typing on the screen in front, and
 * what the server recorded.
 */
public abstract class PaymentTestCase extends AppTestCase {

    protected Activity home;

    /** Signs in as the wallet, opens home and taps the dashboard tile. */
    protected void openTile(String msisdn, int tile) throws Exception {
        home = openHome(msisdn);
        for (int i = 0; i < 10 && view(tile) == null; i++) {
            home = settle(home, 1500);
        }
        if (view(tile) == null) {
            throw new AssertionError("home did not open: " + home + " " + dialogText());
        }
        tap(tile);
    }

    /**
     * Opens the provider's form from the tile's grid and goes back before the form's parts have
     * faded in (no idling between): the grid shows again.
     */
    protected void backAtOnceFromTheForm(String msisdn, int tile, String provider, Callable<Boolean> formShown) throws Exception {
        openTile(msisdn, tile);
        waitFor(() -> tileTitled(provider) != null);
        tileTitled(provider).performClick();
        waitFor(formShown);
        tap(R.id.back);
        waitFor(() -> tileTitled(provider) != null);
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
    }

    protected View view(int id) {
        return home.findViewById(id);
    }

    protected void tap(int id) {
        view(id).performClick();
        idle();
    }

    protected void type(int id, String text) {
        ((TextView) view(id)).setText(text);
        idle();
    }

    /** Whether the screen in front has the view with the text. */
    protected boolean shows(int id, String text) {
        return view(id) instanceof TextView && text(id).equals(text);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Waits for the grid to show the tile with the title, then taps it. */
    protected void tapTile(final String title) throws Exception {
        waitFor(() -> tileTitled(title) != null);
        tileTitled(title).performClick();
        idle();
    }

    protected View tileTitled(String title) {
        RecyclerView grid = (RecyclerView) view(R.id.recycleView);
        if (grid == null) {
            return null;
        }
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            TextView name = (TextView) cell.findViewById(R.id.textViewTitle);
            if (name != null && name.getText().toString().equals(title)) {
                return cell.findViewById(R.id.root);
            }
        }
        return null;
    }

    /** Closes the success message of a payment, which names the server's reference. */
    protected void closePaid() throws Exception {
        waitForDialog("Transaction successful.\nReference number:");
        closeMessage("Transaction successful.\nReference number: " + server().lastSerial());
    }

    /** Answers the confirmation in front with its OK. */
    protected void confirm(String text) throws Exception {
        waitForDialog(text);
        clickInDialog(R.id.textViewOK);
    }

    /** Closes the message in front with its OK. */
    protected void closeMessage(String text) throws Exception {
        waitForDialog(text);
        clickInDialog(R.id.btnOk);
        idle();
    }

    /** Waits for the PIN pad and types the PIN. */
    protected void pin(String pin) throws Exception {
        waitFor(this::pinPadShows);
        enterPin(pin);
        idle();
    }

    private boolean pinPadShows() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.btnOk) != null
                && dialog.findViewById(R.id.textView1) != null;
    }

    protected double balance(String msisdn) {
        return server().balance(msisdn);
    }

    /** The wallet's last transaction on the server. */
    protected JSONObject lastTransaction(String msisdn) throws Exception {
        JSONArray list = server().transactions(msisdn);
        assertTrue("no transaction recorded", list.length() > 0);
        return list.getJSONObject(list.length() - 1);
    }
}
