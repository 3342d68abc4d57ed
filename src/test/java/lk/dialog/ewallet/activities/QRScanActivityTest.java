/*
 * Tests the QR scanner activity both as home launches it and as other screens launch it in a fixed
 * mode. Home-driven tests swipe up on the dashboard, pick the QRScanActivity intent out of the
 * intents home started for a result, and launch it. They feed text straight to handleScan and hand
 * the scanner's result intent back to home through receiveResult. Each kind of code is checked
 * twice: by the extras of the result and by the fragment home shows before going back. Refusal
 * tests open the scanner through scanner() with a mode, then check the message shown and that the
 * scanner stays open.
 */
package lk.dialog.ewallet.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;

import lk.dialog.ewallet.AppTestCase;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.fragments.BillPaymentFragment2;
import lk.dialog.ewallet.fragments.DashboardFragmentTest;
import lk.dialog.ewallet.fragments.PayMerchantFragment;
import lk.dialog.ewallet.fragments.SendMoneyFragment;
import lk.dialog.ewallet.model.SegregationData;
import lk.dialog.ewallet.util.AppPreferences;

public class QRScanActivityTest extends AppTestCase {

    /**
     * A fixed LankaQR merchant payload used by the on-us case; it is package-private, so other
     * tests in the package can reuse it.
     */
    static final String LANKA_QR_ON_US = "00020101021126300010LK.LANKAQR0112LQ50010001235204541153031445802LK"
            + "5916Lanka Super Mart6007Colombo630490D6";

    /**
     * Home screen of the current test; openScanner, scanFromHome and backHome all read it, so each
     * home-driven test must set it first.
     */
    private Activity home;
    /**
     * The intent home used to start the scanner, kept so the scanner's result can be delivered
     * back to home against the same request.
     */
    private Intent scanRequest;

