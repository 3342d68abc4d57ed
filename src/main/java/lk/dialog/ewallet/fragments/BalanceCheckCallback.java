/*
 * Receives the outcome of a wallet balance fetch for one of two screens and picks the next step of
 * the payment chain. Exactly one of the two screen fields is non-null. A missing PIN opens a PIN
 * dialog whose listener restarts the flow. A balance above the entered amount moves on to a limits
 * fetch, while a smaller non-zero balance asks whether to pay the balance instead. Failures
 * dismiss the progress dialog and show an error, and later callbacks reach the screen and the
 * recipient through this object's fields.
 */
package lk.dialog.ewallet.fragments;

import lk.dialog.ewallet.R;
import lk.dialog.ewallet.dialogs.ConfirmationDialog;
import lk.dialog.ewallet.dialogs.PinEntryDialog;
import lk.dialog.ewallet.util.BalanceLoader;
import lk.dialog.ewallet.util.DialogUtils;
import lk.dialog.ewallet.util.LimitsFetcher;

/**
 * Balance step of a transfer started by startTransfer. Carries the normalized recipient number on
 * to the limit and wallet-lookup steps.
 * Also the first step after Pay in BillPaymentFragment2 (billFragment set, sendMoneyFragment null). It
 * carries the fragment and the number validated in onPayClicked through the rest of the chain.
 */
class BalanceCheckCallback implements BalanceLoader.BalanceCallback {
    /**
     * Set by the first constructor and left null by the second; each handler tests billFragment
     * first to choose its branch.
     */
    final SendMoneyFragment sendMoneyFragment;
    final BillPaymentFragment2 billFragment;
    /**
     * Recipient passed on unchanged to the limit callbacks, which hand it to the wallet-id lookup
     * for customer payments.
     */
    final  String accountNumber ;
    BalanceCheckCallback(SendMoneyFragment sendMoneyFragment, String accountNumber){
        this.sendMoneyFragment = sendMoneyFragment;
        billFragment = null;
        this.accountNumber = accountNumber;
    }

    BalanceCheckCallback(BillPaymentFragment2 billFragment, String accountNumber){
        sendMoneyFragment = null;
        this.billFragment = billFragment;
        this.accountNumber = accountNumber;
    }

    /**
     * Both branches dismiss the progress dialog before showing the PIN dialog, since the flow now
     * waits on user input rather than on a request.
     */
    @Override
    public void onPinMissing() {
        if (billFragment != null) {
            BillPaymentFragment2 fragment = billFragment;
            if (fragment.progressDialog != null) {
                fragment.progressDialog.dismiss();
            }
            PinEntryDialog dlg = new PinEntryDialog();
            dlg.setListener(new PinEntryCallback(this));
            dlg.show(fragment.getChildFragmentManager(), "PinEntryDialogFragment");
            return;
        }
        if (sendMoneyFragment.progressDialog != null) {
            sendMoneyFragment.progressDialog.dismiss();
        }
        //show pin dialog
        PinEntryDialog pinEntryDialog = new PinEntryDialog();
        // PinCallback restarts the whole transfer from startTransfer once the PIN is accepted.
        pinEntryDialog.setListener(new PinCallback(this));
        pinEntryDialog.show(sendMoneyFragment.getChildFragmentManager(), "PinEntryDialogFragment");
    }

    @Override
    public void onBalance(double balance) {
        if (billFragment != null) {
            BillPaymentFragment2 fragment = billFragment;
            if (fragment.progressDialog != null) {
                fragment.progressDialog.dismiss();
            }
            // The comparison is strict, so a balance equal to the amount takes the insufficient
            // branch: balance 100.00 with amount 100.00 offers to send the balance, which is the
            // same 100.00.
            if (balance > fragment.amount) {
                fragment.progressDialog.show();
                // Bill payments check limits under "TX_CTOB"; transfers use "TX_CTC" below.
                new LimitsFetcher(fragment.app, new BalanceRangeCallback(this)).fetchLimits("TX_CTOB");
            } else {
                if (fragment.progressDialog != null) {
                    fragment.progressDialog.dismiss();
                }
                // A zero balance only shows an error, since there is nothing to offer in its
                // place.
                if (balance == 0) {
                    DialogUtils.showError(fragment.getActivity(), fragment.getString(R.string.insufficient_balance));
                    return;
                }
                ConfirmationDialog dlg = new ConfirmationDialog();
                dlg.setMessage(fragment.getString(R.string.insufficient_balance_confirmation));
                dlg.setListener(new TransferConfirmCallback(this, balance));
                dlg.show(fragment.getFragmentManager(), "ConfirmationDialogFragment");
            }
            return;
        }
        // On this path the progress dialog shown by startTransfer is left up through the limits
        // fetch.
        if (balance > sendMoneyFragment.amount) {
            //load limits
            LimitsFetcher fetcher = new LimitsFetcher(sendMoneyFragment.app, new LimitCallback(this));
            fetcher.fetchLimits("TX_CTC");
        } else {
            //the balance does not cover the entered amount
            if (sendMoneyFragment.progressDialog != null) {
                sendMoneyFragment.progressDialog.dismiss();
            }

            if (balance == 0) {
                DialogUtils.showError(sendMoneyFragment.getActivity(), sendMoneyFragment.getString(R.string.insufficient_balance));

            } else {
                // Offers to send the whole balance instead. On OK, ConfirmCallback replaces the
                // amount with the balance, so amount 250.00 with balance 180.00 becomes a 180.00
                // transfer that is then checked against the limits.
                ConfirmationDialog confirmationDialog = new ConfirmationDialog();
                confirmationDialog.setMessage(sendMoneyFragment.getString(R.string.insufficient_balance_confirmation));
                confirmationDialog.setOkText(sendMoneyFragment.getString(R.string.confirm));
                confirmationDialog.setListener(new ConfirmCallback(this, balance));

                confirmationDialog.show(sendMoneyFragment.getFragmentManager(), "ConfirmationDialogFragment");
            }
        }
    }

    /**
     * Any balance-fetch failure ends the chain here with the code-specific error text.
     */
    @Override
    public void onError(int rc, String message) {
        if (billFragment != null) {
            BillPaymentFragment2 fragment = billFragment;
            if (fragment.progressDialog != null) {
                fragment.progressDialog.dismiss();
            }
            DialogUtils.showErrorForCode(fragment.getActivity(), rc, message);
            return;
        }
        if (sendMoneyFragment.progressDialog != null) {
            sendMoneyFragment.progressDialog.dismiss();
        }
        DialogUtils.showErrorForCode(sendMoneyFragment.getActivity(), rc, message);
    }
}
