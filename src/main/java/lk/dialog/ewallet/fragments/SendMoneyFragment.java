/*
 * Runs the send-money screen: it shows the wallet balance, takes a recipient number (typed, picked
 * from contacts or scanned from a QR code) and an amount, and drives a payment chain. The send
 * button calls startTransfer, which normalizes and validates the number. A BalanceLoader and the
 * callback classes then check balance, PIN and limits, and call back into lookupWalletId or
 * confirmTransfer. After the user confirms, submitTransfer posts to one of two endpoints chosen by
 * customerPayment, and the matching handler reports the result. Package-private fields (app,
 * progressDialog, amount, amountFormat, customerPayment) carry the state shared with those
 * callbacks.
 */
package lk.dialog.ewallet.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import android.support.v4.content.ContextCompat;
import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.activities.HomeActivity;
import lk.dialog.ewallet.activities.QRScanActivity;
import lk.dialog.ewallet.adapter.AccountAdapter;
import lk.dialog.ewallet.dialogs.ConfirmationDialog;
import lk.dialog.ewallet.model.FrequentAccount;
import lk.dialog.ewallet.util.AppPreferences;
import lk.dialog.ewallet.util.BalanceLoader;
import lk.dialog.ewallet.util.DialogUtils;
import lk.dialog.ewallet.util.PreloaderDialog;
import lk.dialog.ewallet.util.StatusMessageDb;

import network.http.client.core.ApiHeader;
import network.http.client.core.ApiRequest;
import network.http.client.core.ApiResponse;
import network.http.client.core.ApiTask;
import network.http.client.core.callback.ApiCallback;

import org.json.JSONObject;

public class SendMoneyFragment extends Fragment implements MainApplication.ContactsListener {

    /**
     * Application object assigned in onCreateView; it holds the session token, PIN, cached balance
     * and contact list used by this screen.
     */
    MainApplication app;
    /**
     * Preloader created in onCreateView. It is shown while requests run and is dismissed by this
     * class and by the callback classes before any error or dialog appears.
     */
    ProgressDialog progressDialog;
    private TextView balanceView, signInView, scanView;
    private LinearLayout qrLayout;
    private AutoCompleteTextView recipientField;
    private EditText amountField, greetField;
    /**
     * Two fixed decimals and no grouping separators, so 1234.5 formats as "1234.50".
     */
    DecimalFormat amountFormat = new DecimalFormat("0.00");
    /**
     * Amount of the pending transfer. startTransfer resets and parses it, ConfirmCallback replaces
     * it with the balance, and the limit callbacks, confirmTransfer and submitTransfer read it.
     */
    double amount = 0.00;
    /**
     * prefilledAlias fills the recipient field when the view is created; pendingAccount receives
     * the confirmed recipient.
     */
    private String prefilledAlias = "", pendingAccount;
    /**
     * Becomes true when the recipient comes from a QR scan or setAliasLocked. The field is then
     * disabled, clearForm keeps its text, and customer payments are sent with channel "APPCC".
     */
    private boolean aliasLocked = false;
    private AccountAdapter contactAdapter;
    /**
     * Selects customer-payment mode: a different endpoint, a wallet-id check before confirming,
     * and no 70/71 prefix step in startTransfer.
     */
    boolean customerPayment = false;

