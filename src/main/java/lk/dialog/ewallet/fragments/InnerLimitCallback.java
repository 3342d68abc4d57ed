/*
 * Checks the balance-sized amount set by ConfirmCallback against the "TX_CTC" limits. If the
 * amount is allowed, customer payments go to the wallet-id lookup and other transfers go to the
 * transfer confirmation; failures dismiss the progress dialog and show an error.
 */
package lk.dialog.ewallet.fragments;

import lk.dialog.ewallet.R;
import lk.dialog.ewallet.util.DialogUtils;
import lk.dialog.ewallet.util.LimitsFetcher;

class InnerLimitCallback implements LimitsFetcher.LimitsCallback {
    final ConfirmCallback confirmCallback;
    InnerLimitCallback(ConfirmCallback confirmCallback){
        this.confirmCallback = confirmCallback;
    }

    @Override
    public void onLimits(double min, double max) {
        //check limits
        if (!(confirmCallback.checkCallback.sendMoneyFragment.amount >= min && confirmCallback.checkCallback.sendMoneyFragment.amount <= max)) {
            if (confirmCallback.checkCallback.sendMoneyFragment.progressDialog != null) {
                confirmCallback.checkCallback.sendMoneyFragment.progressDialog.dismiss();
            }
            DialogUtils.showError(confirmCallback.checkCallback.sendMoneyFragment.getActivity(), String.format(confirmCallback.checkCallback.sendMoneyFragment.getString(R.string.min_max_message), confirmCallback.checkCallback.sendMoneyFragment.amountFormat.format(min), confirmCallback.checkCallback.sendMoneyFragment.amountFormat.format(max)));
        } else {
            // The progress dialog stays up here: the wallet lookup keeps it until its response,
            // and confirmTransfer dismisses it first.
            if (confirmCallback.checkCallback.sendMoneyFragment.customerPayment) {
                confirmCallback.checkCallback.sendMoneyFragment.lookupWalletId(confirmCallback.checkCallback.accountNumber);
            } else {
                //show confirmation dialog
                confirmCallback.checkCallback.sendMoneyFragment.confirmTransfer();
            }
        }
    }

    /**
     * Dismisses the progress dialog shown by ConfirmCallback before reporting the limits failure.
     */
    @Override
    public void onError(int rc, String message) {
        if (confirmCallback.checkCallback.sendMoneyFragment.progressDialog != null) {
            confirmCallback.checkCallback.sendMoneyFragment.progressDialog.dismiss();
        }
        DialogUtils.showErrorForCode(confirmCallback.checkCallback.sendMoneyFragment.getActivity(), rc, message);
    }
}
