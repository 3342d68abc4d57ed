/*
 * Continues a send-money transfer after the user agrees to pay the smaller available balance. It
 * shows the progress dialog, overwrites the screen's amount with the balance and refetches the
 * "TX_CTC" limits through InnerLimitCallback. Cancelling does nothing further.
 */
package lk.dialog.ewallet.fragments;

import lk.dialog.ewallet.dialogs.ConfirmationDialog;
import lk.dialog.ewallet.util.LimitsFetcher;

class ConfirmCallback implements ConfirmationDialog.ConfirmationListener {
    final BalanceCheckCallback checkCallback;
    final double balance;
    ConfirmCallback(BalanceCheckCallback checkCallback, double balance){
        this.checkCallback = checkCallback;
        this.balance = balance;
    }

    @Override
    public void onConfirm() {
        checkCallback.sendMoneyFragment.progressDialog.show();
        checkCallback.sendMoneyFragment.amount = balance;
        LimitsFetcher fetcher = new LimitsFetcher(checkCallback.sendMoneyFragment.app, new InnerLimitCallback(this));
        fetcher.fetchLimits("TX_CTC");
    }

    @Override
    public void onCancel() {}
}
