/*
 * Shows a saved payment account in a dialog and lets the user change its alias and number or
 * delete it, then reports success to a listener supplied by the host. The host must call
 * setAccount before the dialog is shown, because onCreateView fills the labels and inputs from
 * that account. It must also call setListener before any request succeeds, since the listener is
 * called without a null check. Update and delete each build an authenticated JSON request to the
 * same common-numbers endpoint and show a progress dialog. The reply goes to a response handler
 * that closes the progress dialog and either notifies the listener or shows the server's error
 * text.
 */
package lk.dialog.ewallet.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import lk.dialog.ewallet.R;
import lk.dialog.ewallet.model.AccountInfo;
import lk.dialog.ewallet.util.AppPreferences;
import lk.dialog.ewallet.util.DialogUtils;
import lk.dialog.ewallet.util.PreloaderDialog;

import network.http.client.core.ApiHeader;
import network.http.client.core.ApiRequest;
import network.http.client.core.ApiResponse;
import network.http.client.core.ApiTask;
import network.http.client.core.callback.ApiCallback;

import org.json.JSONObject;

public class EditAccountDialog extends android.support.v4.app.DialogFragment implements View.OnClickListener {

    private EditText accountAliasInput, accountNumberInput;
    private TextView paymentTypeView, accountView, updateButton, deleteButton;
    /**
     * Set through setAccount. Its alias and number identify the record on the server in both the
     * update and delete requests, while the inputs carry only the new values.
     */
    private AccountInfo accountInfo;
    /**
     * Created in onCreateView, shown just before a request runs and dismissed first in each
     * response handler.
     */
    private ProgressDialog progressDialog;
    private Listener listener;

    @Override
    public void onStart() {
        super.onStart();
        // safety check
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Makes the dialog as wide as the screen and as tall as its content; this is done here
            // because the dialog window exists and is attached once the dialog starts.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Window features have to be requested before the window's content is set, which for a
        // dialog fragment happens after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Resizes the dialog when the soft keyboard opens so the inputs stay visible.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        progressDialog = new PreloaderDialog(getActivity());
        View view = inflater.inflate(R.layout.dialogfragment_update_number, container, false);




        paymentTypeView = view.findViewById(R.id.textViewPaymentType);
        accountView = view.findViewById(R.id.textViewAccount);
        accountNumberInput = view.findViewById(R.id.editTextAccountNumber);
        accountAliasInput = view.findViewById(R.id.editTextAccountAlias);
        updateButton = view.findViewById(R.id.textViewUpdate);
        updateButton.setOnClickListener(this);
        deleteButton = view.findViewById(R.id.textViewDelete);
        deleteButton.setOnClickListener(this);

        // Maps the account's transaction type to a label, ignoring case; any other type leaves the
        // label as inflated.
        if (accountInfo.getTransactionType().equalsIgnoreCase("TX_CTOB")) {
            paymentTypeView.setText(getString(R.string.bill_reload));
        } else if (accountInfo.getTransactionType().equalsIgnoreCase("TX_CUBP")) {
            paymentTypeView.setText(getString(R.string.utility_payment));
        } else if (accountInfo.getTransactionType().equalsIgnoreCase("TX_CIMP")) {
            paymentTypeView.setText(getString(R.string.institutional));
        }
        accountView.setText(accountInfo.getAccountName());
        accountNumberInput.setText(accountInfo.getNumber());
        accountAliasInput.setText(accountInfo.getAlias());

        return view;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Applies the fade animation style to the dialog window once the host activity exists.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimationFade;
    }

    public void setAccount(AccountInfo accountInfo) {
        this.accountInfo = accountInfo;
    }

