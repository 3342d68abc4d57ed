/*
 * Lets a user donate from their wallet balance: the typed amount is checked against a freshly
 * loaded balance, then against fetched minimum and maximum limits, and only after a confirmation
 * dialog is the donation posted with the stored PIN. These asynchronous steps share
 * donationAmount, the selected account and one progress dialog, which the payment flow shows
 * before each request and dismisses first thing in each callback. A missing PIN opens a PIN entry
 * dialog that restarts the whole flow on success. Separately, each resume refetches the shown
 * balance and fades the form in, while pause and stop hide the views and keyboard and clear the
 * typed values.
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
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.activities.HomeActivity;
import lk.dialog.ewallet.dialogs.PinEntryDialog;
import lk.dialog.ewallet.util.AppPreferences;
import lk.dialog.ewallet.util.PreloaderDialog;

import network.http.client.core.ApiHeader;
import network.http.client.core.ApiRequest;
import network.http.client.core.ApiResponse;
import network.http.client.core.ApiTask;
import network.http.client.core.callback.ApiCallback;

import org.json.JSONObject;

/**
 * Registered as its own click listener; only the submit button is wired to it, in onCreateView.
 */
public class PayDonationFragment extends android.support.v4.app.Fragment implements View.OnClickListener {

    /**
     * Application object, used for the PIN and session token it holds and as the cache of the last
     * known balance shown when the view is built.
     */
    private MainApplication app;
    /**
     * Stays null unless setAccount is called; its mobile number prefills the form, and its account
     * number, or its code when that is null, is what the donation is sent to.
     */
    private lk.dialog.ewallet.model.PaymentProvider account;
    /**
     * One preloader shared by every request step, so each callback dismisses it before showing its
     * own dialog or error.
     */
    private ProgressDialog progressDialog;

    private TextView balanceView;
    private TextView submitButton;
    private EditText mobileNumberInput;
    private EditText amountInput;

    /**
     * Always two decimals, e.g. 1234.5 shows as 1234.50 and 7 as 7.00.
     */
    private DecimalFormat amountFormat = new DecimalFormat("0.00");

    /**
     * Amount under evaluation, reset to 0 on each attempt; the balance, limit and confirmation
     * callbacks all read this field, not a captured copy, and the full-balance path overwrites it
     * with the balance.
     */
    private double donationAmount = 0.0;

    @Override
    public android.view.View onCreateView(
            android.view.LayoutInflater inflater,
            android.view.ViewGroup container,
            Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        android.view.View view = inflater.inflate(R.layout.fragment_pay_donation, container, false);

        RelativeLayout toolbar = (RelativeLayout) view.findViewById(R.id.toolbar);
        setupToolbar(toolbar, getString(R.string.donations), R.drawable.ic_donation_white);

        // Fetched before the balance text is set, since the cached balance lives on the
        // application.
        app = (MainApplication) getActivity().getApplication();

        // Created once per view; payDonation and submitDonation both reuse it.
        progressDialog = new PreloaderDialog(getActivity());

        balanceView = (TextView) view.findViewById(R.id.tvBalance);

        submitButton = (TextView) view.findViewById(R.id.tvButton);
        submitButton.setOnClickListener(this);

        mobileNumberInput = (EditText) view.findViewById(R.id.editTextMobileNumber);
        amountInput = (EditText) view.findViewById(R.id.editTextAmount);

        // Shows the cached balance at once; fetchBalance, run from onResume, replaces it when its
        // request returns status 5.
        balanceView.setText(amountFormat.format(app.balance));

        // setAccount must run before onCreateView for the number to be prefilled; a later call
        // still changes what submitDonation sends.
        if (account != null) {
            mobileNumberInput.setText(account.getMobileNumber());
        }

        return view;
    }

