/*
 * Shows a dialog that lets the user give an alias to an account whose details are already known,
 * then posts that alias to the server. The caller stores the details with setAccountDetails and
 * registers a DismissCallback before the dialog is shown. onCreateView copies those details into
 * read-only inputs, so only the alias can be edited. Tapping add runs submitAccount, which sends a
 * JSON POST through ApiTask, and handleSubmitResponse then closes the dialog on success or shows
 * the server's error text.
 */
package lk.dialog.ewallet.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import lk.dialog.ewallet.R;
import lk.dialog.ewallet.util.PreloaderDialog;
import lk.dialog.ewallet.util.AppPreferences;
import lk.dialog.ewallet.util.DialogUtils;

import network.http.client.core.ApiRequest;
import network.http.client.core.ApiResponse;
import network.http.client.core.ApiTask;
import network.http.client.core.ApiHeader;
import network.http.client.core.callback.ApiCallback;

import org.json.JSONObject;

public class AccountAliasDialog extends DialogFragment implements View.OnClickListener {

    private EditText paymentTypeInput;
    private EditText accountNumberInput;
    private EditText accountNameInput;
    private EditText accountAliasInput;
    private Spinner providerTypeSpinner;
    private Spinner providerSpinner;
    private TextView addButton;
    private TextView cancelButton;
    // Details
    private String paymentTypeName;
    /**
     * Filled only by setAccountDetails and read in onCreateView and submitAccount, so that call
     * must come before the view is built; txTypeCode, providerType and providerId are never shown
     * and only travel in the POST body, and providerId stays 0 if they were never set.
     */
    private String txTypeCode;
    private String accountName;
    private String accountNumber;
    private String providerType;
    private int providerId;
    // Loder
    private ProgressDialog progressDialog;

    /**
     * Called from onDismiss on every close, so it must be set before the dialog can be dismissed.
     */
    private DismissCallback dismissCallback;

    public interface DismissCallback {

        void onDismissed();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sizing is applied after super.onStart has shown the dialog; getDialog is null when the
        // fragment is not used as a dialog, hence the check.
        Dialog dialog = getDialog();

        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestFeature must run before the dialog receives its content view, which is why these
        // window calls come first.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // The layout is shared with AddAccountDialog; since the provider is already fixed, the
        // provider spinners are hidden and the payment type and account name fields are shown
        // instead.
        View mainView = inflater.inflate(
                R.layout.dialogfragment_add_number, container, false);

        progressDialog = new PreloaderDialog(getActivity());

        accountNumberInput = (EditText) mainView.findViewById(R.id.editTextAccountNumber);
        accountAliasInput = (EditText) mainView.findViewById(R.id.editTextAccountAlias);
        paymentTypeInput = (EditText) mainView.findViewById(R.id.etPaymentType);
        accountNameInput = (EditText) mainView.findViewById(R.id.etAccount);
        providerTypeSpinner = (Spinner) mainView.findViewById(R.id.spinnerProviderType);
        providerSpinner = (Spinner) mainView.findViewById(R.id.spinnerPaymentProvider);
        addButton = (TextView) mainView.findViewById(R.id.textViewAdd);
        addButton.setOnClickListener(this);
        providerSpinner.setVisibility(View.GONE);
        providerTypeSpinner.setVisibility(View.GONE);
        accountNameInput.setVisibility(View.VISIBLE);
        paymentTypeInput.setVisibility(View.VISIBLE);
        cancelButton = (TextView) mainView.findViewById(R.id.textViewCancel);
        cancelButton.setOnClickListener(this);

        // These values are null until setAccountDetails runs; after filling them, the three inputs
        // are disabled so only the alias can change.
        paymentTypeInput.setText(paymentTypeName);
        accountNameInput.setText(accountName);
        accountNumberInput.setText(accountNumber);
        accountNumberInput.setEnabled(false);
        accountNameInput.setEnabled(false);
        paymentTypeInput.setEnabled(false);

        return mainView;
    }

    public void setAccountDetails(String paymentTypeName, String txTypeCode, String accountName,
                                  int providerId, String providerType, String accountNumber) {

        this.paymentTypeName = paymentTypeName;
        this.txTypeCode = txTypeCode;
        this.accountName = accountName;
        this.providerId = providerId;
        this.providerType = providerType;
        this.accountNumber = accountNumber;
    }

    public void setDismissCallback(DismissCallback dismissCallback) {
        this.dismissCallback = dismissCallback;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimationFade;
    }

    @Override
    public void onClick(View view) {
        if (view == addButton) {

            submitAccount();
        }
        if (view == cancelButton) {
            dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The callback runs before super.onDismiss, so the listener hears of every close, whether
        // it comes from cancel, from a successful submit or from the user backing out.
        dismissCallback.onDismissed();
        super.onDismiss(dialog);
    }

    private void submitAccount() {
        String errorMessage = null;


        // The alias is the only value the user supplies, so it is the only check; an empty alias
        // sets errorMessage and no request is sent.
        if (accountAliasInput.getText().length() != 0) {
            try {
                // Creating post parameters as JSON object
                JSONObject params = new JSONObject();
                params.put("account_alias", accountAliasInput.getText().toString());
                params.put("account_number", accountNumberInput.getText().toString());
                params.put("tx_type_code", txTypeCode);
                params.put("provider_id", providerId);
                params.put("provider_type", providerType);

                /** Creating Request Object */
                ApiRequest request =
                        new ApiRequest("https://wallet-api.example/api/v3/customer/accounts/common-numbers",
                                ApiRequest.HttpMethod.POST);
                request.addHeader(new ApiHeader("X-Service", "Middleware"));
                request.setBody(params);

                /** Adding authentication parameter for required calls */
                request.addHeader(new ApiHeader(
                        "Authorization", "Bearer " + new AppPreferences(getActivity()).getAuthToken()));

                /** Creating ApiTask object */
                ApiTask apiTask = new ApiTask(getActivity(), request,
                        new ApiCallback() {
                            @Override
                            public void onResponse(ApiResponse response) {
                                handleSubmitResponse(response);
                            }
                        });

                request.setBody(params);
                // The preloader is shown before the task starts and is closed in
                // handleSubmitResponse.
                progressDialog.show();
                apiTask.execute();

            } catch (Exception e) {
                // A failure while building the request is only logged; errorMessage stays null, so
                // no alert is shown either.
                e.printStackTrace();
            }
        } else {
            errorMessage = getString(R.string.please_enter_the_description_to_continue);
        }
        if (errorMessage != null) {
            DialogUtils.showError(getActivity(), errorMessage);
        }
    }

    private void handleSubmitResponse(ApiResponse response) {

        // The preloader is closed first, whatever the outcome.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        try {
            if (response.isSuccessful()) {
                // dismiss leads to onDismiss, which notifies the DismissCallback.
                dismiss();
            } else {
                // Error bodies are expected as result.data[0].errorDescription. Any other shape
                // throws and shows the unknown-error alert.
                JSONObject reply = new JSONObject(response.getBody());
                String message = reply.getJSONObject("result").
                        getJSONArray("data").getJSONObject(0).getString("errorDescription");

                DialogUtils.showError(getActivity(), message);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            DialogUtils.showError(getActivity(), getString(R.string.unknown_error));
        }
    }
}
