/*
 * Submits the payment at the balance amount once the user accepts the second confirmation dialog
 * from TransferRangeCallback; cancel does nothing and logs no event.
 */
package lk.dialog.ewallet.fragments;

import lk.dialog.ewallet.dialogs.ConfirmationDialog;

class TransferConfirmListener implements ConfirmationDialog.ConfirmationListener {

    final TransferRangeCallback rangeCallback;

    TransferConfirmListener(TransferRangeCallback rangeCallback){
        this.rangeCallback = rangeCallback;
    }

    @Override
    public void onConfirm() {
        // The amount is the fragment field that TransferConfirmCallback set to the balance.
        rangeCallback.transferCallback.checkCallback.billFragment.submitBillPayment(rangeCallback.transferCallback.checkCallback.accountNumber, rangeCallback.transferCallback.checkCallback.billFragment.amount);
    }

    @Override
    public void onCancel() {

    }
}
