package lk.dialog.ewallet.fragments;

import java.text.DecimalFormat;

import lk.dialog.ewallet.R;
import lk.dialog.ewallet.dialogs.ConfirmationDialog;
import lk.dialog.ewallet.util.DialogUtils;
import lk.dialog.ewallet.util.LimitsFetcher;

/**
 * Whole-balance version of BalanceRangeCallback, with the same inclusive limits and message. A
 * balance below min is rejected. The dialog gets no title and leads to TransferConfirmListener.
 */
class TransferRangeCallback implements LimitsFetcher.LimitsCallback {

    final TransferConfirmCallback transferCallback;
    TransferRangeCallback(TransferConfirmCallback _transferCallback){
        transferCallback = _transferCallback;
    }

    @Override
    public void onLimits(double min, double max) {
        if (transferCallback.checkCallback.fragment.progressDialog != null) {
            transferCallback.checkCallback.fragment.progressDialog.dismiss();
        }
        // Compares the balance stored by TransferConfirmCallback, not the typed amount.
        if (!(transferCallback.checkCallback.fragment.amount >= min && transferCallback.checkCallback.fragment.amount <= max)) {
            DialogUtils.showMessage(transferCallback.checkCallback.fragment.getActivity(), String.format(transferCallback.checkCallback.fragment.getString(R.string.min_max_message), new Object[]{transferCallback.checkCallback.fragment.amountFormat.format(min), transferCallback.checkCallback.fragment.amountFormat.format(max)}));
            return;
        }
        ConfirmationDialog dialog = new ConfirmationDialog();
        String message = "";
        if (transferCallback.checkCallback.fragment.selectedRecord != null) {
            message = String.format(transferCallback.checkCallback.fragment.getString(R.string.confirmation_msg_bill_payment), transferCallback.checkCallback.fragment.selectedRecord.getName(), new DecimalFormat("0.00").format(transferCallback.checkCallback.fragment.amount), transferCallback.checkCallback.accountNumber);
        } else {
            if (transferCallback.checkCallback.fragment.selectedBill != null) {
                message = String.format(transferCallback.checkCallback.fragment.getString(R.string.confirmation_msg_bill_payment), transferCallback.checkCallback.fragment.selectedBill.getName(), new DecimalFormat("0.00").format(transferCallback.checkCallback.fragment.amount), transferCallback.checkCallback.accountNumber);
            } else {
                if (transferCallback.checkCallback.fragment.selectedAccount != null) {
                    message = String.format(transferCallback.checkCallback.fragment.getString(R.string.confirmation_msg_bill_payment), transferCallback.checkCallback.fragment.selectedAccount.getName(), new DecimalFormat("0.00").format(transferCallback.checkCallback.fragment.amount), transferCallback.checkCallback.accountNumber);
                }
            }

        }
        dialog.setMessage(message);
        dialog.setListener(new TransferConfirmListener(TransferRangeCallback.this));
        dialog.show(transferCallback.checkCallback.fragment.getFragmentManager(), "ConfirmationDialogFragment");
    }

    @Override
    public void onError(int rc, String message) {
        if (transferCallback.checkCallback.fragment.progressDialog != null) {
            transferCallback.checkCallback.fragment.progressDialog.dismiss();
        }
        DialogUtils.showStatusMessage(transferCallback.checkCallback.fragment.getActivity(), rc, message);
    }
}
