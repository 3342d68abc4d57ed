package lk.dialog.ewallet.fragments;

import lk.dialog.ewallet.dialogs.PinEntryDialog;
import lk.dialog.ewallet.util.DialogUtils;

/**
 * PIN entry for a transfer stopped by onPinMissing. Success reruns startTransfer, which validates
 * the fields again and repeats the balance check.
 */
class PinCallback implements PinEntryDialog.PinEntryListener {
    final BalanceCheckCallback callback;
    PinCallback(BalanceCheckCallback b){
        callback = b;
    }

    @Override
    public void onSuccess() {
        //OK.  Continue the original transfer
        callback.fragment.startTransfer();
    }

    @Override
    public void onError(int i, String s) {
        // For codes 35 and 11 the error dialog gets PinRetryListener, which dials customer care.
        // Other codes show the server message.
        if (i == 35 || i == 11) {
            DialogUtils.showCallErrorWithAction(callback.fragment.getActivity(), i, new PinRetryListener(this));
        } else {
            DialogUtils.showErrorForCode(callback.fragment.getActivity(), i, s);
        }
    }

    @Override
    public void onCancel() {

    }
}
