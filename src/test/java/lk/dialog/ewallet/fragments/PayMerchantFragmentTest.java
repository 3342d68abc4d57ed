/*
 * Drives merchant payments from the home screen through the payment form, the PIN pad, the
 * confirmation and the success message, then checks the balances, labels, request ids and
 * transaction types the test server recorded. Static helpers are shared: pay fills the number and
 * amount and presses the button, and lastLabel reads the wallet's newest server transaction.
 * swipeToScan and scan walk the swipe-to-scan gesture through the scanner activity and hand its
 * result back to home. One test changes the server's limits for one transaction type and puts the
 * old entry back in a finally block, so later tests see the original value.
 */
package lk.dialog.ewallet.fragments;

import static lk.dialog.ewallet.fragments.SendMoneyFragmentTest.closeMessage;
import static lk.dialog.ewallet.fragments.SendMoneyFragmentTest.pin;
import static lk.dialog.ewallet.fragments.SendMoneyFragmentTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import lk.dialog.ewallet.AppTestCase;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.activities.QRScanActivity;
import lk.dialog.ewallet.model.SegregationData;

public class PayMerchantFragmentTest extends AppTestCase {

    /**
     * Does not idle the main looper, so callers wait for the next dialog or PIN pad themselves.
     */
    static void pay(Activity home, String number, String amount) {
        ((EditText) home.findViewById(R.id.editTextMobileNumber)).setText(number);
        ((EditText) home.findViewById(R.id.editTextAmount)).setText(amount);
        home.findViewById(R.id.tvButton).performClick();
    }

    static String lastLabel(String msisdn) throws Exception {
        JSONArray list = server().transactions(msisdn);
        // The last entry is taken as the newest; an empty list gives index -1 and getJSONObject
        // throws a JSONException.
        return list.getJSONObject(list.length() - 1).getString("label");
    }

