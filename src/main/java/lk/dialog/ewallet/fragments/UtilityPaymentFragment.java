/*
 * Runs a utility bill payment screen. onCreateView prefills the fields from whichever selection a
 * setter stored and builds the account suggestions, and onResume fetches the balance and fades the
 * views in. The submit button leads through several steps in order: it validates the input, gets
 * the balance through BalanceLoader (or asks for a PIN first), checks the limits for TX_CUBP,
 * shows a confirmation and then posts the payment. Most steps read the shared selection fields,
 * preferring biller, then subscriber, then savedAccount, and one progressDialog is shown before
 * each network step and dismissed in its callback. A successful payment stores the account in a
 * per-code recent list and returns home, and two provider codes also offer the bill by SMS.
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

import network.http.client.core.ApiHeader;
import network.http.client.core.ApiRequest;
import network.http.client.core.ApiResponse;
import network.http.client.core.ApiTask;
import network.http.client.core.callback.ApiCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for its own submit and bill-info buttons. One of the three setters
 * should run before the view is created, because onCreateView reads the selection to prefill the
 * fields and the toolbar flow depends on it.
 */
public class UtilityPaymentFragment extends Fragment implements View.OnClickListener {

    /**
     * Taken from the activity's application in onCreateView, and holds state shared with other
     * screens: the cached balance, the PIN, the pending action and the frequent accounts.
     */
    private MainApplication app;
    private AutoCompleteTextView accountField;
    private EditText amountField, accountTypeField;
    private TextView submitButton;

    /**
     * Created in onCreateView as a PreloaderDialog, so it exists before onResume or any click can
     * start a network step that shows it.
     */
    private ProgressDialog progressDialog;

    /**
     * After any setter runs, at most one of these three is non-null, because each setter clears
     * the other two. Every reader checks them in the order biller, subscriber, savedAccount.
     */
    private PaymentProvider biller;
    private AccountInfo subscriber;
    private Reminder savedAccount;
    private CheckBox frequentlyCheckBox;

    private TextView balanceText, billInfoButton;

    /**
     * Always two decimals with no grouping, for example 1234.5 becomes "1234.50" and 0 becomes
     * "0.00".
     */
    private DecimalFormat amountFormat = new DecimalFormat("0.00");

