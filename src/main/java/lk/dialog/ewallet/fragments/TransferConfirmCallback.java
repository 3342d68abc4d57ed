/*
 * On confirmation, replaces the payment amount with the whole available balance passed in and
 * fetches the TX_CTOB limits, and TransferRangeCallback then range-checks that balance; cancel
 * does nothing.
 */
package lk.dialog.ewallet.fragments;

import lk.dialog.ewallet.dialogs.ConfirmationDialog;
import lk.dialog.ewallet.util.LimitsFetcher;

class TransferConfirmCallback implements ConfirmationDialog.ConfirmationListener {

    final BalanceCheckCallback checkCallback;
    final double balance;
    TransferConfirmCallback(BalanceCheckCallback checkCallback, double balance){
        this.checkCallback = checkCallback;
        this.balance = balance;
    }

    // Pays the whole available balance instead of the entered amount
    @Override
    public void onConfirm() {
        checkCallback.billFragment.progressDialog.show();
        // Overwrites the fragment's amount, so the later steps and submitBillPayment use the
        // balance.
        checkCallback.billFragment.amount = balance;
        new LimitsFetcher(checkCallback.billFragment.app, new TransferRangeCallback(this)).fetchLimits("TX_CTOB");
    }

    @Override
    public void onCancel() {
    }
}
