/*
 * Runs the phone-number sign-in flow and opens the home screen once it completes. A submitted
 * number is reduced to nine local digits, then a chain of asynchronous requests runs, each started
 * by the previous response handler: pre-login returns a temporary token, the wallet lookup decides
 * between registering and logging in, and the login request leads to a verification-code dialog.
 * After a code is accepted, the final token is stored, the push token is registered and the
 * preferred language is fetched before the home screen opens. The shared authToken field and the
 * single progress dialog carry state across these steps.
 */
package lk.dialog.ewallet.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import network.http.client.core.ApiHeader;
import network.http.client.core.ApiRequest;
import network.http.client.core.ApiResponse;
import network.http.client.core.ApiTask;
import network.http.client.core.callback.ApiCallback;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.appevents.AppEventsLogger;

import java.net.HttpURLConnection;

import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.dialogs.VerificationCodeDialog;
import lk.dialog.ewallet.model.Reminder;
import lk.dialog.ewallet.util.AppChecksum;
import lk.dialog.ewallet.util.AppPreferences;
import lk.dialog.ewallet.util.AppSignature;
import lk.dialog.ewallet.util.DialogUtils;
import lk.dialog.ewallet.util.InstallationId;
import lk.dialog.ewallet.util.PreloaderDialog;
import lk.dialog.ewallet.util.PushTokenRegistrar;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private MainApplication application;
    private AppPreferences userPreferences;
    private EditText mobileNumberInput;
    private CheckBox keepLoginCheckBox;
    /**
     * Stays open across the whole request chain; each failure branch dismisses it, and so does the
     * language handler at the end of a successful chain.
     */
    private ProgressDialog progressDialog;
    /**
     * Set by the pre-login response and sent as a bearer token by the wallet lookup, login and
     * verify requests, so those calls only work after pre-login has succeeded; cleared again once
     * verification succeeds.
     */
    private String authToken = "";


    /**
     * Last step of code verification. On success the stored token replaces the temporary one and
     * the flow moves on to the language lookup, leaving the progress dialog open. On failure it
     * closes the dialog and shows an error.
     */
    private void handleVerifyResponse(ApiResponse response) {
        try {
            if (response.isSuccessful()) {
                JSONObject data = new JSONObject(response.getBody());
                // Cleared before the token is read, so if "token" is missing, the catch below
                // shows the unknown-error message with authToken already emptied.
                authToken = "";
                String token = data.getString("token");

                // Token type 1 is recorded only when the keep-login box is ticked; otherwise the
                // stored type is left as it was.
                if (keepLoginCheckBox.isChecked()) {
                    userPreferences.setTokenType(1);
                }

                userPreferences.setAuthToken(token);
                new PushTokenRegistrar(this).registerToken();

                // fetching preferred language
                fetchPreferredLanguage();

            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // A 401 means the code was rejected, so dismissing the error reopens the code
                // dialog for another try; any other status only shows a service error.
                if (response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {


                    DialogUtils.showErrorWithListener(LoginActivity.this, getString(R.string.sorry_entered_verification_code_is_invalid), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showVerificationCodeDialog();
                        }
                    });

                } else {
                    DialogUtils.showError(LoginActivity.this, getString(R.string.ez_cash_service_error));
                }
            }
        } catch (Exception e) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            DialogUtils.showError(LoginActivity.this, getString(R.string.unknown_error));
        }
    }

    /**
     * Runs after a successful verification and always ends by applying the language and opening
     * home, even when the request or its parsing fails. In those cases the stored language is left
     * unchanged.
     */
    private void handleLanguageResponse(ApiResponse response) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (response.isSuccessful()) {
            try {
                JSONObject json = new JSONObject(response.getBody());
                JSONObject responseJsonObject = json.getJSONObject("result").getJSONObject("data");
                int responseStatus = responseJsonObject.getInt("status");
                // The language is changed only when the status equals 5. "S" maps to "si", "T" to
                // "ta", and any other value, including an empty one, maps to "en".
                if (responseStatus == 5) {
                    String language = responseJsonObject.getString("language");
                    if (language.equalsIgnoreCase("S")) {
                        application.getPreferences().setLanguage("si");
                    } else if (language.equalsIgnoreCase("T")) {
                        application.getPreferences().setLanguage("ta");
                    } else {
                        application.getPreferences().setLanguage("en");
                    }
                }
            } catch (Exception e) {
                // do nothing because this call is for language
            }
        }

        application.applyLanguage();
        openHome();
    }


    /**
     * First response in the chain: it keeps the returned token for the next requests and moves on
     * to the wallet lookup while the progress dialog stays open.
     */
    private void handlePreLoginResponse(ApiResponse response) {
        try {

            if (response.isSuccessful()) {

                JSONObject data = new JSONObject(response.getBody());
                authToken = data.getString("token");
                fetchWalletId();

            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                DialogUtils.showError(LoginActivity.this, getString(R.string.ez_cash_service_error));
            }
        } catch (Exception e) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            DialogUtils.showError(LoginActivity.this, getString(R.string.unknown_error));
        }
    }

    /**
     * Parsing the body only checks that it is valid JSON; a non-JSON body throws and shows the
     * unknown-error message instead of the code dialog.
     */
    private void handleUserLoginResponse(ApiResponse response) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        try {
            if (response.isSuccessful()) {

                new JSONObject(response.getBody());

                showVerificationCodeDialog();

            } else {
                DialogUtils.showError(LoginActivity.this, getString(R.string.ez_cash_service_error));
            }
        } catch (Exception e) {
            DialogUtils.showError(LoginActivity.this, getString(R.string.unknown_error));
        }
    }

    /**
     * Decides whether the number already has a wallet. A positive walletId continues to login, and
     * any other outcome from a parsed reply opens registration. Parse failures and HTTP errors
     * fall through to the single error dialog at the end, with messageId set by whichever branch
     * ran.
     */
    private void handleWalletIdResponse(ApiResponse response) {
        int messageId;

        if (response.isSuccessful()) {

            try {
                JSONObject json = new JSONObject(response.getBody());
                JSONObject responseJsonObject = json.getJSONObject("result").getJSONObject("data");
                int responseStatus = responseJsonObject.getInt("responseStatus");
                // A status other than 5, or a walletId of zero or less, is treated as "not
                // registered" rather than as an error.
                if (responseStatus == 5) {
                    int walletId = responseJsonObject.getInt("walletId");
                    if (walletId > 0) {
                        requestUserLogin();
                    } else {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        openRegister();
                    }
                } else {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    openRegister();
                }
                // Returning here skips the shared error dialog below, which only the catch and
                // non-success branches should reach.
                return;
            } catch (Exception e) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                messageId = R.string.unknown_error;
            }

        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            messageId = R.string.ez_cash_service_error;
        }
        DialogUtils.showError(LoginActivity.this, getString(messageId));
    }

    /**
     * Fades the four login views in one after another, 100 ms apart starting at 110 ms, each over
     * 500 ms. It runs on every resume, paired with hideLoginViews on pause, so the sequence
     * replays each time the screen comes back.
     */
    private void playEntranceAnimations() {

        // A Handler created with no arguments binds to the calling thread's looper, here the main
        // thread, so the delayed runnables can safely touch views.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final ImageView ezIcon = (ImageView) findViewById(R.id.ezIcon);
                ezIcon.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(500).playOn(ezIcon);
            }
        }, 110);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final LinearLayout signInView = (LinearLayout) findViewById(R.id.anim_container1);
                signInView.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(500).playOn(signInView);
            }
        }, 210);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final TextView textViewSignIn = (TextView) findViewById(R.id.textViewSignIn);
                textViewSignIn.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(500).playOn(textViewSignIn);
            }
        }, 310);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final CheckBox cbKeepMe = (CheckBox) findViewById(R.id.cbKeepMe);
                cbKeepMe.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(500).playOn(cbKeepMe);
            }
        }, 410);
    }

    /**
     * Makes the same four views invisible so the next onResume can fade them in from a hidden
     * state.
     */
    private void hideLoginViews() {

        final ImageView ezIcon = (ImageView) findViewById(R.id.ezIcon);
        ezIcon.setVisibility(View.INVISIBLE);

        final LinearLayout signInView = (LinearLayout) findViewById(R.id.anim_container1);
        signInView.setVisibility(View.INVISIBLE);

        final TextView textViewSignIn = (TextView) findViewById(R.id.textViewSignIn);
        textViewSignIn.setVisibility(View.INVISIBLE);

        final CheckBox cbKeepMe = (CheckBox) findViewById(R.id.cbKeepMe);
        cbKeepMe.setVisibility(View.INVISIBLE);
    }

    /**
     * Called only after a successful verification. Its response handler finishes the flow, while
     * an exception thrown here is only printed, leaving the progress dialog open.
     */
    private void fetchPreferredLanguage() {
        try {

            ApiRequest request = new ApiRequest("https://mobile-api.example/api/v3/customer/languauges/preferred", ApiRequest.HttpMethod.GET);
            request.addHeader(new ApiHeader("X-Service", "Middleware"));

            new ApiTask(this, request, new ApiCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    handleLanguageResponse(response);
                }
            }).execute();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Looks up the wallet for the stored phone number using the pre-login token;
     * handleWalletIdResponse picks the next step.
     */
    private void fetchWalletId() {
        try {

            ApiRequest request = new ApiRequest("https://mobile-api.example/api/v3/customer/accounts/walletid-by-alias", ApiRequest.HttpMethod.GET);
            request.addHeader(new ApiHeader("Authorization", "Bearer " + authToken));
            request.addHeader(new ApiHeader("X-Service", "Middleware"));

            new ApiTask(LoginActivity.this, request, new ApiCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    handleWalletIdResponse(response);
                }
            }).execute();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the app session before opening home and finishes this activity, so back does not
     * return to login.
     */
    private void openHome() {
        application.startSession();
        Intent homeActivityIntent = new Intent(LoginActivity.this, HomeActivity.class);
        // Extras are forwarded only on a fresh launch; a launch from the recent-apps list would
        // otherwise replay the same reminder.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {//Indicate the activity is not launched from recent apps
            try {
                // If the intent has no extras, getExtras() returns null and the exception is
                // swallowed, so home opens without a type or reminder.
                String type = getIntent().getExtras().getString("type");
                Reminder reminder = (Reminder) getIntent().getExtras().get("reminder");
                homeActivityIntent.putExtra("type", type);
                homeActivityIntent.putExtra("reminder", reminder);
                // Removed so a later reuse of this intent does not forward the same reminder
                // again.
                getIntent().removeExtra("type");
                getIntent().removeExtra("reminder");
            } catch (Exception ignore) {

            }
        }
        startActivity(homeActivityIntent);
        finish();
    }

    /**
     * This activity is not finished, so back from registration returns to login.
     */
    private void openRegister() {
        Intent registerActivityIntent = new Intent(LoginActivity.this, RegisterActivity.class);
        registerActivityIntent.putExtra("phone_number", userPreferences.getPhoneNumber());
        startActivity(registerActivityIntent);
    }

    private void showVerificationCodeDialog() {
        new VerificationCodeDialog().show(getSupportFragmentManager(), "VerificationCodeDialogFragment");
    }

    /**
     * Sends the normalised number with the pre-login token. A successful reply leads to the
     * verification-code dialog.
     */
    private void requestUserLogin() {

        try {

            ApiRequest request = new ApiRequest("https://mobile-api.example/api/v4/userLogin", ApiRequest.HttpMethod.POST);
            request.addHeader(new ApiHeader("Authorization", "Bearer " + authToken));
            // The header value is the app signature followed directly by the app digest, with no
            // separator; the same value is built for the pre-login and verify requests.
            request.addHeader(new ApiHeader("X-APP-CHECKSUM", AppSignature.getAppSignature(this) + AppChecksum.computeDigest(this)));

            JSONObject params = new JSONObject();
            params.put("msisdn", userPreferences.getPhoneNumber());
            request.setBody(params);

            new ApiTask(LoginActivity.this, request, new ApiCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    handleUserLoginResponse(response);
                }
            }).execute();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry point for both the sign-in button and the keyboard Done action. It normalises the
     * input and starts pre-login only for a nine-digit result.
     */
    private void submitMobileNumber() {

        // Cleared first, so an empty or invalid entry leaves no stale number in preferences.
        userPreferences.setPhoneNumber("");
        if (mobileNumberInput.getText().length() == 0) {
            DialogUtils.showError(LoginActivity.this, getString(R.string.please_enter_a_valid_mobile_number_to_continue));
        } else {
            // reduce the input to the 9-digit local number
            String number = mobileNumberInput.getText().toString().replace(" ", "").replace(" ", "").replace("(", "").replace(")", "").replace("+", "").replace("-", "");
            // Prefixes are stripped in a fixed order. "+94 77 123 4567" becomes "94771234567",
            // then "771234567". "0094771234567" loses "00", then "94". "0771234567" loses only the
            // leading "0".
            if (number.startsWith("00")) {
                number = number.substring(2);
            }
            if (number.startsWith("0")) {
                number = number.substring(1);
            }
            if (number.startsWith("94")) {
                number = number.substring(2);
            }
            // Only the length is checked, not whether the characters are digits.
            if (number.length() != 9) {
                DialogUtils.showError(LoginActivity.this, getString(R.string.please_enter_a_valid_mobile_number_to_continue));
            } else {
                userPreferences.setPhoneNumber(number);
                // requestPreLogin also calls show(), so the dialog is shown twice; the second call
                // has no further effect while it is already showing.
                progressDialog.show();
                requestPreLogin();
            }
        }
    }

    /**
     * Public so it can be called from outside this class. It sends the code and the keep-login
     * choice with the pre-login token and shows the progress dialog until handleVerifyResponse
     * runs.
     */
    public void verifyCode(String code) {

        try {

            ApiRequest request = new ApiRequest("https://mobile-api.example/api/v4/verifyUserLogin", ApiRequest.HttpMethod.POST);
            request.addHeader(new ApiHeader("Authorization", "Bearer " + authToken));
            request.addHeader(new ApiHeader("X-APP-CHECKSUM", AppSignature.getAppSignature(this) + AppChecksum.computeDigest(this)));

            JSONObject params = new JSONObject();
            params.put("code", code);
            params.put("keep_login", keepLoginCheckBox.isChecked());
            request.setBody(params);

            ApiTask apiTask = new ApiTask(LoginActivity.this, request, new ApiCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    handleVerifyResponse(response);
                }
            });

            progressDialog.show();
            apiTask.execute();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the chain with the stored number and this installation's device id. No bearer token
     * is sent, because authToken is only set by this call's response.
     */
    public void requestPreLogin() {

        try {

            ApiRequest request = new ApiRequest("https://mobile-api.example/api/v4/preLogin", ApiRequest.HttpMethod.POST);
            request.addHeader(new ApiHeader("X-APP-CHECKSUM", AppSignature.getAppSignature(this) + AppChecksum.computeDigest(this)));

            JSONObject params = new JSONObject();
            params.put("msisdn", userPreferences.getPhoneNumber());
            params.put("device_id", InstallationId.getInstance(this).getDeviceId());
            request.setBody(params);

            ApiTask apiTask = new ApiTask(LoginActivity.this, request, new ApiCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    handlePreLoginResponse(response);
                }
            });

            progressDialog.show();
            apiTask.execute();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets up the views and the Done-key handler, then clears the stored phone number, auth token
     * and push token, so any earlier sign-in state is wiped each time this screen is created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);

        application = ((MainApplication) getApplication());
        userPreferences = new AppPreferences(this);

        progressDialog = new PreloaderDialog(this);

        mobileNumberInput = ((EditText) findViewById(R.id.editTextMobileNumber));
        mobileNumberInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action is handled; returning false for other actions lets the
                // system process them normally.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    try {
                        if (getCurrentFocus() != null) {
                            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                        }
                    } catch (Exception e) {
                    }

                    submitMobileNumber();
                    handled = true;
                }
                return handled;
            }
        });

        keepLoginCheckBox = ((CheckBox) findViewById(R.id.cbKeepMe));

        userPreferences.setPhoneNumber("");
        userPreferences.setAuthToken("");
        userPreferences.setPushToken("");
    }

    @Override
    public void onPause() {
        // Hiding the views here is what lets onResume replay the entrance animation.
        super.onPause();
        hideLoginViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        playEntranceAnimations();
        AppEventsLogger.newLogger(LoginActivity.this).logEvent(LoginActivity.class.getSimpleName());
        MainApplication.getInstance().trackScreen(LoginActivity.class.getSimpleName());
    }

    /**
     * Click handler for the sign-in button; it uses the same path as the keyboard Done action.
     */
    public void onSignIn(View view) {
        submitMobileNumber();
    }
}