    /**
     * Fills the toolbar layout with a title and icon and wires its back area to leave this screen.
     */
    private void setupToolbar(RelativeLayout toolbar, String title, int icon) {

        ((TextView) toolbar.findViewById(R.id.tvTitle)).setText(title);
        ((ImageView) toolbar.findViewById(R.id.ivImage)).setBackgroundResource(icon);

        RelativeLayout backButton = (RelativeLayout) toolbar.findViewById(R.id.back);
        backButton.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(android.view.View v) {

                // Inputs are emptied before the pop; onStop clears them again, which does no harm
                // since clearInputs ignores failures.
                clearInputs();
                getFragmentManager().popBackStack();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request code 55 is the one dialSupport passes to requestPermissions; any other code is
        // ignored here.
        switch (requestCode) {
            case 55:

                // An empty grantResults array, which Android delivers when the request is
                // interrupted, counts as denied and shows the error.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Checked again before ACTION_CALL, since starting that intent without
                    // CALL_PHONE throws a SecurityException.
                    if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {

                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:7111"));
                        startActivity(callIntent);
                    }

                } else {

                    lk.dialog.ewallet.util.DialogUtils.showError(getActivity(), getString(R.string.call_perm_denied));
                }

                break;
        }
    }

    /**
     * Only stores the reference; it is read again at submit time, when the user confirms.
     */
    public void setAccount(lk.dialog.ewallet.model.PaymentProvider provider) {

        account = provider;
    }

    /**
     * Static so any screen can call it; the context is cast to Activity, so passing a non-Activity
     * context throws ClassCastException.
     */
    public static void hideKeyboard(Context activity) {

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE
        );

        //Find the currently focused view, so we can grab the correct window token from it.
        android.view.View view = ((Activity) activity).getCurrentFocus();

        //If no view currently has focus, there is no keyboard to hide
        if (view == null) return;

        // Flags 0 hides the keyboard whether it was opened implicitly or explicitly.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void clearInputs() {