    /**
     * Fills the title and icon; the back area clears the form before popping this fragment off the
     * back stack.
     */
    private void setupToolbar(RelativeLayout toolbarLayout, String title, int img) {
        ((TextView) toolbarLayout.findViewById(R.id.tvTitle)).setText(title);
        ((ImageView) toolbarLayout.findViewById(R.id.ivImage)).setBackgroundResource(img);
        ((RelativeLayout) toolbarLayout.findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearForm();
                getFragmentManager().popBackStack();
            }
        });

    }

    /**
     * Reads the balance from result.data.getSubscriberBalanceResponse.return, where only status 5
     * counts as success. The balance is also cached in app.balance, which onCreateView shows
     * before the next fetch completes.
     */
    private void handleBalanceResponse(ApiResponse response) {
        if (response.isSuccessful()) {
            try {
                JSONObject responseJson = new JSONObject(response.getBody());
                JSONObject resultJson = responseJson.getJSONObject("result");
                JSONObject innerDataJson = resultJson.getJSONObject("data");
                JSONObject innerResponse = innerDataJson.getJSONObject("getSubscriberBalanceResponse");
                JSONObject returnJson = innerResponse.getJSONObject("return");
                int status = returnJson.getInt("status");
                if (status == 5) {
                    double balance = returnJson.getDouble("availableAmount");
                    balanceView.setText(amountFormat.format(balance));
                    app.balance = balance;
                } else {
                    // String.valueOf(0.00) yields "0.0", not the two-decimal amountFormat text.
                    balanceView.setText(String.valueOf(0.00));
                    DialogUtils.showCallError(getActivity(), status);
                }
            } catch (Exception e) {
                e.printStackTrace();
                balanceView.setText(String.valueOf(0.00));

                DialogUtils.showErrorWithListener(getActivity(), getString(R.string.ez_cash_service_error), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        getFragmentManager().popBackStack();
                    }
                });
            }
        } else {
            // A 401 hands over to the application's unauthorized handling and leaves the balance
            // view untouched.
            if (response.getStatusCode() == 401) {
                MainApplication.getInstance().handleUnauthorized(getActivity());
                return;
            }
            // Any other HTTP failure also leaves the screen once its dialog is dismissed.
            balanceView.setText(String.valueOf(0.00));

            DialogUtils.showErrorWithListener(getActivity(), getString(R.string.ez_cash_service_error), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    getFragmentManager().popBackStack();
                }
            });
        }
    }

    /**
     * Result of a customer payment; the status sits under
     * result.data.submitCustomerTransactionRequestResponse.return. The progress dialog is
     * dismissed first, whatever the outcome.
     */
    private void handleSendResponse(ApiResponse response) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (response.isSuccessful()) {
            try {
                JSONObject jsonObj = new JSONObject(response.getBody());
                JSONObject result = jsonObj.getJSONObject("result");
                JSONObject data = result.getJSONObject("data");
                JSONObject transactionResponse = data.getJSONObject("submitCustomerTransactionRequestResponse");
                JSONObject returnJson = transactionResponse.getJSONObject("return");

                int status = returnJson.getInt("status");

                if (status == 5) {
                    // Cleared directly rather than through clearForm, so a QR-locked recipient
                    // text is cleared too.
                    recipientField.setText("");
                    amountField.setText("");
                    String refId = returnJson.getString("eZCashRefId");

                    // The success text comes from StatusMessageDb for code 5, and the reference id
                    // is appended on a new line after a label string.
                    String msg = StatusMessageDb.getInstance(getActivity()).getMessage(5);

                    showResultDialog(msg + "\n" + getString(R.string.rn_colon) + refId);
                    return;
                } else {
                    // Any status other than 5 shows that status's own error.
                    DialogUtils.showCallError(getActivity(), status);
                    return;
                }


            } catch (Exception e) {
                // A parse failure falls through to the generic transaction-failed error at the
                // end.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                e.printStackTrace();
            }
        } else {

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // Only a 401 returns early; other HTTP failures fall through to the generic error.
            if (response.getStatusCode() == 401) {
                MainApplication.getInstance().handleUnauthorized(getActivity());
                return;
            }
        }
        DialogUtils.showError(getActivity(), getString(R.string.transaction_failed));
    }

    /**
     * Result of a non-customer transfer; only the boolean result.success decides the outcome, and
     * the success path clears recipient and amount.
     */
    private void handleTransferResponse(ApiResponse response) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        String message = null;
        if (response.isSuccessful()) {
            try {
                JSONObject jsonObj = new JSONObject(response.getBody());
                JSONObject result = jsonObj.getJSONObject("result");

                // getBoolean throws when "success" is missing, which falls through to the generic
                // failure below.
                if (result.getBoolean("success")) {
                    message = getString(R.string.transaction_successful);
                    DialogUtils.showSuccess(getActivity(), message);
                    recipientField.setText("");
                    amountField.setText("");
                    return;
                } else {
                    message = getString(R.string.transaction_failed);
                    DialogUtils.showError(getActivity(), message);
                    return;
                }
            } catch (Exception e) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                e.printStackTrace();
            }
        } else {

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // A 401 goes to the application's unauthorized handling instead of the failure
            // message.
            if (response.getStatusCode() == 401) {
                MainApplication.getInstance().handleUnauthorized(getActivity());
                return;
            }
        }
        DialogUtils.showError(getActivity(), getString(R.string.transaction_failed));
    }

    /**
     * Last check of the customer-payment chain. The progress dialog is still up from the earlier
     * steps; a positive walletId hands over to confirmTransfer, which dismisses it, and every
     * other outcome dismisses it and shows an error.
     */
    private void handleWalletIdResponse(ApiResponse response) {

        if (!response.isSuccessful()) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (response.getStatusCode() == 401) {
                MainApplication.getInstance().handleUnauthorized(getActivity());
                return;
            }
            DialogUtils.showError(getActivity(), getString(R.string.ez_cash_service_error));

            return;
        }
        try {
            JSONObject jsonObj = new JSONObject(response.getBody());
            JSONObject result = jsonObj.getJSONObject("result");
            JSONObject data = result.getJSONObject("data");
            int innerStatus = data.getInt("responseStatus");

            // With responseStatus 5, a walletId of 0 or less shows the not-a-registered-user
            // message; any other status shows the unknown-error text.
            if (innerStatus == 5) {
                int walletId = data.getInt("walletId");
                if (walletId > 0) {
                    confirmTransfer();
                } else {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    DialogUtils.showError(getActivity(), getString(R.string.entered_user_is_not_an_ez_cash_user));

                }
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                DialogUtils.showError(getActivity(), getString(R.string.unknown_error));
            }

        } catch (Exception e) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            DialogUtils.showError(getActivity(), getString(R.string.unknown_error));
        }
    }

    /**
     * Sends the confirmed transfer. An empty session token clears the stored session data and
     * sends nothing, and an empty PIN shows a failure. Otherwise the body goes to the
     * customer-payment endpoint or the other one according to customerPayment, and the progress
     * dialog stays up until the response handler dismisses it.
     */
    private void submitTransfer(String account, double amount) {

        if (app.getSessionToken().length() <= 0) {
            clearSession();
        } else if (app.getPin().length() <= 0) {
            DialogUtils.showError(getActivity(), getString(R.string.transaction_failed));
        } else {
            try {
                if (customerPayment) {
                    //customer payment
                    DateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmssSSS");
                    Date date = new Date();
                    // The trailing "SSS" is the millisecond, so two payments within a second differ.
                    String reqId = "an"+dateFormat.format(date);

                    ApiRequest apiRequest = new ApiRequest("https://mobile-wallet.example/api/v3/payments/customer", ApiRequest.HttpMethod.POST);
                    apiRequest.addHeader(new ApiHeader("X-Service", "Middleware"));

                    JSONObject json = new JSONObject();
                    json.put("request_id", reqId);
                    // "APPCC" is sent when the recipient is locked from a QR scan or by
                    // setAliasLocked, "APP" otherwise.
                    json.put("channel", aliasLocked?"APPCC":"APP");
                    json.put("account_number", account);
                    json.put("amount", amount);
                    // The stored PIN goes in the body only for customer payments; the other
                    // endpoint receives just the number and amount.
                    json.put("pin", app.getPin());

                    apiRequest.setBody(json);
                    ApiTask request = new ApiTask(getActivity(), apiRequest, new ApiCallback() {
                        @Override
                        public void onResponse(ApiResponse response) {
                            handleSendResponse(response);
                        }
                    });

                    // Shown just before execute so it spans the whole request.
                    progressDialog.show();
                    request.execute();
                } else {
                    ApiRequest apiRequest = new ApiRequest("https://mobile-wallet.example/api/v3/payments/mcash", ApiRequest.HttpMethod.POST);
                    apiRequest.addHeader(new ApiHeader("X-Service", "Middleware"));

                    JSONObject json = new JSONObject();
                    json.put("refernce_mobile_number", account);
                    json.put("amount", amount);
                    apiRequest.setBody(json);
                    ApiTask request = new ApiTask(getActivity(), apiRequest, new ApiCallback() {
                        @Override
                        public void onResponse(ApiResponse response) {
                            handleTransferResponse(response);
                        }
                    });

                    progressDialog.show();
                    request.execute();
                }

            } catch (Exception e) {
                e.printStackTrace();
                DialogUtils.showError(getActivity(), getString(R.string.transaction_failed));
            }
        }
    }

    /**
     * Posts the alias to the wallet-id endpoint, and the response continues in
     * handleWalletIdResponse. It does not show the progress dialog itself; the one already up from
     * the chain covers the request.
     */
    void lookupWalletId(String alias) {
        try {
            ApiRequest apiRequest = new ApiRequest("https://mobile-wallet.example/api/v3/customer/accounts/walletid-by-alias", ApiRequest.HttpMethod.POST);

            JSONObject json = new JSONObject();
            json.put("account_number", alias);

            apiRequest.setBody(json);
            apiRequest.addHeader(new ApiHeader("X-Service", "Middleware"));
            ApiTask request = new ApiTask(getActivity(), apiRequest, new ApiCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    handleWalletIdResponse(response);
                }
            });
            request.execute();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry point of the payment chain, called by the send button, by a granted SMS permission and
     * by a successful PIN entry. It validates recipient and amount, shows the progress dialog and
     * starts a balance fetch whose BalanceCheckCallback carries the normalized number.
     */
    final void startTransfer() {
        // Reset first so that a failed parse below leaves 0 rather than the previous transfer's
        // amount.
        amount = 0.00;
        if (recipientField.getText().length() == 0) {
            DialogUtils.showError(getActivity(), getString(R.string.please_enter_a_valid_mobile_number_to_continue));
            return;
        }
        String recipientMobileNumber = recipientField.getText().toString();
        // Spaces, brackets, plus and dash are removed, so "+94 (71) 234-5678" becomes
        // "94712345678".
        recipientMobileNumber = recipientMobileNumber.replace(" ", "");
        recipientMobileNumber = recipientMobileNumber.replace("(", "");
        recipientMobileNumber = recipientMobileNumber.replace(")", "");
        recipientMobileNumber = recipientMobileNumber.replace("+", "");
        recipientMobileNumber = recipientMobileNumber.replace("-", "");

        //validate target mobile number
        try {
            // parseLong rejects leftover non-digit text, empty text and values beyond the long
            // range; the sign check rejects zero.
            if (Long.parseLong(recipientMobileNumber) <= 0) {
                DialogUtils.showError(getActivity(), getString(R.string.please_enter_a_valid_mobile_number_to_continue));
                return;
            }
        } catch (Exception e) {
            DialogUtils.showError(getActivity(), getString(R.string.please_enter_a_valid_mobile_number_to_continue));
            return;
        }

        // Prefixes are dropped in order: "0094", then "94", then one leading "0". Both
        // "94712345678" and "0712345678" become "712345678".
        if (recipientMobileNumber.startsWith("0094")) {
            recipientMobileNumber = recipientMobileNumber.substring(4);
        }
        if (recipientMobileNumber.startsWith("94")) {
            recipientMobileNumber = recipientMobileNumber.substring(2);
        }
        if (recipientMobileNumber.startsWith("0")) {
            recipientMobileNumber = recipientMobileNumber.substring(1);
        }

        // Outside customer payments, a number not starting with 70 or 71 loses its first two
        // digits. "11712345678" becomes "712345678", but "771234567" becomes "1234567" and fails
        // the length check.
        if(!customerPayment && recipientMobileNumber.length() >= 2 && (!recipientMobileNumber.startsWith("71") && !recipientMobileNumber.startsWith("70"))){
            recipientMobileNumber = recipientMobileNumber.substring(2);
        }

        // The accepted form is exactly nine digits starting with 7.
        if (recipientMobileNumber.length() != 9) {
            DialogUtils.showError(getActivity(), getString(R.string.please_enter_a_valid_mobile_number_to_continue));
            return;
        }
        if (!recipientMobileNumber.startsWith("7")) {
            DialogUtils.showError(getActivity(), getString(R.string.please_enter_a_valid_mobile_number_to_continue));
            return;
        }

        if (amountField.getText().length() == 0) {
            DialogUtils.showError(getActivity(), getString(R.string.please_enter_the_amount_to_continue));
            return;
        }

        // A malformed amount is ignored and leaves amount at 0, which confirmTransfer rejects if
        // the chain gets that far.
        try {
            amount = Double.parseDouble(amountField.getText().toString());
        } catch (Exception e) {
        }

        progressDialog.show();
        BalanceLoader loader = new BalanceLoader(app, new BalanceCheckCallback(this, recipientMobileNumber));
        loader.fetchBalance();
    }

    /**
     * Final check before the user's go-ahead, reached from the limit callbacks or the wallet
     * lookup. It re-reads the recipient from the field and repeats startTransfer's normalization
     * except the 70/71 step. It then shows a confirmation dialog whose OK calls submitTransfer
     * with that number and the current amount.
     */
    final void confirmTransfer() {

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // The amount prompt doubles as the default error text for the amount checks below.
        String msg = getString(R.string.please_enter_the_amount_to_continue);

        if (recipientField.getText().length() == 0) {
            msg = getString(R.string.please_enter_a_valid_mobile_number_to_continue);
            DialogUtils.showError(getActivity(), msg);
            return;
        }
        String recipientMobileNumber = recipientField.getText().toString();
        recipientMobileNumber = recipientMobileNumber.replace(" ", "");
        recipientMobileNumber = recipientMobileNumber.replace("(", "");
        recipientMobileNumber = recipientMobileNumber.replace(")", "");
        recipientMobileNumber = recipientMobileNumber.replace("+", "");
        recipientMobileNumber = recipientMobileNumber.replace("-", "");

        //validate target mobile number
        try {
            // Same digit and zero checks as startTransfer.
            if (Long.parseLong(recipientMobileNumber) <= 0) {
                DialogUtils.showError(getActivity(), getString(R.string.please_enter_a_valid_mobile_number_to_continue));
                return;
            }
        } catch (Exception e) {
            DialogUtils.showError(getActivity(), getString(R.string.please_enter_a_valid_mobile_number_to_continue));
            return;
        }

        if (recipientMobileNumber.startsWith("0094")) {
            recipientMobileNumber = recipientMobileNumber.substring(4);
        }
        if (recipientMobileNumber.startsWith("94")) {
            recipientMobileNumber = recipientMobileNumber.substring(2);
        }
        if (recipientMobileNumber.startsWith("0")) {
            recipientMobileNumber = recipientMobileNumber.substring(1);
        }


        if (recipientMobileNumber.length() != 9) {
            DialogUtils.showError(getActivity(), getString(R.string.please_enter_a_valid_mobile_number_to_continue));
            return;
        }
        if (!recipientMobileNumber.startsWith("7")) {
            DialogUtils.showError(getActivity(), getString(R.string.please_enter_a_valid_mobile_number_to_continue));
            return;
        }

        if (amountField.getText().length() == 0) {
            DialogUtils.showError(getActivity(), msg);
            return;
        }

        // A zero amount, including one left by an unparsable entry, shows the amount prompt
        // instead of a dialog.
        if (amount == 0) {
            DialogUtils.showError(getActivity(), msg);
        } else {
            //show confirmation dialog
            ConfirmationDialog dialog = new ConfirmationDialog();
            dialog.setOkText(getString(R.string.confirm));

            // Amounts above 500, but not 500 itself, add the service-charge line; the format
            // receives the two-decimal amount and the nine-digit number.
            if (amount > 500) {
                msg = String.format(getString(R.string.confirmation_msg_transfer) + "\n" + getString(R.string.service_charges_applicable), amountFormat.format(amount), recipientMobileNumber);
            } else {
                msg = String.format(getString(R.string.confirmation_msg_transfer), amountFormat.format(amount), recipientMobileNumber);
            }

            dialog.setMessage(msg);
            final String account = recipientMobileNumber;

            dialog.setListener(new ConfirmationDialog.ConfirmationListener() {
                @Override
                public void onCancel() {
                    // Cancel only logs an analytics event; the progress dialog was already
                    // dismissed at the top of this method.
                    MainApplication.getInstance().trackEvent("Send money", "Transfer Now", "Cancel");
                }

                @Override
                public void onConfirm() {
                    MainApplication.getInstance().trackEvent("Send money", "Transfer Now", "Proceed");
                    pendingAccount = account;
                    // amount is read when OK is pressed, not when the dialog was built.
                    submitTransfer(account, amount);

                }
            });

            // Shown through this fragment's own fragment manager, whereas the PIN dialog uses the
            // child manager.
            dialog.show(getFragmentManager(), "ConfirmationDialogFragment");
        }

    }

    /**
     * Staggered fade-ins starting at 110, 210 and 310 ms, each lasting 500 ms, for views that onStop
     * sets invisible.
     */
    private void animateViews() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The view can be gone if the fragment was torn down before the delay elapsed.
                if (getView() == null) return;
                LinearLayout lay = (LinearLayout) getView().findViewById(R.id.anim_container1);
                lay.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(500).playOn(lay);
            }
        }, 110);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getView() == null) return;
                LinearLayout lay = (LinearLayout) getView().findViewById(R.id.anim_container2);
                lay.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(500).playOn(lay);
            }
        }, 210);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getView() == null) return;
                TextView lay = (TextView) getView().findViewById(R.id.textViewSignIn);
                lay.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(500).playOn(lay);
            }
        }, 310);

    }

    /**
     * Hides the soft keyboard of whichever view has focus; the context must be an Activity because
     * of the cast.
     */
    public static void hideKeyboard(Context context) {
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // check if no view has focus:
        View v = ((Activity) context).getCurrentFocus();
        if (v == null) {
            return;
        }
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Refreshes the shown balance on each resume; an empty session token clears the stored session
     * data instead. The result goes to handleBalanceResponse, and a failure while building the
     * request only prints a stack trace.
     */
    private void fetchBalance() {

        if (app.getSessionToken().length() <= 0) {
            clearSession();
        } else {
            try {
                ApiRequest apiRequest = new ApiRequest("https://mobile-wallet.example/api/v3/customer/accounts/wallet/get-cx-balance", ApiRequest.HttpMethod.GET);
                apiRequest.addHeader(new ApiHeader("X-Service", "Middleware"));

                ApiTask request = new ApiTask(getActivity(), apiRequest, new ApiCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        handleBalanceResponse(response);
                    }
                });

                request.execute();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registers this fragment as the contacts listener before starting the load; onContactsLoaded
     * is that listener's method.
     */
    private void fetchContacts() {

        app.setContactsListener(this);
        app.loadContacts();
    }

    /**
     * Attaches the frequent accounts as autocomplete suggestions for the recipient field; a null
     * or empty list leaves the field without suggestions. Selecting a suggestion only logs an
     * analytics event.
     */
    @Override
    public void onContactsLoaded() {
        List<FrequentAccount> accounts = app.frequentAccounts;
        if (accounts != null && accounts.size() > 0) {
            try {
                //create an adapter
                contactAdapter = new AccountAdapter(getActivity(), app.frequentAccounts);
                //set the adapter!

                recipientField.setAdapter(contactAdapter);
                recipientField.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        MainApplication.getInstance().trackEvent("Send money", "Select from phone book");
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Wipes the stored PIN, phone number and push token; called when the session token is empty.
     */
    private void clearSession() {
        AppPreferences prefs = new AppPreferences(getActivity());

        MainApplication app = ((MainApplication) getActivity().getApplication());
        app.setPin("");

        prefs.setPhoneNumber("");
        prefs.setPushToken("");

    }

    /**
     * Request code for CALL_PHONE, answered in onRequestPermissionsResult.
     */
    private final static int REQ_CALL = 55;

    /**
     * Calls the fixed number directly when CALL_PHONE is granted. Otherwise it requests the
     * permission, and the REQ_CALL branch of onRequestPermissionsResult places the call after a
     * grant.
     */
    final void dialCustomerCare() {

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            requestPermissions(
                    new String[]{Manifest.permission.CALL_PHONE},
                    REQ_CALL);
        } else {
            // ACTION_CALL starts the call directly, which is why CALL_PHONE must be granted first.
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:5550100"));
            startActivity(callIntent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard so it does not stay open over whatever replaces this screen.
        hideKeyboard(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs the fade-ins for the views that onStop hid.
        animateViews();
    }

    /**
     * Hides the three animated views so animateViews can fade them in again on the next start,
     * then clears the form.
     */
    @Override
    public void onStop() {
        super.onStop();
        View lay1 = getView().findViewById(R.id.anim_container1);
        lay1.setVisibility(View.INVISIBLE);

        View lay = getView().findViewById(R.id.anim_container2);
        lay.setVisibility(View.INVISIBLE);

        TextView lay2 = (TextView) getView().findViewById(R.id.textViewSignIn);
        lay2.setVisibility(View.INVISIBLE);
        clearForm();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches the balance and logs the screen view to two analytics trackers.
        fetchBalance();
        // log the screen view
        com.facebook.appevents.AppEventsLogger.newLogger(getActivity()).logEvent(SendMoneyFragment.class.getSimpleName());

        MainApplication.getInstance().trackScreen(SendMoneyFragment.class.getSimpleName());

    }


    /**
     * Binds the views and wires the scan and send buttons. It shows the cached balance until
     * fetchBalance replaces it, and sets up the recipient field from a prefilled alias and the
     * lock flag.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_send_money, container, false);
        setupToolbar((RelativeLayout) view.findViewById(R.id.toolbar),
                getString(R.string.send_money),
                R.drawable.ic_transfer_white);

        app = (MainApplication) getActivity().getApplication();
        RelativeLayout dash = (RelativeLayout) view.findViewById(R.id.dash);

        balanceView = (TextView) view.findViewById(R.id.tvBalance);

        recipientField = (AutoCompleteTextView) view.findViewById(R.id.editTextRecipientPhoneNumber);
        amountField = (EditText) view.findViewById(R.id.editTextAmount);
        greetField = (EditText) view.findViewById(R.id.editTextGreet);
        signInView = (TextView) view.findViewById(R.id.textViewSignIn);
        qrLayout = (LinearLayout) view.findViewById(R.id.layoutQr);
        scanView = (TextView) view.findViewById(R.id.tvScan);

        scanView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openQrScanner();
            }
        });
        signInView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startTransfer();
            }
        });

        balanceView.setText(amountFormat.format(app.balance));

        // Must exist before startTransfer or any callback shows it.
        progressDialog = new PreloaderDialog(getActivity());

        // The QR row's visibility follows the application's showSendMoneyQr flag.
        if (app.showSendMoneyQr) {
            qrLayout.setVisibility(View.VISIBLE);
        } else {
            qrLayout.setVisibility(View.GONE);
        }

        // A null or empty alias leaves the field as inflated.
        if(prefilledAlias != null && prefilledAlias.length() > 0){
            recipientField.setText(prefilledAlias);
        }

        // A locked alias keeps the field disabled when the view is recreated.
        recipientField.setEnabled(!aliasLocked);


        // Contact suggestions are set up last, once recipientField is bound.
        initContacts();

        return view;
    }

    /**
     * Request code 51 is the QR scan: its "walletAlias" extra becomes the recipient and locks the
     * field.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result without data or extras throws before any field changes, and the exception is
        // swallowed.
        if (requestCode == 51) {
            try{
                Bundle extras = data.getExtras();
                prefilledAlias = extras.getString("walletAlias");
                recipientField.setText(prefilledAlias);
                // Locked so that clearForm and the back button keep this recipient.
                recipientField.setEnabled(false);
                aliasLocked = true;
            }catch (Exception e){

            }
        }
    }

    /**
     * REQ_CAM is the permission request code and 51 the scan request code. The 51 must match the
     * activity-result handler and the REQ_CAM branch of the permission handler.
     */
    final private void openQrScanner() {
//camera permission
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            requestPermissions(
                    new String[]{Manifest.permission.CAMERA},
                    REQ_CAM);
        } else {
            // Opens the scanner in "send_money" mode; its result returns to onActivityResult.
            Intent intent = new Intent(getActivity(), QRScanActivity.class);
            intent.putExtra("mode", "send_money");
            startActivityForResult(intent, 51);
        }
    }

    /**
     * Request codes passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private final static int REQ_CONTACTS = 31;
    private final static int REQ_SMS_ON_START = 32;
    private final static int REQ_CAM = 50;

    /**
     * initContacts requests READ_CONTACTS under REQ_CONTACTS, so a grant there loads contacts.
     * REQ_CALL checks the permission again before dialing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // A grant restarts the transfer; an empty result array, as for an interrupted request,
            // does nothing.
            case REQ_SMS_ON_START:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startTransfer();
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    DialogUtils.showError(getActivity(), getString(R.string.sms_perm_denied));
                }
                return;
            // A grant loads contacts; a denial leaves the field without suggestions.
            case REQ_CONTACTS:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    fetchContacts();
                }
                return;
            // Repeats openQrScanner's launch once the camera permission is granted.
            case REQ_CAM:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(getActivity(), QRScanActivity.class);
                        intent.putExtra("mode", "send_money");
                        startActivityForResult(intent, 51);
                    } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        DialogUtils.showError(getActivity(), getString(R.string.camera_perm_denied_msg));
                    }
                }
                return;
            // Unlike the other cases, an empty result array here also shows the permission-denied
            // error.
            case REQ_CALL:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //proceed to make a call
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE)
                            == PackageManager.PERMISSION_GRANTED) {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:5550100"));
                        startActivity(callIntent);
                    }
                } else {
                    DialogUtils.showError(getActivity(), getString(R.string.call_perm_denied));
                }
                return;
        }
    }

    /**
     * Uses an already loaded contact list directly. Otherwise it loads contacts when READ_CONTACTS
     * is held, or requests that permission first.
     */
    private void initContacts() {

        List<FrequentAccount> accounts = app.frequentAccounts;
        if (accounts != null && accounts.size() > 0) {
            onContactsLoaded();
        } else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[]{Manifest.permission.READ_CONTACTS},
                    REQ_CONTACTS);
        } else {
            fetchContacts();
        }
    }

    /**
     * Success dialog for a customer payment. Its button clears the stored PIN and returns home
     * through HomeActivity; errors there, such as a different host activity, are ignored.
     */
    public void showResultDialog(String msg) {

        DialogUtils.showSuccessWithListener(getActivity(), msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    app.setPin("");
                    ((HomeActivity) getActivity()).showHome();
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Takes effect the next time the view is created; an existing view is not updated.
     */
    public void setPrefilledAlias(String prefilledAlias) {
        this.prefilledAlias = prefilledAlias;
    }

    /**
     * Keeps a QR-locked recipient and customerPayment (onStop runs this when the scanner opens).
     * Exceptions, e.g. from fields not yet created, are swallowed.
     */
    public void clearForm() {
        try{
            if(!aliasLocked) {
                recipientField.setText("");
            }
            greetField.setText("");
            amountField.setText("");
        }catch (Exception e){}
    }

    /**
     * Clears the previous visit's state, a QR-locked recipient included, before the tile reopens
     * this screen.
     */
    public void reset() {
        aliasLocked = false;
        prefilledAlias = "";
        clearForm();
    }

    /**
     * Must be set before startTransfer, since it changes number normalization, the endpoint and
     * the wallet check.
     */
    public void setCustomerPayment(boolean customerPayment){
        this.customerPayment = customerPayment;
    }

    /**
     * Read when the view is created (field enabled state), by clearForm, and when a customer
     * payment is sent (channel).
     */
    public void setAliasLocked(boolean aliasLocked){
        this.aliasLocked = aliasLocked;
    }
}