    /** Swipes up on the home screen and opens the scanner it asks for. */
    private QRScanActivity openScanner() throws Exception {
        DashboardFragmentTest.swipeUp(home);
        // Drains every intent home started for a result and keeps the last one aimed at
        // QRScanActivity; other intents are consumed and dropped. If none matches, scanRequest
        // keeps whatever it held before.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(home).getNextStartedActivityForResult()) != null; ) {
            if (started.intent.getComponent() != null && started.intent.getComponent().getClassName().equals(QRScanActivity.class.getName())) {
                scanRequest = started.intent;
            }
        }
        return (QRScanActivity) launch(scanRequest);
    }

    /** The camera reads the text: returns what the scanner hands back to the home screen. */
    private static Intent scan(QRScanActivity scanner, String text) throws Exception {
        // handleScan is called directly with the text, so no camera frame is involved.
        scanner.handleScan(text);
        // An accepted scan finishes the scanner with RESULT_OK and a result intent; a refused scan
        // keeps it open, as refused below checks.
        waitFor(scanner::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        return shadowOf(scanner).getResultIntent();
    }

    /** Scans from home, hands the result back, and returns the screen it opens (then goes back home). */
    private Intent scanFromHome(String text) throws Exception {
        Intent result = scan(openScanner(), text);
        // Delivers the result to home as if the scanner had returned, so home's own handling opens
        // the matching screen; the one-second idle lets that screen change finish.
        shadowOf(home).receiveResult(scanRequest, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return result;
    }

    private Fragment backHome() {
        // Captures the fragment in front before pressing back, so the caller gets the screen the
        // scan opened while home returns for the next scan.
        Fragment shown = DashboardFragmentTest.front(home);
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shown;
    }

    /** A scanner opened for the mode with the signed-in wallet, as other screens open it. */
    private static QRScanActivity scanner(String msisdn, String mode) throws Exception {
        // Stores a fresh server-issued token first, so the scanner's lookups run as this wallet.
        new AppPreferences(RuntimeEnvironment.getApplication()).setAuthToken(server().issueToken(msisdn));
        // The mode extra decides which kinds of code are accepted, as the send_money and
        // pay_merchant cases below show.
        return (QRScanActivity) launch(new Intent(RuntimeEnvironment.getApplication(), QRScanActivity.class)
                .putExtra("mode", mode).putExtra("directqr", ""));
    }

    /** Scans a code the scanner refuses: returns the message shown (the scanner stays open). */
    private static String refused(QRScanActivity scanner, String text, String expected) throws Exception {
        scanner.handleScan(text);
        waitFor(() -> dialogText().contains(expected));
        // A refused code must not finish the scanner.
        assertFalse(scanner.isFinishing());
        // Read again after the wait, so the caller gets the whole message and not only the
        // expected fragment.
        String shown = dialogText();
        clickInDialog(R.id.btnOk);
        return shown;
    }

    private static String customerQr(String msisdn) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server().baseUrl() + "/api/v3/lanka-qr/get-customer-qr").openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + server().issueToken(msisdn));
        // The \A delimiter makes Scanner.next return the whole body as one token; the QR string is
        // taken from result.data.response[0].qrString.
        try (InputStream in = connection.getInputStream(); Scanner all = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
            return new JSONObject(all.next()).getJSONObject("result").getJSONObject("data").getJSONArray("response")
                    .getJSONObject(0).getString("qrString");
        }
    }

    @Test
    public void aScannedMerchantQrOpensPayMerchantForThatWallet() throws Exception {
        home = openHome("771000502");
        // EZM followed by a wallet number is read as a merchant code; the alias comes back without
        // the prefix, and the notification number comes back with a leading 0.
        Intent result = scanFromHome("EZM771500501");
        assertEquals("merchant", result.getStringExtra("type"));
        assertEquals("771500501", result.getStringExtra("walletAlias"));
        assertEquals("AGENT", result.getStringExtra("walletType"));
        assertEquals("0771500501", result.getStringExtra("notificationNumber"));
        assertTrue(backHome() instanceof PayMerchantFragment);
    }

    @Test
    public void eachKindOfCodeGivesTheResultItsReaderExpectsAndOpensItsScreen() throws Exception {
        home = openHome("771000502");

        // Dynamic codes are looked up on the server; amount, merchant and transaction type return
        // in the result, and the reference must exist in the server's dynamic_qr_requests.
        Intent dynamic = scanFromHome("DQR2612160001");
        assertEquals("dynamic_qr", dynamic.getStringExtra("type"));
        assertEquals("771500501", dynamic.getStringExtra("merchant_alias"));
        assertEquals("Lanka Super Mart", dynamic.getStringExtra("merchant_name"));
        assertEquals(1250.0, dynamic.getDoubleExtra("amount", 0), 0.001);
        assertEquals("TX_COTC", dynamic.getStringExtra("trnx_type"));
        assertTrue(server().data().getJSONObject("dynamic_qr_requests").has(dynamic.getStringExtra("trnx_ref")));
        assertTrue(backHome() instanceof PayMerchantFragment);

        // The on-us LankaQR payload comes back as a serializable SegregationData extra holding the
        // merchant's details.
        Intent lanka = scanFromHome(LANKA_QR_ON_US);
        assertEquals("lanka_pay_qr", lanka.getStringExtra("type"));
        SegregationData merchant = (SegregationData) lanka.getSerializableExtra("SegregationResponse");
        assertEquals("Lanka Super Mart", merchant.getMerchantName());
        assertEquals("T5001", merchant.getTerminalId());
        assertTrue(merchant.isOnUs());
        assertTrue(backHome() instanceof PayMerchantFragment);

        // a customer's own QR is no LankaQR merchant code: it is looked up as a wallet
        Intent customer = scanFromHome(customerQr("771000501"));
        assertEquals("merchant", customer.getStringExtra("type"));
        assertEquals("771000501", customer.getStringExtra("walletAlias"));
        assertEquals("CUSTOMER", customer.getStringExtra("walletType"));
        // A customer wallet has an empty notification number, unlike the merchant above, and it
        // opens send money instead of pay merchant.
        assertEquals("", customer.getStringExtra("notificationNumber"));
        assertTrue(backHome() instanceof SendMoneyFragment);

        // SC|type|lob|amount: the amount 1,250.00 comes back as 1250.00 with the thousands
        // separator removed.
        Intent fixedBill = scanFromHome("SC|TX_CTOB|GSM|1,250.00");
        assertEquals("sc_bill_payment", fixedBill.getStringExtra("type"));
        assertEquals("GSM", fixedBill.getStringExtra("lob"));
        assertEquals("1250.00", fixedBill.getStringExtra("amount"));
        assertTrue(backHome() instanceof BillPaymentFragment2);

        // Without the SC prefix the four fields are type, lob, account and amount, and the result
        // type is bill_payment.
        Intent bill = scanFromHome("TX_CTOB|DTV|12345678|990.00");
        assertEquals("bill_payment", bill.getStringExtra("type"));
        assertEquals("DTV", bill.getStringExtra("lob"));
        assertEquals("12345678", bill.getStringExtra("account"));
        assertEquals("990.00", bill.getStringExtra("amount"));
        assertTrue(backHome() instanceof BillPaymentFragment2);

        // The type extra takes the second field, TENAGA. This code starts AddVehiclePaymentActvity
        // from home and shows no fragment, so it is checked through the next started activity.
        Intent parking = scanFromHome("TX_CIMP|TENAGA|TPK1001");
        assertEquals("TENAGA", parking.getStringExtra("type"));
        assertEquals("TPK1001", parking.getStringExtra("terminalid"));
        assertEquals("QR_DIRECT", parking.getStringExtra("directqr"));
        Intent payment = shadowOf(home).getNextStartedActivity();
        assertEquals(AddVehiclePaymentActvity.class.getName(), payment.getComponent().getClassName());
        assertEquals("TPK1001", payment.getStringExtra("terminalid"));
    }

    @Test
    public void refusedCodesShowTheirMessageAndKeepTheScannerOpen() throws Exception {
        QRScanActivity scanner = scanner("771000502", "scan_to_pay");
        // a raffle code counts once
        refused(scanner, "TV26A0001", "TV26A0001 is entered in the December TV draw");
        refused(scanner, "TV26A0001", "already been used");
        refused(scanner, "TV26Z9999", "not valid");
        // The first redemption is recorded against the wallet that scanned it.
        assertEquals("771000502", server().data().getJSONArray("raffle_codes").getJSONObject(0).getString("redeemed_by"));

        // Expected messages are fragments matched with contains: a paid dynamic code and an
        // unknown one are each refused with their own text.
        refused(scanner, "DQR2612160002", "already been paid");
        refused(scanner, "DQR0000000000", "not valid");
        refused(scanner, "NOT-A-WALLET", "does not belong to a wallet");
        // SC with TX_CUBP and a two-field TX_CTOB code both fail with qr_fetch_failed; compare
        // these with the accepted SC|TX_CTOB and four-field TX_CTOB codes above.
        refused(scanner, "SC|TX_CUBP|GSM|100", scanner.getString(R.string.qr_fetch_failed));
        refused(scanner, "TX_CTOB|GSM", scanner.getString(R.string.qr_fetch_failed));

        // send money takes customers' codes only, pay merchant merchants' only
        scanner = scanner("771000502", "send_money");
        refused(scanner, "EZM771500505", scanner.getString(R.string.invalid_customer_qr));
        scanner = scanner("771000502", "pay_merchant");
        refused(scanner, customerQr("771000501"), scanner.getString(R.string.invalid_agent_qr));

        // an ended session
        scanner = scanner("771000502", "scan_to_pay");
        // The token is replaced after launch, so the next lookup goes out with a session the
        // server does not know; the scanner then ends at LoginActivity with no message to dismiss.
        new AppPreferences(RuntimeEnvironment.getApplication()).setAuthToken("expired-session");
        scanner.handleScan("DQR2612160001");
        assertTrue(settle(scanner, 1500) instanceof LoginActivity);
    }
}
