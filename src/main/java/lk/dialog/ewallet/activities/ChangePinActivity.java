/*
 * Lets a signed-in user change their four-character PIN. onChange checks that the three fields
 * each hold exactly four characters and that the new PIN matches its confirmation, then sends the
 * old and new PIN in a PUT request whose reply goes to onChangePinResponse. If the application
 * holds no session token, onChange instead clears the cached PIN, phone number and push token.
 * Each pause hides the form and each resume fades its parts back in one after another and logs the
 * screen view.
 */
package lk.dialog.ewallet.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import network.http.client.core.ApiHeader;
import network.http.client.core.ApiRequest;
import network.http.client.core.ApiResponse;
import network.http.client.core.ApiTask;
import network.http.client.core.callback.ApiCallback;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.appevents.AppEventsLogger;

import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.util.AppPreferences;
import lk.dialog.ewallet.util.DialogUtils;

import org.json.JSONObject;

public class ChangePinActivity extends BaseActivity {

    private EditText oldPinField;
    private EditText newPinField;
    private EditText confirmPinField;
    /**
     * Holds the session token checked before sending and the cached PIN.
     */
    private MainApplication app;

    /**
     * Sets the title and icon and makes the back area close the activity.
     */
    private void setupToolbar(RelativeLayout toolbar, String title, int icon) {
        TextView titleText = toolbar.findViewById(R.id.tvTitle);
        titleText.setText(title);
        ImageView imageView = toolbar.findViewById(R.id.ivImage);
        imageView.setBackgroundResource(icon);
        RelativeLayout backButton = toolbar.findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Reads status and errorDescription from result.data.changeCustomerPINResponse.return and
     * always shows them together. When status equals 5 the three fields are emptied first. A
     * missing key is only logged, and a failed response other than 401 shows nothing.
     */
    private void onChangePinResponse(ApiResponse apiResponse) {
        if (apiResponse.isSuccessful()) {
            try {
                JSONObject root = new JSONObject(apiResponse.getBody());
                JSONObject result = root.getJSONObject("result");
                result = result.getJSONObject("data");
                result = result.getJSONObject("changeCustomerPINResponse");
                result = result.getJSONObject("return");
                int status = result.getInt("status");
                String errorDescription = result.getString("errorDescription");
                if (status == 5) {
                    oldPinField.setText("");
                    newPinField.setText("");
                    confirmPinField.setText("");
                }
                DialogUtils.showStatus(this, status, errorDescription);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (apiResponse.getStatusCode() == 401) {
                MainApplication.getInstance().handleUnauthorized(ChangePinActivity.this);
            }
        }
    }

    /**
     * Five delayed tasks, 100 ms apart from 110 to 510 ms, each make one view visible and fade it
     * in over 500 ms. The header, the three input containers and the button therefore appear in a
     * cascade from top to bottom.
     */
    private void animateViews() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                RelativeLayout layout = findViewById(R.id.dash);
                layout.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(500).playOn(layout);
            }
        }, 110);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                LinearLayout layout = findViewById(R.id.anim_container1);
                layout.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(500).playOn(layout);
            }
        }, 210);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                LinearLayout layout = findViewById(R.id.anim_container2);
                layout.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(500).playOn(layout);
            }
        }, 310);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                LinearLayout layout = findViewById(R.id.anim_container3);
                layout.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(500).playOn(layout);
            }
        }, 410);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                TextView button = findViewById(R.id.tvButton);
                button.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(500).playOn(button);
            }
        }, 510);
    }

    /**
     * INVISIBLE keeps each view's layout space, so nothing shifts when animateViews brings them
     * back on the next resume.
     */
    private void hideViews() {
        findViewById(R.id.dash).setVisibility(View.INVISIBLE);
        findViewById(R.id.anim_container1).setVisibility(View.INVISIBLE);
        findViewById(R.id.anim_container2).setVisibility(View.INVISIBLE);
        findViewById(R.id.anim_container3).setVisibility(View.INVISIBLE);
        findViewById(R.id.tvButton).setVisibility(View.INVISIBLE);
    }

    /**
     * Empties the PIN held by the application and the phone number and push token kept in
     * preferences.
     */
    private void clearSession() {
        AppPreferences preferences = new AppPreferences(this);
        ((MainApplication) getApplication()).setPin("");
        preferences.setPhoneNumber("");
        preferences.setPushToken("");
    }

    /**
     * Without a session token no request is made and the session data is cleared with no message.
     * Otherwise the length check comes first: "12", "1234", "1234" fails it even though the new
     * PIN and the confirmation match. The event is tracked just before the request is executed.
     */
    public void onChange(View view) {
        if (app.getSessionToken().length() > 0) {
            if (oldPinField.getText().length() != 4 || newPinField.getText().length() != 4 || confirmPinField.getText().length() != 4) {
                String message = getString(R.string.all_inputs_should_have_4_digits);
                DialogUtils.showError(this, message);
            } else {
                if (newPinField.getText().toString().equals(confirmPinField.getText().toString())) {
                    try {
                        String url = "https://api.wallet.example/api/v3/customer/accounts/pin";
                        ApiRequest apiRequest = new ApiRequest(url, ApiRequest.HttpMethod.PUT);
                        apiRequest.addHeader(new ApiHeader("X-Service", "Middleware"));
                        JSONObject body = new JSONObject();
                        body.put("old_pin", oldPinField.getText().toString());
                        body.put("new_pin", newPinField.getText().toString());
                        apiRequest.setBody(body);
                        ApiTask apiTask = new ApiTask(this, apiRequest, new ApiCallback() {
                            @Override
                            public void onResponse(ApiResponse apiResponse) {
                                onChangePinResponse(apiResponse);
                            }
                        });
                        MainApplication.getInstance().trackEvent("Change PIN", "Click on Change");
                        apiTask.execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    String message = getString(R.string.new_passwords_didnt_match);
                    DialogUtils.showError(this, message);
                }
            }
        } else {
            clearSession();
        }
    }

    /**
     * Only looks up the views and the application; the form stays hidden until onResume runs
     * animateViews.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pin);
        RelativeLayout toolbar = (RelativeLayout) findViewById(R.id.toolbar);
        setupToolbar(toolbar, getString(R.string.change_pin), R.drawable.ic_pin_white);

        app = (MainApplication) getApplication();
        oldPinField = (EditText) findViewById(R.id.editTextOldPin);
        newPinField = (EditText) findViewById(R.id.editTextNewPin);
        confirmPinField = (EditText) findViewById(R.id.editTextNewPinConfirmation);
    }

    @Override
    public void onPause() {
        super.onPause();
        hideViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        animateViews();
        AppEventsLogger.newLogger(this).logEvent(ChangePinActivity.class.getSimpleName());
        MainApplication.getInstance().trackScreen(ChangePinActivity.class.getSimpleName());
    }
}
