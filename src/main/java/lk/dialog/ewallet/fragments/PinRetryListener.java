/*
 * Click handler for the action button of the PIN error dialog. It asks the send-money screen to
 * place its customer-care call, which may first request the call permission.
 */
package lk.dialog.ewallet.fragments;

import android.content.DialogInterface;

class PinRetryListener implements DialogInterface.OnClickListener {
    final PinCallback pinCallback;
    PinRetryListener(PinCallback pinCallback){
        this.pinCallback = pinCallback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        pinCallback.checkCallback.sendMoneyFragment.dialCustomerCare();
    }
}