        // Any exception is swallowed, e.g. the NullPointerException if this runs before
        // onCreateView has set the fields, so onStop and the back button never fail here.
        try {

            mobileNumberInput.setText("");
            amountInput.setText("");

        } catch (Exception e) { }
    }

    /**
     * Called from the submit button and again after a successful PIN entry. An empty amount stops
     * with an error; otherwise the balance loader reports a balance, a missing PIN or an error,
     * and only the balance case goes on to the limits and the confirmation.
     */
    public void payDonation() {

        donationAmount = 0.0;

        // Only an empty field is rejected here; text that does not parse leaves donationAmount at
        // 0.0 and is then judged by the balance and limit checks as a zero amount.
        if (amountInput.getText().length() == 0) {

            lk.dialog.ewallet.util.DialogUtils.showError(getActivity(), getString(R.string.please_enter_the_amount_to_continue));

            return;
        }

        try {

            donationAmount = Double.parseDouble(amountInput.getText().toString());

        } catch (Exception e) { }

        // Shown before the balance request; each of the three BalanceLoader callbacks below
        // dismisses it first.
        progressDialog.show();

        new lk.dialog.ewallet.util.BalanceLoader(app, new lk.dialog.ewallet.util.BalanceLoader.BalanceCallback() {

            @Override
            public void onBalance(double balance) {

                // hide preloader
                if (progressDialog != null) {

                    progressDialog.dismiss();
                }

                // Strict comparison: a balance exactly equal to the amount takes the other branch,
                // e.g. balance 500.00 with amount 500 is offered as a donation of the full 500.00.
                if (balance > donationAmount) {

                    // Shown again for the limits request, which runs only after the balance check
                    // passes.
                    progressDialog.show();

                    // fetch limits and min-max
                    new lk.dialog.ewallet.util.LimitsFetcher(app, new lk.dialog.ewallet.util.LimitsFetcher.LimitsCallback() {

                        @Override
                        public void onLimits(double min, double max) {

                            // hide preloader
                            if (progressDialog != null) {

                                progressDialog.dismiss();
                            }

                            // Both limits are inclusive, e.g. with min 100 and max 10000 an amount
                            // of 100 or 10000 goes on to confirmation and 99.99 gets the min/max
                            // message.
                            if (donationAmount >= min && donationAmount <= max) {

                                lk.dialog.ewallet.dialogs.ConfirmationDialog dialog = new lk.dialog.ewallet.dialogs.ConfirmationDialog();

                                String message = getString(R.string.confirmation_msg_merchant);
                                // The first format argument is an empty string and any double
                                // space it leaves is collapsed below; the amount gets two
                                // decimals, and the mobile number comes from the field at this
                                // moment, not from the account.
                                message = String.format(message, "", new DecimalFormat("0.00").format(donationAmount), mobileNumberInput.getText().toString());
                                message = message.replace("  ", " ");

                                dialog.setMessage(message);
                                dialog.setListener(new lk.dialog.ewallet.dialogs.ConfirmationDialog.ConfirmationListener() {

                                    @Override
                                    public void onConfirm() {

                                        // Reads account and donationAmount when the user confirms,
                                        // so the values sent are those current at that moment.
                                        submitDonation(account.getAccountNumber(), donationAmount);
                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                });
                                dialog.show(getFragmentManager(), "ConfirmationDialogFragment");

                            } else {

                                // Limits are shown with two decimals, e.g. 100 and 10000 appear as
                                // 100.00 and 10000.00.
                                lk.dialog.ewallet.util.DialogUtils.showError(getActivity(), String.format(getString(R.string.min_max_message), amountFormat.format(min), amountFormat.format(max)));
                            }

                        }

                        @Override
                        public void onError(int code, String message) {

                            // hide preloader
                            if (progressDialog != null) {

                                progressDialog.dismiss();
                            }

                            lk.dialog.ewallet.util.DialogUtils.showErrorForCode(getActivity(), code, message);
                        }

                    }).fetchLimits("TX_COTC");

                } else {

                    // hide preloader
                    if (progressDialog != null) {

                        progressDialog.dismiss();
                    }

                    // A zero balance has nothing to offer, so it stops with an error instead of
                    // the full-balance confirmation.
                    if (balance == 0.0) {

                        lk.dialog.ewallet.util.DialogUtils.showError(getActivity(), getString(R.string.insufficient_balance));

                        return;
                    }

                    // Otherwise the user is offered to donate the whole balance instead of the
                    // typed amount.
                    lk.dialog.ewallet.dialogs.ConfirmationDialog dialog = new lk.dialog.ewallet.dialogs.ConfirmationDialog();
                    dialog.setMessage(getString(R.string.insufficient_balance_confirmation));
                    dialog.setOkText(getString(R.string.confirm));
                    dialog.setListener(new lk.dialog.ewallet.dialogs.ConfirmationDialog.ConfirmationListener() {

                        @Override
                        public void onConfirm() {

                            // Replaces the typed amount, so both the limit check and the submitted
                            // amount use the balance, e.g. a typed 800 with a balance of 650.25
                            // becomes 650.25.
                            donationAmount = balance;

                            progressDialog.show();

                            // fetch limits and min-max
                            new lk.dialog.ewallet.util.LimitsFetcher(app, new lk.dialog.ewallet.util.LimitsFetcher.LimitsCallback() {

                                @Override
                                public void onLimits(double min, double max) {

                                    // hide preloader
                                    if (progressDialog != null) {

                                        progressDialog.dismiss();
                                    }

                                    // Same inclusive range check as the direct path, now on the
                                    // balance; a balance below the minimum ends here with the
                                    // min/max message.
                                    if (donationAmount >= min && donationAmount <= max) {

                                        lk.dialog.ewallet.dialogs.ConfirmationDialog dialog = new lk.dialog.ewallet.dialogs.ConfirmationDialog();

                                        String message = getString(R.string.confirmation_msg_merchant);
                                        // Built the same way as on the direct path, so the
                                        // confirmation shows the balance with two decimals.
                                        message = String.format(message, "", new DecimalFormat("0.00").format(donationAmount), mobileNumberInput.getText().toString());
                                        message = message.replace("  ", " ");

                                        dialog.setMessage(message);
                                        dialog.setListener(new lk.dialog.ewallet.dialogs.ConfirmationDialog.ConfirmationListener() {

                                            @Override
                                            public void onConfirm() {

                                                submitDonation(account.getAccountNumber(), donationAmount);
                                            }

                                            @Override
                                            public void onCancel() {

                                            }
                                        });
                                        dialog.show(getFragmentManager(), "ConfirmationDialogFragment");

                                    } else {

                                        lk.dialog.ewallet.util.DialogUtils.showError(getActivity(), String.format(getString(R.string.min_max_message), amountFormat.format(min), amountFormat.format(max)));
                                    }

                                }

                                @Override
                                public void onError(int code, String message) {

                                    // hide preloader
                                    if (progressDialog != null) {

                                        progressDialog.dismiss();
                                    }

                                    lk.dialog.ewallet.util.DialogUtils.showErrorForCode(getActivity(), code, message);
                                }

                            }).fetchLimits("TX_COTC");
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                    dialog.show(getFragmentManager(), "ConfirmationDialogFragment");
                }
            }

            // Called instead of onBalance when the loader has no PIN to use; the user is asked for
            // one, and on success payDonation starts over from the top, re-reading the amount
            // field.
            @Override
            public void onPinMissing() {

                // hide preloader
                if (progressDialog != null) {

                    progressDialog.dismiss();
                }

                PinEntryDialog pinEntryDialog = new PinEntryDialog();
                pinEntryDialog.setListener(new PinEntryDialog.PinEntryListener() {

                    @Override
                    public void onSuccess() {

                        payDonation();
                    }

                    @Override
                    public void onError(int code, String message) {

                        // Codes 35 and 11 get a call error whose action dials support; every other
                        // code gets the standard error for that code.
                        if (code != 35 && code != 11) {

                            lk.dialog.ewallet.util.DialogUtils.showErrorForCode(getActivity(), code, message);

                        } else {

                            lk.dialog.ewallet.util.DialogUtils.showCallErrorWithAction(getActivity(), code, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    dialSupport();
                                }
                            });
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                pinEntryDialog.show(getFragmentManager(), "PinEntryDialogFragment");
            }

            @Override
            public void onError(int code, String message) {

                // hide preloader
                if (progressDialog != null) {

                    progressDialog.dismiss();
                }

                // Errors from the balance step end the flow; the limits and confirmation steps
                // never run.
                lk.dialog.ewallet.util.DialogUtils.showErrorForCode(getActivity(), code, message);
            }

        }).fetchBalance();
    }

    /**
     * Builds and posts the donation; the reply is handled asynchronously by
     * handleDonationResponse. An exception while building the body is only logged, and then the
     * preloader is never shown, because show() comes after the body is built.
     */
    private void submitDonation(String accountNumber, double amount) {

        try {

            SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmssSSS");
            // yyMMddHHmmssSSS gives 15 digits, two each for year, month, day, hour, minute and
            // second and three for milliseconds, so with the prefix the id is 17 characters.
            String requestId = "an" + sdf.format(new Date());

            ApiRequest request = new ApiRequest("https://mobileapp.example/api/v3/payments/donation", ApiRequest.HttpMethod.POST);
            // The same X-Service header goes on the balance request in fetchBalance.
            request.addHeader(new ApiHeader("X-Service", "Middleware"));

            JSONObject body = new JSONObject();
            body.put("request_id", requestId);
            body.put("channel", "APP");
            // A receiver read from donation_receivers has no account number: its code names it.
            if (accountNumber == null) accountNumber = account.getCode();
            body.put("account_number", accountNumber);
            body.put("amount", amount);
            // The PIN held on the application goes in the body; it is reset to empty only after a
            // successful donation is acknowledged.
            body.put("pin", app.getPin());

            request.setBody(body);

            ApiTask apiTask = new ApiTask(getActivity(), request, new ApiCallback() {

                @Override
                public void onResponse(ApiResponse response) {

                    handleDonationResponse(response);
                }
            });

            // Shown just before execution; handleDonationResponse dismisses it whatever the
            // outcome.
            progressDialog.show();

            apiTask.execute();

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    private void handleDonationResponse(ApiResponse response) {

        if (progressDialog != null) {

            progressDialog.dismiss();
        }

        if (response.isSuccessful()) {

            try {

                JSONObject result = new JSONObject(response.getBody());
                // The status sits under result, data, submitCustomerTransactionRequestResponse and
                // return; a missing key throws into the catch below, which shows the unknown
                // error.
                result = result.getJSONObject("result").getJSONObject("data");
                result = result.getJSONObject("submitCustomerTransactionRequestResponse").getJSONObject("return");

                int status = result.getInt("status");

                // Status 5 is the only success; any other status is passed to showCallError.
                if (status  == 5) {

                    String refId = result.getString("eZCashRefId");

                    amountInput.setText("");
                    mobileNumberInput.setText("");

                    // The success text joins the stored message for status 5 and the reference id
                    // on a new line.
                    lk.dialog.ewallet.util.DialogUtils.showSuccessWithListener(getActivity(), lk.dialog.ewallet.util.StatusMessageDb.getInstance(getActivity()).getMessage(5) + "\n" + getString(R.string.rn_colon) + refId, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            try {

                                // Runs when the success dialog is dismissed; if the host is not
                                // HomeActivity the cast throws and is swallowed, but the PIN has
                                // already been cleared.
                                app.setPin("");
                                ((HomeActivity) getActivity()).showHome();

                            } catch (Exception e) {

                            }
                        }
                    });

                } else {

                    lk.dialog.ewallet.util.DialogUtils.showCallError(getActivity(), status);
                }

            } catch (Exception e) {

                e.printStackTrace();
                lk.dialog.ewallet.util.DialogUtils.showError(getActivity(), getString(R.string.unknown_error));
            }

        } else {

            // A 401 is passed to the application's unauthorized handling with no dialog here; any
            // other HTTP failure shows the service error.
            if (response.getStatusCode() == 401) {

                MainApplication.getInstance().handleUnauthorized(getActivity());

                return;
            }

            // show service error
            lk.dialog.ewallet.util.DialogUtils.showError(getActivity(), getString(R.string.ez_cash_service_error));
        }
    }

    private void dialSupport() {

        // Calls at once if CALL_PHONE is granted; otherwise asks for it with request code 55, and
        // onRequestPermissionsResult places the same call once it is granted.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {

            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:7111"));
            startActivity(callIntent);

        } else {

            requestPermissions(new String[] { Manifest.permission.CALL_PHONE }, 55);
        }
    }

    private void showViewsWithAnimation() {

        // The three parts fade in 100 ms apart, at 110, 210 and 310 ms, each over 500 ms. getView()
        // must return a view for a runnable to show its part; once the view is gone it does nothing.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                if (getView() == null) return;
                LinearLayout container = (LinearLayout) getView().findViewById(R.id.anim_container1);
                container.setVisibility(android.view.View.VISIBLE);
                YoYo.with(Techniques.FadeIn)
                        .duration(500)
                        .playOn(container);
            }

        }, 110);

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                if (getView() == null) return;
                LinearLayout container = (LinearLayout) getView().findViewById(R.id.anim_container2);
                container.setVisibility(android.view.View.VISIBLE);
                YoYo.with(Techniques.FadeIn)
                        .duration(500)
                        .playOn(container);
            }

        }, 210);

        // show button
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                if (getView() == null) return;
                TextView button = (TextView) getView().findViewById(R.id.tvButton);
                button.setVisibility(android.view.View.VISIBLE);
                YoYo.with(Techniques.FadeIn)
                        .duration(500)
                        .playOn(button);
            }

        }, 310);
    }

    /**
     * INVISIBLE keeps the layout space, so the later fade-in does not shift the screen. onPause()
     * hides these views and onResume() fades them back in.
     */
    private void hideViews() {

        getView().findViewById(R.id.anim_container1).setVisibility(android.view.View.INVISIBLE);
        getView().findViewById(R.id.anim_container2).setVisibility(android.view.View.INVISIBLE);
        getView().findViewById(R.id.tvButton).setVisibility(android.view.View.INVISIBLE);
    }

    @Override
    public void onClick(android.view.View v) {

        // Only the submit button is registered with this listener; other ids fall through and do
        // nothing.
        switch (v.getId()) {

            case R.id.tvButton:
                payDonation();
                break;
        }
    }

    /**
     * Runs on each resume. With an empty session token it sends nothing and clears the PIN, phone
     * number and push token instead; the token must not be null, or length() throws.
     */
    private void fetchBalance() {

        if (app.getSessionToken().length() > 0) {

            try {

                ApiRequest request = new ApiRequest("https://mobileapp.example/api/v3/customer/accounts/ezcash/get-cx-balance", ApiRequest.HttpMethod.GET);
                request.addHeader(new ApiHeader("X-Service", "Middleware"));

                JSONObject body = new JSONObject();
                body.put("pin", app.getPin());
                request.setBody(body);

                // The response is handled in handleBalanceResponse; no preloader is shown for this
                // refresh.
                ApiTask apiTask = new ApiTask(getActivity(), request, new ApiCallback() {

                    @Override
                    public void onResponse(ApiResponse response) {

                        handleBalanceResponse(response);
                    }
                });
                apiTask.execute();

            } catch (Exception e) {

                e.printStackTrace();
            }

        } else {

            clearSession();
        }
    }

    /**
     * Updates the label and the application's cached balance only on status 5; other statuses show
     * zero and a call error, and leave the cached balance as it was.
     */
    private void handleBalanceResponse(ApiResponse response) {

        if (response.isSuccessful()) {

            try {

                JSONObject result = new JSONObject(response.getBody());
                result = result.getJSONObject("result").getJSONObject("data");
                result = result.getJSONObject("getSubscriberBalanceResponse").getJSONObject("return");

                int status = result.getInt("status");

                if (status == 5) {

                    double balance = result.getDouble("availableAmount");

                    balanceView.setText(amountFormat.format(balance));

                    app.balance = balance;

                } else {

                    // String.valueOf gives "0.0" with one decimal, unlike the two decimals of
                    // amountFormat elsewhere.
                    balanceView.setText(String.valueOf(0.0));

                    lk.dialog.ewallet.util.DialogUtils.showCallError(getActivity(), status);
                }

            } catch (Exception e) {

                e.printStackTrace();

                // A parse failure or a non-401 HTTP error shows the service error, and dismissing
                // it also runs getFragmentManager().popBackStack().
                lk.dialog.ewallet.util.DialogUtils.showErrorWithListener(getActivity(), getString(R.string.ez_cash_service_error), new DialogInterface.OnClickListener() {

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

                return;
            }

            lk.dialog.ewallet.util.DialogUtils.showErrorWithListener(getActivity(), getString(R.string.ez_cash_service_error), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();

                    getFragmentManager().popBackStack();
                }
            });
        }
    }

    /**
     * Clears the PIN on the application and the stored phone number and push token; the session
     * token itself is not touched here.
     */
    private void clearSession() {

        AppPreferences appPreferences = new AppPreferences(getActivity());

        app.setPin("");

        appPreferences.setPhoneNumber("");
        appPreferences.setPushToken("");
    }

    @Override
    public void onPause() {

        super.onPause();

        // If nothing has focus, hideKeyboard returns without doing anything.
        hideKeyboard(getActivity());

        hideViews();
    }

    @Override
    public void onResume() {

        super.onResume();

        // The fade-ins are scheduled before the request starts, so the form appears while the
        // balance is still loading.
        showViewsWithAnimation();
        // The balance is refetched every time onResume() runs, not only when the view is first built.
        fetchBalance();

        // track screen
        com.facebook.appevents.AppEventsLogger.newLogger(getActivity()).logEvent(PayDonationFragment.class.getSimpleName());
        // The screen is reported to two trackers under the class's simple name.
        MainApplication.getInstance().trackScreen(PayDonationFragment.class.getSimpleName());
    }

    @Override
    public void onStop() {

        super.onStop();

        // Typed values are wiped whenever the fragment stops, so they are not kept after leaving
        // the screen.
        clearInputs();

        // Detaches any contacts listener from the application so none is held while this screen is
        // stopped.
        app.setContactsListener(null);
    }
}
