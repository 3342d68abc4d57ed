/*
 * Checks paying a parking fee at a terminal, where the terminal id comes either from a scanned
 * code or from the user typing it. The helpers follow the app's own path: the parking list in
 * home's fragment holder, a dialog offering scan or typing, the payment screen with a per-hour
 * fare, the hours spinner, and Pay with the PIN pad. Each test ends on the result the server
 * records: the dialog text, the wallet's balance, the statement's last label, or a refusal.
 */
package lk.dialog.ewallet.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import lk.dialog.ewallet.R;
import lk.dialog.ewallet.fragments.DashboardFragment;
import lk.dialog.ewallet.fragments.DashboardFragmentTest;
import lk.dialog.ewallet.fragments.JobSteps;

/** Paying for parking at a terminal: scanned or typed. */
public class AddVehiclePaymentActvityTest extends JobSteps {

    /** The parking list's first vehicle, chosen for payment: the dialog asking how to pay is in front. */
    private static void chooseFirstVehicle(Activity home) throws Exception {
        // Opens the parking list in home's fragment holder, waits for its adapter, and clicks the
        // vehicle view of a freshly built first row, so the account needs at least one vehicle.
        home.findViewById(R.id.btnTenagaParking).performClick();
        settle(home, 300);
        ListView list = home.findViewById(R.id.fragmentHolder).findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null);
        list.getAdapter().getView(0, null, list).findViewById(R.id.listrow_vehicle).performClick();
        settle(home, 200);
    }

    /** The hours, chosen once the screen has settled with the vehicle's fare for one hour. */
    private static void chooseHours(Activity payment, String fare, int position, String amount) throws Exception {
        // Waits for the one-hour fare, then lets the screen go quiet before changing the hours
        // spinner. Spinner position 1 is two hours, so the amount doubles: a fare of 80 becomes
        // 160.
        waitFor(() -> amount(payment).equals(fare));
        settle(payment, 700);
        ((Spinner) payment.findViewById(R.id.spinnerVehicleType2)).setSelection(position);
        waitFor(() -> amount(payment).equals(amount));
    }

    private static String amount(Activity payment) {
        return ((TextView) payment.findViewById(R.id.id_amount_text)).getText().toString();
    }

    /** Pay, then the PIN pad when the app holds no PIN. */
    private static void pay(Activity payment, String pin) throws Exception {
        // A null pin means no PIN pad is expected after Pay. Otherwise the pad counts as showing
        // once a dialog text contains "OK".
        payment.findViewById(R.id.textViewAdd).performClick();
        if (pin != null) {
            waitFor(() -> dialogText().contains("OK"));
            enterPin(pin);
        }
    }

    @Test
    public void aParkingFeeIsPaidAtAScannedTerminal() throws Exception {
        Activity home = openHome("772200004");
        chooseFirstVehicle(home);
        assertTrue(dialogText().contains("Scan to pay"));
        // OK in the dialog chooses scanning; Cancel, as in the typed-terminal test, opens the
        // payment screen with no terminal.
        clickInDialog(R.id.textViewOK);
        Activity scan = settle(home, 500);
        ((QRScanActivity) scan).handleScan("TX_CIMP|TENAGA|TPK1001");
        returnResult(scan, home);
        Activity payment = settle(home, 500);
        assertTrue(payment instanceof AddVehiclePaymentActvity);
        assertEquals("TPK1001", ((EditText) payment.findViewById(R.id.editTextNumber)).getText().toString());
        chooseHours(payment, "80", 1, "160");

        pay(payment, "9753");
        waitFor(() -> dialogText().contains(payment.getString(R.string.tenaga_payment_msg)));
        clickInDialog(R.id.textViewOK);
        waitFor(() -> dialogText().contains("Parking fee of LKR 160.00 paid for PD8812 (2 hour(s)) at terminal TPK1001"));
        clickInDialog(R.id.btnOk);
        // After the fee of 160 is paid, the server's balance for the wallet is 1640.
        assertEquals(1640, server().balance("772200004"), 0.001);
        JSONArray statement = server().transactions("772200004");
        assertEquals("Parking PD8812 at TPK1001", statement.getJSONObject(statement.length() - 1).getString("label"));

        returnResult(payment, home);
        settle(home, 300);
        // After the payment screen returns its result, home shows the dashboard in its fragment
        // holder.
        assertTrue(((FragmentActivity) home).getSupportFragmentManager().findFragmentById(R.id.fragmentHolder) instanceof DashboardFragment);
    }

    @Test
    public void theVehicleChosenAfterAScanFromHomeIsTheOnePaidFor() throws Exception {
        // Seeds a car and a van. The car's one-hour fare is 60 and the van's is 80, which tells
        // apart which vehicle is priced.
        server().account("772200002").put("vehicles", new JSONArray()
                .put(new JSONObject().put("id", 521).put("vehicle_type", "CAR").put("vehicle_number", "CAB1201"))
                .put(new JSONObject().put("id", 522).put("vehicle_type", "VAN").put("vehicle_number", "PE3302")));
        Activity home = openHome("772200002");
        // A swipe up on the dashboard opens the scanner without any vehicle chosen, so the payment
        // screen offers the wallet's first vehicle.
        DashboardFragmentTest.swipeUp(home);
        Activity scan = settle(home, 500);
        ((QRScanActivity) scan).handleScan("TX_CIMP|TENAGA|TPK1001");
        returnResult(scan, home);
        Activity payment = settle(home, 500);
        assertTrue(payment instanceof AddVehiclePaymentActvity);
        waitFor(() -> amount(payment).equals("60"));
        settle(payment, 700);

        // the first vehicle is offered; the user picks the second
        ((Spinner) payment.findViewById(R.id.spinnerVehicleType)).setSelection(1);
        chooseHours(payment, "80", 1, "160");
        pay(payment, "1357");
        waitFor(() -> dialogText().contains(payment.getString(R.string.tenaga_payment_msg)));
        clickInDialog(R.id.textViewOK);
        waitFor(() -> dialogText().contains("Parking fee of LKR 160.00 paid for PE3302 (2 hour(s)) at terminal TPK1001"));
        JSONArray statement = server().transactions("772200002");
        assertEquals("Parking PE3302 at TPK1001", statement.getJSONObject(statement.length() - 1).getString("label"));
    }

    @Test
    public void aTypedTerminalIsAskedForThenAWrongPinAndAnUnknownTerminalAreRefused() throws Exception {
        Activity home = openHome("772200008");
        chooseFirstVehicle(home);
        clickInDialog(R.id.textViewCancel);
        Activity payment = settle(home, 500);
        assertTrue(payment instanceof AddVehiclePaymentActvity);
        // The typed route starts with an empty terminal field, so the first Pay only asks for the
        // terminal id and no PIN pad appears.
        waitFor(() -> amount(payment).equals("20"));
        pay(payment, null);
        assertTrue(dialogText().contains(payment.getString(R.string.enter_terminal_id)));

        ((EditText) payment.findViewById(R.id.editTextNumber)).setText("TPK9999");
        // A wrong PIN is refused before anything is charged.
        pay(payment, "1111");
        waitFor(() -> dialogText().contains("The PIN you entered is incorrect."));

        // The correct PIN is accepted, but the server does not know the terminal, so the payment
        // ends in the service error and the balance check finds 1000.
        pay(payment, "7788");
        waitFor(() -> dialogText().contains(payment.getString(R.string.tenaga_payment_msg)));
        clickInDialog(R.id.textViewOK);
        waitFor(() -> dialogText().contains(payment.getString(R.string.ez_cash_service_error)));
        assertEquals(1000, server().balance("772200008"), 0.001);
    }

    @Test
    public void aBalanceBelowTheFeeIsReportedBeforePaying() throws Exception {
        signIn("772200003");
        // Launching the payment screen straight from extras skips the parking list and the scan.
        Activity payment = launch(new Intent(RuntimeEnvironment.getApplication(), AddVehiclePaymentActvity.class)
                .putExtra("terminalid", "TPK1002").putExtra("vehicleId", 501).putExtra("vehicleType", "CAR")
                .putExtra("vehicleNumber", "CAB4455"));
        chooseHours(payment, "60", 1, "120");
        pay(payment, "8642");
        // The fee of 120 is more than the wallet holds, so the server refuses it, and the balance
        // check finds 100.
        waitFor(() -> dialogText().contains(payment.getString(R.string.insufficient_balance)));
        assertEquals(100, server().balance("772200003"), 0.001);
    }
}