    @Override
    public void onClick(View v) {
        if (v == updateButton) {
            validateAndUpdate();
        }
        // Deletion goes through a yes/no confirmation that names the alias and number; only
        // onConfirm sends the request, and cancelling does nothing.
        if (v == deleteButton) {
            ConfirmationDialog confirm = new ConfirmationDialog();
            confirm.setTitle(getString(R.string.delete_frequent_number));
            confirm.setMessage(String.format(getString(R.string.confirmation_msg_delete_frequent_number), accountInfo.getAlias(), accountInfo.getNumber()));
            confirm.setOkText(getString(R.string.yes));
            confirm.setCancelText(getString(R.string.no));
            confirm.setListener(new ConfirmationDialog.ConfirmationListener() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onConfirm() {
                    deleteNumber();
                }
            });
            confirm.show(getFragmentManager(), "ConfirmationDialogFragment");
        }
    }

    private void deleteNumber() {
        ApiRequest request;
        ApiTask task;
        try {
            String url = "https://mobileapi.payments.example/api/v3/customer/accounts/common-numbers";
            // DELETE request with a JSON body holding the current alias and number, plus the
            // middleware service header and the stored bearer token.
            request = new ApiRequest(url, ApiRequest.HttpMethod.DELETE);
            request.addHeader(new ApiHeader("X-Service", "Middleware"));
            JSONObject params = new JSONObject();
            params.put("account_alias", accountInfo.getAlias());
            params.put("account_number", accountInfo.getNumber());
            request.setBody(params);

            AppPreferences prefs = new AppPreferences(getActivity());
            request.addHeader(new ApiHeader("Authorization", "Bearer " + prefs.getAuthToken()));

            task = new ApiTask(getActivity(), request, new ApiCallback() {
                @Override
                public void onResponse(ApiResponse apiResponse) {
                    onDeleteResponse(apiResponse);
                }
            });

            request.setBody(params);

            // The progress dialog is shown before the task starts so the response handler has
            // something to dismiss; an exception before this point is only printed and shows the
            // user no message.
            progressDialog.show();
            task.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onDeleteResponse(ApiResponse response) {

        // The null check covers the case where onCreateView never ran.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        String errorDescription;
        try {
            if(response.isSuccessful()){
                // On success this dialog closes first and the listener is told afterwards.
                dismiss();
                listener.onAccountChanged();
            }else{
                // A failure body must nest the text as result.data.errorDescription. If any level
                // is missing, the unknown-error message appears.
                JSONObject reply = new JSONObject(response.getBody());
                JSONObject result = reply.getJSONObject("result");
                JSONObject data = result.getJSONObject("data");
                errorDescription = data.getString("errorDescription");
                DialogUtils.showError(getActivity(), errorDescription);
            }
        } catch (Exception e) {
            e.printStackTrace();
            DialogUtils.showError(getActivity(), getString(R.string.unknown_error));
        }

    }

    private void validateAndUpdate() {
        String mobileNumber = "";
        // Normalises the number by removing spaces, parentheses, plus signs and dashes, then
        // requires the rest to be digits. An empty field, or any other character such as a letter,
        // skips straight to the incorrect-number message at the end.
        if (accountNumberInput.getText().length() != 0 && TextUtils.isDigitsOnly(mobileNumber = accountNumberInput.getText().toString().replace(" ", "").replace("(", "").replace(")", "").replace("+", "").replace("-", ""))) {
            String accountNumberText = mobileNumber;
            // The provider chooses which check applies; a provider that matches none of the blocks
            // below, CDMA included, gets no number check.
            String provider = accountInfo.getProvider();

            // For the four mobile providers one leading zero is dropped, and the rest must be
            // exactly nine digits with the provider's prefix. For example, with GSM the input "077
            // 123-4567" becomes "0771234567", then "771234567": nine digits starting with 77, so
            // it passes.
            if (provider.equalsIgnoreCase("GSM")) {
                if (accountNumberText.startsWith("0")) {
                    accountNumberText = accountNumberText.substring(1);
                }
                if (accountNumberText.length() != 9 || (!accountNumberText.startsWith("76") && !accountNumberText.startsWith("77"))) {
                    DialogUtils.showError(getActivity(), getString(R.string.incorrect_mobile_account_number_msg));
                    return;
                }
            }

            if (provider.equalsIgnoreCase("ETI")) {
                if (accountNumberText.startsWith("0")) {
                    accountNumberText = accountNumberText.substring(1);
                }
                if (accountNumberText.length() != 9 || !accountNumberText.startsWith("72")) {
                    DialogUtils.showError(getActivity(), getString(R.string.incorrect_mobile_account_number_msg));
                    return;
                }
            }

            if (provider.equalsIgnoreCase("HUTCH")) {
                if (accountNumberText.startsWith("0")) {
                    accountNumberText = accountNumberText.substring(1);
                }
                if (accountNumberText.length() != 9 || !accountNumberText.startsWith("78")) {
                    DialogUtils.showError(getActivity(), getString(R.string.incorrect_mobile_account_number_msg));
                    return;
                }
            }

            if (provider.equalsIgnoreCase("ATEL")) {
                if (accountNumberText.startsWith("0")) {
                    accountNumberText = accountNumberText.substring(1);
                }
                if (accountNumberText.length() != 9 || !accountNumberText.startsWith("75")) {
                    DialogUtils.showError(getActivity(), getString(R.string.incorrect_mobile_account_number_msg));
                    return;
                }
            }

            // DTV numbers need exactly eight digits and keep any leading zero.
            if (provider.equalsIgnoreCase("DTV")) {
                if (accountNumberText.length() != 8) {
                    DialogUtils.showError(getActivity(), getString(R.string.please_enter_valid_number_to_continue));
                    return;
                }
            }

            if (provider.equalsIgnoreCase("CDMA")) {
            }

            // The alias must not be empty; this is checked only after the number checks pass.
            if (accountAliasInput.getText().length() == 0) {
                DialogUtils.showError(getActivity(), getString(R.string.please_enter_the_description_to_continue));
                return;
            }

            try {
                // The old alias and number come from the account and identify the record; the new
                // values are the inputs' text as typed.
                JSONObject params = new JSONObject();
                params.put("account_alias", accountInfo.getAlias());
                params.put("account_number", accountInfo.getNumber());
                params.put("new_account_alias", accountAliasInput.getText().toString());
                params.put("new_account_number", accountNumberInput.getText().toString());
                params.put("reason", "Edit account alias/number");

                String url = "https://mobileapi.payments.example/api/v3/customer/accounts/common-numbers";
                ApiRequest request = new ApiRequest(url, ApiRequest.HttpMethod.PUT);
                request.addHeader(new ApiHeader("X-Service", "Middleware"));
                request.setBody(params);

                AppPreferences prefs = new AppPreferences(getActivity());
                request.addHeader(new ApiHeader("Authorization", "Bearer " + prefs.getAuthToken()));

                // The callback receives the HTTP reply and passes it to onUpdateResponse.
                ApiTask task = new ApiTask(getActivity(), request, new ApiCallback() {
                    @Override
                    public void onResponse(ApiResponse apiResponse) {
                        onUpdateResponse(apiResponse);
                    }
                });

                request.setBody(params);

                progressDialog.show();
                task.execute();

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Reached when the field is empty or still holds non-digits after stripping.
            DialogUtils.showError(getActivity(), getString(R.string.incorrect_mobile_account_number_msg));
        }
    }

    private void onUpdateResponse(ApiResponse response) {

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        try {
            // On success the listener is told before this dialog closes. A failure body is read
            // the same way as in onDeleteResponse, and a body of any other shape shows the
            // unknown-error message.
            if(response.isSuccessful()){
                listener.onAccountChanged();
                dismiss();
            }else{
                JSONObject reply = new JSONObject(response.getBody());
                String errorDescription;
                JSONObject result = reply.getJSONObject("result");
                JSONObject data = result.getJSONObject("data");
                errorDescription = data.getString("errorDescription");
                DialogUtils.showError(getActivity(), errorDescription);
            }
        } catch (Exception e) {
            e.printStackTrace();
            DialogUtils.showError(getActivity(), getString(R.string.unknown_error));
        }

    }

    /**
     * Called after a successful update or delete.
     */
    public interface Listener {
        void onAccountChanged();
    }
}
