/*
 * Runs a registration screen: it loads account-purpose and fund-source choices from the server,
 * checks the entered mobile number and PIN, then registers the customer. Control passes through a
 * chain of asynchronous calls: fetchKycQuestions fills the spinners, and a button click runs
 * validateAndContinue, then the SMS permission check, then preLogin. After that,
 * handlePreLoginResponse stores a token and calls submitRegistration, and handleRegisterResponse
 * reports the outcome. The token field and the shared progress dialog carry state between these
 * steps. The dialog is shown before each request chain and dismissed by whichever handler ends
 * that chain.
 */
package lk.dialog.ewallet.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.appevents.AppEventsLogger;

import java.util.ArrayList;
import java.util.List;

import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.model.PurposeItem;
import lk.dialog.ewallet.model.SourceItem;
import lk.dialog.ewallet.util.AppChecksum;
import lk.dialog.ewallet.util.AppPreferences;
import lk.dialog.ewallet.util.AppSignature;
import lk.dialog.ewallet.util.DialogUtils;
import lk.dialog.ewallet.util.InstallationId;
import lk.dialog.ewallet.util.PreloaderDialog;

import network.http.client.core.ApiHeader;
import network.http.client.core.ApiRequest;
import network.http.client.core.ApiResponse;
import network.http.client.core.ApiTask;
import network.http.client.core.callback.ApiCallback;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen state lives in these fields; every field except token is assigned in onCreate, so no
 * other method may run before it.
 */
public class RegisterActivity extends AppCompatActivity {
    private AppPreferences preferences;
    private EditText mobileNumberField;
    private EditText pinField;
    private EditText pinConfirmField;
    private Spinner languageSpinner;
    private Spinner purposeSpinner;
    private Spinner sourceSpinner;
    /**
     * Shown by fetchKycQuestions and preLogin and dismissed by the response handlers; during a
     * registration it stays open from preLogin through submitRegistration until
     * handleRegisterResponse closes it.
     */
    private ProgressDialog progressDialog;
    /**
     * Empty until handlePreLoginResponse stores the server token; submitRegistration sends it as a
     * Bearer credential.
     */
    private String token = "";

