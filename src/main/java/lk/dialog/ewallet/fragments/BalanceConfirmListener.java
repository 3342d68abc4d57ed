/*
 * Final step of the range-checked bill payment. When the user confirms the dialog that
 * BalanceRangeCallback shows, the payment is submitted, and both buttons log an analytics event.
 */
package lk.dialog.ewallet.fragments;

import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.dialogs.ConfirmationDialog;

class BalanceConfirmListener implements ConfirmationDialog.ConfirmationListener {

    final BalanceRangeCallback rangeCallback;

    BalanceConfirmListener(BalanceRangeCallback rangeCallback) {
        this.rangeCallback = rangeCallback;
    }

    @Override
    public void onConfirm() {
        MainApplication.getInstance().trackEvent("Bill Payment & Reload", "Pay", "Proceed");
        // Both values come through the callback chain; the amount is the fragment field that
        // onLimits already checked against the limits.
        rangeCallback.checkCallback.billFragment.submitBillPayment(rangeCallback.checkCallback.accountNumber, rangeCallback.checkCallback.billFragment.amount);
    }

    @Override
    public void onCancel() {
        MainApplication.getInstance().trackEvent("Bill Payment & Reload", "Pay", "Cancel");
    }
}
