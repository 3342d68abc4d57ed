/*
 * Validates a reference number typed by the user and then pays out its remittable amount to the
 * wallet. Submitting calls validateMgrnInput, which posts the reference and stored PIN.
 * handleValidateResponse then shows the amount in a ConfirmationDialog, and confirming calls
 * executeTransfer with the same reference. handleExecuteResponse reports the result, and on
 * success fetchBalance refreshes mainApplication.balance through handleBalanceResponse. The shared
 * progressDialog is shown before the validate and execute requests and dismissed at the start of
 * their handlers. PIN errors 35 and 11 offer a helpline call, which may first need a permission
 * request that completes in onRequestPermissionsResult.
 */
package lk.dialog.ewallet.fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;

import java.text.DecimalFormat;

import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.activities.HomeActivity;
import lk.dialog.ewallet.dialogs.ConfirmationDialog;
import lk.dialog.ewallet.dialogs.PinEntryDialog;
import lk.dialog.ewallet.util.DialogUtils;
import lk.dialog.ewallet.util.PreloaderDialog;

import network.http.client.core.ApiHeader;
import network.http.client.core.ApiRequest;
import network.http.client.core.ApiResponse;
import network.http.client.core.ApiTask;
import network.http.client.core.callback.ApiCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class MoneyGramFragment extends Fragment implements View.OnClickListener{


    /* Other Variables */
    private EditText mgrnInput;
    private TextView submitButton;
    /**
     * Formats the remittable amount with exactly two decimals. For example, 1500 becomes "1500.00"
     * and 12.5 becomes "12.50".
     */
    private DecimalFormat amountFormat = new DecimalFormat("0.00");
    private ProgressDialog progressDialog;

    /* Session Values */
    private MainApplication mainApplication;


    public MoneyGramFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_money_gram, container, false);

        RelativeLayout toolbar = (RelativeLayout) view.findViewById(R.id.toolbar);
        setupToolbar(toolbar, getString(R.string.money_gram), R.drawable.icon_logo);
        mainApplication = (MainApplication)getActivity().getApplication();
        // One progress dialog serves both the validate and execute requests; each handler
        // dismisses it first.
        progressDialog = new PreloaderDialog(getActivity());

        mgrnInput = (EditText) view.findViewById(R.id.editTextMGRefNumber);
        submitButton = (TextView)view.findViewById(R.id.tvButton);
        // Both the submit button and the terms button route to this fragment's onClick, which
        // tells them apart.
        submitButton.setOnClickListener(this);
        View tcBtn = view.findViewById(R.id.tvButtonTC);
        tcBtn.setOnClickListener(this);

        return view;
    }


    private void setupToolbar(RelativeLayout toolbar, String title, int icon){
        TextView tvTitle = (TextView) toolbar.findViewById(R.id.tvTitle);
        tvTitle.setText(title);
        ImageView iv = (ImageView) toolbar.findViewById(R.id.ivImage);
        iv.setBackgroundResource(icon);
        iv.setVisibility(View.GONE);

        RelativeLayout backBtn = (RelativeLayout) toolbar.findViewById(R.id.back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Clears the typed reference before leaving. Any exception from the field is
                    // swallowed so that the back-stack pop still runs.
                    mgrnInput.setText("");
                } catch (Exception ignore) {
                }
                getFragmentManager().popBackStack();
            }
        });
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 55 is the request code that callHelpline passes to requestPermissions; other codes fall
        // through with no action.
        switch (requestCode) {
            case 55:
                // An empty grantResults array counts as denied and shows the permission error.
                if ( (grantResults.length > 0 ) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
                    // The permission is checked again before firing ACTION_CALL, because that
                    // intent requires CALL_PHONE to be granted.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse("tel:5550100"));
                        startActivity(intent);
                    }
                } else {
                    DialogUtils.showError(getActivity(), getString(R.string.call_perm_denied));
                }
                break;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Covers a fragment that becomes visible after resuming, so onResume's visibility-gated
        // analytics still run.
        if (isVisibleToUser && isResumed())
            this.onResume();
    }

    @Override
    public void onClick(View view) {

        // The submit button is matched by reference and the terms button by id. The two checks are
        // independent, and a view matches at most one of them.
        if(view == submitButton){
            validateMgrnInput();
        }

        if(view.getId() == R.id.tvButtonTC){
            // The cast on the next line requires the host activity to be a HomeActivity for the
            // terms screen to open.
            mainApplication.trackEvent("Money Gram", "Terms & Conditions Click");
            ((HomeActivity)getActivity()).showMoneyGramTerms();
        }
    }


    private void validateMgrnInput(){

        // Only an empty field is rejected. Any non-empty text, including blanks, is sent as typed.
        if( mgrnInput.getText().length() == 0 ){
            DialogUtils.showError(getActivity(), getString(R.string.please_enter_valid_mgrn_to_continue));
            return;
        }

        // With no session token the method does nothing and shows no message.
        if( mainApplication.getSessionToken().length() > 0 ) {
            if (mainApplication.getPin().length() > 0) {
                try {
                    ApiRequest apiRequest = new ApiRequest("https://api.example/api/v3/moneygram/validate", ApiRequest.HttpMethod.POST);
                    apiRequest.addHeader(new ApiHeader("X-Service", "Middleware"));
                    // The callback captures this value, so confirming later executes the same
                    // reference that was validated, even if the field changes in between.
                    String mgrn = mgrnInput.getText().toString();

                    JSONObject params = new JSONObject();
                    params.put("mgrn", mgrn);
                    params.put("pin", mainApplication.getPin());
                    apiRequest.setBody(params);

                    ApiTask apiTask = new ApiTask(getActivity(), apiRequest, new ApiCallback() {
                        @Override
                        public void onResponse(ApiResponse apiResponse) {
                            handleValidateResponse(apiResponse, mgrn);
                        }
                    });
                    // Shown just before the request runs. handleValidateResponse dismisses it on
                    // every path.
                    progressDialog.show();
                    apiTask.execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Without a stored PIN no request is sent. The PIN dialog is shown through the
                // child fragment manager instead.
                PinEntryDialog pinEntryDialog = new PinEntryDialog();
                pinEntryDialog.setListener(new PinEntryDialog.PinEntryListener() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        // These error codes offer a call to the helpline
                        if( errorCode == 35 || errorCode == 11 ){
                            // For codes 35 and 11 the error dialog's action button starts
                            // callHelpline; every other code shows the plain error for that code.
                            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    callHelpline();
                                }
                            };
                            DialogUtils.showCallErrorWithAction(getActivity(), errorCode, onClickListener);
                        }else {
                            DialogUtils.showErrorForCode(getActivity(), errorCode, errorMessage);
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                pinEntryDialog.show(getChildFragmentManager(),"PinEntryDialogFragment");
            }
        }

    }

    /**
     * Any status other than 5 shows a status error. A parse failure, including a missing or
     * non-numeric availableAmount, shows the service error, as does any failed response except
     * 401. Its button calls getActivity().finish().
     */
    private void handleBalanceResponse(ApiResponse apiResponse){
        if( apiResponse.isSuccessful() ){
            try {
                JSONObject responseObject = new JSONObject(apiResponse.getBody());
                JSONObject result = responseObject.getJSONObject("result");
                JSONObject data = result.getJSONObject("data");
                JSONObject balanceResponse = data.getJSONObject("getSubscriberBalanceResponse");
                JSONObject returnObject = balanceResponse.getJSONObject("return");
                int status = returnObject.getInt("status");

                // The status check comes before reading availableAmount, so a non-5 status shows
                // its own error and leaves the stored balance unchanged.
                if( status != 5 ){
                    DialogUtils.showCallError(getActivity(), status);
                    return;
                }
                // The result is only written to mainApplication.balance; nothing on this screen is
                // redrawn.
                mainApplication.balance = returnObject.getDouble("availableAmount");
            } catch (Exception e){
                e.printStackTrace();
                DialogUtils.showErrorWithListener(getActivity(), getString(R.string.ez_cash_service_error),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                getActivity().finish();
                            }
                        });
            }

        }else{
            // A 401 is handed to handleUnauthorized with no service-error dialog.
            if( apiResponse.getStatusCode() == 401 ){
                MainApplication.getInstance().handleUnauthorized(getActivity());
                return;
            }
            DialogUtils.showErrorWithListener(getActivity(), getString(R.string.ez_cash_service_error),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            getActivity().finish();
                        }
                    });
        }
    }

    /**
     * The progress dialog is dismissed first because every branch ends in a dialog or a hand-off.
     * A statusCode equal to TX_SUCCESS, ignoring case, leads to confirmation; any other value
     * shows the invalid-reference error. A parse error, including a missing remittableAmount, and
     * any non-401 failure fall through to the generic transaction-failed message at the end.
     */
    private void handleValidateResponse(ApiResponse apiResponse, final String mgrn){

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if( apiResponse.isSuccessful() ){
            try {
                JSONObject responseObject = new JSONObject(apiResponse.getBody());
                JSONObject result = responseObject.getJSONObject("result");
                JSONObject data = result.getJSONObject("data");
                String statusCode = data.getString("statusCode");

                if( statusCode.equalsIgnoreCase("TX_SUCCESS")){
                    double remittableAmount = data.getDouble("remittableAmount");
                    ConfirmationDialog confirmationDialog = new ConfirmationDialog();
                    confirmationDialog.setTitle(getString(R.string.money_gram) );
                    // With a remittableAmount of 250, the confirmation message receives "250.00".
                    confirmationDialog.setMessage(String.format(getString(R.string.confirmation_msg_money_gram), amountFormat.format(remittableAmount)));
                    confirmationDialog.setListener(new ConfirmationDialog.ConfirmationListener() {
                        @Override
                        public void onCancel() {
                            mainApplication.trackEvent("Money Gram", "Receive", "Cancel");
                        }

                        @Override
                        public void onConfirm() {
                            mainApplication.trackEvent("Money Gram", "Receive", "Proceed");
                            // Reuses the captured reference. executeTransfer reads the PIN again
                            // at the moment of confirmation.
                            executeTransfer(mgrn);
                        }
                    });
                    confirmationDialog.show(getChildFragmentManager(),"ConfirmationDialogFragment");
                    return;
                }else{
                    DialogUtils.showError(getActivity(), getString(R.string.entered_moneygram_invalid));
                    return;
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        } else{
            if( apiResponse.getStatusCode() == 401 ){
                MainApplication.getInstance().handleUnauthorized(getActivity());
                return;
            }
        }
        DialogUtils.showError(getActivity(), getString(R.string.transaction_failed));
    }

    /**
     * Success here means a statusCode of SUCCESS, ignoring case, which is a different value from
     * validate's TX_SUCCESS. Any other code shows the server's statusDescription. If that field is
     * missing, the JSONException falls through to the generic failure message. A 401 goes to
     * handleUnauthorized.
     */
    private void handleExecuteResponse(ApiResponse apiResponse){
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if( apiResponse.isSuccessful() ){
            try {
                JSONObject responseObject = new JSONObject(apiResponse.getBody());
                JSONObject result = responseObject.getJSONObject("result");
                JSONObject data = result.getJSONObject("data");
                String statusCode = data.getString("statusCode");

                if( statusCode.equalsIgnoreCase("SUCCESS")){

                    // confirmationId is optional. When it is absent, the inner catch shows the
                    // plain success message instead of failing the whole response.
                    try {
                        String confirmId = data.getString("confirmationId");
                        DialogUtils.showSuccess(getActivity(),String.format(getString(R.string.transaction_successful_confirmation_id), confirmId));
                    } catch (JSONException je) {
                        DialogUtils.showSuccess(getActivity(), getString(R.string.transaction_successful));
                    }

                    // The balance refresh runs after the success dialog is shown and uses no
                    // progress dialog of its own.
                    fetchBalance();
                    return;

                }else{
                    String errorMessage = data.getString("statusDescription");
                    DialogUtils.showError(getActivity(), errorMessage);
                    return;
                }
            } catch (JSONException e){
                e.printStackTrace();
            }
        } else{
            if( apiResponse.getStatusCode() == 401 ){
                MainApplication.getInstance().handleUnauthorized(getActivity());
                return;
            }
        }
        DialogUtils.showError(getActivity(), getString(R.string.transaction_failed));
    }


    /**
     * The body carries the PIN, the reference and a fixed channel of "APP". A JSONException while
     * building it is caught below, so neither the request nor the progress dialog starts.
     */
    private void executeTransfer(String mgrn){
        try{
            JSONObject params = new JSONObject();
            params.put("pin", mainApplication.getPin());
            params.put("mgrn", mgrn);
            params.put("channel", "APP");

            ApiRequest apiRequest = new ApiRequest("https://api.example/api/v3/moneygram/execute", ApiRequest.HttpMethod.POST);
            apiRequest.addHeader(new ApiHeader("X-Service", "Middleware"));
            apiRequest.setBody(params);
            ApiTask apiTask = new ApiTask(getActivity(), apiRequest, new ApiCallback() {
                @Override
                public void onResponse(ApiResponse apiResponse) {
                    handleExecuteResponse(apiResponse);
                }
            });
            progressDialog.show();
            apiTask.execute();
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    private void callHelpline(){
        // If CALL_PHONE is missing, only the permission is requested here, with code 55. The call
        // itself is then placed in onRequestPermissionsResult once the user grants it.
        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            String requiredPermission = android.Manifest.permission.CALL_PHONE;
            requestPermissions(
                    new String[]{requiredPermission},
                    55
            );
        } else {
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:5550100"));
            startActivity(intent);
        }
    }


    private void fetchBalance(){

        // With no session token the refresh is skipped. The GET request has no body and shows no
        // progress dialog.
        if( mainApplication.getSessionToken().length() > 0 ){
            try {

                ApiRequest apiRequest = new ApiRequest("https://api.example/api/v3/customer/accounts/wallet/get-cx-balance", ApiRequest.HttpMethod.GET);
                apiRequest.addHeader(new ApiHeader("X-Service", "Middleware"));
                ApiTask apiTask = new ApiTask(getActivity(), apiRequest, new ApiCallback() {
                    @Override
                    public void onResponse(ApiResponse apiResponse) {
                        handleBalanceResponse(apiResponse);
                    }
                });
                apiTask.execute();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Analytics are logged only while the fragment is marked visible to the user, since a
        // resumed fragment can still be off screen.
        if( !getUserVisibleHint() ) return;
        AppEventsLogger.newLogger(getActivity()).logEvent(MoneyGramFragment.class.getSimpleName());
        MainApplication.getInstance().trackScreen(MoneyGramFragment.class.getSimpleName());
    }

}
