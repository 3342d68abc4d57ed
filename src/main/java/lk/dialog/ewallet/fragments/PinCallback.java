/*
 * Handles the PIN dialog opened when the balance fetch reports a missing PIN. Success reruns
 * startTransfer, which validates the form again and refetches the balance. Two specific error
 * codes offer a phone call through PinRetryListener.
 */
package lk.dialog.ewallet.fragments;

import lk.dialog.ewallet.dialogs.PinEntryDialog;
import lk.dialog.ewallet.util.DialogUtils;

class PinCallback implements PinEntryDialog.PinEntryListener {
    final BalanceCheckCallback checkCallback;
    PinCallback(BalanceCheckCallback checkCallback){
        this.checkCallback = checkCallback;
    }

    @Override
    public void onSuccess() {
        //OK.  Continue the original transfer
        checkCallback.sendMoneyFragment.startTransfer();
    }

    @Override
    public void onError(int rc, String message) {
        // Only codes 35 and 11 get the dialog with an action button; any other code shows the
        // plain error.
        if (rc == 35 || rc == 11) {
            DialogUtils.showCallErrorWithAction(checkCallback.sendMoneyFragment.getActivity(), rc, new PinRetryListener(this));
        } else {
            DialogUtils.showErrorForCode(checkCallback.sendMoneyFragment.getActivity(), rc, message);
        }
    }

    @Override
    public void onCancel() {

    }
}
