/*
 * Runs a payment screen that pays an institute, a biller or a bank-account reminder from the
 * wallet balance. One of the three selections is set through setInstitute, setBiller or
 * setBankAccount, and onCreateView copies it into the form. The same selection decides the domain
 * sent with the payment and the key under which recent account numbers are kept. Tapping the pay
 * button runs startPayment: it checks the input, loads the balance (asking for a PIN if needed),
 * fetches the min/max limits for "TX_CIMP", asks for confirmation, and then submitPayment posts
 * the request, which handlePaymentResponse reports. onResume refreshes the shown balance and fades
 * the form sections in, and onPause hides them again.
 */
package lk.dialog.ewallet.fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.appevents.AppEventsLogger;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import network.http.client.core.ApiHeader;
import network.http.client.core.ApiRequest;
import network.http.client.core.ApiResponse;
import network.http.client.core.ApiTask;
import network.http.client.core.callback.ApiCallback;

import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.activities.HomeActivity;
import lk.dialog.ewallet.adapter.AccountAdapter;
import lk.dialog.ewallet.model.AccountInfo;
import lk.dialog.ewallet.model.FrequentAccount;
import lk.dialog.ewallet.model.PaymentProvider;
import lk.dialog.ewallet.model.Reminder;
import lk.dialog.ewallet.dialogs.AccountAliasDialog;
import lk.dialog.ewallet.dialogs.ConfirmationDialog;
import lk.dialog.ewallet.dialogs.PinEntryDialog;
import lk.dialog.ewallet.util.AppPreferences;
import lk.dialog.ewallet.util.BalanceLoader;
import lk.dialog.ewallet.util.DialogUtils;
import lk.dialog.ewallet.util.LimitsFetcher;
import lk.dialog.ewallet.util.PreloaderDialog;
import lk.dialog.ewallet.util.StatusMessageDb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener only so the pay button can route to startPayment through
 * onClick; the toolbar back button and the dialogs use their own anonymous listeners.
 */
public class InstitutePaymentFragment2 extends Fragment implements View.OnClickListener {

    /**
     * Application object that holds the session PIN, the cached balance and the frequent accounts.
     * It is assigned in onCreateView, so any method that reads it relies on the view having been
     * created first.
     */
    private MainApplication app;
    private AutoCompleteTextView accountNumberField;
    /**
     * The three selection fields are reset by each setter so that at most one is non-null. Every
     * branch that reads them tests them in the order institute, biller, bank account.
     */
    private PaymentProvider selectedInstitute;
    private AccountInfo selectedBiller;
    private Reminder selectedBankAccount;
    /**
     * Formats with exactly two decimals and no grouping separator, so 1234.5 becomes "1234.50" and
     * 7 becomes "7.00".
     */
    private DecimalFormat amountFormat = new DecimalFormat("0.00");
    private EditText amountField, accountTypeField;
    private TextView titleText, payButton, balanceText;
    private ProgressDialog progressDialog;
    /**
     * The amount being paid. startPayment resets it to 0.0 and then parses it from the field. The
     * insufficient-balance path may overwrite it with the whole balance, and confirmation
     * callbacks read it later, so it is shared state rather than a local.
     */
    private double amount = 0.0;
    /**
     * When checked, a successful payment offers to save the account as a frequent account, unless
     * the selection is a bank-account reminder.
     */
    private CheckBox frequentCheckBox;