    /**
     * Reset to 0 at the start of each submit and then parsed from the amount field. The
     * insufficient-balance path overwrites it with the balance, and the confirm callbacks read it
     * only when they fire, so it holds the amount actually sent.
     */
    private double selectedAmount = 0;
    /**
     * Sets the toolbar title and icon and wires its back area. This runs in onCreateView before
     * app and the fields are assigned, which works because the back listener reads the fields only
     * when it is clicked.
     */
    private void setupToolbar(RelativeLayout toolbar, String title, int icon) {
        TextView heading = (TextView) toolbar.findViewById(R.id.tvTitle);
        heading.setText(title);
        ImageView image = (ImageView) toolbar.findViewById(R.id.ivImage);
        image.setBackgroundResource(icon);

        RelativeLayout backButton = (RelativeLayout) toolbar.findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the selection and the fields before popBackStack(). Any exception here is
                // ignored so that call still runs.
                try {
                    biller = null;
                    accountField.setText("");
                    amountField.setText("");
                    accountTypeField.setText("");
                } catch (Exception e) {

                }

                getFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Reads the nested result.data.getSubscriberBalanceResponse.return object. Status 5 shows
     * availableAmount and caches it in app.balance, which onCreateView shows first next time. Any
     * other status shows zero and the error for that status. A JSON error or a non-401 HTTP
     * failure shows a service error whose OK button pops this screen, and a 401 goes to the
     * application's unauthorized handling.
     */
    private void handleBalanceResponse(ApiResponse response) {
        if (response.isSuccessful()) {
            try {
                JSONObject jsonBody = new JSONObject(response.getBody());
                JSONObject data = jsonBody.getJSONObject("result").getJSONObject("data").getJSONObject("getSubscriberBalanceResponse").getJSONObject("return");

                int status = data.getInt("status");
                if (status == 5) {
                    double balance = data.getDouble("availableAmount");
                    balanceText.setText(amountFormat.format(balance));
                    app.balance = balance;

                } else {
                    // String.valueOf(0d) gives "0.0", which differs from the two-decimal text
                    // shown on status 5.
                    balanceText.setText(String.valueOf(0d));

                    DialogUtils.showCallError(getActivity(), status);
                }
            } catch (Exception e) {
                e.printStackTrace();
                DialogUtils.showErrorWithListener(getActivity(), getString(R.string.ez_cash_service_error), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        getFragmentManager().popBackStack();
                    }
                });
            }
        } else {
            if (response.getStatusCode() == 401) {
                MainApplication.getInstance().handleUnauthorized(getActivity());
            } else {
                DialogUtils.showErrorWithListener(getActivity(), getString(R.string.ez_cash_service_error), new DialogInterface.OnClickListener() {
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
     * Builds the JSON body and posts it. The account is passed through to the callback so the
     * success path can store it in the recent list.
     */
    private void submitUtilityPayment(final String account, double amount) {
        try {
            // The request id is a fixed prefix followed by a 15-digit timestamp in yyMMddHHmmssSSS
            // form, down to the millisecond.
            String requestId = "an" + new SimpleDateFormat("yyMMddHHmmssSSS").format(new Date());
            String url = "https://wallet.example/api/v3/payments/utility";
            ApiRequest request = new ApiRequest(url, ApiRequest.HttpMethod.POST);
            request.addHeader(new ApiHeader("X-Service", "Middleware"));

            JSONObject jsonBody = new JSONObject();
            jsonBody.put("request_id", requestId);
            jsonBody.put("channel", "APP");
            jsonBody.put("account_number", account);
            // The domain comes from the first non-null selection. With none set, no domain key is
            // sent, but submitPayment stops that case before any confirmation can reach here.
            if (biller != null) {
                jsonBody.put("domain", biller.getCode());
            } else if (subscriber != null) {
                jsonBody.put("domain", subscriber.getCode());
            } else if (savedAccount != null) {
                jsonBody.put("domain", savedAccount.getCode());
            }
            jsonBody.put("amount", amount);
            // submitPayment reaches this call only after BalanceLoader reported a balance instead
            // of onPinMissing.
            jsonBody.put("pin", app.getPin());

            request.setBody(jsonBody);

            ApiTask task = new ApiTask(getActivity(), request, new ApiCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    handlePaymentResponse(account, response);
                }
            });
            // Shown only after the request is fully built, so an exception while building is
            // printed and no dialog is left open. handlePaymentResponse dismisses it first thing.
            progressDialog.show();
            task.execute();
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Any successful HTTP response saves the account to the recent list before the body is read,
     * so the account is stored whatever status the body carries.
     */
    private void handlePaymentResponse(final String account, ApiResponse response) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (response.isSuccessful()) {
            saveRecentAccount(account);
            try {
                JSONObject jsonBody = new JSONObject(response.getBody());
                // The status and the reference id sit in the nested
                // result.data.submitCustomerTransactionRequestResponse.return object, and a
                // missing level throws into the catch below.
                JSONObject data = jsonBody.getJSONObject("result").getJSONObject("data").getJSONObject("submitCustomerTransactionRequestResponse").getJSONObject("return");

                int statusCode = data.getInt("status");
                // On status 5 the account and amount fields are cleared but accountTypeField keeps
                // the provider name. The message joins the stored text for status 5 with the
                // reference id.
                if (statusCode == 5) {
                    final String refId = data.getString("eZCashRefId");
                    accountField.setText("");
                    amountField.setText("");

                    final StatusMessageDb statusMessageDb = StatusMessageDb.getInstance(getActivity());
                    // The choice between the alias dialog and going straight home is made when
                    // this success dialog is clicked, so it reads the check box as it is at that
                    // moment.
                    DialogUtils.showSuccessWithListener(getActivity(), statusMessageDb.getMessage(5) + "\n" + getString(R.string.rn_colon) + refId, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // With the box checked and a saved account selected, no alias dialog
                            // is offered and the plain path below runs.
                            if (frequentlyCheckBox.isChecked() && (biller != null || subscriber != null || savedAccount == null)) {
                                    // The alias dialog gets the screen title, the code TX_CUBP
                                    // (the same one passed to fetchLimits), and the provider's
                                    // name, icon and category together with the paid account.
                                    AccountAliasDialog newFragment = new AccountAliasDialog();
                                    if (biller != null) {
                                        newFragment.setAccountDetails(getString(R.string.utility_payment), "TX_CUBP", biller.getName(), biller.getIcon(), biller.getCategory(), account);
                                    } else if (subscriber != null) {
                                        newFragment.setAccountDetails(getString(R.string.utility_payment), "TX_CUBP", subscriber.getName(), subscriber.getIcon(), subscriber.getCategory(), account);
                                    }

                                    // Dismissing the alias dialog ends the same way as the plain
                                    // branch below: it clears the pending action and shows home.
                                    // If the activity is not a HomeActivity, the cast throws and
                                    // the exception is ignored.
                                    newFragment.setDismissCallback(new AccountAliasDialog.DismissCallback() {
                                        @Override
                                        public void onDismissed() {
                                            try {
                                                app.setPendingAction("");
                                                ((HomeActivity) getActivity()).showHome();
                                            } catch (Exception e) {

                                            }
                                        }
                                    });

                                    newFragment.show(getFragmentManager(), "AddNumberDialogFragment");
                            } else {
                                try {
                                    app.setPendingAction("");
                                    ((HomeActivity) getActivity()).showHome();
                                } catch (Exception e) {

                                }
                            }
                        }
                    });
                } else {
                    // Any status other than 5 shows the error for that status, and the fields are
                    // left as entered so the user can retry.
                    DialogUtils.showCallError(getActivity(), statusCode);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Reached when the body is not the expected JSON or a key is missing.
                DialogUtils.showError(getActivity(), getString(R.string.unknown_error));
            }
        } else {
            // A 401 leaves error handling to the application, and any other HTTP failure shows a
            // service error without closing the screen.
            if (response.getStatusCode() == 401) {
                MainApplication.getInstance().handleUnauthorized(getActivity());
            } else {
                DialogUtils.showError(getActivity(), getString(R.string.ez_cash_service_error));
            }
        }
    }

    /**
     * Keeps, per provider code, a JSON array of account numbers in preferences, newest first,
     * without duplicates ignoring case, and at most ten entries long.
     */
    private void saveRecentAccount(String account) {
        AppPreferences prefs = new AppPreferences(getActivity());
        List<String> accounts = new ArrayList<>();

        try {
            // A JSONException while reading, such as stored text that is not a JSON array, leaves
            // the list empty, so the new account starts a fresh array.
            JSONArray storedAccounts = new JSONArray(prefs.getUtilityRecentNumbers(getSelectedCode()));
            for (int i = 0, count = storedAccounts.length(); i < count; i++) {
                String storedAccount = storedAccounts.getString(i);
                // Drops every stored copy equal to the new account ignoring case, so moving it to
                // the front does not leave a duplicate behind.
                if (!storedAccount.equalsIgnoreCase(account)) {
                    accounts.add(storedAccount);
                }
            }
        } catch (JSONException e) {
            //silent
        }

        try {
            accounts.add(0, account);

            // keep only the 10 most recent accounts
            JSONArray jsonArray = new JSONArray();
            // Worked example: with ten stored A through J, paying E gives E,A,B,C,D,F,G,H,I,J,
            // still ten. Paying a new K gives K,A through I, and J falls off.
            for (int i = 0, count = accounts.size(); i < count; i++) {
                if (i < 10) {
                    jsonArray.put(accounts.get(i));
                }
            }

            // Keyed by getSelectedCode, so each provider code keeps its own recent list, and
            // populateRecentAccounts reads back the same key.
            prefs.saveUtilityRecentNumber(getSelectedCode(), jsonArray.toString());
        } catch (Exception e) {
            //silent
        }
    }

    /**
     * Hiding the views here lets the next onResume fade them in again from invisible.
     */
    @Override
    public void onPause() {
        super.onPause();
        hideAnimatedViews();
    }

    @Override
    public void onResume() {
        super.onResume();

        // animateEntrance, fetchBalance and the two screen-tracking calls run here on every call
        // to onResume(), not just once.
        animateEntrance();

        // Refreshes the balance every time the screen returns. A failure can show a dialog whose
        // button pops this screen.
        fetchBalance();

        AppEventsLogger.newLogger(getActivity()).logEvent(UtilityPaymentFragment.class.getSimpleName());
        MainApplication.getInstance().trackScreen(UtilityPaymentFragment.class.getSimpleName());
    }

    /**
     * Without CALL_PHONE it requests the permission with code 55, and onRequestPermissionsResult
     * places the call if the permission is granted. When the permission is already held it calls
     * at once through ACTION_CALL.
     */
    private void dialCustomerCare() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 55);
        } else {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:5555"));
            startActivity(callIntent);
        }
    }

    /**
     * Each request code belongs to one caller: 55 to dialCustomerCare, 56 to the bill-info click,
     * and 57 to initRecentList. Any other code is ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 55:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The permission is checked again right before ACTION_CALL, which starts only
                    // while CALL_PHONE is held.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:5555"));
                        startActivity(callIntent);
                    }
                } else {
                    DialogUtils.showError(getActivity(), getString(R.string.call_perm_denied));
                }

                break;
            case 56:
                // If the user denies SEND_SMS, no confirmation appears and no message is sent.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    confirmSmsBilling();
                } else {
                    DialogUtils.showError(getActivity(), getString(R.string.sms_perm_denied));
                }

                return;
            case 57:
                // Suggestions load whether or not contacts were granted, because
                // loadContactsAndPopulate falls back to building the list without contacts.
                loadContactsAndPopulate();

                break;
        }
    }

    /**
     * Uses app.frequentAccounts straight away if it is already filled. Otherwise it loads contacts
     * first, asking for READ_CONTACTS if needed and carrying on in onRequestPermissionsResult
     * under code 57.
     */
    private void initRecentList() {
        if (app.frequentAccounts == null || app.frequentAccounts.size() <= 0) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 57);

                return;
            }

            loadContactsAndPopulate();
        } else {
            populateRecentAccounts();
        }
    }

    /**
     * Sends the bill-info SMS only when the user confirms; cancelling does nothing.
     */
    private void confirmSmsBilling() {
        ConfirmationDialog newFragment = new ConfirmationDialog();
        newFragment.setMessage(getString(R.string.sms_confirmation));
        newFragment.setListener(new ConfirmationDialog.ConfirmationListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onConfirm() {
                sendBillInfoSms();
            }
        });
        newFragment.show(getFragmentManager(), "ConfirmationDialogFragment");
    }

    /**
     * Fades the three containers in at 110, 210 and 310 ms, then the button and the check box
     * together at 410 ms. Each runnable does nothing if the view is gone by the time it runs.
     */
    private void animateEntrance() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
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

        try {
            // The provider code is worked out the same way as in getSelectedCode. An exception
            // anywhere in this block is ignored, leaving the button's visibility as it was.
            String provider = "";
            if (biller != null) {
                provider = biller.getCode();
            } else if (subscriber != null) {
                provider = subscriber.getCode();
            } else if (savedAccount != null) {
                provider = savedAccount.getCode();
            }

            // The bill-info button is removed unless the code is CEB or LECO, case-insensitive. An
            // empty code, when nothing is selected, also removes it.
            // For CEB and LECO it shows, also after onPause hid it.
            if (!provider.equalsIgnoreCase("CEB") && !provider.equalsIgnoreCase("LECO")) {
                getView().findViewById(R.id.btBillInfo).setVisibility(View.GONE);
            } else {
                getView().findViewById(R.id.btBillInfo).setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            //silent
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getView() == null) return;
                TextView animButton = (TextView) getView().findViewById(R.id.tvButton);
                animButton.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(500).playOn(animButton);
            }
        }, 410);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getView() == null) return;
                // cbFrequently is cast to TextView, which works because CheckBox is a subclass of
                // TextView.
                TextView animCheckBox = (TextView) getView().findViewById(R.id.cbFrequently);
                animCheckBox.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(500).playOn(animCheckBox);
            }
        }, 410);
    }

    /**
     * INVISIBLE keeps each view's layout space, so the layout does not jump when animateEntrance
     * turns the views VISIBLE again. btBillInfo is hidden here too, and animateEntrance decides
     * whether it comes back.
     */
    private void hideAnimatedViews() {
        getView().findViewById(R.id.anim_container1).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.anim_container2).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.anim_container3).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.btBillInfo).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.tvButton).setVisibility(View.INVISIBLE);
        frequentlyCheckBox.setVisibility(View.INVISIBLE);
    }

    /**
     * Returns the code of the first non-null selection, or an empty string when none is set. The
     * result serves as the recent-list preference key and picks the SMS target.
     */
    private String getSelectedCode() {
        String selectedCode = "";
        try {
            if (biller != null) {
                selectedCode = biller.getCode();
            } else if (subscriber != null) {
                selectedCode = subscriber.getCode();
            } else if (savedAccount != null) {
                selectedCode = savedAccount.getCode();
            }
        } catch (Exception e) {
            //silent
        }

        return selectedCode;
    }

    /**
     * An empty session token skips the balance call and clears the PIN and the saved phone number
     * and push token instead.
     */
    private void fetchBalance() {
        // An empty session token sends no request, so balanceText keeps the cached app.balance set
        // in onCreateView.
        if (app.getSessionToken().length() > 0) {
            try {
                String url = "https://wallet.example/api/v3/customer/accounts/wallet/get-cx-balance";

                ApiRequest request = new ApiRequest(url, ApiRequest.HttpMethod.GET);
                request.addHeader(new ApiHeader("X-Service", "Middleware"));

                ApiTask task = new ApiTask(getActivity(), request, new ApiCallback() {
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
            clearSession();
        }
    }

    /**
     * Builds the autocomplete list from the frequent accounts first, then this code's recent
     * numbers in stored order, newest first. Stored text that cannot be read leaves only the
     * frequent accounts, and with neither list the adapter gets an empty one.
     */
    private void populateRecentAccounts() {
        AppPreferences prefs = new AppPreferences(getActivity());
        List<FrequentAccount> recentAccounts = new ArrayList<FrequentAccount>();
        try {
            JSONArray storedAccounts = new JSONArray(prefs.getUtilityRecentNumbers(getSelectedCode()));
            for (int i = 0, count = storedAccounts.length(); i < count; i++) {
                FrequentAccount account = new FrequentAccount(FrequentAccount.Kind.RECENT);
                account.setNumber(storedAccounts.getString(i));

                recentAccounts.add(account);
            }
        } catch (Exception e) {
            //silent
        }

        List<FrequentAccount> suggestions = new ArrayList<FrequentAccount>();
        if (app.frequentAccounts != null && app.frequentAccounts.size() > 0) {
            suggestions.addAll(app.frequentAccounts);
        }
        if (recentAccounts.size() > 0) {
            suggestions.addAll(recentAccounts);
        }

        AccountAdapter adapter = new AccountAdapter(getActivity(), suggestions);
        accountField.setAdapter(adapter);
    }

    /**
     * The listener is registered right after loadContacts, and populateRecentAccounts runs when
     * the application calls it back. Without contacts permission the list is built straight away
     * from frequent and recent accounts.
     */
    private void loadContactsAndPopulate() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            app.loadContacts();
            app.setContactsListener(new MainApplication.ContactsListener() {
                @Override
                public void onContactsLoaded() {
                    populateRecentAccounts();
                }
            });
        } else {
            populateRecentAccounts();
        }
    }


    /**
     * Checks the selection, then the account, then the amount, showing one error and stopping at
     * the first that fails. It then asks BalanceLoader for the balance. A missing PIN opens
     * PinEntryDialog, and that dialog's success runs this method again from the start.
     */
    private void submitPayment() {
        selectedAmount = 0;

        if (biller == null && subscriber == null && savedAccount == null) {
            DialogUtils.showError(getActivity(), getString(R.string.please_select_a_payment_type_to_continue));

            return;
        }

        if (accountField.getText().length() == 0) {
            DialogUtils.showError(getActivity(), getString(R.string.please_enter_the_account_number_to_continue));

            return;
        } else if (amountField.getText().length() == 0) {
            DialogUtils.showError(getActivity(), getString(R.string.please_enter_the_amount_to_continue));

            return;
        }

        try {
            // An amount that cannot be parsed is ignored here, leaving selectedAmount at 0, and
            // the flow continues with that value.
            selectedAmount = Double.parseDouble(amountField.getText().toString());
        } catch (Exception e) {

        }

        // Shown before the balance fetch, and every BalanceLoader callback dismisses it before
        // doing anything else.
        progressDialog.show();
        new BalanceLoader(app, new BalanceLoader.BalanceCallback() {
            @Override
            public void onPinMissing() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                PinEntryDialog pinEntryDialog = new PinEntryDialog();
                pinEntryDialog.setListener(new PinEntryDialog.PinEntryListener() {
                    @Override
                    public void onSuccess() {
                        // Running the method again re-reads both fields, so any edit made while
                        // the PIN dialog was open is used.
                        submitPayment();
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(int statusCode, String message) {
                        // Statuses 35 and 11 get a dialog whose action calls customer care. Others
                        // show the status with its message.
                        if (statusCode == 35 || statusCode == 11) {
                            DialogUtils.showCallErrorWithAction(getActivity(), statusCode, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialCustomerCare();
                                }
                            });
                        } else {
                            DialogUtils.showErrorForCode(getActivity(), statusCode, message);
                        }
                    }
                });
                pinEntryDialog.show(getFragmentManager(), "PinEntryDialogFragment");
            }

            @Override
            public void onBalance(final double balance) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                // The comparison is strict: a balance of 500 against an amount of 500 goes to the
                // else branch, which offers to pay the 500 balance.
                if (balance > selectedAmount) {
                    progressDialog.show();
                    new LimitsFetcher(app, new LimitsFetcher.LimitsCallback() {
                        @Override
                        public void onLimits(double min, double max) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }

                            // Both limits are inclusive: with min 10 and max 50000, amounts of 10
                            // and 50000 pass, while 9.99 shows the min/max message.
                            if (selectedAmount >= min && selectedAmount <= max) {

                                ConfirmationDialog newFragment = new ConfirmationDialog();
                                String message = "";
                                if (biller != null) {
                                    message = String.format(getString(R.string.confirmation_msg_utility), biller.getName(), new DecimalFormat("0.00").format(selectedAmount), accountField.getText().toString());
                                    // Only these three codes add the service-charge line, compared
                                    // ignoring case. The insufficient-balance path below never
                                    // adds it.
                                    if (biller.getCode().equalsIgnoreCase("NWSDB") || biller.getCode().equalsIgnoreCase("CEB") || biller.getCode().equalsIgnoreCase("LECO")) {
                                        message += "\n" + getString(R.string.service_charges_applicable);
                                    }
                                } else if (subscriber != null) {
                                    message = String.format(getString(R.string.confirmation_msg_utility), subscriber.getName(), new DecimalFormat("0.00").format(selectedAmount), accountField.getText().toString());
                                    if (subscriber.getCode().equalsIgnoreCase("NWSDB") || subscriber.getCode().equalsIgnoreCase("CEB") || subscriber.getCode().equalsIgnoreCase("LECO")) {
                                        message += "\n" + getString(R.string.service_charges_applicable);
                                    }
                                } else if (savedAccount != null) {
                                    message = String.format(getString(R.string.confirmation_msg_utility), savedAccount.getName(), new DecimalFormat("0.00").format(selectedAmount), accountField.getText().toString());
                                    if (savedAccount.getCode().equalsIgnoreCase("NWSDB") || savedAccount.getCode().equalsIgnoreCase("CEB") || savedAccount.getCode().equalsIgnoreCase("LECO")) {
                                        message += "\n" + getString(R.string.service_charges_applicable);
                                    }
                                }

                                newFragment.setMessage(message);
                                newFragment.setListener(new ConfirmationDialog.ConfirmationListener() {
                                    @Override
                                    public void onCancel() {

                                    }

                                    @Override
                                    public void onConfirm() {
                                        // The account field is read when the user confirms, so the
                                        // number sent is whatever the field holds at that moment.
                                        submitUtilityPayment(accountField.getText().toString(), selectedAmount);
                                    }
                                });
                                newFragment.show(getFragmentManager(), "ConfirmationDialogFragment");
                            } else {
                                DialogUtils.showError(getActivity(), String.format(getString(R.string.min_max_message), amountFormat.format(min), amountFormat.format(max)));
                            }
                        }

                        @Override
                        public void onError(int code, String message) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }

                            DialogUtils.showErrorForCode(getActivity(), code, message);
                        }
                    }).fetchLimits("TX_CUBP");
                } else {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    // A zero balance stops with an error. Any positive balance that is not above
                    // the amount leads to the offer below.
                    if (balance == 0) {
                        DialogUtils.showError(getActivity(), getString(R.string.insufficient_balance));
                        return;
                    }

                    // offer to pay the available balance instead
                    ConfirmationDialog newFragment = new ConfirmationDialog();
                    newFragment.setMessage(getString(R.string.insufficient_balance_confirmation));
                    newFragment.setOkText(getString(R.string.confirm));
                    newFragment.setListener(new ConfirmationDialog.ConfirmationListener() {
                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onConfirm() {
                            // Setting selectedAmount to the balance first means both the limit
                            // check and the payment use the balance. For example, an amount of 800
                            // with a balance of 650 sends 650.
                            selectedAmount = balance;
                            progressDialog.show();
                            new LimitsFetcher(app, new LimitsFetcher.LimitsCallback() {
                                @Override
                                public void onLimits(double min, double max) {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }

                                    if (selectedAmount >= min && selectedAmount <= max) {

                                        ConfirmationDialog newFragment = new ConfirmationDialog();

                                        // Unlike the first confirmation path, this message gets no
                                        // service-charge line for any code.
                                        String message = "";
                                        if (biller != null) {
                                            message = String.format(getString(R.string.confirmation_msg_utility), biller.getName(), new DecimalFormat("0.00").format(selectedAmount), accountField.getText().toString());
                                        } else if (subscriber != null) {
                                            message = String.format(getString(R.string.confirmation_msg_utility), subscriber.getName(), new DecimalFormat("0.00").format(selectedAmount), accountField.getText().toString());
                                        } else if (savedAccount != null) {
                                            message = String.format(getString(R.string.confirmation_msg_utility), savedAccount.getName(), new DecimalFormat("0.00").format(selectedAmount), accountField.getText().toString());
                                        }

                                        newFragment.setMessage(message);
                                        newFragment.setListener(new ConfirmationDialog.ConfirmationListener() {
                                            @Override
                                            public void onCancel() {

                                            }

                                            @Override
                                            public void onConfirm() {
                                                submitUtilityPayment(accountField.getText().toString(), selectedAmount);
                                            }
                                        });
                                        newFragment.show(getFragmentManager(), "ConfirmationDialogFragment");
                                    } else {
                                        DialogUtils.showError(getActivity(), String.format(getString(R.string.min_max_message), amountFormat.format(min), amountFormat.format(max)));
                                    }
                                }

                                @Override
                                public void onError(int code, String message) {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }

                                    DialogUtils.showErrorForCode(getActivity(), code, message);
                                }
                            }).fetchLimits("TX_CUBP");
                        }
                    });
                    newFragment.show(getFragmentManager(), "ConfirmationDialogFragment");
                }
            }

            @Override
            public void onError(int code, String message) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                DialogUtils.showErrorForCode(getActivity(), code, message);
            }
        }).fetchBalance();
    }

    /**
     * Clears the PIN and the stored phone number and push token. The on-screen selection and
     * fields are left as they are.
     */
    private void clearSession() {
        AppPreferences appPreferences = new AppPreferences(getActivity());
        app.setPin("");
        appPreferences.setPhoneNumber("");
        appPreferences.setPushToken("");
    }

    /**
     * Prefills from whichever selection a setter stored. A provider fills only its name, a
     * subscriber also fills its account number, and a saved reminder also fills its amount in 0.00
     * form. The balance shown is the cached app.balance until fetchBalance in onResume replaces
     * it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_utility_pay, container, false);

        setupToolbar((RelativeLayout) view.findViewById(R.id.toolbar), getString(R.string.utility_payment), R.drawable.ic_utility_bar);
        // app must be assigned before initRecentList, which reads app.frequentAccounts.
        app = (MainApplication) getActivity().getApplication();

        accountField = (AutoCompleteTextView) view.findViewById(R.id.editTextAccountNumber);
        amountField = (EditText) view.findViewById(R.id.editTextAmount);
        accountTypeField = (EditText) view.findViewById(R.id.etAccountType);
        submitButton = (TextView) view.findViewById(R.id.tvButton);
        billInfoButton = (TextView) view.findViewById(R.id.btBillInfo);
        billInfoButton.setOnClickListener(this);
        TextView billInfoView = (TextView) view.findViewById(R.id.tvBillInfo);
        frequentlyCheckBox = (CheckBox) view.findViewById(R.id.cbFrequently);

        submitButton.setOnClickListener(this);

        balanceText = (TextView) view.findViewById(R.id.tvBalance);
        balanceText.setText(amountFormat.format(app.balance));

        if (biller != null) {
            accountTypeField.setText(biller.getName());
            amountField.setText("");
        } else if (subscriber != null) {
            accountTypeField.setText(subscriber.getName());
            accountField.setText(subscriber.getAccountNumber());
            amountField.setText("");
        } else if (savedAccount != null) {
            accountTypeField.setText(savedAccount.getName());
            accountField.setText(savedAccount.getAccountNumber());
            amountField.setText(amountFormat.format(savedAccount.getAmount()));
        }

        // Created before initRecentList and before any click or onResume, so every later show call
        // finds it.
        progressDialog = new PreloaderDialog(getActivity());

        initRecentList();

        return view;
    }

    /**
     * Each setter stores one selection and clears the other two, so the readers' biller,
     * subscriber, savedAccount order never has to pick between two. A setter called after the view
     * exists does not refresh the fields until onCreateView runs again.
     */
    public void setBiller(PaymentProvider provider) {
        biller = provider;
        subscriber = null;
        savedAccount = null;
    }

    /**
     * onCreateView also prefills the account number from a subscriber.
     */
    public void setSubscriber(AccountInfo subscriber) {
        this.subscriber = subscriber;
        biller = null;
        savedAccount = null;
    }

    /**
     * onCreateView prefills a saved reminder's account number and amount, so the user can submit
     * without typing.
     */
    public void setSavedAccount(Reminder savedAccount) {
        this.savedAccount = savedAccount;
        biller = null;
        subscriber = null;
    }

    @Override
    public void onClick(View v) {
        // The submit button starts a payment; the bill-info button asks for the bill by SMS.
        if (v.getId() == R.id.tvButton) {
            submitPayment();
        }

        if (v.getId() == R.id.btBillInfo) {
            // Without SEND_SMS it requests the permission with code 56, and the confirmation opens
            // from onRequestPermissionsResult only if the permission is granted.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.SEND_SMS}, 56);
            } else {
                confirmSmsBilling();
            }
        }
    }

    /**
     * Sends through the default SmsManager with no sent or delivery intents, so the success note
     * means only that no exception was thrown. The account number is read from the field when the
     * message is sent.
     */
    private void sendBillInfoSms() {
        try {
            android.telephony.SmsManager smsManager = android.telephony.SmsManager.getDefault();
            // Only CEB and LECO send a text, each with its own number and prefix before the
            // account. The success note shows in either case; an exception shows an error instead.
            if (getSelectedCode().equalsIgnoreCase("CEB")) {
                smsManager.sendTextMessage("5556", null, "B " + accountField.getText().toString(), null, null);
            } else if (getSelectedCode().equalsIgnoreCase("LECO")) {
                smsManager.sendTextMessage("0700000000", null, "ACB " + accountField.getText().toString(), null, null);
            }

            DialogUtils.showSuccess(getActivity(), getString(R.string.sms_sent_msg));
        } catch (Exception ex) {
            DialogUtils.showError(getActivity(), getString(R.string.sms_not_sent_msg));
        }
    }
}
