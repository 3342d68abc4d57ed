/*
 * Checks the entered amount against the "TX_CTC" limits once the balance covers it, reaching the
 * screen and recipient through the BalanceCheckCallback. An amount out of range shows the min-max
 * message; an amount in range continues with a wallet-id lookup or the confirmation dialog.
 */
package lk.dialog.ewallet.fragments;

import lk.dialog.ewallet.R;
import lk.dialog.ewallet.util.DialogUtils;
import lk.dialog.ewallet.util.LimitsFetcher;

class LimitCallback implements LimitsFetcher.LimitsCallback {
    final BalanceCheckCallback checkCallback;
    LimitCallback(BalanceCheckCallback checkCallback){
        this.checkCallback = checkCallback;
    }

    @Override
    public void onLimits(double min, double max) {
        //check limits
        if (!(checkCallback.sendMoneyFragment.amount >= min && checkCallback.sendMoneyFragment.amount <= max)) {
            if (checkCallback.sendMoneyFragment.progressDialog != null) {
                checkCallback.sendMoneyFragment.progressDialog.dismiss();
            }
            DialogUtils.showError(checkCallback.sendMoneyFragment.getActivity(), String.format(checkCallback.sendMoneyFragment.getString(R.string.min_max_message), checkCallback.sendMoneyFragment.amountFormat.format(min), checkCallback.sendMoneyFragment.amountFormat.format(max)));
        } else {
            // Customer payments first check that the recipient has a wallet; other transfers go
            // straight to confirmation.
            if (checkCallback.sendMoneyFragment.customerPayment) {
                checkCallback.sendMoneyFragment.lookupWalletId(checkCallback.accountNumber);
            } else {
                //show confirmation dialog
                checkCallback.sendMoneyFragment.confirmTransfer();
            }
        }
    }

    /**
     * Ends the chain with the code-specific error after dismissing the progress dialog left up by
     * startTransfer.
     */
    @Override
    public void onError(int rc, String message) {
        if (checkCallback.sendMoneyFragment.progressDialog != null) {
            checkCallback.sendMoneyFragment.progressDialog.dismiss();
        }
        DialogUtils.showErrorForCode(checkCallback.sendMoneyFragment.getActivity(), rc, message);
    }
}
