/*
 * Exercises the send-money screen from its home tile. The helpers chain into one flow: tap opens
 * the screen, send fills the number and amount and presses the submit view, pin waits for the pad
 * and enters a PIN, and the confirmation and result dialogs follow. Balances are read from the
 * test server before and after, so each test checks where the money went. Further tests cover
 * input and limit checks, the whole-balance offer and server-side refusals. The last ones cover
 * picking a contact from the PhoneBook provider, filling the number from a scanned wallet, and
 * masking the PIN for accessibility.
 */
package lk.dialog.ewallet.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import lk.dialog.ewallet.AppTestCase;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.activities.QRScanActivity;
import lk.dialog.ewallet.util.AppPreferences;

public class SendMoneyFragmentTest extends AppTestCase {

    /** Taps a home tile (or any view of the screen in front) and lets the screen open. */
    static void tap(Activity home, int id) throws Exception {
        home.findViewById(id).performClick();
        // Settling for 600 ms lets the new screen come up before the caller looks up its views.
        settle(home, 600);
    }

    /**
     * Works on whatever screen is in front and does not wait, so callers follow it with pin,
     * closeMessage or waitForDialog.
     */
    static void send(Activity home, String number, String amount) {
        ((EditText) home.findViewById(R.id.editTextRecipientPhoneNumber)).setText(number);
        ((EditText) home.findViewById(R.id.editTextAmount)).setText(amount);
        home.findViewById(R.id.textViewSignIn).performClick();
    }

