package lk.dialog.ewallet.fragments;

import lk.dialog.ewallet.R;
import lk.dialog.ewallet.dialogs.ConfirmationDialog;
import lk.dialog.ewallet.dialogs.PinEntryDialog;
import lk.dialog.ewallet.util.BalanceLoader;
import lk.dialog.ewallet.util.DialogUtils;
import lk.dialog.ewallet.util.LimitsFetcher;

/**
 * Balance step of a transfer started by startTransfer. Carries the normalized recipient number on
 * to the limit and wallet-lookup steps.
 */
class BalanceCheckCallback implements BalanceLoader.BalanceCallback {
    final lk.dialog.ewallet.fragments.SendMoneyFragment fragment;
    final  String accountNumber ;
    BalanceCheckCallback(lk.dialog.ewallet.fragments.SendMoneyFragment f, String s){
        fragment = f;
        accountNumber = s;
    }

    /**
     * A missing PIN stops the flow here. After entry, PinCallback restarts startTransfer from the
     * beginning.
     */
    @Override
    public void onPinMissing() {
        if (fragment.progressDialog != null) {
            fragment.progressDialog.dismiss();
        }
        //show pin dialog
        PinEntryDialog pinEntryDialog = new PinEntryDialog();
        pinEntryDialog.setListener(new PinCallback(this));
        pinEntryDialog.a(fragment.l(), "PinEntryDialogFragment");
    }

    @Override
    public void onBalance(double balance) {
        // The comparison is strict: a balance equal to the amount goes to the insufficient branch,
        // e.g. balance 100 with amount 100.
        if (balance > fragment.amount) {
            //load limits
            LimitsFetcher fetcher = new LimitsFetcher(fragment.app, new LimitCallback(this));
            fetcher.fetchLimits("TX_CTC");
        } else {
            //the balance does not cover the entered amount
            if (fragment.progressDialog != null) {
                fragment.progressDialog.dismiss();
            }

            if (balance == 0) {
                DialogUtils.showError(fragment.f(), fragment.d(R.string.insufficient_balance));

            } else {
                // With a nonzero balance, offers to send the whole balance instead;
                // ConfirmCallback applies that change.
                ConfirmationDialog confirmationDialog = new ConfirmationDialog();
                confirmationDialog.setMessage(fragment.d(R.string.insufficient_balance_confirmation));
                confirmationDialog.setOkText(fragment.d(R.string.confirm));
                confirmationDialog.setListener(new ConfirmCallback(this, balance));

                confirmationDialog.a(fragment.r(), "ConfirmationDialogFragment");
            }
        }
    }

    @Override
    public void onError(int i, String s) {
        if (fragment.progressDialog != null) {
            fragment.progressDialog.dismiss();
        }
        DialogUtils.showStatusError(fragment.f(), i, s);
    }
}