    /**
     * Builds both KYC spinners from one JSON body holding the arrays "purpose_of_account" and
     * "source_of_funds". Any failure, whether an HTTP error or a missing key or field, shows an
     * error dialog that closes the screen, since registration cannot go on without these choices.
     */
    private void handleKycQuestionsResponse(ApiResponse response) {
        try {
            if (response.isSuccessful()) {
                JSONObject result = new JSONObject(response.getBody());

                final JSONArray purposeArray = result.getJSONArray("purpose_of_account");
                final int NUM_PURPOSES = purposeArray.length();
                List<PurposeItem> purposeList = new ArrayList<PurposeItem>();
                // Index 0 is a placeholder with id -1; validateAndContinue rejects that id, so the
                // user must pick a real entry.
                purposeList.add(new PurposeItem(-1, getString(R.string.select_t), ""));
                for (int i = 0; i < NUM_PURPOSES; ++i) {
                    // Each element must carry "id", "name" and "value"; a missing key throws and
                    // lands in the catch below. An empty array leaves only the placeholder.
                    purposeList.add(new PurposeItem(purposeArray.getJSONObject(i).getInt("id"), purposeArray.getJSONObject(i).getString("name"), purposeArray.getJSONObject(i).getString("value")));
                }
                ArrayAdapter<PurposeItem> purposeAdapter = new ArrayAdapter<PurposeItem>(this, R.layout.spinner_item_dark_gold, purposeList);
                purposeAdapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
                purposeSpinner.setAdapter(purposeAdapter);

                final JSONArray sourceArray = result.getJSONArray("source_of_funds");
                final int NUM_SOURCES = sourceArray.length();
                List<SourceItem> sourceList = new ArrayList<SourceItem>();
                // Same placeholder scheme as the purpose list: id -1 marks "nothing selected".
                sourceList.add(new SourceItem(-1, getString(R.string.select_t), ""));
                for (int i = 0; i < NUM_SOURCES; ++i) {
                    sourceList.add(new SourceItem(sourceArray.getJSONObject(i).getInt("id"), sourceArray.getJSONObject(i).getString("name"), sourceArray.getJSONObject(i).getString("value")));
                }
                ArrayAdapter<SourceItem> sourceAdapter = new ArrayAdapter<SourceItem>(this, R.layout.spinner_item_dark_gold, sourceList);
                sourceAdapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
                sourceSpinner.setAdapter(sourceAdapter);


                // The dialog is dismissed only after both spinners are filled, so the user cannot
                // interact with half-loaded choices.
                if (progressDialog != null) progressDialog.dismiss();
            } else {
                if (progressDialog != null) progressDialog.dismiss();
                DialogUtils.showErrorWithListener(this, getString(R.string.ez_cash_service_error), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            }
        } catch (Exception e) {
            if (progressDialog != null) progressDialog.dismiss();
            DialogUtils.showErrorWithListener(this, getString(R.string.unknown_error), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }
    }

    /**
     * On success the "token" field is stored and the chain continues straight into
     * submitRegistration without dismissing the progress dialog. On failure the dialog is closed
     * and an error shown, but the screen stays open so the user can try again.
     */
    private void handlePreLoginResponse(ApiResponse response) {
        try {
            if (response.isSuccessful()) {
                JSONObject result = new JSONObject(response.getBody());
                token = result.getString("token");
                submitRegistration();
            } else {
                if (progressDialog != null) progressDialog.dismiss();
                DialogUtils.showError(this, getString(R.string.ez_cash_service_error));
            }
        } catch (Exception e) {
            if (progressDialog != null) progressDialog.dismiss();
            DialogUtils.showError(this, getString(R.string.unknown_error));
        }
    }

    /**
     * Reads result.data.status and statusDescription from the body. Any parse failure, including a
     * missing "result" or "data" object, is reported as an unknown error rather than a service
     * error.
     */
    private void handleRegisterResponse(ApiResponse response) {
        // Stays -1 unless parsing gets as far as the status field.
        int status = -1;
        String statusDescription = "";

        if (response.isSuccessful()) {
            try {
                JSONObject result = new JSONObject(response.getBody());
                JSONObject data = result.getJSONObject("result").getJSONObject("data");
                status = data.getInt("status");
                statusDescription = data.getString("statusDescription");
                if (progressDialog != null) progressDialog.dismiss();

                // Only status 5 counts as a completed registration and closes the screen. Other
                // statuses go to showErrorForCode with the server's description.
                if (status == 5) {
                    DialogUtils.showSuccessWithListener(this, getString(R.string.register_success), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                } else {
                    DialogUtils.showErrorForCode(this, status, statusDescription);
                }
            } catch (Exception e) {
                if (progressDialog != null) progressDialog.dismiss();
                DialogUtils.showError(this, getString(R.string.unknown_error));
            }
        } else {
            if (progressDialog != null) progressDialog.dismiss();
            DialogUtils.showError(this, getString(R.string.ez_cash_service_error));
        }
    }

    /**
     * Asks for READ_SMS and RECEIVE_SMS together under request code 51. If both are already
     * granted it goes straight to preLogin; otherwise onRequestPermissionsResult continues the
     * flow.
     */
    private void requestSmsPermissions() {
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED)
                || (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS}, 51);
        } else {
            preLogin();
        }
    }