    /** Waits for the PIN pad and enters the PIN on it. */
    static void pin(String pin) throws Exception {
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The latest dialog must be showing and hold the PIN field, so a message dialog still
            // on screen is not mistaken for the pad.
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.editTextPin) != null;
        });
        enterPin(pin);
    }

    /** Waits for the message dialog with the text and closes it with its button. */
    static void closeMessage(String text) throws Exception {
        waitForDialog(text);
        clickInDialog(R.id.btnOk);
    }

    @Test
    public void sendMoneyFromTheHomeTileMovesTheAmountToThePayeesWallet() throws Exception {
        // The payee's balance is read first, so the check at the end is relative: the starting
        // balance plus 250.
        double payee = server().balance("771000402");
        Activity home = openHome("771000401");
        tap(home, R.id.llSendMoney);
        // The number is typed with a leading 0 and spaces, yet the confirmation shows 771000402,
        // so the screen normalises it before asking.
        send(home, "077 100 0402", "250");
        pin("1470");
        waitForDialog("Send Rs. 250.00 to 771000402?");
        clickInDialog(R.id.textViewOK);
        waitForDialog("Reference number:");
        // The reference number shown must be the serial the test server gave its last payment.
        assertTrue(dialogText().contains("Transaction successful.\nReference number: " + server().lastSerial()));
        assertEquals(2750.0, server().balance("771000401"), 0.001);
        assertEquals(payee + 250, server().balance("771000402"), 0.001);
    }

    @Test
    public void badInputLimitsAWrongPinAndANumberWithoutAWalletAreRefused() throws Exception {
        Activity home = openHome("771000404");
        tap(home, R.id.llSendMoney);
        // An empty number, a number with letters and an empty amount are each refused on the
        // screen, before any PIN is asked.
        send(home, "", "100");
        closeMessage("Please enter a valid mobile number to continue.");
        send(home, "77-abc", "100");
        closeMessage("Please enter a valid mobile number to continue.");
        send(home, "0771000402", "");
        closeMessage("Please enter the amount to continue.");

        send(home, "0771000402", "5");
        // After a wrong PIN, pressing the submit view again reopens the pad without retyping. The
        // right PIN then reaches the amount check, where Rs. 5 falls below the Rs. 10.00 floor.
        pin("0000");
        closeMessage("The PIN you entered is incorrect.");
        home.findViewById(R.id.textViewSignIn).performClick();
        pin("4703");
        closeMessage("The amount must be between Rs. 10.00 and Rs. 25000.00.");
        // No PIN is entered here: the one accepted above is still held by the screen.
        send(home, "0779999999", "50");
        closeMessage("The number entered is not a wallet user.");
        // None of the refusals moved money, so the balance stays at 2000.
        assertEquals(2000.0, server().balance("771000404"), 0.001);
    }

    @Test
    public void aShortBalanceOffersTheWholeBalanceAndAnEmptyOneIsRefused() throws Exception {
        double payee = server().balance("771000402");
        Activity home = openHome("771000403");
        tap(home, R.id.llSendMoney);
        send(home, "0771000402", "400");
        pin("3692");
        // Asking 400 from a wallet holding 150 brings up the whole-balance offer. Accepting it
        // lowers the amount to 150, and the normal confirmation follows.
        waitForDialog("Continue with your whole balance?");
        clickInDialog(R.id.textViewOK);
        waitForDialog("Send Rs. 150.00 to 771000402?");
        clickInDialog(R.id.textViewOK);
        closeMessage("Reference number:");
        assertEquals(0.0, server().balance("771000403"), 0.001);
        assertEquals(payee + 150, server().balance("771000402"), 0.001);

        // OK went home and dropped the PIN: a new transfer asks for it again
        settle(home, 600);
        tap(home, R.id.llSendMoney);
        send(home, "0771000402", "50");
        pin("3692");
        // With the balance at 0 the request is refused before any confirmation.
        waitForDialog("Your balance is not sufficient for this transaction.");
    }

    @Test
    public void theServerRefusesAPaymentPastTheBalanceAndOneWithoutASession() throws Exception {
        Activity home = openHome("771000406");
        tap(home, R.id.llSendMoney);
        send(home, "0771000402", "600");
        pin("6925");
        waitForDialog("Send Rs. 600.00 to 771000402?");
        // the wallet pays elsewhere while the confirmation is open
        assertEquals(5, server().pay("771000406", "771000402", 500, "TX_CTC", "elsewhere"));
        clickInDialog(R.id.textViewOK);
        closeMessage("Your balance is not sufficient.");
        assertEquals(500.0, server().balance("771000406"), 0.001);

        // No PIN is entered: it is still held after the refused payment.
        send(home, "0771000402", "100");
        waitForDialog("Send Rs. 100.00 to 771000402?");
        AppPreferences preferences = new AppPreferences(RuntimeEnvironment.getApplication());
        // The token is replaced while the confirmation is open. The server rejects the request,
        // the app empties the stored token and finishes home, and no money moves.
        preferences.setAuthToken("expired-session");
        clickInDialog(R.id.textViewOK);
        waitFor(home::isFinishing);
        assertEquals("", preferences.getAuthToken());
        assertEquals(500.0, server().balance("771000406"), 0.001);
    }

    /** The phone book of the device: one contact. */
    public static class PhoneBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query returns the same two rows, whatever the URI, selection or order.
            // Narrowing them to the row that matches the typed text is left to the app.
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER});
            cursor.addRow(new Object[]{"Chaminda Silva", "077 100 0402"});
            cursor.addRow(new Object[]{"Kasun Rathnayake", "077 100 0406"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // getType and the write methods report no type and no change.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aPhoneBookContactOrAScannedWalletFillsTheNumber() throws Exception {
        // Registering the provider under the contacts authority sends the app's contact lookups to
        // PhoneBook. Granting both permissions up front keeps permission requests out of the flow.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.CAMERA);
        Activity home = openHome("771000407");
        tap(home, R.id.llSendMoney);

        // typing part of a name suggests the contact; choosing it puts the number in
        AutoCompleteTextView number = home.findViewById(R.id.editTextRecipientPhoneNumber);
        number.requestFocus();
        number.setText("Chami");
        // Only one of the two rows matches the typed prefix, so a count of 1 shows the suggestions
        // have been filtered.
        waitFor(() -> number.getAdapter() != null && number.getAdapter().getCount() == 1);
        // The drop-down is opened by hand if it has not opened itself, so that row 0 can be
        // picked.
        if (!number.isPopupShowing()) {
            number.showDropDown();
        }
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
        assertEquals("077 100 0402", number.getText().toString());

        // a scanned customer wallet fills the number and locks it
        home.findViewById(R.id.tvScan).performClick();
        // The scan view starts the scanner for a result in send_money mode. The result is fed back
        // by hand with the extras of a scanned customer wallet.
        Intent scan = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(QRScanActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals("send_money", scan.getStringExtra("mode"));
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("type", "merchant")
                .putExtra("walletAlias", "771000402").putExtra("walletType", "CUSTOMER"));
        assertEquals("771000402", number.getText().toString());
        // A number from a scan is locked against editing.
        assertFalse(number.isEnabled());

        ((EditText) home.findViewById(R.id.editTextAmount)).setText("20");
        home.findViewById(R.id.textViewSignIn).performClick();
        pin("7036");
        waitForDialog("Send Rs. 20.00 to 771000402?");
        double payee = server().balance("771000402");
        clickInDialog(R.id.textViewOK);
        waitForDialog("Reference number:");
        // 880 after sending 20 means this wallet started with 900.
        assertEquals(880.0, server().balance("771000407"), 0.001);
        assertEquals(payee + 20, server().balance("771000402"), 0.001);

        // back home, the tile opens the screen afresh: the scanned number is no longer held
        closeMessage("Reference number:");
        settle(home, 600);
        tap(home, R.id.llSendMoney);
        AutoCompleteTextView reopened = home.findViewById(R.id.editTextRecipientPhoneNumber);
        // Reopening from the tile gives an empty, editable field, so neither the scanned number
        // nor the lock survives the visit.
        assertEquals("", reopened.getText().toString());
        assertTrue(reopened.isEnabled());
    }

    @Test
    public void theTypedPinReachesAScreenReaderMasked() throws Exception {
        Activity home = openHome("771000401");
        tap(home, R.id.llSendMoney);
        send(home, "077 100 0402", "250");
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.editTextPin) != null;
        });
        Dialog pad = ShadowDialog.getLatestDialog();
        // Four pad keys are pressed. Whatever digits they stand for, the field must be read out as
        // four masking characters.
        for (int key : new int[]{R.id.textView1, R.id.textView4, R.id.textView7, R.id.textView11}) {
            pad.findViewById(key).performClick();
        }
        // the text a screen reader is given for the PIN field, copied as the phone's node info
        // copies it (Robolectric's node keeps it as it is)
        CharSequence read = pad.findViewById(R.id.editTextPin).createAccessibilityNodeInfo().getText();
        // Copying through a StringBuilder compares plain characters, as a copy on the phone would,
        // rather than the object Robolectric's node keeps.
        assertEquals("****", new StringBuilder(read.subSequence(0, read.length())).toString());
        // Cancel closes the pad so that no dialog is left open.
        pad.findViewById(R.id.btnCancel).performClick();
    }
}