    /** Swipes up over the home screen's scan button and returns the scanner it starts for a result. */
    static Intent swipeToScan(Activity home) {
        View button = home.findViewById(R.id.layoutQrButton);
        // The three events share one down time, step 20 ms apart, and move up from y 300 to y 100
        // at the same x, which makes an upward swipe over the button.
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 300, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 50, 200, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 50, 100, 0));
        // Takes the next activity started for a result, so nothing else may start one between the
        // swipe and this call.
        Intent scan = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(QRScanActivity.class.getName(), scan.getComponent().getClassName());
        return scan;
    }

    /** The camera reads the code in the scanner; its result goes back to the home screen. */
    static void scan(Activity home, String code) throws Exception {
        Intent scan = swipeToScan(home);
        // Starts the scanner from the exact intent home sent, so its result can be matched to that
        // request.
        QRScanActivity scanner = (QRScanActivity) launch(scan);
        // Feeds the code as if the camera had read it.
        scanner.handleScan(code);
        waitFor(scanner::isFinishing);
        // Robolectric does not pass results between activities by itself, so the scanner's result
        // code and intent are handed to home under the original request intent.
        shadowOf(home).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // Home is taken as ready again once the payment form's button exists.
        waitFor(() -> home.findViewById(R.id.tvButton) != null);
    }

    @Test
    public void payMerchantFromTheHomeTileMovesTheAmountToTheMerchant() throws Exception {
        double merchant = server().balance("771600401");
        Activity home = openHome("771000411");
        tap(home, R.id.merchant);
        pay(home, "771600401", "300");
        pin("1593");
        waitForDialog("Pay Rs. 300.00 to 771600401?");
        clickInDialog(R.id.textViewOK);
        waitForDialog("Reference number:");
        assertTrue(dialogText().contains("Transaction successful.\nReference number: " + server().lastSerial()));
        // The payer ends at 1700 after paying 300, and the merchant gains exactly the 300, with no
        // fee on either side.
        assertEquals(1700.0, server().balance("771000411"), 0.001);
        assertEquals(merchant + 300, server().balance("771600401"), 0.001);
        // A number typed into the merchant tile is labelled this way; a scanned agent wallet gets
        // a different label in a later test.
        assertEquals("Merchant payment (APP)", lastLabel("771000411"));
    }

    @Test
    public void twoPaymentsWithinOneSecondGoWithTwoRequestIds() throws Exception {
        Activity home = openHome("771000416");
        // Holds the request id the server recorded for each of the two payments.
        String[] ids = new String[2];
        for (int i = 0; i < 2; i++) {
            home.findViewById(R.id.merchant).performClick();
            waitFor(() -> home.findViewById(R.id.tvButton) != null);
            pay(home, "771600401", "100");
            pin("1357");
            waitForDialog("Pay Rs. 100.00 to 771600401?");
            if (i == 0) {
                // Only before the first confirmation, waits for a new second to begin, so that
                // both confirmations can fall within one second as the test name requires.
                atTheStartOfASecond();
            }
            clickInDialog(R.id.textViewOK);
            closeMessage("Reference number:");
            JSONArray list = server().transactions("771000416");
            // Reads the request_id the server stored with the newest transaction.
            ids[i] = list.getJSONObject(list.length() - 1).getString("request_id");
            // Waits for home's merchant tile to return before the next round.
            waitFor(() -> home.findViewById(R.id.merchant) != null);
        }
        // Two payments of 100 leave 1800, so both went through.
        assertEquals(1800.0, server().balance("771000416"), 0.001);
        assertNotEquals(ids[0], ids[1]);
    }

    /** Waits for the clock's next second to begin, so that what follows falls within one second. */
    private static void atTheStartOfASecond() throws InterruptedException {
        // E.g. at a clock of 12345678 ms the remainder is 678, so it sleeps 322 ms and wakes at
        // the next whole second.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000);
    }

    @Test
    public void anAccountPaymentGoesThroughWhenTheLimitsServiceSetsNone() throws Exception {
        // The server's live data object is edited in place, so the original entry is kept to
        // restore it.
        JSONObject limits = server().data().getJSONObject("limits");
        Object kept = limits.get("TX_COTC");
        // A minimum of 0 with a maximum of -1 is the case the test name calls no limits set by the
        // service.
        limits.put("TX_COTC", new JSONObject().put("min", 0).put("max", -1));
        try {
            Activity home = openHome("771000417");
            tap(home, R.id.merchant);
            pay(home, "771600401", "300");
            pin("2468");
            waitForDialog("Pay Rs. 300.00 to 771600401?");
            clickInDialog(R.id.textViewOK);
            closeMessage("Reference number:");
            assertEquals(700.0, server().balance("771000417"), 0.001);

            // more than the balance: the whole balance is offered, and no limit stops it either
            settle(home, 600);
            tap(home, R.id.merchant);
            pay(home, "771600401", "800");
            pin("2468");
            // 800 is more than the 700 left, so the app offers the whole balance instead of the
            // typed amount.
            waitForDialog("Continue with your whole balance?");
            clickInDialog(R.id.textViewOK);
            // After accepting, the confirmation names the whole balance, 700, which leaves 0.
            waitForDialog("Pay Rs. 700.00 to 771600401?");
            clickInDialog(R.id.textViewOK);
            closeMessage("Reference number:");
            assertEquals(0.0, server().balance("771000417"), 0.001);
        } finally {
            // Restored in finally so that a failed assertion above does not leave the limit
            // changed for later tests.
            limits.put("TX_COTC", kept);
        }
    }

    @Test
    public void aScannedAgentWalletLocksTheNumberAndTheReferenceGoesWithThePayment() throws Exception {
        // Grants the camera permission up front, so no permission request comes between the tap
        // and the scanner.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity home = openHome("771000412");
        tap(home, R.id.merchant);
        home.findViewById(R.id.tvScan).performClick();
        Intent scan = shadowOf(home).getNextStartedActivityForResult().intent;
        // From this screen the scanner is started in pay_merchant mode.
        assertEquals("pay_merchant", scan.getStringExtra("mode"));
        // Hands back a merchant result directly, without running the scanner.
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("type", "merchant")
                .putExtra("walletAlias", "771600401").putExtra("walletType", "AGENT")
                .putExtra("notificationNumber", "0771600401"));
        EditText number = home.findViewById(R.id.editTextMobileNumber);
        assertEquals("771600401", number.getText().toString());
        // A scanned wallet locks the number field against editing.
        assertFalse(number.isEnabled());

        ((EditText) home.findViewById(R.id.editTextAmount)).setText("100");
        home.findViewById(R.id.tvButton).performClick();
        pin("2604");
        waitForDialog("Pay Rs. 100.00 to 771600401?");
        clickInDialog(R.id.textViewOK);
        waitForDialog("Reference number:");
        assertEquals(900.0, server().balance("771000412"), 0.001);
        // The label records the scanned flow and uses the notification number from the scan as the
        // reference.
        assertEquals("Merchant payment (APPMC, ref 0771600401)", lastLabel("771000412"));
    }

    @Test
    public void inputLimitsPinUnknownMerchantAndShortBalanceAreHandled() throws Exception {
        Activity home = openHome("771000413");
        tap(home, R.id.merchant);
        // Empty fields are refused before the PIN pad, the number first and then the amount.
        pay(home, "", "100");
        closeMessage("Please enter the account number to continue.");
        pay(home, "771600401", "");
        closeMessage("Please enter the amount to continue.");

        // 5 is below the range, yet the PIN is asked first; only after the correct PIN does the
        // range error name the allowed amounts.
        pay(home, "771600401", "5");
        pin("0000");
        closeMessage("The PIN you entered is incorrect.");
        home.findViewById(R.id.tvButton).performClick();
        pin("3715");
        closeMessage("The amount must be between Rs. 10.00 and Rs. 50000.00.");

        // the server refuses a number that is no wallet or merchant
        pay(home, "779999999", "50");
        waitForDialog("Pay Rs. 50.00 to 779999999?");
        clickInDialog(R.id.textViewOK);
        closeMessage("The account number is not registered.");
        // The refused number leaves the balance at 600.
        assertEquals(600.0, server().balance("771000413"), 0.001);

        // more than the balance: the whole balance is offered and paid
        pay(home, "771600401", "700");
        waitForDialog("Continue with your whole balance?");
        clickInDialog(R.id.textViewOK);
        waitForDialog("Pay Rs. 600.00 to 771600401?");
        clickInDialog(R.id.textViewOK);
        closeMessage("Reference number:");
        assertEquals(0.0, server().balance("771000413"), 0.001);

        settle(home, 600);
        tap(home, R.id.merchant);
        // With a zero balance even 50 is refused after the PIN, and no whole-balance offer is
        // made.
        pay(home, "771600401", "50");
        pin("3715");
        waitForDialog("Your balance is not sufficient for this transaction.");
    }

    @Test
    public void aScannedDynamicQrIsPaidForItsAmountWhenTheBalanceCoversIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        double merchant = server().balance("771600401");
        Activity home = openHome("771000414");
        // The scanned code fills the amount and locks it.
        scan(home, "DQR2612160401");
        EditText amount = home.findViewById(R.id.editTextAmount);
        // The amount shows in the double's string form, 450.0, not with two decimals.
        assertEquals("450.0", amount.getText().toString());
        assertFalse(amount.isEnabled());
        home.findViewById(R.id.tvButton).performClick();
        pin("4826");
        waitForDialog("Pay Rs. 450.00 to 771600401?");
        clickInDialog(R.id.textViewOK);
        closeMessage("Reference number:");
        assertEquals(550.0, server().balance("771000414"), 0.001);
        assertEquals(merchant + 450, server().balance("771600401"), 0.001);

        settle(home, 600);
        // A second code whose amount the remaining 550 does not cover ends in the
        // insufficient-balance message and leaves the balance as it was.
        scan(home, "DQR2612160402");
        home.findViewById(R.id.tvButton).performClick();
        pin("4826");
        waitForDialog("Your balance is not sufficient for this transaction.");
        assertEquals(550.0, server().balance("771000414"), 0.001);
    }

    /**
     * Builds the segregation data a scanned code would carry; onUs goes to the setEZCashMerchant
     * flag, and the sub-acquiring id is fixed at 001.
     */
    static SegregationData lankaQr(String merchantId, String tid, boolean onUs, String name, String bank) {
        SegregationData data = new SegregationData();
        data.setMerchantId(merchantId);
        data.setTid(tid);
        data.setEZCashMerchant(onUs);
        data.setMerchantName(name);
        data.setBankIdentification(bank);
        data.setSubAcquiringIdentification("001");
        return data;
    }

    @Test
    public void aLankaQrMerchantIsPaidOnUsFromHomeAndOffUsFromTheMerchantScreen() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity home = openHome("771000415");
        Intent scan = swipeToScan(home);
        // An on-us result delivered to the home swipe.
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("type", "lanka_pay_qr")
                .putExtra("SegregationResponse", lankaQr("LQ5001000123", "T5001", true, "Lanka Pay Shop", "7719")));
        waitFor(() -> home.findViewById(R.id.tvButton) != null);
        // For such a code the number field shows the merchant's name instead of a number.
        assertEquals("Lanka Pay Shop", ((TextView) home.findViewById(R.id.editTextMobileNumber)).getText().toString());
        ((EditText) home.findViewById(R.id.editTextAmount)).setText("200");
        home.findViewById(R.id.tvButton).performClick();
        pin("5937");
        waitForDialog("Pay Rs. 200.00 to Lanka Pay Shop?");
        clickInDialog(R.id.textViewOK);
        closeMessage("Reference number:");
        assertEquals(1800.0, server().balance("771000415"), 0.001);
        JSONArray list = server().transactions("771000415");
        // The on-us payment is recorded under the same type as a typed-in merchant payment.
        assertEquals("TX_COTC", list.getJSONObject(list.length() - 1).getString("tx_type"));

        settle(home, 600);
        tap(home, R.id.merchant);
        home.findViewById(R.id.tvScan).performClick();
        scan = shadowOf(home).getNextStartedActivityForResult().intent;
        // An off-us code scanned from the merchant screen.
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("type", "lanka_pay_qr")
                .putExtra("SegregationResponse", lankaQr("LQ7002000456", "T7002", false, "Harbour Cafe", "7278")));
        ((EditText) home.findViewById(R.id.editTextAmount)).setText("300");
        home.findViewById(R.id.tvButton).performClick();
        pin("5937");
        waitForDialog("Pay Rs. 300.00 to Harbour Cafe?");
        clickInDialog(R.id.textViewOK);
        waitForDialog("Reference number:");
        assertEquals(1500.0, server().balance("771000415"), 0.001);
        list = server().transactions("771000415");
        // The off-us payment is recorded under a different type, and its recipient ends with the
        // merchant id from the code.
        assertEquals("TX_CQROF", list.getJSONObject(list.length() - 1).getString("tx_type"));
        assertTrue(list.getJSONObject(list.length() - 1).getString("to").endsWith("LQ7002000456"));
    }
}
