package lk.dialog.ewallet.fragments;

import lk.dialog.ewallet.R;
import lk.dialog.ewallet.util.DialogUtils;
import lk.dialog.ewallet.util.LimitsFetcher;

/**
 * Limit step after a sufficient balance. Bounds are inclusive: with min 10 and max 500, both 10
 * and 500 pass and 9.99 fails. Customer payments go through the wallet lookup before confirmation.
 * Keep in step with InnerLimitCallback.
 */
class LimitCallback implements LimitsFetcher.LimitsCallback {
    final BalanceCheckCallback callback;
    LimitCallback(BalanceCheckCallback b){
        callback = b;
    }

    @Override
    public void onLimits(double min, double max) {
        //check limits
        if (!(callback.fragment.amount >= min && callback.fragment.amount <= max)) {
            if (callback.fragment.progressDialog != null) {
                callback.fragment.progressDialog.dismiss();
            }
            DialogUtils.showError(callback.fragment.getActivity(), String.format(callback.fragment.getString(R.string.min_max_message), callback.fragment.amountFormat.format(min), callback.fragment.amountFormat.format(max)));
        } else {
            if (callback.fragment.customerPayment) {
                callback.fragment.lookupWalletId(callback.accountNumber);
            } else {
                //show confirmation dialog
                callback.fragment.confirmTransfer();
            }
        }
    }

    @Override
    public void onError(int i, String s) {
        if (callback.fragment.progressDialog != null) {
            callback.fragment.progressDialog.dismiss();
        }
        DialogUtils.showErrorForCode(callback.fragment.getActivity(), i, s);
    }
}
