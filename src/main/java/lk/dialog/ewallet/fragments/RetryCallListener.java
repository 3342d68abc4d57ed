/*
 * Dialog button handler that calls the fragment's makeCall through the PIN callback chain;
 * makeCall requests call permission first if it is missing.
 */
package lk.dialog.ewallet.fragments;

import android.content.DialogInterface;

class RetryCallListener implements DialogInterface.OnClickListener {

    final PinEntryCallback pinCallback;

    RetryCallListener(PinEntryCallback pinCallback){
        this.pinCallback = pinCallback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        pinCallback.checkCallback.billFragment.makeCall();
    }
}
