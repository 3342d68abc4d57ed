/*
 * Collects a PIN on an on-screen keypad and checks it by requesting the wallet balance from a
 * remote API with that PIN. The confirm button calls requestBalance, which shows a progress dialog
 * and starts an ApiTask. The task's callback passes the response to handleBalanceResponse, which
 * parses the nested JSON, stores the balance and the PIN on MainApplication when the status is 5,
 * and reports success or an error code and text to an optional PinEntryListener. The dialog ends
 * through dismiss() on every path: requestBalance dismisses on early failures and returns without
 * dismissing once the request starts, leaving that to the response handler. onCreateView must run
 * first, because it sets app, vibrator, progressDialog and the key listeners these methods use.
 */
package lk.dialog.ewallet.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.util.PreloaderDialog;
import lk.dialog.ewallet.util.PasswordMask;
import lk.dialog.ewallet.util.StatusMessageDb;

import network.http.client.core.callback.ApiCallback;
import network.http.client.core.ApiHeader;
import network.http.client.core.ApiRequest;
import network.http.client.core.ApiResponse;
import network.http.client.core.ApiTask;

import org.json.JSONObject;

public class PinEntryDialog extends android.support.v4.app.DialogFragment {

    /**
     * onError receives either a server status with its message, or -1 with an exception text, an
     * empty string or a fixed message for local failures.
     */
    public interface PinEntryListener {

        void onSuccess();

        void onError(int code, String text);

        void onCancel();
    }

    /**
     * Assigned in onCreateView; requestBalance and handleBalanceResponse read and write the shared
     * balance and PIN through it.
     */
    private MainApplication app;

    private PinEntryListener listener;

    private TextView descriptionView;

    private EditText pinInput;

    private Button confirmButton, cancelButton;

    private RelativeLayout backspaceLayout;

    private TextView key1, key2, key3, key4, key5, key6, key7, key8, key9, key0;

    /**
     * Created in onCreateView, shown just before the request runs and dismissed when the response
     * arrives.
     */
    private ProgressDialog progressDialog;

    private Vibrator vibrator;

    /**
     * Picks the PIN field hint in onCreateView; only its default value is used in the shown code.
     */
    private boolean isConfirming = false;

    /**
     * Shown in descriptionView only when non-null and non-empty; otherwise that view is hidden.
     */
    private String descriptionText = "";

    /**
     * Vibration length passed to Vibrator.vibrate, in milliseconds, on every key press.
     */
    private int vibrateDuration = 70;

    private void handleBalanceResponse(ApiResponse apiResponse) {

        if (progressDialog != null) {
            // The progress dialog is closed before any listener call, so it never stays on screen
            // over what the listener shows next.
            progressDialog.dismiss();
        }

        if (apiResponse.isSuccessful()) {
            try {
                JSONObject jsonObject = new JSONObject(apiResponse.getBody());

                // Walks result -> data -> getSubscriberBalanceResponse -> return; any missing key
                // throws JSONException, which the outer catch reports as onError(-1, exception
                // text).
                JSONObject resultObject = jsonObject.getJSONObject("result").getJSONObject("data").getJSONObject("getSubscriberBalanceResponse").getJSONObject("return");

                int status = resultObject.getInt("status");

                // status 5 means the balance was retrieved
                if (status == 5) {
                    double balance = resultObject.getDouble("availableAmount");
                    app.balance = balance;
                    // The PIN is stored only after the server reports status 5, so a rejected PIN
                    // is never saved.
                    app.setPin(pinInput.getText().toString());
                    if (listener != null) {
                        listener.onSuccess();
                    }
                } else {

                    // Falls back to the generic message when StatusMessageDb throws or has an
                    // empty text for this status.
                    String errorMessage = getString(R.string.unknown_error);

                    try {
                        String dbStatusMessage = StatusMessageDb.getInstance(app).getMessage(status);
                        if (dbStatusMessage.length() > 0) {
                            errorMessage = dbStatusMessage;
                        }
                    } catch (Exception ex) {
                    }

                    if (listener != null) {
                        listener.onError(status, errorMessage);
                    }

                }

            } catch (Exception ex) {
                if (listener != null) {
                    listener.onError(-1, ex.toString());
                }
            }
        } else {
            if (listener != null) {
                // A response that is not successful gives code -1 with empty text, since no body
                // is parsed.
                listener.onError(-1, "");
            }
        }

        // Runs after every branch above, so the dialog closes whether the check succeeded or
        // failed.
        dismiss();
    }

