/*
 * Runs the screen for paying a merchant from the user's wallet in one of three modes: typed
 * account number, a QR payment already identified by a request id (both fields locked), or a
 * scanned QR whose merchant data arrives as a SegregationData. submitPayment picks the flow from
 * isLankaQr and isFieldsLocked. Each flow checks the two text fields, stores the parsed value in
 * the shared amount field, loads the balance through BalanceLoader, may check limits through
 * LimitsFetcher, asks for confirmation and then runs one ApiTask whose handler shows the result.
 * The setters must run before onCreateView, which reads the flags, alias and amount to fill and
 * lock the form. Scan results come back to onActivityResult under request code 51.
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
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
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

import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.activities.HomeActivity;
import lk.dialog.ewallet.activities.QRScanActivity;
import lk.dialog.ewallet.dialogs.ConfirmationDialog;
import lk.dialog.ewallet.dialogs.PinEntryDialog;
import lk.dialog.ewallet.model.SegregationData;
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

import org.json.JSONObject;

/**
 * Acts as its own click listener for the pay button and the scan button; onClick tells them apart
 * by view id.
 */
public class PayMerchantFragment extends Fragment implements View.OnClickListener {

    private EditText amountField;
    private EditText mobileNumberField;
    private TextView payButton;
    private TextView scanButton;
    private TextView balanceView;
    private LinearLayout qrContainer;

    /**
     * Shared spinner, a PreloaderDialog created in onCreateView; each network step shows it and
     * the matching callback dismisses it.
     */
    ProgressDialog progressDialog;
    /**
     * Formats with exactly two decimals, so a balance of 1234.5 shows as "1234.50" and 7 shows as
     * "7.00".
     */
    DecimalFormat amountFormat = new DecimalFormat("0.00");

    /**
     * Application object, taken in onCreateView; it supplies the PIN, mobile number and cached
     * balance used by every request here.
     */
    MainApplication app;
    /**
     * Amount being paid. Each submit method resets it to 0 and then parses the amount field into
     * it. The whole-balance path may replace it with the balance. Later callbacks read this field,
     * not a local copy, so the value in the confirmation is the value sent.
     */
    double amount = 0;
    /**
     * Merchant alias to prefill; set by setWalletAlias before the view exists or by a scan result
     * in onActivityResult.
     */
    private String walletAlias = "";
    /**
     * Optional reference sent with a merchant payment; requestMerchantPayment leaves it out when
     * null or empty, and numberWatcher clears it on any edit to the number field.
     */
    private String referenceNumber = "";
    /**
     * Merchant, terminal and bank data for the isLankaQr mode; while it is null,
     * submitLankaQrPayment returns at once.
     */
    private SegregationData segregation;
    /**
     * Changes the toolbar title, shows the merchant name in the number field and sends
     * submitPayment to submitLankaQrPayment.
     */
    private boolean isLankaQr = false;
    /**
     * Disables the number field, keeps its text in clearInputs and switches the payment channel to
     * "APPMC".
     */
    private boolean isAliasLocked = false;
    /**
     * Disables both fields and, unless isLankaQr is set, sends submitPayment to
     * submitWalletPayment.
     */
    private boolean isFieldsLocked = false;
    /**
     * Request id sent by requestQrPay; empty unless setQrRequestId was called.
     */
    private String qrRequestId = "";

