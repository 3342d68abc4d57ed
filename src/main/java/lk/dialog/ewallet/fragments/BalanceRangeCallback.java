/*
 * Receives the payment limits from LimitsFetcher for a normal bill payment and rejects an amount
 * outside them with an error; otherwise it asks the user to confirm with a message naming the
 * payee, the amount and the account. Accepting goes to BalanceConfirmListener, which submits the
 * payment. All state is read from the fragment reached through checkCallback, so its selection and
 * amount must be set before the limits arrive.
 */
package lk.dialog.ewallet.fragments;

import java.text.DecimalFormat;

import lk.dialog.ewallet.R;
import lk.dialog.ewallet.dialogs.ConfirmationDialog;
import lk.dialog.ewallet.util.DialogUtils;
import lk.dialog.ewallet.util.LimitsFetcher;

class BalanceRangeCallback implements LimitsFetcher.LimitsCallback {

    final BalanceCheckCallback checkCallback;

    BalanceRangeCallback(BalanceCheckCallback checkCallback){
        this.checkCallback = checkCallback;
    }

    @Override
    public void onLimits(double min, double max) {
        // Closed in both onLimits and onError, so whichever result arrives ends the wait started
        // before the balance check.
        if (checkCallback.billFragment.progressDialog != null) {
            checkCallback.billFragment.progressDialog.dismiss();
        }
        // Inclusive at both ends: with min 10 and max 5000, both 10 and 5000 pass, while 9.99
        // shows the min/max message with both limits formatted to two decimals.
        if (!(checkCallback.billFragment.amount >= min && checkCallback.billFragment.amount <= max)) {
            DialogUtils.showError(checkCallback.billFragment.getActivity(), String.format(checkCallback.billFragment.getString(R.string.min_max_message), checkCallback.billFragment.amountFormat.format(min), checkCallback.billFragment.amountFormat.format(max)));
            return;
        }

        ConfirmationDialog dialog = new ConfirmationDialog();
        String message = "";
        // The payee name comes from the first non-null selection in provider, bill, account order;
        // with none set the message stays empty.
        if (checkCallback.billFragment.selectedProvider != null) {
            message = String.format(checkCallback.billFragment.getString(R.string.confirmation_msg_bill_payment), checkCallback.billFragment.selectedProvider.getName(), new DecimalFormat("0.00").format(checkCallback.billFragment.amount), checkCallback.accountNumber);
        } else {
            if (checkCallback.billFragment.selectedBill != null) {
                message = String.format(checkCallback.billFragment.getString(R.string.confirmation_msg_bill_payment), checkCallback.billFragment.selectedBill.getName(), new DecimalFormat("0.00").format(checkCallback.billFragment.amount), checkCallback.accountNumber);
            } else {
                if (checkCallback.billFragment.selectedAccount != null) {
                    message = String.format(checkCallback.billFragment.getString(R.string.confirmation_msg_bill_payment), checkCallback.billFragment.selectedAccount.getName(), new DecimalFormat("0.00").format(checkCallback.billFragment.amount), checkCallback.accountNumber);
                }
            }

        }
        dialog.setMessage(message);
        dialog.setTitle(checkCallback.billFragment.getString(R.string.confirm));

        dialog.setListener(new BalanceConfirmListener(this));
        dialog.show(checkCallback.billFragment.getFragmentManager(), "ConfirmationDialogFragment");
    }

    @Override
    public void onError(int rc, String message) {
        if (checkCallback.billFragment.progressDialog != null) {
            checkCallback.billFragment.progressDialog.dismiss();
        }
        DialogUtils.showErrorForCode(checkCallback.billFragment.getActivity(), rc, message);
    }
}
