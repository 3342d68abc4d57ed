package lk.dialog.ewallet.fragments;

import java.text.DecimalFormat;

import lk.dialog.ewallet.R;
import lk.dialog.ewallet.dialogs.ConfirmationDialog;
import lk.dialog.ewallet.util.DialogUtils;
import lk.dialog.ewallet.util.LimitsFetcher;

/**
 * Second step: checks fragment.amount against the "TX_CTOB" limits, then asks for confirmation.
 */
class BalanceRangeCallback implements LimitsFetcher.LimitsCallback {

    final BalanceCheckCallback checkCallback;

    BalanceRangeCallback(BalanceCheckCallback _checkCallback){
        checkCallback = _checkCallback;
    }

    @Override
    public void onLimits(double min, double max) {
        if (checkCallback.fragment.progressDialog != null) {
            checkCallback.fragment.progressDialog.dismiss();
        }
        // Both ends are inclusive: min 10 and max 1000 accept 10 and 1000 but reject 9.99.
        if (!(checkCallback.fragment.amount >= min && checkCallback.fragment.amount <= max)) {
            DialogUtils.showMessage(checkCallback.fragment.getActivity(), String.format(checkCallback.fragment.getString(R.string.min_max_message), new Object[]{checkCallback.fragment.amountFormat.format(min), checkCallback.fragment.amountFormat.format(max)}));
            return;
        }

        ConfirmationDialog dialog = new ConfirmationDialog();
        String message = "";
        // Named after the first non-null selection. With none, the message is empty.
        if (checkCallback.fragment.selectedRecord != null) {
            message = String.format(checkCallback.fragment.getString(R.string.confirmation_msg_bill_payment), checkCallback.fragment.selectedRecord.getName(), new DecimalFormat("0.00").format(checkCallback.fragment.amount), checkCallback.accountNumber);
        } else {
            if (checkCallback.fragment.selectedBill != null) {
                message = String.format(checkCallback.fragment.getString(R.string.confirmation_msg_bill_payment), checkCallback.fragment.selectedBill.getName(), new DecimalFormat("0.00").format(checkCallback.fragment.amount), checkCallback.accountNumber);
            } else {
                if (checkCallback.fragment.selectedAccount != null) {
                    message = String.format(checkCallback.fragment.getString(R.string.confirmation_msg_bill_payment), checkCallback.fragment.selectedAccount.getName(), new DecimalFormat("0.00").format(checkCallback.fragment.amount), checkCallback.accountNumber);
                }
            }

        }
        dialog.setMessage(message);
        dialog.setTitle(checkCallback.fragment.getString(R.string.confirm));

        // Confirming submits, and each answer is tracked as an event.
        dialog.setListener(new BalanceConfirmListener(BalanceRangeCallback.this));
        dialog.show(checkCallback.fragment.getFragmentManager(), "ConfirmationDialogFragment");
    }

    @Override
    public void onError(int rc, String message) {
        if (checkCallback.fragment.progressDialog != null) {
            checkCallback.fragment.progressDialog.dismiss();
        }
        DialogUtils.showStatusMessage(checkCallback.fragment.getActivity(), rc, message);
    }
}
