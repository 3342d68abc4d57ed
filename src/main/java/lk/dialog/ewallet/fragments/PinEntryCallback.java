/*
 * Handles the PIN entry result in the balance-check flow. Success restarts onPayClicked on the
 * fragment, most errors show their coded message, and two codes offer a call through
 * RetryCallListener; cancel does nothing.
 */
package lk.dialog.ewallet.fragments;

import lk.dialog.ewallet.dialogs.PinEntryDialog;
import lk.dialog.ewallet.util.DialogUtils;

class PinEntryCallback implements PinEntryDialog.PinEntryListener {

    final BalanceCheckCallback checkCallback;

    PinEntryCallback(BalanceCheckCallback checkCallback){
        this.checkCallback = checkCallback;
    }

    @Override
    public void onCancel() {
    }

    // Status 35 and 11 offer a call to the hotline
    @Override
    public void onError(int rc, String message) {
        if (rc != 35 && rc != 11) {
            DialogUtils.showErrorForCode(checkCallback.billFragment.getActivity(), rc, message);
        } else {
            DialogUtils.showCallErrorWithAction(checkCallback.billFragment.getActivity(), rc, new RetryCallListener(this));
        }
    }

    @Override
    public void onSuccess() {
        // Re-runs validation and the balance check from the start with the current inputs.
        checkCallback.billFragment.onPayClicked();
    }
}
