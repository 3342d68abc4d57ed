package lk.dialog.ewallet.fragments;

import lk.dialog.ewallet.R;
import lk.dialog.ewallet.dialogs.ConfirmationDialog;
import lk.dialog.ewallet.dialogs.PinEntryDialog;
import lk.dialog.ewallet.util.BalanceLoader;
import lk.dialog.ewallet.util.DialogUtils;
import lk.dialog.ewallet.util.LimitsFetcher;

/**
 * First step after Pay. It carries the fragment and the number validated in onPayClicked through
 * the rest of the chain.
 */
class BalanceCheckCallback implements BalanceLoader.BalanceCallback {
    final BillPaymentFragment2 fragment;
    final String accountNumber;

    BalanceCheckCallback(BillPaymentFragment2 _fragment, String _accountNumber){
        fragment = _fragment;
        accountNumber = _accountNumber;
    }

    @Override
    public void onPinMissing() {
        if (fragment.progressDialog != null) {
            fragment.progressDialog.dismiss();
        }
        // A successful PIN entry restarts onPayClicked.
        PinEntryDialog dlg = new PinEntryDialog();
        dlg.setListener(new PinEntryCallback(BalanceCheckCallback.this));
        dlg.show(fragment.getChildFragmentManager(), "PinEntryDialogFragment");
    }

    @Override
    public void onBalance(double balance) {
        if (fragment.progressDialog != null) {
            fragment.progressDialog.dismiss();
        }
        // Strictly greater: a balance of 100.00 against an amount of 100.00 goes to the
        // whole-balance prompt. A zero balance gets a plain message.
        if (balance > fragment.amount) {
            fragment.progressDialog.show();
            new LimitsFetcher(fragment.app, new BalanceRangeCallback(BalanceCheckCallback.this)).fetchLimits("TX_CTOB");
        } else {
            if (fragment.progressDialog != null) {
                fragment.progressDialog.dismiss();
            }
            if (balance == 0) {
                DialogUtils.showMessage(fragment.getActivity(), fragment.getString(R.string.insufficient_balance));
                return;
            }
            ConfirmationDialog dlg = new ConfirmationDialog();
            dlg.setMessage(fragment.getString(R.string.insufficient_balance_confirmation));
            dlg.setListener(new TransferConfirmCallback(BalanceCheckCallback.this, balance));
            dlg.show(fragment.getFragmentManager(), "ConfirmationDialogFragment");
        }
    }

    @Override
    public void onError(int rc, String message) {
        if (fragment.progressDialog != null) {
            fragment.progressDialog.dismiss();
        }
        DialogUtils.showStatusMessage(fragment.getActivity(), rc, message);
    }
}