    private void requestBalance() {

        // Without a stored mobile number no request is made; the listener gets -1 with a fixed
        // message and the dialog closes.
        if (app.getMobileNumber().length() > 0) {

            try {
                ApiRequest apiRequest = new ApiRequest("https://mobileapp.wallet.example/api/v3/customer/accounts/wallet/get-balance", ApiRequest.HttpMethod.POST);

                apiRequest.addHeader(new ApiHeader("X-Service", "Middleware"));

                JSONObject requestBodyObject = new JSONObject();

                // The body holds only the typed digits, e.g. keys 1, 2, 3, 4 give {"pin":"1234"}.
                requestBodyObject.put("pin", pinInput.getText().toString());

                apiRequest.setBody(requestBodyObject);

                // The callback hands the response to handleBalanceResponse, which closes the
                // progress dialog and this dialog.
                ApiTask task = new ApiTask(getActivity(), apiRequest, new ApiCallback() {
                    @Override
                    public void onResponse(ApiResponse apiResponse) {
                        handleBalanceResponse(apiResponse);
                    }
                });

                // Shown before execute() so the user sees progress from the moment the request
                // starts.
                progressDialog.show();

                task.execute();

                // Skips the dismiss() call below. On this path handleBalanceResponse makes that call
                // when the response arrives.
                return;

            } catch (Exception ex) {
                // An exception while building or starting the request is reported as -1 with its
                // text, and control falls through to dismiss().
                ex.printStackTrace();
                if (listener != null) {
                    listener.onError(-1, ex.toString());
                }
            }

        } else {
            if (listener != null) {
                listener.onError(-1, "Primary number not available");
            }
        }

        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Must be assigned before confirm can be pressed, because requestBalance calls
        // app.getMobileNumber().
        app = (MainApplication) getActivity().getApplication();

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // requestFeature has to precede the window content, which the dialog sets after
        // onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Touching outside does not close the dialog, so it ends only through the buttons or the
        // response handler.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

        View rootView = inflater.inflate(R.layout.dialogfragment_pin_entry, container, false);

        progressDialog = new PreloaderDialog(getActivity());

        descriptionView = (TextView) rootView.findViewById(R.id.textViewDescription);

        pinInput = (EditText) rootView.findViewById(R.id.editTextPin);

        // the PIN is typed only through the on-screen keypad
        pinInput.setInputType(InputType.TYPE_NULL);

        // PasswordMask changes only how the digits are shown; getText() still returns the real
        // digits sent to the server.
        pinInput.setTransformationMethod(new PasswordMask());

        backspaceLayout = (RelativeLayout) rootView.findViewById(R.id.layoutBackspace);

        key1 = (TextView) rootView.findViewById(R.id.textView1);
        key2 = (TextView) rootView.findViewById(R.id.textView2);
        key3 = (TextView) rootView.findViewById(R.id.textView3);
        key4 = (TextView) rootView.findViewById(R.id.textView4);
        key5 = (TextView) rootView.findViewById(R.id.textView5);
        key6 = (TextView) rootView.findViewById(R.id.textView6);
        key7 = (TextView) rootView.findViewById(R.id.textView7);
        key8 = (TextView) rootView.findViewById(R.id.textView8);
        key9 = (TextView) rootView.findViewById(R.id.textView9);
        // The zero key uses the view id textView11 in the layout.
        key0 = (TextView) rootView.findViewById(R.id.textView11);

        cancelButton = (Button) rootView.findViewById(R.id.btnCancel);
        confirmButton = (Button) rootView.findViewById(R.id.btnOk);

        backspaceLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrator.vibrate(vibrateDuration);
                try {
                    String pin = pinInput.getText().toString();
                    // Drops the last digit, e.g. "123" becomes "12"; on an empty field
                    // substring(0, -1) throws, the catch swallows it and the field stays empty.
                    pin = pin.substring(0, pin.length() - 1);
                    pinInput.setText(pin);
                } catch (Exception ex) {
                }
            }
        });

        key1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Appends this key's digit to the current text, e.g. "12" becomes "121"; no length
                // limit is applied here.
                String pin = pinInput.getText().toString() + String.valueOf(1);
                vibrator.vibrate(vibrateDuration);
                pinInput.setText(pin);
            }
        });

        key2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String pin = pinInput.getText().toString() + String.valueOf(2);
                vibrator.vibrate(vibrateDuration);
                pinInput.setText(pin);
            }
        });

        key3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String pin = pinInput.getText().toString() + String.valueOf(3);
                vibrator.vibrate(vibrateDuration);
                pinInput.setText(pin);
            }
        });

        key4.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String pin = pinInput.getText().toString() + String.valueOf(4);
                vibrator.vibrate(vibrateDuration);
                pinInput.setText(pin);
            }
        });

        key5.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String pin = pinInput.getText().toString() + String.valueOf(5);
                vibrator.vibrate(vibrateDuration);
                pinInput.setText(pin);
            }
        });

        key6.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String pin = pinInput.getText().toString() + String.valueOf(6);
                vibrator.vibrate(vibrateDuration);
                pinInput.setText(pin);
            }
        });

        key7.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String pin = pinInput.getText().toString() + String.valueOf(7);
                vibrator.vibrate(vibrateDuration);
                pinInput.setText(pin);
            }
        });

        key8.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String pin = pinInput.getText().toString() + String.valueOf(8);
                vibrator.vibrate(vibrateDuration);
                pinInput.setText(pin);
            }
        });

        key9.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String pin = pinInput.getText().toString() + String.valueOf(9);
                vibrator.vibrate(vibrateDuration);
                pinInput.setText(pin);
            }
        });

        key0.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String pin = pinInput.getText().toString() + String.valueOf(0);
                vibrator.vibrate(vibrateDuration);
                pinInput.setText(pin);
            }
        });

        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrator.vibrate(vibrateDuration);
                // An empty PIN starts no request and leaves the dialog open.
                if (pinInput.getText().length() == 0) {
                    return;
                }
                // Once a PIN is present, requestBalance takes over and ends with the dialog
                // dismissed.
                requestBalance();
            }
        });

        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrator.vibrate(vibrateDuration);
                if (listener != null) {
                    // Cancel notifies the listener first and then closes the dialog without any
                    // request.
                    listener.onCancel();
                }
                dismiss();
            }
        });

        if (isConfirming) {
            pinInput.setHint(getString(R.string.please_enter_pin_to_confirm_the_transaction));
        } else {
            pinInput.setHint(getString(R.string.type_your_pin));
        }

        if(descriptionText!=null && descriptionText.length() > 0){
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setText(descriptionText);
        }else{
            descriptionView.setVisibility(View.GONE);
        }

        return rootView;
    }

    public void setListener(PinEntryListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set in onActivityCreated, after the dialog and its window exist, so the slide style
        // applies when the window shows.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimationSlide;
    }
}
