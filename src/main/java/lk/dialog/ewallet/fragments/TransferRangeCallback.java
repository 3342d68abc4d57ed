/*
 * Limits handler for the pay-whole-balance path. It checks the balance, now stored as the
 * fragment's amount, against the TX_CTOB limits and, if it is inside them, asks for confirmation
 * naming the payee, amount and account. Accepting goes to TransferConfirmListener, which submits
 * the payment, and errors show their coded message. The dialog text matches
 * BalanceRangeCallback's, but no title is set on it.
 */
package lk.dialog.ewallet.fragments;

import java.text.DecimalFormat;

import lk.dialog.ewallet.R;
import lk.dialog.ewallet.dialogs.ConfirmationDialog;
import lk.dialog.ewallet.util.DialogUtils;
import lk.dialog.ewallet.util.LimitsFetcher;

class TransferRangeCallback implements LimitsFetcher.LimitsCallback {

    final TransferConfirmCallback transferCallback;
    TransferRangeCallback(TransferConfirmCallback transferCallback){
        this.transferCallback = transferCallback;
    }

    @Override
    public void onLimits(double min, double max) {
        // TransferConfirmCallback showed the progress dialog before fetching limits; both outcomes
        // close it here.
        if (transferCallback.checkCallback.billFragment.progressDialog != null) {
            transferCallback.checkCallback.billFragment.progressDialog.dismiss();
        }
        // Inclusive range: with a balance of 250.5 and limits of 100 to 5000 it passes, while a
        // balance of 50 shows the min/max message and nothing is paid.
        if (!(transferCallback.checkCallback.billFragment.amount >= min && transferCallback.checkCallback.billFragment.amount <= max)) {
            DialogUtils.showError(transferCallback.checkCallback.billFragment.getActivity(), String.format(transferCallback.checkCallback.billFragment.getString(R.string.min_max_message), transferCallback.checkCallback.billFragment.amountFormat.format(min), transferCallback.checkCallback.billFragment.amountFormat.format(max)));
            return;
        }
        ConfirmationDialog dialog = new ConfirmationDialog();
        String message = "";
        // The payee name comes from the first set selection in provider, bill, account order, and
        // the amount is shown at two decimals, e.g. 250.5 as 250.50.
        if (transferCallback.checkCallback.billFragment.selectedProvider != null) {
            message = String.format(transferCallback.checkCallback.billFragment.getString(R.string.confirmation_msg_bill_payment), transferCallback.checkCallback.billFragment.selectedProvider.getName(), new DecimalFormat("0.00").format(transferCallback.checkCallback.billFragment.amount), transferCallback.checkCallback.accountNumber);
        } else {
            if (transferCallback.checkCallback.billFragment.selectedBill != null) {
                message = String.format(transferCallback.checkCallback.billFragment.getString(R.string.confirmation_msg_bill_payment), transferCallback.checkCallback.billFragment.selectedBill.getName(), new DecimalFormat("0.00").format(transferCallback.checkCallback.billFragment.amount), transferCallback.checkCallback.accountNumber);
            } else {
                if (transferCallback.checkCallback.billFragment.selectedAccount != null) {
                    message = String.format(transferCallback.checkCallback.billFragment.getString(R.string.confirmation_msg_bill_payment), transferCallback.checkCallback.billFragment.selectedAccount.getName(), new DecimalFormat("0.00").format(transferCallback.checkCallback.billFragment.amount), transferCallback.checkCallback.accountNumber);
                }
            }

        }
        dialog.setMessage(message);
        dialog.setListener(new TransferConfirmListener(this));
        dialog.show(transferCallback.checkCallback.billFragment.getFragmentManager(), "ConfirmationDialogFragment");
    }

    @Override
    public void onError(int rc, String message) {
        if (transferCallback.checkCallback.billFragment.progressDialog != null) {
            transferCallback.checkCallback.billFragment.progressDialog.dismiss();
        }
        // The progress dialog is already closed; DialogUtils maps the code and message to an error
        // dialog.
        DialogUtils.showErrorForCode(transferCallback.checkCallback.billFragment.getActivity(), rc, message);
    }
}
