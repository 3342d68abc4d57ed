/*
 * Tests CTF loan repayment from the institute grid. The form fills the loan account and due
 * installment from the server, and the tests check balance, outstanding amount and transaction
 * type after each payment. They also cover leaving the form at once and a wallet with no loan.
 */
package lk.dialog.ewallet.fragments;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import lk.dialog.ewallet.R;

/** CTF loan repayment: the loan check from the institute grid and the repayment form. */
public class CtfLoanPaymentTest extends PaymentTestCase {

    /**
     * Reads the server's outstanding amount for the wallet under ctf_loans; a wallet with no loan
     * makes getJSONObject throw.
     */
    private double outstanding(String msisdn) throws Exception {
        return server().data().getJSONObject("ctf_loans").getJSONObject(msisdn).getDouble("outstanding");
    }

    @Test
    public void theDueInstallmentIsPaidFromTheInstituteTile() throws Exception {
        openTile("771000705", R.id.institute);
        tapTile("CTF Loan");
        // Waiting on the filled amount shows the loan lookup has finished before the form is used.
        waitFor(() -> shows(R.id.editTextAmount, "1200.00"));
        assertEquals("CTF-2026-000417", text(R.id.editTextAccountNumber));
        tap(R.id.tvButton);
        pin("4242");
        confirm("Pay CTF Loan Rs. 1200.00 for account CTF-2026-000417?");
        closePaid();
        // 5000 less the 1200 installment leaves 3800, and the loan drops to 800.
        assertEquals(3800, balance("771000705"), 0.001);
        assertEquals(800, outstanding("771000705"), 0.001);
        assertEquals("TX_CIMP", lastTransaction("771000705").getString("tx_type"));

        // the last installment is what remains; then nothing is due
        tap(R.id.back);
        tapTile("CTF Loan");
        waitFor(() -> shows(R.id.editTextAmount, "800.00"));
        tap(R.id.tvButton);
        // No PIN is asked for this second payment.
        confirm("Pay CTF Loan Rs. 800.00 for account CTF-2026-000417?");
        closePaid();
        assertEquals(0, outstanding("771000705"), 0.001);
        tap(R.id.back);
        tapTile("CTF Loan");
        closeMessage("There is no CTF loan installment due for this number.");
        // Both installments, 1200 and 800, leave 3000 of the 5000.
        assertEquals(3000, balance("771000705"), 0.001);
    }

    @Test
    public void backAtOnceFromTheFormReturnsToTheInstituteGrid() throws Exception {
        // The untouched balance shows leaving the form paid nothing.
        backAtOnceFromTheForm("771000715", R.id.institute, "CTF Loan", () -> shows(R.id.editTextAmount, "900.00"));
        assertEquals(5000, balance("771000715"), 0.001);
    }

    @Test
    public void aWalletWithoutALoanIsTold() throws Exception {
        openTile("771000702", R.id.institute);
        tapTile("CTF Loan");
        closeMessage("There is no CTF loan installment due for this number.");
    }
}