    /**
     * Fills the toolbar inside the inflated layout. It runs from onCreateView, so isLankaQr must
     * be set before then for the title to change; a later change leaves the title as it is.
     */
    private void setupToolbar(RelativeLayout toolbarRoot, String title, int iconResId) {
        TextView tvTitle = (TextView) toolbarRoot.findViewById(R.id.tvTitle);
        // In QR mode the fixed string resource replaces the caller's title.
        if (isLankaQr) {
            tvTitle.setText(getResources().getString(R.string.lanka_qr));
        } else {
            tvTitle.setText(title);
        }

        ImageView iconView = (ImageView) toolbarRoot.findViewById(R.id.ivImage);
        iconView.setBackgroundResource(iconResId);

        RelativeLayout backButton = (RelativeLayout) toolbarRoot.findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Inputs are cleared before leaving, so a number or amount typed here does not
                // remain in the fields.
                clearInputs();
                getFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Success is the HTTP result together with status 5 at
     * result.data.getSubscriberBalanceResponse.return. Any parse failure shows an alert whose
     * button calls getFragmentManager().popBackStack().
     */
    private void handleBalanceResponse(ApiResponse response) {
        // Needs the HTTP result to be successful and the reply to parse; the status code inside
        // the body is checked separately below.
        if (response.isSuccessful()) {
            try {
                JSONObject object = new JSONObject(response.getBody());
                object = object.getJSONObject("result");
                object = object.getJSONObject("data");
                object = object.getJSONObject("getSubscriberBalanceResponse");
                object = object.getJSONObject("return");
                // A missing key at any level of the nested path throws a JSONException, which ends
                // in the catch block below.
                int statusCode = object.getInt("status");
                if (statusCode == 5) {
                    double balance = object.getDouble("availableAmount");
                    balanceView.setText(amountFormat.format(balance));
                    // Caches the balance on the application, where onCreateView reads it to show
                    // the last known value before a refresh returns.
                    app.balance = balance;
                } else {
                    // For any status other than 5, the label shows "0.0" from String.valueOf and
                    // not the two-decimal form, then the status code gets its own error dialog.
                    balanceView.setText(String.valueOf(0.0));
                    DialogUtils.showCallError(getActivity(), statusCode);
                }
            } catch (Exception e) {
                e.printStackTrace();
                DialogUtils.showErrorWithListener(getActivity(), getString(R.string.ez_cash_service_error),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                getFragmentManager().popBackStack();
                            }
                        });
            }
        } else {
            // A 401 goes to the application's unauthorized handling and no error dialog is shown
            // here.
            if(response.getStatusCode() == 401) {
                MainApplication.getInstance().handleUnauthorized(getActivity());
                return;
            }
            DialogUtils.showErrorWithListener(getActivity(), getString(R.string.ez_cash_service_error),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            getFragmentManager().popBackStack();
                        }
                    });
        }
    }

    /**
     * Posts a merchant payment for the typed account number. The body holds request_id, channel,
     * account_number, amount, the optional reference_number and the PIN from app. The reply goes
     * to handlePaymentResponse.
     */
    private void requestMerchantPayment(String number, double amount) {
        try {
            // Request id built from the current time
            DateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmssSSS");
            // The id is "an" plus 15 digits: two each for year, month, day, hour, minute and
            // second, then three for the millisecond, so two payments within a second differ.
            String requestId = "an" + dateFormat.format(new Date());
            ApiRequest request = new ApiRequest("https://mobile-api.example/api/v3/payments/merchant", ApiRequest.HttpMethod.POST);
            ApiHeader header = new ApiHeader("X-Service", "Middleware");
            request.addHeader(header);
            JSONObject json = new JSONObject();
            json.put("request_id", requestId);
            // "APPMC" marks a payment whose alias came locked from a scan or a caller; a typed
            // number uses "APP".
            String channel = isAliasLocked ? "APPMC" : "APP";
            json.put("channel", channel);
            json.put("account_number", number);
            json.put("amount", amount);
            if(referenceNumber!=null && referenceNumber.length()>0) {
                json.put("reference_number", referenceNumber);
            }
            json.put("pin", app.getPin());
            request.setBody(json);
            ApiTask task = new ApiTask(getActivity(), request, new ApiCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    handlePaymentResponse(response);
                }
            });
            // The spinner is shown just before the task starts; handlePaymentResponse dismisses
            // it. If building the body throws first, the catch below logs the error, no spinner is
            // shown and no request is sent.
            progressDialog.show();
            task.execute();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a QR fund transfer built from segregation, which must be non-null;
     * submitLankaQrPayment checks this before it gets here. The request id has the same "an" plus
     * 15 time digits form as in requestMerchantPayment. The reply goes to handleTransactionStatus.
     */
    private void requestLankaQrTransfer(double amount) {
        try {
            DateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmssSSS");
            String requestId = "an" + dateFormat.format(new Date());
            ApiRequest request = new ApiRequest("https://mobile-api.example/api/v3/lanka-qr/inward-fund-transfer", ApiRequest.HttpMethod.POST);
            ApiHeader header = new ApiHeader("X-Service", "Middleware");
            request.addHeader(header);
            JSONObject json = new JSONObject();
            json.put("request_id", requestId);
            json.put("pin", app.getPin());
            json.put("amount", amount);
            // The merchant id goes out twice: as agent_alias at the top level and as mid inside
            // tx_reference.
            json.put("agent_alias", segregation.getMerchantId());
            // ON_US sends terminal and merchant ids; OFF_US also sends destination bank code,
            // branch code and merchant name.
            if (segregation.isOnUs()) {
                json.put("type", "ON_US");

                JSONObject tx = new JSONObject();
                tx.put("tid", segregation.getTerminalId());
                tx.put("mid", segregation.getMerchantId());
                // tx_reference holds the inner object's JSON text as a string value, not a nested
                // object, so the server gets escaped JSON inside the field.
                json.put("tx_reference", tx.toString());
            } else {
                json.put("type", "OFF_US");

                JSONObject tx = new JSONObject();
                tx.put("tid", segregation.getTerminalId());
                tx.put("mid", segregation.getMerchantId());
                tx.put("destBankCode", segregation.getDestBankCode());
                tx.put("destBranchCode", segregation.getDestBranchCode());
                tx.put("merchantName", segregation.getMerchantName());
                json.put("tx_reference", tx.toString());
            }

            request.setBody(json);
            ApiTask task = new ApiTask(getActivity(), request, new ApiCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    handleTransactionStatus(response);
                }
            });
            // The spinner shown here is dismissed by handleTransactionStatus when the reply
            // arrives.
            progressDialog.show();
            task.execute();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static helper; context must be an Activity, since it is cast to one to find the focused
     * view. With no focused view there is no window token, so it returns without doing anything.
     */
    public static void hideKeyboard(Context context) {
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = ((Activity) context).getCurrentFocus();
        if (view == null)
            return;
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Handles the reply to requestQrPay. It reads status at
     * result.data.submitCustomerTransactionRequestResponse.return, and status 5 counts as success.
     */
    private void handleQrPayResponse(ApiResponse response) {
        // The spinner is dismissed first so that any dialog below appears above it.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (response.isSuccessful()) {
            try {
                JSONObject object = new JSONObject(response.getBody());
                object = object.getJSONObject("result");
                object = object.getJSONObject("data");
                object = object.getJSONObject("submitCustomerTransactionRequestResponse");
                object = object.getJSONObject("return");
                int statusCode = object.getInt("status");
                if (statusCode == 5) {
                    // This local shadows the referenceNumber field; the field keeps its value.
                    String referenceNumber = object.getString("eZCashRefId");
                    // Both fields are emptied before the success dialog, so the form is blank if
                    // the user comes back to it.
                    amountField.setText("");
                    mobileNumberField.setText("");
                    // The message is the stored text for status 5, a new line, the reference label
                    // and the reference id from the reply.
                    DialogUtils.showSuccessWithListener(getActivity(), StatusMessageDb.getInstance(getActivity()).getMessage(5) + "\n" + getString(R.string.rn_colon) + referenceNumber,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    try {
                                        // Pressing OK clears the stored PIN, so the next payment
                                        // asks for it again, then goes to the home screen. An
                                        // empty catch swallows the ClassCastException or
                                        // NullPointerException thrown when the activity is not a
                                        // HomeActivity or is gone.
                                        app.setPin("");
                                        ((HomeActivity) getActivity()).showHome();
                                    } catch (Exception e) {
                                    }
                                }
                            });
                } else {
                    // Any other status code is turned into a message by DialogUtils.
                    DialogUtils.showCallError(getActivity(), statusCode);
                }
            } catch (Exception e) {
                // A parse failure on a successful HTTP reply shows the general unknown-error
                // message, not the service error.
                e.printStackTrace();
                DialogUtils.showError(getActivity(), getString(R.string.unknown_error));
            }
        } else {
            if(response.getStatusCode() == 401) {
                MainApplication.getInstance().handleUnauthorized(getActivity());
                return;
            }
            DialogUtils.showError(getActivity(), getString(R.string.ez_cash_service_error));
        }
    }

    /**
     * Handles the reply to requestLankaQrTransfer. Here status sits directly under result.data,
     * with no nested response object.
     */
    private void handleTransactionStatus(ApiResponse response) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (response.isSuccessful()) {
            try {
                JSONObject object = new JSONObject(response.getBody());
                object = object.getJSONObject("result");
                object = object.getJSONObject("data");
                int statusCode = object.getInt("status");
                // Two codes count as success here, 5 and 119, and the message is looked up with
                // the actual code, so a 119 reply shows the text stored for 119.
                if (statusCode == 5 || statusCode == 119) {
                    String referenceNumber = object.getString("eZCashRefId");
                    amountField.setText("");
                    mobileNumberField.setText("");
                    DialogUtils.showSuccessWithListener(getActivity(), StatusMessageDb.getInstance(getActivity()).getMessage(statusCode) + "\n" + getString(R.string.rn_colon) + referenceNumber,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    try {
                                        // Same ending as the other success dialogs: the PIN is
                                        // cleared and the home screen shown, with errors from the
                                        // cast swallowed.
                                        app.setPin("");
                                        ((HomeActivity) getActivity()).showHome();
                                    } catch (Exception e) {
                                    }
                                }
                            });
                } else {
                    DialogUtils.showCallError(getActivity(), statusCode);
                }
            } catch (Exception e) {
                e.printStackTrace();
                DialogUtils.showError(getActivity(), getString(R.string.unknown_error));
            }
        } else {
            // 401 is handled before the general service error, so the user is not shown both.
            if(response.getStatusCode() == 401) {
                MainApplication.getInstance().handleUnauthorized(getActivity());
                return;
            }
            DialogUtils.showError(getActivity(), getString(R.string.ez_cash_service_error));
        }
    }

    /**
     * Handles the reply to requestMerchantPayment using the same nested path and success code as
     * handleQrPayResponse.
     */
    private void handlePaymentResponse(ApiResponse response) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (response.isSuccessful()) {
            try {
                JSONObject object = new JSONObject(response.getBody());
                object = object.getJSONObject("result");
                object = object.getJSONObject("data");
                object = object.getJSONObject("submitCustomerTransactionRequestResponse");
                object = object.getJSONObject("return");
                int statusCode = object.getInt("status");
                if (statusCode == 5) {
                    String referenceNumber = object.getString("eZCashRefId");
                    amountField.setText("");
                    mobileNumberField.setText("");
                    // Success shows the status 5 text with the reference id; the fields were
                    // emptied just before.
                    DialogUtils.showSuccessWithListener(getActivity(), StatusMessageDb.getInstance(getActivity()).getMessage(5) + "\n" + getString(R.string.rn_colon) + referenceNumber,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    try {
                                        app.setPin("");
                                        ((HomeActivity) getActivity()).showHome();
                                    } catch (Exception e) {
                                    }
                                }
                            });
                } else {
                    // A payment refused with a non-5 status leaves the fields filled, so the user
                    // can correct and resubmit.
                    DialogUtils.showCallError(getActivity(), statusCode);
                }
            } catch (Exception e) {
                e.printStackTrace();
                DialogUtils.showError(getActivity(), getString(R.string.unknown_error));
            }
        } else {
            if(response.getStatusCode() == 401) {
                MainApplication.getInstance().handleUnauthorized(getActivity());
                return;
            }
            DialogUtils.showError(getActivity(), getString(R.string.ez_cash_service_error));
        }
    }

    /**
     * Request code for the phone permission; onRequestPermissionsResult tells it apart from 50,
     * which is used for the camera.
     */
    private static final int PERMISSION_CALL_PHONE = 55;

    /**
     * Places a direct call to customer care. Without CALL_PHONE it only requests the permission,
     * and the call is then placed from onRequestPermissionsResult once it is granted.
     */
    final void dialCustomerCare() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, PERMISSION_CALL_PHONE);
        } else {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:5550100"));
            startActivity(callIntent);
        }
    }

    /**
     * Empties the amount field, and the number field too unless the alias is locked, since a
     * locked field could not be retyped. If it runs before onCreateView has set the fields, the
     * NullPointerException is swallowed.
     */
    private void clearInputs() {
        try {
            if (!isAliasLocked) {
                mobileNumberField.setText("");
            }
            amountField.setText("");
        } catch (Exception e) {
        }
    }

    /**
     * Fades in the two containers and the pay button one after another. They start at 110, 210 and
     * 310 ms and each fade lasts 500 ms, so the last one ends about 810 ms after the call. Each
     * runnable checks getView first, because the fragment may have lost its view before the delay
     * ends.
     */
    private void animateViewsIn() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (getView() == null) return;
                LinearLayout anim_container1 = (LinearLayout) getView().findViewById(R.id.anim_container1);
                anim_container1.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn)
                        .duration(500)
                        .playOn(anim_container1);
            }
        }, 110);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (getView() == null) return;
                LinearLayout anim_container2 = (LinearLayout) getView().findViewById(R.id.anim_container2);
                anim_container2.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn)
                        .duration(500)
                        .playOn(anim_container2);
            }
        }, 210);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (getView() == null) return;
                TextView anim_container3 = (TextView) getView().findViewById(R.id.tvButton);
                anim_container3.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn)
                        .duration(500)
                        .playOn(anim_container3);
            }
        }, 310);
    }

    /**
     * Makes the same three views INVISIBLE, keeping their layout space, so animateViewsIn can fade
     * them in again. It calls getView without a null check, so it needs a created view.
     */
    private void hideAnimatedViews() {
        LinearLayout anim_container1 = (LinearLayout) getView().findViewById(R.id.anim_container1);
        anim_container1.setVisibility(View.INVISIBLE);
        LinearLayout anim_container2 = (LinearLayout) getView().findViewById(R.id.anim_container2);
        anim_container2.setVisibility(View.INVISIBLE);
        TextView anim_container3 = (TextView) getView().findViewById(R.id.tvButton);
        anim_container3.setVisibility(View.INVISIBLE);
    }

    /**
     * Refreshes the balance label without showing the spinner; the reply goes to
     * handleBalanceResponse. An empty stored mobile number skips the request and clears the
     * session instead.
     */
    private void fetchBalance() {
        String number = app.getMobileNumber();
        if (number.length() > 0) {
            try {
                ApiRequest request = new ApiRequest("https://mobile-api.example/api/v3/customer/accounts/ezcash/get-cx-balance", ApiRequest.HttpMethod.GET);
                ApiHeader header = new ApiHeader("X-Service", "Middleware");
                request.addHeader(header);
                JSONObject json = new JSONObject();
                json.put("pin", app.getPin());
                request.setBody(json);
                ApiTask task = new ApiTask(getActivity(), request, new ApiCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        handleBalanceResponse(response);
                    }
                });
                task.execute();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        else {
            // No mobile number means the session is no longer usable, so the stored login data is
            // cleared.
            resetSession();
        }
    }

    /**
     * Pays a QR request that was set up beforehand. The body carries qrRequestId and the PIN but
     * no amount or number, so the amount in the confirmation comes from the field while the charge
     * is fixed by the request id. The reply goes to handleQrPayResponse.
     */
    private void requestQrPay() {
        try {
            ApiRequest request = new ApiRequest("https://mobile-api.example/api/v3/dynapayment/qr/pay", ApiRequest.HttpMethod.POST);
            ApiHeader header = new ApiHeader("X-Service", "Middleware");
            request.addHeader(header);
            JSONObject json = new JSONObject();
            json.put("request_id", qrRequestId);
            json.put("pin", app.getPin());
            request.setBody(json);
            ApiTask task = new ApiTask(getActivity(), request, new ApiCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    handleQrPayResponse(response);
                }
            });
            progressDialog.show();
            task.execute();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the in-memory PIN and the stored phone number and push token.
     */
    private void resetSession() {
        AppPreferences preferences = new AppPreferences(getActivity());
        app.setPin("");
        preferences.setPhoneNumber("");
        preferences.setPushToken("");
    }

    /**
     * Sets field states from the flags in order. The alias lock sets the number field's enabled
     * state, then the fields lock can disable both fields. For example, alias unlocked and fields
     * locked leaves both disabled. Nothing here enables the amount field again.
     */
    private void updateFieldStates() {
        if(isAliasLocked) {
            mobileNumberField.setEnabled(false);
        } else {
            mobileNumberField.setEnabled(true);
        }
        if (isFieldsLocked) {
            mobileNumberField.setEnabled(false);
            amountField.setEnabled(false);
        }
        // In QR mode the merchant name fills the number field, which gives submitLankaQrPayment's
        // non-empty check text to find.
        if(isLankaQr && segregation != null) {
            mobileNumberField.setText(segregation.getMerchantName());
        }
    }

    /**
     * This hides the keyboard and puts the animated views back to INVISIBLE, so animateViewsIn
     * can fade them in again on return.
     */
    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard(getActivity());
        hideAnimatedViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        animateViewsIn();
        fetchBalance();
        com.facebook.appevents.AppEventsLogger.newLogger(getActivity()).logEvent(PayMerchantFragment.class.getSimpleName());
        MainApplication.getInstance().trackScreen(PayMerchantFragment.class.getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        clearInputs();
        app.setContactsListener(null);
    }

    /**
     * Clears referenceNumber on any text change, so a reference that came with a scanned alias is
     * not sent for a different number. It is attached only in onActivityResult.
     */
    private TextWatcher numberWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            referenceNumber = "";
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pay_merchant, container, false);

        setupToolbar((RelativeLayout) rootView.findViewById(R.id.toolbar), getString(R.string.pay_merchant),
                R.drawable.ic_merchant_bar);

        // The application object must be set here, before anything below or any request uses it.
        app = (MainApplication) getActivity().getApplication();
        progressDialog = new PreloaderDialog(getActivity());
        RelativeLayout dash = (RelativeLayout) rootView.findViewById(R.id.dash);
        balanceView = (TextView) rootView.findViewById(R.id.tvBalance);

        payButton = (TextView) rootView.findViewById(R.id.tvButton);
        payButton.setOnClickListener(this);

        scanButton = (TextView) rootView.findViewById(R.id.tvScan);
        scanButton.setOnClickListener(this);

        qrContainer = (LinearLayout) rootView.findViewById(R.id.layoutQr);

        mobileNumberField = (EditText) rootView.findViewById(R.id.editTextMobileNumber);
        amountField = (EditText) rootView.findViewById(R.id.editTextAmount);

        // Shows the cached balance right away; onResume then requests a current one.
        balanceView.setText(amountFormat.format(app.balance));

        // The scan area is shown or hidden by a flag on the application object.
        qrContainer.setVisibility(app.showPayMerchantQr ? View.VISIBLE : View.GONE);

        if (walletAlias != null && walletAlias.length() > 0) {
            mobileNumberField.setText(walletAlias);
        }
        // A preset amount of 0 or less leaves the field empty. A positive one is shown with
        // String.valueOf, so 250 appears as "250.0".
        if (amount > 0) {
            amountField.setText(String.valueOf(amount));
        }
        updateFieldStates();

        return rootView;
    }

    /**
     * Presets the amount shown by onCreateView; it has to be called before the view is created to
     * appear in the field. The submit methods overwrite this value.
     */
    public void setAmount(double amount) {
        this.amount = amount;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 51) {
            try {
                String type = data.getExtras().getString("type");
                // A "lanka_pay_qr" result switches to QR mode with the merchant data and returns
                // before the alias handling below.
                if(type!=null && type.equalsIgnoreCase("lanka_pay_qr")) {
                    try {
                        segregation = (SegregationData) data.getExtras().get("SegregationResponse");
                        isLankaQr = true;
                        updateFieldStates();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
                walletAlias = data.getExtras().getString("walletAlias");
                // Detach the watcher so setting the alias does not clear the reference number
                try {
                    mobileNumberField.removeTextChangedListener(numberWatcher);
                } catch (Exception ignored) {}
                mobileNumberField.setText(walletAlias);
                // The reference is read after the alias is set, so the watcher cannot clear it
                // even if it were still attached.
                referenceNumber = data.getExtras().getString("notificationNumber");
                try {
                    // The watcher goes back on after the alias is set, so later edits clear the
                    // reference again.
                    mobileNumberField.addTextChangedListener(numberWatcher);
                } catch (Exception ignored) {}
                // The field is disabled directly here, and the flag below makes later
                // updateFieldStates and clearInputs calls keep it locked.
                mobileNumberField.setEnabled(false);
                isAliasLocked = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_CALL_PHONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The permission is checked once more before ACTION_CALL, which Android
                    // refuses without CALL_PHONE.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:5550100"));
                        startActivity(callIntent);
                    }
                } else {
                    DialogUtils.showError(getActivity(), getString(R.string.call_perm_denied));
                }
                break;
            case 50:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent scanIntent = new Intent(getActivity(), QRScanActivity.class);
                    scanIntent.putExtra("mode", "pay_merchant");
                    // Opens the scanner the same way onClick does, so its result also comes back
                    // through onActivityResult with code 51.
                    startActivityForResult(scanIntent, 51);
                } else if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    DialogUtils.showError(getActivity(), getString(R.string.camera_perm_denied_msg));
                }
                break;
        }
    }

    /**
     * Sets the QR merchant data. A caller that sets this usually also calls setLankaQr, which is
     * what sends submitPayment to the QR flow.
     */
    public void setSegregation(SegregationData segregation) {
        this.segregation = segregation;
    }

    /**
     * Presets the reference sent with a merchant payment; it stays until numberWatcher or a scan
     * result replaces it.
     */
    public void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }

    /**
     * Sets the id that requestQrPay sends as request_id.
     */
    public void setQrRequestId(String id) {
        this.qrRequestId = id;
    }

    /**
     * Presets the alias; it reaches the number field only if this runs before onCreateView.
     */
    public void setWalletAlias(String walletAlias) {
        this.walletAlias = walletAlias;
    }

    // Picks the payment flow for the current mode
    public void submitPayment() {
        // QR mode takes priority over the locked-fields mode. The PIN dialog's success also calls
        // back into here, so the same flow runs again from its checks.
        if (isLankaQr) {
            submitLankaQrPayment();
            return;
        }
        if (isFieldsLocked) {
            submitWalletPayment();
        } else {
            submitAccountPayment();
        }
    }

    /**
     * Pays a scanned QR merchant. Checks the fields, loads the balance, checks limits for the QR
     * transaction type, confirms and then calls requestLankaQrTransfer. With segregation null it
     * returns before touching amount or the spinner.
     */
    public void submitLankaQrPayment() {
        if (segregation == null)
            return;
        amount = 0;
        if (mobileNumberField.getText().length() == 0) {
            DialogUtils.showError(getActivity(), getString(R.string.please_enter_the_account_number_to_continue));
            return;
        }
        if (amountField.getText().length() == 0) {
            DialogUtils.showError(getActivity(), getString(R.string.please_enter_the_amount_to_continue));
            return;
        }
        try {
            // Text that does not parse, such as "12a", leaves amount at 0 with no message, and the
            // flow goes on with 0.
            amount = Double.parseDouble(amountField.getText().toString());
        } catch (Exception ignored) { }
        progressDialog.show();

        // On-us QRs are checked against the TX_COTC limits and others against TX_CQROF.
        final String transactionType = segregation.isOnUs() ? "TX_COTC" : "TX_CQROF";
        BalanceLoader balanceLoader = new BalanceLoader(app, new BalanceLoader.BalanceCallback() {
            @Override
            public void onPinMissing() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                PinEntryDialog pinEntryDialog = new PinEntryDialog();
                pinEntryDialog.setListener(new PinEntryDialog.PinEntryListener() {
                    @Override
                    public void onSuccess() {
                        submitPayment();
                    }

                    @Override
                    public void onError(int code, String description) {
                        // Codes 35 and 11 get an error dialog whose action calls customer care;
                        // other codes get a plain error.
                        if (code == 35 || code == 11) {
                            DialogUtils.showCallErrorWithAction(getActivity(), code, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialCustomerCare();
                                }
                            });
                        } else {
                            DialogUtils.showErrorForCode(getActivity(), code, description);
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                pinEntryDialog.show(getFragmentManager(), "PinEntryDialogFragment");
            }

            @Override
            public void onBalance(double balance) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // The balance must be strictly greater than the amount. A balance of 500 with an
                // amount of 500 goes to the else branch and its whole-balance offer.
                if (balance > amount) {
                    progressDialog.show();
                    LimitsFetcher limitsFetcher = new LimitsFetcher(app, new LimitsFetcher.LimitsCallback() {
                        @Override
                        public void onLimits(double min, double max) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            // min 0 and max -1 means no limits apply
                            if ((min == 0 && max == -1) ||
                                    (amount >= min && amount <= max)) {
                                final ConfirmationDialog confirmationDialog = new ConfirmationDialog();
                                // The first placeholder is filled with an empty string, and any
                                // double space that leaves is then collapsed into one.
                                String message = String.format(getString(R.string.confirmation_msg_merchant),
                                        "", new DecimalFormat("0.00").format(amount), segregation.getMerchantName())
                                        .replace("  ", " ");
                                confirmationDialog.setMessage(message);
                                confirmationDialog.setListener(new ConfirmationDialog.ConfirmationListener() {
                                    @Override
                                    public void onCancel() {
                                        app.trackEvent("Merchant", "Pay", "Cancel");
                                    }

                                    @Override
                                    public void onConfirm() {
                                        app.trackEvent("Merchant", "Pay", "Proceed");
                                        requestLankaQrTransfer(amount);
                                    }
                                });
                                confirmationDialog.show(getFragmentManager(),
                                        "ConfirmationDialogFragment");
                            } else {
                                // Outside the limits, for example an amount of 99.99 with min 100,
                                // the error shows both limits in two-decimal form.
                                DialogUtils.showError(getActivity(), String.format(getString(R.string.min_max_message),
                                        amountFormat.format(min), amountFormat.format(max)));
                            }
                        }

                        @Override
                        public void onError(int code, String description) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            DialogUtils.showErrorForCode(getActivity(), code, description);
                        }
                    });
                    limitsFetcher.fetchLimits(transactionType);
                } else {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // A zero balance gets a plain error with no offer to pay the balance.
                    if (balance == 0) {
                        DialogUtils.showError(getActivity(),
                                getString(R.string.insufficient_balance));
                        return;
                    }
                    // For a balance above zero but not above the amount, the user is offered to
                    // pay the whole balance instead.
                    final ConfirmationDialog confirmationDialog = new ConfirmationDialog();
                    confirmationDialog.setMessage(getString(R.string.insufficient_balance_confirmation));
                    confirmationDialog.setOkText(getString(R.string.confirm));
                    confirmationDialog.setListener(new ConfirmationDialog.ConfirmationListener() {
                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onConfirm() {
                            // The amount becomes the whole balance, so if 800 was entered and the
                            // balance is 650.25, the limits check, confirmation and transfer all
                            // use 650.25.
                            amount = balance;
                            progressDialog.show();
                            LimitsFetcher limitsFetcher = new LimitsFetcher(app, new LimitsFetcher.LimitsCallback() {
                                @Override
                                public void onLimits(double min, double max) {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                    if ((min == 0 && max == -1) ||
                                            (amount >= min && amount <= max)) {
                                        final ConfirmationDialog confirmationDialog = new ConfirmationDialog();
                                        String message = String.format(getString(R.string.confirmation_msg_merchant),
                                                "", new DecimalFormat("0.00").format(amount), segregation.getMerchantName())
                                                .replace("  ", " ");
                                        confirmationDialog.setMessage(message);
                                        confirmationDialog.setListener(new ConfirmationDialog.ConfirmationListener() {
                                            @Override
                                            public void onCancel() {

                                            }

                                            @Override
                                            public void onConfirm() {
                                                requestLankaQrTransfer(amount);
                                            }
                                        });
                                        confirmationDialog.show(getFragmentManager(),
                                                "ConfirmationDialogFragment");
                                    } else {
                                        DialogUtils.showError(getActivity(), String.format(getString(R.string.min_max_message),
                                                amountFormat.format(min), amountFormat.format(max)));
                                    }
                                }

                                @Override
                                public void onError(int code, String description) {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                    DialogUtils.showErrorForCode(getActivity(), code, description);
                                }
                            });
                            limitsFetcher.fetchLimits(transactionType);
                        }
                    });
                    confirmationDialog.show(getFragmentManager(), "ConfirmationDialogFragment");
                }
            }

            @Override
            public void onError(int code, String description) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                DialogUtils.showErrorForCode(getActivity(), code, description);
            }
        });
        // Starts the chain; every later step runs in the callbacks above.
        balanceLoader.fetchBalance();
    }

    /**
     * Sets QR mode; it must be set before onCreateView for the toolbar title and merchant name to
     * show.
     */
    public void setLankaQr(boolean isLankaQr) {
        this.isLankaQr = isLankaQr;
    }

    /**
     * Limits are checked under TX_COTC, and the amount must fall within min..max inclusive. Here a
     * reply of 0 and -1 means no limits, as in the LANKAQR flow.
     */
    public void submitAccountPayment() {
        // Starts from 0, so an earlier submission's amount is not reused if parsing fails.
        amount = 0;
        if (mobileNumberField.getText().length() == 0) {
            DialogUtils.showError(getActivity(), getString(R.string.please_enter_the_account_number_to_continue));
            return;
        }
        // The number is kept in a final local so the callbacks send the value checked here, even
        // if the field changes later.
        final String number = mobileNumberField.getText().toString();
        if (amountField.getText().length() == 0) {
            DialogUtils.showError(getActivity(), getString(R.string.please_enter_the_amount_to_continue));
            return;
        }
        try {
            amount = Double.parseDouble(amountField.getText().toString());
        } catch (Exception ignored) { }
        progressDialog.show();
        BalanceLoader balanceLoader = new BalanceLoader(app, new BalanceLoader.BalanceCallback() {
            @Override
            public void onPinMissing() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                PinEntryDialog pinEntryDialog = new PinEntryDialog();
                pinEntryDialog.setListener(new PinEntryDialog.PinEntryListener() {
                    @Override
                    public void onSuccess() {
                        submitPayment();
                    }

                    @Override
                    public void onError(int code, String description) {
                        if (code == 35 || code == 11) {
                            DialogUtils.showCallErrorWithAction(getActivity(), code, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialCustomerCare();
                                }
                            });
                        } else {
                            DialogUtils.showErrorForCode(getActivity(), code, description);
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                pinEntryDialog.show(getFragmentManager(), "PinEntryDialogFragment");
            }

            @Override
            public void onBalance(final double balance) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // Same strict comparison as the QR flow: equal balance and amount does not count
                // as enough.
                if (balance > amount) {
                    progressDialog.show();
                    LimitsFetcher limitsFetcher = new LimitsFetcher(app, new LimitsFetcher.LimitsCallback() {
                        @Override
                        public void onLimits(double min, double max) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            // min 0 and max -1 means no limits apply
                            if ((min == 0 && max == -1) ||
                                    (amount >= min && amount <= max)) {
                                final ConfirmationDialog confirmationDialog = new ConfirmationDialog();
                                // The confirmation names the typed account number where the QR
                                // flow names the merchant.
                                String message = String.format(getString(R.string.confirmation_msg_merchant),
                                        "", new DecimalFormat("0.00").format(amount), number)
                                        .replace("  ", " ");
                                confirmationDialog.setMessage(message);
                                confirmationDialog.setListener(new ConfirmationDialog.ConfirmationListener() {
                                    @Override
                                    public void onCancel() {
                                        app.trackEvent("Merchant", "Pay", "Cancel");
                                    }

                                    @Override
                                    public void onConfirm() {
                                        app.trackEvent("Merchant", "Pay", "Proceed");
                                        // The confirmed number and the current amount field go to
                                        // the merchant payment request.
                                        requestMerchantPayment(number, amount);
                                    }
                                });
                                confirmationDialog.show(getFragmentManager(),
                                        "ConfirmationDialogFragment");
                            } else {
                                DialogUtils.showError(getActivity(), String.format(getString(R.string.min_max_message),
                                        amountFormat.format(min), amountFormat.format(max)));
                            }
                        }

                        @Override
                        public void onError(int code, String description) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            DialogUtils.showErrorForCode(getActivity(), code, description);
                        }
                    });
                    // This flow always checks limits under TX_COTC, whatever was typed.
                    limitsFetcher.fetchLimits("TX_COTC");
                } else {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // A zero balance ends the flow with a plain error.
                    if (balance == 0) {
                        DialogUtils.showError(getActivity(),
                                getString(R.string.insufficient_balance));
                        return;
                    }
                    final ConfirmationDialog confirmationDialog = new ConfirmationDialog();
                    confirmationDialog.setMessage(getString(R.string.insufficient_balance_confirmation));
                    confirmationDialog.setOkText(getString(R.string.confirm));
                    confirmationDialog.setListener(new ConfirmationDialog.ConfirmationListener() {
                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onConfirm() {
                            // As in the QR flow, the whole balance replaces the entered amount
                            // before limits are checked.
                            amount = balance;
                            progressDialog.show();
                            LimitsFetcher limitsFetcher = new LimitsFetcher(app, new LimitsFetcher.LimitsCallback() {
                                @Override
                                public void onLimits(double min, double max) {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                    if ((min == 0 && max == -1) ||
                                            (amount >= min && amount <= max)) {
                                        final ConfirmationDialog confirmationDialog = new ConfirmationDialog();
                                        String message = String.format(getString(R.string.confirmation_msg_merchant),
                                                "", new DecimalFormat("0.00").format(amount), number)
                                                .replace("  ", " ");
                                        confirmationDialog.setMessage(message);
                                        confirmationDialog.setListener(new ConfirmationDialog.ConfirmationListener() {
                                            @Override
                                            public void onCancel() {

                                            }

                                            @Override
                                            public void onConfirm() {
                                                // Sends the payment with the reduced amount once the
                                                // user confirms the second dialog.
                                                requestMerchantPayment(number, amount);
                                            }
                                        });
                                        confirmationDialog.show(getFragmentManager(),
                                                "ConfirmationDialogFragment");
                                    } else {
                                        DialogUtils.showError(getActivity(), String.format(getString(R.string.min_max_message),
                                                amountFormat.format(min), amountFormat.format(max)));
                                    }
                                }

                                @Override
                                public void onError(int code, String description) {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                    DialogUtils.showErrorForCode(getActivity(), code, description);
                                }
                            });
                            limitsFetcher.fetchLimits("TX_COTC");
                        }
                    });
                    confirmationDialog.show(getFragmentManager(), "ConfirmationDialogFragment");
                }
            }

            @Override
            public void onError(int code, String description) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                DialogUtils.showErrorForCode(getActivity(), code, description);
            }
        });
        balanceLoader.fetchBalance();
    }

    /**
     * Locks both fields and, unless QR mode is on, sends payments through submitWalletPayment; it
     * takes effect on the fields only through updateFieldStates in onCreateView.
     */
    public void setFieldsLocked(boolean isFieldsLocked) {
        this.isFieldsLocked = isFieldsLocked;
    }

    /**
     * Pays a QR request set up beforehand. After the same field checks and balance load it skips
     * any limits check and any whole-balance offer, asks for confirmation and calls requestQrPay.
     */
    public void submitWalletPayment() {
        amount = 0;
        if (mobileNumberField.getText().length() == 0) {
            DialogUtils.showError(getActivity(), getString(R.string.please_enter_the_account_number_to_continue));
            return;
        }
        final String number = mobileNumberField.getText().toString();
        if (amountField.getText().length() == 0) {
            DialogUtils.showError(getActivity(), getString(R.string.please_enter_the_amount_to_continue));
            return;
        }
        try {
            // A parse failure leaves amount at 0, which any positive balance beats.
            amount = Double.parseDouble(amountField.getText().toString());
        } catch (Exception ignored) { }
        progressDialog.show();
        BalanceLoader balanceLoader = new BalanceLoader(app, new BalanceLoader.BalanceCallback() {
            @Override
            public void onPinMissing() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                PinEntryDialog pinEntryDialog = new PinEntryDialog();
                pinEntryDialog.setListener(new PinEntryDialog.PinEntryListener() {
                    @Override
                    public void onSuccess() {
                        submitPayment();
                    }

                    @Override
                    public void onError(int code, String description) {
                        if (code == 35 || code == 11) {
                            DialogUtils.showCallErrorWithAction(getActivity(), code, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialCustomerCare();
                                }
                            });
                        } else {
                            DialogUtils.showErrorForCode(getActivity(), code, description);
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                pinEntryDialog.show(getFragmentManager(), "PinEntryDialogFragment");
            }

            @Override
            public void onBalance(final double balance) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // The balance must be greater than the amount shown; with 100 held and 100 shown,
                // the payment is refused as insufficient.
                if (balance > amount) {
                    final ConfirmationDialog confirmationDialog = new ConfirmationDialog();
                    String message = String.format(getString(R.string.confirmation_msg_merchant),
                            "", new DecimalFormat("0.00").format(amount), number)
                            .replace("  ", " ");
                    confirmationDialog.setMessage(message);
                    confirmationDialog.setListener(new ConfirmationDialog.ConfirmationListener() {
                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onConfirm() {
                            // The request carries qrRequestId, not the number or amount shown in
                            // the dialog.
                            requestQrPay();
                        }
                    });
                    confirmationDialog.show(getFragmentManager(),
                            "ConfirmationDialogFragment");
                } else {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // The balance does not exceed the amount, so there is no offer to pay less
                    // here.
                    DialogUtils.showError(getActivity(),
                            getString(R.string.insufficient_balance));
                }
            }

            @Override
            public void onError(int code, String description) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                DialogUtils.showErrorForCode(getActivity(), code, description);
            }
        });
        balanceLoader.fetchBalance();
    }

    /**
     * Sets the alias lock; it affects the field through updateFieldStates in onCreateView and the
     * channel chosen in requestMerchantPayment.
     */
    public void setAliasLocked(boolean isAliasLocked) {
        this.isAliasLocked = isAliasLocked;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tvButton) {
            submitPayment();
        }
        if(v.getId()==R.id.tvScan) {
            // With camera permission the scanner opens at once with request code 51; without it
            // the request uses code 50, and onRequestPermissionsResult opens the scanner once
            // permission is granted.
            if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                final Intent scanIntent = new Intent(getActivity(), QRScanActivity.class);
                scanIntent.putExtra("mode", "pay_merchant");
                startActivityForResult(scanIntent, 51);
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 50);
            }
        }
    }
}
