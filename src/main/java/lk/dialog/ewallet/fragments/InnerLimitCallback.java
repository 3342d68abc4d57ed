package lk.dialog.ewallet.fragments;

import lk.dialog.ewallet.R;
import lk.dialog.ewallet.util.DialogUtils;
import lk.dialog.ewallet.util.LimitsFetcher;

/**
 * Same limit check as LimitCallback, applied to the amount lowered by ConfirmCallback. A reduced
 * amount can therefore fall below min and be refused. Its branching must match LimitCallback.
 */
class InnerLimitCallback implements LimitsFetcher.LimitsCallback {
    final ConfirmCallback confirmCallback;
    InnerLimitCallback(ConfirmCallback b){
        confirmCallback = b;
    }

    @Override
    public void onLimits(double min, double max) {
        //check limits
        if (!(confirmCallback.callback.fragment.amount >= min && confirmCallback.callback.fragment.amount <= max)) {
            if (confirmCallback.callback.fragment.progressDialog != null) {
                confirmCallback.callback.fragment.progressDialog.dismiss();
            }
            DialogUtils.showError(confirmCallback.callback.fragment.getActivity(), String.format(confirmCallback.callback.fragment.getString(R.string.min_max_message), confirmCallback.callback.fragment.amountFormat.format(min), confirmCallback.callback.fragment.amountFormat.format(max)));
        } else {
            if (confirmCallback.callback.fragment.customerPayment) {
                confirmCallback.callback.fragment.lookupWalletId(confirmCallback.callback.accountNumber);
            } else {
                //show confirmation dialog
                confirmCallback.callback.fragment.confirmTransfer();
            }
        }
    }

    @Override
    public void onError(int i, String s) {
        if (confirmCallback.callback.fragment.progressDialog != null) {
            confirmCallback.callback.fragment.progressDialog.dismiss();
        }
        DialogUtils.showErrorForCode(confirmCallback.callback.fragment.getActivity(), i, s);
    }
}