    /**
     * Fills the toolbar title and icon. The back button clears the selection and the three text
     * fields, then pops this fragment off the back stack.
     */
    private void setupToolbar(RelativeLayout toolbar, String subTitle, int iconResource) {
        TextView title = (TextView) toolbar.findViewById(R.id.tvTitle);
        title.setText(subTitle);
        ImageView icon = (ImageView) toolbar.findViewById(R.id.ivImage);
        icon.setBackgroundResource(iconResource);
        RelativeLayout backButton = (RelativeLayout) toolbar.findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception while clearing is swallowed, so the popBackStack below still runs.
                try {
                    selectedInstitute = null;
                    accountNumberField.setText("");
                    amountField.setText("");
                    accountTypeField.setText("");
                } catch (Exception e) {
                }
                getFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Handles the reply to fetchBalance. It walks result.data.getSubscriberBalanceResponse.return,
     * and a status of 5 is the only value treated as success. On success the balance is shown and
     * cached in app.balance, which onCreateView displays the next time before any refresh arrives.
     */
    private void handleBalanceResponse(ApiResponse response) {
        if (response.isSuccessful()) {
            try {
                JSONObject body = new JSONObject(response.getBody());
                JSONObject result = body
                        .getJSONObject("result")
                        .getJSONObject("data")
                        .getJSONObject("getSubscriberBalanceResponse")
                        .getJSONObject("return");
                int statusCode = result.getInt("status");
                if (statusCode == 5) {
                    double balance = result.getDouble("availableAmount");
                    balanceText.setText(amountFormat.format(balance));
                    app.balance = balance;
                } else {
                    // String.valueOf(0.0) yields "0.0", not the two-decimal form that amountFormat
                    // produces.
                    balanceText.setText(String.valueOf(0.0));
                    DialogUtils.showCallError(getActivity(), statusCode);
                }
            } catch (Exception e) {
                e.printStackTrace();
                DialogUtils.showErrorWithListener(getActivity(), getString(R.string.ez_cash_service_error),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                getFragmentManager().popBackStack();
                            }
                        });
            }
        } else {
            // A 401 is handed to the application's unauthorized handler. Every other HTTP failure
            // shows the service error and pops the screen on OK.
            if (response.getStatusCode() == 401) {
                MainApplication.getInstance().handleUnauthorized(getActivity());
            } else {
                DialogUtils.showErrorWithListener(getActivity(), getString(R.string.ez_cash_service_error),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                getFragmentManager().popBackStack();
                            }
                        });
            }
        }
    }

    /**
     * Builds and sends the payment request with the current PIN. The request id is "an" followed
     * by a 15-digit timestamp (two-digit year through milliseconds), 17 characters in all.
     */
    private void submitPayment(final String accountNumber, double amount) {
        try {
            final String requestId = "an" + new SimpleDateFormat("yyMMddHHmmssSSS").format(new Date());
            ApiRequest apiRequest = new ApiRequest("https://api.wallet.example/api/v3/payments/institute", ApiRequest.HttpMethod.POST);
            apiRequest.addHeader(new ApiHeader("X-Service", "Middleware"));
            JSONObject body = new JSONObject();
            body.put("request_id", requestId);
            body.put("channel", "APP");
            body.put("account_number", accountNumber);
            // The domain uses the same priority as the selection fields. For an institute whose
            // code is "other", the domain comes from the typed account type, not from the code. If
            // nothing is selected no domain key is added, but startPayment never reaches this
            // point with an empty selection.
            if (selectedInstitute != null && selectedInstitute.getCode().equalsIgnoreCase("other")) {
                body.put("domain", accountTypeField.getText().toString());
            } else if (selectedInstitute != null) {
                body.put("domain", selectedInstitute.getCode());
            } else if (selectedBiller != null) {
                body.put("domain", selectedBiller.getCode());
            } else if (selectedBankAccount != null) {
                body.put("domain", selectedBankAccount.getProviderCode());
            }
            body.put("amount", amount);
            body.put("pin", app.getPin());
            apiRequest.setBody(body);
            // The callback captures accountNumber, so the number saved to the recent list is the
            // one actually sent, even if the field changes while the request runs.
            ApiTask task = new ApiTask(getActivity(), apiRequest, new ApiCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    handlePaymentResponse(accountNumber, response);
                }
            });
            // The preloader is shown only after the body is built. If building throws, the catch
            // just prints the trace and no dialog is left open.
            progressDialog.show();
            task.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses the preloader that submitPayment opened. On any HTTP success the account number
     * goes into the recent list before the body is parsed, so it is saved even when the status is
     * not 5 or parsing fails.
     */
    private void handlePaymentResponse(final String accountNumber, ApiResponse response) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (response.isSuccessful()) {
            saveRecentAccount(accountNumber);
            try {
                JSONObject body = new JSONObject(response.getBody());
                JSONObject result = body
                        .getJSONObject("result")
                        .getJSONObject("data")
                        .getJSONObject("submitCustomerTransactionRequestResponse")
                        .getJSONObject("return");
                int statusCode = result.getInt("status");
                // Status 5 is success. Only the account number and amount fields are cleared; the
                // account type stays. The success text is the stored message for the status, then
                // a line with the reference label and the returned reference id.
                if (statusCode == 5) {
                    String refId = result.getString("eZCashRefId");
                    accountNumberField.setText("");
                    amountField.setText("");
                    DialogUtils.showSuccessWithListener(getActivity(), StatusMessageDb.getInstance(getActivity()).getMessage(statusCode) + "\n" + getString(R.string.rn_colon) + refId,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // A bank-account reminder is never offered the
                                    // frequent-account alias dialog; it takes the plain path.
                                    if (frequentCheckBox.isChecked() && !(selectedInstitute == null && selectedBiller == null && selectedBankAccount != null)) {
                                        // Past the check the selection is an institute or a
                                        // biller, and that branch fills the alias dialog with its
                                        // name, id, type and the paid account number under
                                        // "TX_CIMP", the same transaction type used for the
                                        // limits.
                                        app.trackEvent("Institutional", "Add to frequently used");
                                        AccountAliasDialog accountAliasDialog = new AccountAliasDialog();
                                        if (selectedInstitute != null) {
                                            accountAliasDialog.setAccountDetails(getString(R.string.institutional), "TX_CIMP",
                                                    selectedInstitute.getName(), selectedInstitute.getId(), selectedInstitute.getType(), accountNumber);
                                        } else if (selectedBiller != null) {
                                            accountAliasDialog.setAccountDetails(getString(R.string.institutional), "TX_CIMP",
                                                    selectedBiller.getName(), selectedBiller.getId(), selectedBiller.getType(), accountNumber);
                                        }
                                        // When the alias dialog closes, the stored PIN is cleared
                                        // and the activity returns home. A failed cast to
                                        // HomeActivity is swallowed.
                                        accountAliasDialog.setDismissCallback(new AccountAliasDialog.DismissCallback() {
                                            @Override
                                            public void onDismissed() {
                                                try {
                                                    app.setPin("");
                                                    ((HomeActivity) getActivity()).showHome();
                                                } catch (Exception e) {
                                                }
                                            }
                                        });
                                        accountAliasDialog.show(getFragmentManager(), "AddNumberDialogFragment");
                                    } else {
                                        // Same finish as the alias path: the PIN is cleared and
                                        // the home screen is shown.
                                        try {
                                            app.setPin("");
                                            ((HomeActivity) getActivity()).showHome();
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            });
                } else {
                    // Any other status shows an error for that code. The fields are kept, so the
                    // user can retry without retyping.
                    DialogUtils.showCallError(getActivity(), statusCode);
                }
            } catch (Exception e) {
                e.printStackTrace();
                DialogUtils.showError(getActivity(), getString(R.string.unknown_error));
            }
        } else {
            // A 401 goes to the application handler, and any other HTTP failure shows the generic
            // service error.
            if (response.getStatusCode() == 401) {
                MainApplication.getInstance().handleUnauthorized(getActivity());
            } else {
                DialogUtils.showError(getActivity(), getString(R.string.ez_cash_service_error));
            }
        }
    }

    /**
     * Keeps a most-recent-first list of account numbers per selection key. Entries equal to the
     * new number, ignoring case, are dropped, the new number is put first, and at most ten are
     * written back. For example, stored ["111","222","333"] saved with "222" becomes
     * ["222","111","333"]. With ten stored and a new number, the tenth is dropped.
     */
    private void saveRecentAccount(String accountNumber) {
        AppPreferences appPreferences = new AppPreferences(getActivity());
        List<String> numbers = new ArrayList<>();
        try {
            JSONArray list = new JSONArray(appPreferences.getInstituteRecentNumbers(currentAccountKey()));
            int len = list.length();
            for (int i = 0; i < len; i++) {
                String number = list.getString(i);
                if (!number.equalsIgnoreCase(accountNumber)) {
                    numbers.add(number);
                }
            }
        } catch (JSONException e) {
        }
        try {
            numbers.add(0, accountNumber);
            JSONArray toSave = new JSONArray();
            // Only the ten most recent account numbers are kept
            for (int i = 0, len = numbers.size(); i < len; i++) {
                if (i < 10) {
                    toSave.put(numbers.get(i));
                }
            }
            // The key comes from currentAccountKey, so each institute or biller code has its own
            // list. Every "other" institute shares the single key "other".
            appPreferences.saveInstituteRecentNumber(currentAccountKey(), toSave.toString());
        } catch (Exception e) {
        }
    }

    /**
     * Without CALL_PHONE it only requests the permission with code 55. onRequestPermissionsResult
     * then places the same call once permission is granted.
     */
    private void callHelpline() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 55);
        } else {
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:5550100"));
            startActivity(intent);
        }
    }

    /**
     * Cached frequent accounts are enough to build the suggestions at once. Otherwise contacts are
     * loaded first, and READ_CONTACTS is requested with code 56 if it is missing.
     */
    private void initAccountSuggestions() {
        if (app.frequentAccounts != null && app.frequentAccounts.size() > 0) {
            populateSuggestions();
        } else {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 56);
            } else {
                loadContactSuggestions();
            }
        }
    }

    /**
     * Fades the three form containers, the pay button and the checkbox in one after another, 100
     * ms apart from 110 ms to 510 ms, each over 500 ms. The Handler is created in onResume on the
     * main thread, so the runnables touch views on that thread.
     */
    private void startEntryAnimations() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fragment may have lost its view before a delayed runnable fires, so each
                // runnable returns early instead of looking up views.
                if (getView() == null) return;
                LinearLayout animContainer = (LinearLayout) getView().findViewById(R.id.anim_container1);
                animContainer.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(500).playOn(animContainer);
            }
        }, 110);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getView() == null) return;
                LinearLayout animContainer = (LinearLayout) getView().findViewById(R.id.anim_container2);
                animContainer.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(500).playOn(animContainer);
            }
        }, 210);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getView() == null) return;
                LinearLayout animContainer = (LinearLayout) getView().findViewById(R.id.anim_container3);
                animContainer.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(500).playOn(animContainer);
            }
        }, 310);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getView() == null) return;
                TextView animContainer = (TextView) getView().findViewById(R.id.tvButton);
                animContainer.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(500).playOn(animContainer);
            }
        }, 410);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getView() == null) return;
                // The checkbox is cast to TextView, which works because CheckBox is a TextView
                // subclass; only setVisibility and the fade are needed here.
                TextView animContainer = (TextView) getView().findViewById(R.id.cbFrequently);
                animContainer.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(500).playOn(animContainer);
            }
        }, 510);
    }

    /**
     * Puts the animated views back to INVISIBLE so the next onResume fades them in from hidden.
     * INVISIBLE rather than GONE keeps their layout space, so the form does not shift while they
     * appear.
     */
    private void hideEntryViews() {
        getView().findViewById(R.id.anim_container1).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.anim_container2).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.anim_container3).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.tvButton).setVisibility(View.INVISIBLE);
        frequentCheckBox.setVisibility(View.INVISIBLE);
    }

    /**
     * Returns the code of the current selection, checked in the same order as elsewhere. For an
     * "other" institute it returns the code itself, not the typed account type, unlike the domain
     * in submitPayment. With no selection, or if a getter throws, it returns the empty string.
     */
    private String currentAccountKey() {
        String key = "";
        try {
            if (selectedInstitute != null) {
                key = selectedInstitute.getCode();
            } else if (selectedBiller != null) {
                key = selectedBiller.getCode();
            } else if (selectedBankAccount != null) {
                key = selectedBankAccount.getProviderCode();
            }
        } catch (Exception e) {
        }
        return key;
    }

    /**
     * Refreshes the displayed balance only while a session token exists. The stored PIN goes in
     * the request body, and the reply is handled by handleBalanceResponse. With an empty token the
     * saved session details are cleared instead and no request is made.
     */
    private void fetchBalance() {
        if (app.getSessionToken().length() > 0) {
            try {
                ApiRequest apiRequest = new ApiRequest("https://api.wallet.example/api/v3/customer/accounts/wallet/get-cx-balance", ApiRequest.HttpMethod.GET);
                apiRequest.addHeader(new ApiHeader("X-Service", "Middleware"));
                JSONObject body = new JSONObject();
                body.put("pin", app.getPin());
                apiRequest.setBody(body);
                ApiTask task = new ApiTask(getActivity(), apiRequest, new ApiCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        handleBalanceResponse(response);
                    }
                });
                task.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            clearSavedSession();
        }
    }

    /**
     * Builds the dropdown for the account-number field. Frequent accounts from the application
     * come first, then this key's recent numbers, each wrapped as a RECENT entry whose name is the
     * number. If the stored value is missing or invalid, only the frequent accounts are shown. A
     * new adapter replaces the old one on each call.
     */
    private void populateSuggestions() {
        AppPreferences appPreferences = new AppPreferences(getActivity());
        List<FrequentAccount> accounts = new ArrayList<>();
        try {
            JSONArray list = new JSONArray(appPreferences.getInstituteRecentNumbers(currentAccountKey()));
            int len = list.length();
            for (int i = 0; i < len; i++) {
                FrequentAccount account = new FrequentAccount(FrequentAccount.Kind.RECENT);
                account.setName(list.getString(i));
                accounts.add(account);
            }
        } catch (Exception e) {
        }
        List<FrequentAccount> finalList = new ArrayList<>();
        if (app.frequentAccounts != null && app.frequentAccounts.size() > 0) {
            finalList.addAll(app.frequentAccounts);
        }
        if (accounts.size() > 0) {
            finalList.addAll(accounts);
        }
        AccountAdapter accountAdapter = new AccountAdapter(getActivity(), finalList);
        accountNumberField.setAdapter(accountAdapter);
    }

    /**
     * With READ_CONTACTS granted, asks the application to load contacts and rebuilds the
     * suggestions when it reports them loaded. Without the permission, for example after the user
     * denied the code-56 request, the suggestions are built at once from what is cached.
     */
    private void loadContactSuggestions() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            app.loadContacts();
            app.setContactsListener(new MainApplication.ContactsListener() {
                @Override
                public void onContactsLoaded() {
                    populateSuggestions();
                }
            });
        } else {
            populateSuggestions();
        }
    }

    /**
     * Checks the input in a fixed order: a selection, the account type when the institute is
     * "other", the account number, then the amount. The first failure shows its message and stops.
     * After that the amount is parsed and the balance is loaded, and the BalanceLoader callbacks
     * drive the rest of the flow.
     */
    private void startPayment() {
        amount = 0.0;
        if (selectedInstitute == null && selectedBiller == null && selectedBankAccount == null) {
            DialogUtils.showError(getActivity(), getString(R.string.please_select_a_payment_type_to_continue));
            return;
        }
        if (selectedInstitute != null && selectedInstitute.getCode().equalsIgnoreCase("other")) {
            if (accountTypeField.getText().toString().trim().length() < 1) {
                DialogUtils.showError(getActivity(), getString(R.string.please_enter_the_account_type_to_continue));
                return;
            }
        }
        if (accountNumberField.getText().length() == 0) {
            DialogUtils.showError(getActivity(), getString(R.string.please_enter_the_account_number_to_continue));
            return;
        }
        if (amountField.getText().length() == 0) {
            DialogUtils.showError(getActivity(), getString(R.string.please_enter_the_amount_to_continue));
            return;
        }
        try {
            // For example, "12.5" parses to 12.5. Text such as "." or "abc" throws, the exception
            // is swallowed, and amount stays 0.0 while the flow continues.
            amount = Double.parseDouble(amountField.getText().toString());
        } catch (Exception e) {
        }
        progressDialog.show();
        BalanceLoader balanceLoader = new BalanceLoader(app, new BalanceLoader.BalanceCallback() {
            @Override
            public void onPinMissing() {
                // The preloader shown before the balance load is closed before the PIN dialog
                // opens. The dialog is added as a child fragment of this one.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                PinEntryDialog pinEntryDialog = new PinEntryDialog();
                pinEntryDialog.setListener(new PinEntryDialog.PinEntryListener() {
                    @Override
                    public void onSuccess() {
                        // After a successful PIN entry the whole of startPayment runs again, so
                        // the input is checked and the amount parsed again from the current
                        // fields.
                        startPayment();
                    }

                    @Override
                    public void onError(int statusCode, String message) {
                        // These status codes offer a call to the helpline
                        if (statusCode == 35 || statusCode == 11) {
                            DialogUtils.showCallErrorWithAction(getActivity(), statusCode, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    callHelpline();
                                }
                            });
                        } else {
                            // Any other PIN error shows the code and the server message without a
                            // call option.
                            DialogUtils.showErrorForCode(getActivity(), statusCode, message);
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                pinEntryDialog.show(getChildFragmentManager(), "PinEntryDialogFragment");
            }

            @Override
            public void onBalance(final double balance) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (balance > amount) {
                    progressDialog.show();
                    // The limits for "TX_CIMP" are inclusive. With min 10 and max 100000, an
                    // amount of 10 passes, while 9.99 shows the min/max message as "10.00" and
                    // "100000.00".
                    LimitsFetcher limitsFetcher = new LimitsFetcher(app, new LimitsFetcher.LimitsCallback() {
                        @Override
                        public void onLimits(double min, double max) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            if (amount >= min && amount <= max) {
                                ConfirmationDialog confirmationDialog = new ConfirmationDialog();
                                String message = "";
                                // The confirmation names the selection, shows the amount in two
                                // decimals and quotes the account-number field as it reads at that
                                // moment.
                                if (selectedInstitute != null) {
                                    message = String.format(getString(R.string.confirmation_msg_institutional),
                                            selectedInstitute.getName(), new DecimalFormat("0.00").format(amount), accountNumberField.getText().toString());
                                } else if (selectedBiller != null) {
                                    message = String.format(getString(R.string.confirmation_msg_institutional),
                                            selectedBiller.getName(), new DecimalFormat("0.00").format(amount), accountNumberField.getText().toString());
                                } else if (selectedBankAccount != null) {
                                    message = String.format(getString(R.string.confirmation_msg_institutional),
                                            selectedBankAccount.getAccountName(), new DecimalFormat("0.00").format(amount), accountNumberField.getText().toString());
                                }
                                confirmationDialog.setMessage(message);
                                confirmationDialog.setListener(new ConfirmationDialog.ConfirmationListener() {
                                    @Override
                                    public void onCancel() {
                                    }

                                    @Override
                                    public void onConfirm() {
                                        // The account number is read from the field again at
                                        // confirm time, so an edit made while the dialog was open
                                        // is what gets sent.
                                        submitPayment(accountNumberField.getText().toString(), amount);
                                    }
                                });
                                confirmationDialog.show(getFragmentManager(), "ConfirmationDialogFragment");
                            } else {
                                DialogUtils.showError(getActivity(), String.format(getString(R.string.min_max_message), amountFormat.format(min), amountFormat.format(max)));
                            }
                        }

                        @Override
                        public void onError(int statusCode, String message) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            DialogUtils.showErrorForCode(getActivity(), statusCode, message);
                        }
                    });
                    limitsFetcher.fetchLimits("TX_CIMP");
                } else {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // A zero balance is a plain error with no offer to pay a partial amount.
                    if (balance == 0.0) {
                        DialogUtils.showError(getActivity(), getString(R.string.insufficient_balance));
                    } else {
                        // A non-zero balance that does not exceed the amount leads to an offer to
                        // pay the whole balance instead.
                        ConfirmationDialog confirmationDialog = new ConfirmationDialog();
                        confirmationDialog.setMessage(getString(R.string.insufficient_balance_confirmation));
                        confirmationDialog.setOkText(getString(R.string.confirm));
                        confirmationDialog.setListener(new ConfirmationDialog.ConfirmationListener() {
                            @Override
                            public void onCancel() {
                            }

                            @Override
                            public void onConfirm() {
                                // Pay the whole available balance instead
                                amount = balance;
                                // This path repeats the limits check and confirmation using the
                                // balance as the amount. For example, a balance of 80 against a
                                // typed amount of 120 submits 80 if 80 lies within the limits.
                                // Unlike the first path, it also logs Cancel and Proceed events.
                                progressDialog.show();
                                LimitsFetcher limitsFetcher = new LimitsFetcher(app, new LimitsFetcher.LimitsCallback() {
                                    @Override
                                    public void onLimits(double min, double max) {
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                        }
                                        if (amount >= min && amount <= max) {
                                            ConfirmationDialog confirmationDialog = new ConfirmationDialog();
                                            String message = "";
                                            if (selectedInstitute != null) {
                                                message = String.format(getString(R.string.confirmation_msg_institutional),
                                                        selectedInstitute.getName(), new DecimalFormat("0.00").format(amount), accountNumberField.getText().toString());
                                            } else if (selectedBiller != null) {
                                                message = String.format(getString(R.string.confirmation_msg_institutional),
                                                        selectedBiller.getName(), new DecimalFormat("0.00").format(amount), accountNumberField.getText().toString());
                                            } else if (selectedBankAccount != null) {
                                                message = String.format(getString(R.string.confirmation_msg_institutional),
                                                        selectedBankAccount.getAccountName(), new DecimalFormat("0.00").format(amount), accountNumberField.getText().toString());
                                            }
                                            confirmationDialog.setMessage(message);
                                            confirmationDialog.setListener(new ConfirmationDialog.ConfirmationListener() {
                                                @Override
                                                public void onCancel() {
                                                    app.trackEvent("Institutional", "Pay", "Cancel");
                                                }

                                                @Override
                                                public void onConfirm() {
                                                    app.trackEvent("Institutional", "Pay", "Proceed");
                                                    submitPayment(accountNumberField.getText().toString(), amount);
                                                }
                                            });
                                            confirmationDialog.show(getFragmentManager(), "ConfirmationDialogFragment");
                                        } else {
                                            DialogUtils.showError(getActivity(), String.format(getString(R.string.min_max_message), amountFormat.format(min), amountFormat.format(max)));
                                        }
                                    }

                                    @Override
                                    public void onError(int statusCode, String message) {
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                        }
                                        DialogUtils.showErrorForCode(getActivity(), statusCode, message);
                                    }
                                });
                                limitsFetcher.fetchLimits("TX_CIMP");
                            }
                        });
                        confirmationDialog.show(getFragmentManager(), "ConfirmationDialogFragment");
                    }
                }
            }

            @Override
            public void onError(int statusCode, String message) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                DialogUtils.showErrorForCode(getActivity(), statusCode, message);
            }
        });
        // The callbacks are attached before the fetch starts, so every outcome of the load reaches
        // one of them.
        balanceLoader.fetchBalance();
    }

    /**
     * Clears the stored PIN and blanks the saved referrer and phone number. fetchBalance calls it
     * when there is no session token.
     */
    private void clearSavedSession() {
        AppPreferences appPreferences = new AppPreferences(getActivity());
        app.setPin("");
        appPreferences.setReferrer("");
        appPreferences.setPhoneNumber("");
    }

    @Override
    public void onPause() {
        super.onPause();
        hideEntryViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        startEntryAnimations();
        fetchBalance();
        AppEventsLogger.newLogger(getActivity()).logEvent(InstitutePaymentFragment2.class.getSimpleName());
        MainApplication.getInstance().trackScreen(InstitutePaymentFragment2.class.getSimpleName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pay_institute, container, false);
        setupToolbar((RelativeLayout) view.findViewById(R.id.toolbar), getString(R.string.institute_payment), R.drawable.ic_institute_bar);
        app = (MainApplication) getActivity().getApplication();
        progressDialog = new PreloaderDialog(getActivity());
        accountNumberField = (AutoCompleteTextView) view.findViewById(R.id.editTextAccountNumber);
        amountField = (EditText) view.findViewById(R.id.editTextAmount);
        accountTypeField = (EditText) view.findViewById(R.id.etAccountType);
        payButton = (TextView) view.findViewById(R.id.tvButton);
        titleText = (TextView) view.findViewById(R.id.title);
        frequentCheckBox = (CheckBox) view.findViewById(R.id.cbFrequently);
        titleText.setText(getString(R.string.institute));
        payButton.setOnClickListener(this);
        balanceText = (TextView) view.findViewById(R.id.tvBalance);
        if (selectedInstitute != null) {
            accountNumberField.setText("");
            amountField.setText("");
            // An "other" institute starts with empty fields and an enabled account-type field, so
            // the user types the domain that submitPayment sends.
            if (selectedInstitute.getCode().equalsIgnoreCase("other")) {
                app.trackEvent("Institutional", "Other");
                accountTypeField.setText("");
                accountTypeField.setEnabled(true);
            } else {
                accountTypeField.setText(selectedInstitute.getName());
            }
        } else if (selectedBiller != null) {
            accountTypeField.setText(selectedBiller.getName());
            // A biller brings its own account number and a reminder brings both its number and
            // amount, so the user can often pay without typing. A selected institute instead
            // clears both fields.
            accountNumberField.setText(selectedBiller.getAccountNumber());
            amountField.setText("");
        } else if (selectedBankAccount != null) {
            accountTypeField.setText(selectedBankAccount.getAccountName());
            accountNumberField.setText(selectedBankAccount.getAccountNumber());
            amountField.setText(amountFormat.format(selectedBankAccount.getAmount()));
        }
        balanceText.setText(amountFormat.format(app.balance));
        initAccountSuggestions();
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Call permission
            case 55:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE)
                            == PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse("tel:5550100"));
                        startActivity(intent);
                    }
                } else {
                    DialogUtils.showError(getActivity(), getString(R.string.call_perm_denied));
                }
                break;
            // Contacts permission
            case 56:
                loadContactSuggestions();
                break;
        }
    }

    /**
     * Each of the three setters clears the other two selections, so only the latest one counts.
     * Only onCreateView copies the selection into the fields, so a setter should be called before
     * the view is created.
     */
    public void setInstitute(PaymentProvider paymentProvider) {
        selectedInstitute = paymentProvider;
        selectedBiller = null;
        selectedBankAccount = null;
    }

    public void setBiller(AccountInfo accountInfo) {
        selectedBiller = accountInfo;
        selectedInstitute = null;
        selectedBankAccount = null;
    }

    public void setBankAccount(Reminder reminder) {
        selectedBankAccount = reminder;
        selectedInstitute = null;
        selectedBiller = null;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tvButton) {
            startPayment();
        }
    }
}
