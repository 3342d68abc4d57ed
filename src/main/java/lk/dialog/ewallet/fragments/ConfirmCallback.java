package lk.dialog.ewallet.fragments;

import lk.dialog.ewallet.dialogs.ConfirmationDialog;
import lk.dialog.ewallet.util.LimitsFetcher;

/**
 * Accepting replaces fragment.amount with the available balance and then checks limits again. E.g.
 * 250 requested with 120 available sends 120.
 */
class ConfirmCallback implements ConfirmationDialog.ConfirmationListener {
    final BalanceCheckCallback callback;
    final double amount;
    ConfirmCallback(BalanceCheckCallback b, double a){
        callback = b;
        amount = a;
    }

    @Override
    public void onConfirm() {
        callback.fragment.progressDialog.show();
        callback.fragment.amount = amount;
        LimitsFetcher fetcher = new LimitsFetcher(callback.fragment.app, new InnerLimitCallback(this));
        fetcher.fetchLimits("TX_CTC");
    }

    /**
     * Nothing to undo on cancel; the progress dialog was already dismissed.
     */
    @Override
    public void onCancel() {}
}