    /**
     * Fades views in one after another: the icon at 110 ms, then containers 1 to 6 at 210 to 710
     * ms, then the register text at 810 ms. Each step is 100 ms later than the last, and each fade
     * lasts 500 ms. Each view must be INVISIBLE beforehand, which hideAnimatedViews ensures on
     * pause, for the fade to show.
     */
    private void animateViewsIn() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ImageView ezIcon = (ImageView) findViewById(R.id.ezIcon);
                ezIcon.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(500).playOn(ezIcon);
            }
        }, 110);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                LinearLayout container = (LinearLayout) findViewById(R.id.anim_container1);
                container.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(500).playOn(container);
            }
        }, 210);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                LinearLayout container = (LinearLayout) findViewById(R.id.anim_container2);
                container.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(500).playOn(container);
            }
        }, 310);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                LinearLayout container = (LinearLayout) findViewById(R.id.anim_container3);
                container.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(500).playOn(container);
            }
        }, 410);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                LinearLayout container = (LinearLayout) findViewById(R.id.anim_container4);
                container.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(500).playOn(container);
            }
        }, 510);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                LinearLayout container = (LinearLayout) findViewById(R.id.anim_container5);
                container.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(500).playOn(container);
            }
        }, 610);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                LinearLayout container = (LinearLayout) findViewById(R.id.anim_container6);
                container.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(500).playOn(container);
            }
        }, 710);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                TextView registerText = (TextView) findViewById(R.id.textViewRegister);
                registerText.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(500).playOn(registerText);
            }
        }, 810);
    }

    /**
     * Resets every view that animateViewsIn reveals, so the staggered fade plays again on the next
     * resume. INVISIBLE, not GONE, keeps the layout from shifting while views appear.
     */
    private void hideAnimatedViews() {
        findViewById(R.id.ezIcon).setVisibility(View.INVISIBLE);
        findViewById(R.id.anim_container1).setVisibility(View.INVISIBLE);
        findViewById(R.id.anim_container2).setVisibility(View.INVISIBLE);
        findViewById(R.id.anim_container3).setVisibility(View.INVISIBLE);
        findViewById(R.id.anim_container4).setVisibility(View.INVISIBLE);
        findViewById(R.id.anim_container5).setVisibility(View.INVISIBLE);
        findViewById(R.id.anim_container6).setVisibility(View.INVISIBLE);
        findViewById(R.id.textViewRegister).setVisibility(View.INVISIBLE);
    }

    /**
     * Maps the language spinner position to a code: 2 gives "S", 3 gives "T", and any other
     * position gives "E". Position 0 is rejected earlier, so position 1 yields "E". It then posts
     * the registration with the token from preLogin.
     */
    private void submitRegistration() {
        String language = "";
        if (languageSpinner.getSelectedItemPosition() == 2) {
            language = "S";
        } else if (languageSpinner.getSelectedItemPosition() == 3) {
            language = "T";
        } else {
            language = "E";
        }
        // These casts rely on validateAndContinue having already rejected null and placeholder
        // selections.
        PurposeItem purpose = (PurposeItem) purposeSpinner.getSelectedItem();
        SourceItem source = (SourceItem) sourceSpinner.getSelectedItem();

        try {
            JSONObject params = new JSONObject();
            // The number comes from preferences, where validateAndContinue saved the normalised
            // 9-digit form, not from the raw text field.
            params.put("customer_number", preferences.getPhoneNumber());
            params.put("pin", pinField.getText().toString());
            params.put("cx_pref_lang", language);
            params.put("purpose_of_account", purpose.getValue());
            params.put("source_of_funds", source.getValue());

            ApiRequest request = new ApiRequest("https://mobileapp.wallet.example/api/v3/customer/accounts/register", ApiRequest.HttpMethod.POST);
            request.addHeader(new ApiHeader("Authorization", "Bearer " + token));
            request.setBody(params);
            request.addHeader(new ApiHeader("X-Service", "Middleware"));
            ApiTask task = new ApiTask(this, request, new ApiCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    handleRegisterResponse(response);
                }
            });
            task.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the checks in a fixed order and stops at the first failure with a specific error
     * dialog: the number, then the PIN, then the PIN match, language, purpose and source. Only
     * when all pass is the number saved and the permission step started.
     */
    private void validateAndContinue() {
        if (mobileNumberField.getText().length() == 0) {
            DialogUtils.showError(this, getString(R.string.please_enter_a_valid_mobile_number_to_continue));
            return;
        }

        // Strips spaces, brackets, plus signs and hyphens so that only digits and prefixes remain,
        // e.g. "+94 (77) 123-4567" becomes "94771234567".
        String msisdn = mobileNumberField.getText().toString().replace(" ", "");
        msisdn = msisdn.replace(" ", "");
        msisdn = msisdn.replace("(", "");
        msisdn = msisdn.replace(")", "");
        msisdn = msisdn.replace("+", "");
        msisdn = msisdn.replace("-", "");

        // Strip international and trunk prefixes down to the 9-digit local number
        if (msisdn.startsWith("00")) {
            msisdn = msisdn.substring(2);
        }
        if (msisdn.startsWith("0")) {
            msisdn = msisdn.substring(1);
        }
        if (msisdn.startsWith("94")) {
            msisdn = msisdn.substring(2);
        }

        // Any other length after prefix stripping, for example a 10-digit number with an unknown
        // prefix, is rejected.
        if (msisdn.length() != 9) {
            DialogUtils.showError(this, getString(R.string.please_enter_a_valid_mobile_number_to_continue));
            return;
        }

        if (pinField.getText().length() == 0) {
            DialogUtils.showError(this, getString(R.string.please_enter_valid_pin));
            return;
        }
        // The PIN and its confirmation must match, compared ignoring case.
        if (!pinField.getText().toString().equalsIgnoreCase(pinConfirmField.getText().toString())) {
            DialogUtils.showError(this, getString(R.string.pin_not_match));
            return;
        }
        // Position 0 of the language array is treated as the unselected state.
        if (languageSpinner.getSelectedItemPosition() == 0) {
            DialogUtils.showError(this, getString(R.string.please_select_language));
            return;
        }

        PurposeItem purpose = (PurposeItem) purposeSpinner.getSelectedItem();
        if (purpose == null || purpose.getId() == -1) {
            DialogUtils.showError(this, getString(R.string.please_select_purpose));
            return;
        }

        SourceItem source = (SourceItem) sourceSpinner.getSelectedItem();
        if (source == null || source.getId() == -1) {
            DialogUtils.showError(this, getString(R.string.please_select_source));
            return;
        }

        // Saved before the permission step because preLogin reads the number from preferences, not
        // from the field.
        preferences.setPhoneNumber(msisdn);
        requestSmsPermissions();
    }

    /**
     * Shows the progress dialog and fetches the KYC choices; handleKycQuestionsResponse dismisses
     * it. A request that throws while being built only prints a stack trace.
     */
    public void fetchKycQuestions() {
        try {
            ApiRequest request = new ApiRequest("https://mobileapp.wallet.example/api/v3/getKYCQuestionData", ApiRequest.HttpMethod.GET);
            ApiTask task = new ApiTask(this, request, new ApiCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    handleKycQuestionsResponse(response);
                }
            });

            progressDialog.show();
            task.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the saved number and the installation's device id, with a header that joins the app
     * signature and the app checksum digest. The response goes to handlePreLoginResponse, which
     * continues into submitRegistration.
     */
    public void preLogin() {
        try {
            ApiRequest request = new ApiRequest("https://mobileapp.wallet.example/api/v4/preLogin", ApiRequest.HttpMethod.POST);
            request.addHeader(new ApiHeader("X-APP-CHECKSUM", AppSignature.getAppSignature(this) + AppChecksum.computeDigest(this)));
            JSONObject params = new JSONObject();
            params.put("msisdn", preferences.getPhoneNumber());
            params.put("device_id", InstallationId.getInstance(RegisterActivity.this).getDeviceId());
            request.setBody(params);
            ApiTask task = new ApiTask(this, request, new ApiCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    handlePreLoginResponse(response);
                }
            });

            progressDialog.show();
            task.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Click handler for the continue action; all checks and network steps start from here.
     */
    public void onClick(View view) {
        validateAndContinue();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // The MainApplication cast is not used later in this method.
        MainApplication app = (MainApplication) getApplication();
        preferences = new AppPreferences(this);
        progressDialog = new PreloaderDialog(this);

        mobileNumberField = (EditText) findViewById(R.id.editTextMobileNumber);
        try {
            // Pre-fills the number from the "phone_number" extra when present; with no extras
            // getExtras() returns null, the exception is swallowed, and the field stays empty.
            mobileNumberField.setText(getIntent().getExtras().getString("phone_number"));
        } catch (Exception e) {
        }

        pinField = (EditText) findViewById(R.id.editTextPin);
        pinConfirmField = (EditText) findViewById(R.id.editTextPinConfirm);
        languageSpinner = (Spinner) findViewById(R.id.spinnerLanguage);
        purposeSpinner = (Spinner) findViewById(R.id.spinnerPurpose);
        sourceSpinner = (Spinner) findViewById(R.id.spinnerSource);

        // Language choices come from a fixed resource array; submitRegistration maps the selected
        // positions to codes.
        ArrayAdapter<String> languageAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item_dark_gold, getResources().getStringArray(R.array.languages));
        languageAdapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
        languageSpinner.setAdapter(languageAdapter);

        // Called once per creation, so the KYC choices load before the user can validate anything.
        fetchKycQuestions();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hiding here, paired with animateViewsIn in onResume, replays the entrance animation
        // whenever the screen returns to the foreground.
        hideAnimatedViews();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 51 matches requestSmsPermissions. preLogin runs whatever grantResults hold, so
        // registration continues even if a permission is refused.
        switch (requestCode) {
            case 51:
                preLogin();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Views start hidden, either from their layout or from hideAnimatedViews in onPause, and
        // are revealed by the delayed fades.
        animateViewsIn();
        // Logs an app event and a screen view under the simple class name each time the screen
        // resumes.
        AppEventsLogger.newLogger(this).logEvent(RegisterActivity.class.getSimpleName());
        MainApplication.getInstance().trackScreen(RegisterActivity.class.getSimpleName());
    }
}
