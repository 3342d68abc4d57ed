/*
 * Drives a CTF loan repayment. onResume fades in the form sections and refreshes the wallet
 * balance, and the pay button runs startPayment. startPayment chains three asynchronous steps: a
 * BalanceLoader balance check, a LimitsFetcher lookup of the TX_CIMP minimum and maximum, and a
 * ConfirmationDialog. Only then does sendRepaymentRequest post the payment, and
 * handlePaymentResponse reports the result. If BalanceLoader finds no pin, a PinEntryDialog is
 * shown, and a successful entry restarts startPayment from the top. The one progressDialog is
 * shown before each step of this chain and dismissed by whichever callback answers it.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.text.DecimalFormat;

import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.R;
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

import android.support.v4.content.ContextCompat;

import org.json.JSONObject;

/**
 * Screen for paying a CTF loan from the wallet. The amount that is checked, confirmed and shown
 * comes from setAmount, and the account number comes from setAccountNumber. The amount field only
 * displays the value set through setAmount.
 */
public class CtfLoanPaymentFragment extends Fragment implements OnClickListener  {

    /**
     * Assigned in onCreateView. It supplies the session token and pin for requests and the cached
     * balance that onCreateView shows and handleBalanceResponse overwrites.
     */
    private MainApplication application;
    /**
     * The amount to pay, not the wallet balance. It stays 0 until setAmount is called.
     * startPayment compares it with the wallet balance and with the TX_CIMP limits.
     */
    private double amount=0;

    private EditText amountInput;
    private TextView balanceView;
    private TextView payButton;
    /**
     * A PreloaderDialog shared by every step of the payment chain. startPayment, onBalance and
     * sendRepaymentRequest show it, and each callback that ends a step dismisses it.
     */
    private ProgressDialog progressDialog;
    private AutoCompleteTextView accountNumberInput;
    private EditText accountTypeInput;

    /**
     * Two-decimal pattern used for the balance, the amount and the min/max limits. For example,
     * 1234.5 formats as "1234.50".
     */
    private DecimalFormat balanceFormat = new DecimalFormat("0.00");
    private TextView titleView;

    /**
     * Copied into accountNumberInput only in onCreateView. The confirmation message reads
     * accountNumberInput, not this field.
     */
    private String accountNumber = "";


    @Override
    public void onPause() {
        super.onPause();
        // Hides the four sections that scheduleEntryAnimations fades in, so each fade starts from
        // invisible the next time onResume() runs.
        hideEntryViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        scheduleEntryAnimations();
        fetchBalance();
        // Records the screen with both trackers, keyed by the class's simple name.
        com.facebook.appevents.AppEventsLogger.newLogger(getActivity()).logEvent(CtfLoanPaymentFragment.class.getSimpleName());
        MainApplication.getInstance().trackScreen(CtfLoanPaymentFragment.class.getSimpleName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v =  inflater.inflate(R.layout.fragment_pay_ctf_loan, container,false);
        RelativeLayout toolbar = (RelativeLayout) v.findViewById(R.id.toolbar);
        setupToolbar(toolbar,getString(R.string.ctf_payments), R.drawable.ic_institute_bar);
        // application must be set here, because fetchBalance in onResume reads its session token,
        // and onResume comes after onCreateView in the fragment lifecycle.
        application = (MainApplication)getActivity().getApplication();
        progressDialog = new PreloaderDialog(getActivity());
        accountNumberInput = (AutoCompleteTextView) v.findViewById(R.id.editTextAccountNumber);
        amountInput = (EditText)v.findViewById(R.id.editTextAmount);
        accountTypeInput = (EditText)v.findViewById (R.id.etAccountType);
        payButton = (TextView)v.findViewById(R.id.tvButton);
        titleView = (TextView)v.findViewById(R.id.title);
        titleView.setText(getString(R.string.institute));
        payButton.setOnClickListener(this);
        balanceView = (TextView)v.findViewById(R.id.tvBalance);
        accountTypeInput.setText(getString(R.string.ctf));
        accountNumberInput.setText(accountNumber);
        // Displays the amount set through setAmount. For example, setAmount(2500) shows
        // "2500.00".
        amountInput.setText(balanceFormat.format(amount));
        // Shows the cached application.balance at once. handleBalanceResponse replaces it when the
        // fetch started in onResume returns with status 5.
        balanceView.setText(balanceFormat.format(application.balance));

        return v;
    }

    //set up toolbar
    private void setupToolbar(RelativeLayout toolbar, String title, int icon){
        TextView titleView = (TextView)toolbar.findViewById(R.id.tvTitle);
        titleView.setText(title);
        ImageView imageView = (ImageView)toolbar.findViewById(R.id.ivImage);
        imageView.setBackgroundResource(icon);
        RelativeLayout back = (RelativeLayout)toolbar.findViewById(R.id.back);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are cleared first. Any exception is ignored so that the popBackStack()
                // call below still runs.
                try{
                    accountNumberInput.setText("");
                    amountInput.setText("");
                    accountTypeInput.setText("");
                }catch(Exception e){}
                getFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Only stores the value. The amount field shows it only if this runs before onCreateView,
     * while startPayment reads it whenever the button is pressed.
     */
    public void setAmount(double amount) {
        this.amount = amount;
    }

    /**
     * Reads result.data.getSubscriberBalanceResponse.return. Status 5 means success:
     * availableAmount is shown and stored in application.balance. Any other status shows an error
     * for that code. A parse failure or a non-401 HTTP error shows a message whose button also
     * calls getFragmentManager().popBackStack().
     */
    private void handleBalanceResponse(ApiResponse response){
        if(response.isSuccessful()){
            try{
                JSONObject json = new JSONObject(response.getBody());
                JSONObject ret = json.getJSONObject("result").getJSONObject("data").
                        getJSONObject("getSubscriberBalanceResponse").
                        getJSONObject("return");
                int resCode = ret.getInt("status");
                if(resCode==5){
                    double bal = ret.getDouble("availableAmount");
                    balanceView.setText(balanceFormat.format(bal));
                    application.balance = bal;
                }else{
                    // String.valueOf(0.00) yields "0.0". application.balance keeps its previous
                    // value on this path.
                    balanceView.setText(String.valueOf(0.00));
                    DialogUtils.showCallError(getActivity(), resCode);
                }
            }catch(Exception e){
                e.printStackTrace();
                DialogUtils.showErrorWithListener(getActivity(), getString(R.string.ez_cash_service_error), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        getFragmentManager().popBackStack();
                    }
                });
            }
        }else{
            //Invalid session
            if(response.getStatusCode()==401){
                // A 401 goes to handleUnauthorized and returns, so no service-error dialog is
                // stacked on top.
                MainApplication.getInstance().handleUnauthorized(getActivity());
                return;
            }
            DialogUtils.showErrorWithListener(getActivity(), getString(R.string.ez_cash_service_error), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    getFragmentManager().popBackStack();
                }
            });
        }
    }

    /**
     * Ends the chain started by sendRepaymentRequest. The loader is dismissed first, so every
     * outcome below appears without it. Status 5 clears the account and amount fields and shows
     * the status-5 message followed by the eZCashRefId. Any other status goes to showCallError. A
     * parse failure shows unknown_error, a 401 goes to handleUnauthorized, and other HTTP failures
     * show the service error.
     */
    private void handlePaymentResponse(ApiResponse response){
        if(progressDialog!=null){
            progressDialog.dismiss();
        }
        if(response.isSuccessful()){
            try{
                JSONObject json = new JSONObject(response.getBody());
                JSONObject ret = json.getJSONObject("result").getJSONObject("data").
                        getJSONObject("submitCustomerTransactionRequestResponse").
                        getJSONObject("return");
                int resCode = ret.getInt("status");
                if(resCode==5){

                    String refId = ret.getString("eZCashRefId");
                    accountNumberInput.setText("");
                    amountInput.setText("");
                    // The success dialog's listener does nothing, so the screen stays open after
                    // the dialog closes.
                    DialogUtils.showSuccessWithListener(getActivity(), StatusMessageDb.getInstance(getActivity()).getMessage(5)+"\n"+getString(R.string.rn_colon)+refId, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                }else{
                    DialogUtils.showCallError(getActivity(), resCode);
                }
            }catch(Exception e){
                e.printStackTrace();
                DialogUtils.showError(getActivity(), getString(R.string.unknown_error));
            }
        }else{
            //Invalid session
            if(response.getStatusCode()==401){
                MainApplication.getInstance().handleUnauthorized(getActivity());
                return;
            }
            DialogUtils.showError(getActivity(), getString(R.string.ez_cash_service_error));
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 55: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // CALL_PHONE is checked again before ACTION_CALL is started.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
                    {
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse("tel:5550100"));
                        startActivity(intent);
                    }
                } else {
                    DialogUtils.showError(getActivity(),getString(R.string.call_perm_denied));
                }
                return;
            }
        }
    }

    /**
     * Starts the call at once when CALL_PHONE is already granted. Otherwise it asks for the
     * permission with code 55, and onRequestPermissionsResult starts the call only if the user
     * grants it.
     */
    private void callHotline(){
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED)
        {
            String[] CALL_PERMISSION = {Manifest.permission.CALL_PHONE};
            requestPermissions(CALL_PERMISSION, 55);
        }
        else
        {
            // ACTION_CALL places the call directly instead of opening the dialer with the number
            // filled in, which is why CALL_PHONE is required.
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:5550100"));
            startActivity(intent);
        }
    }

    /**
     * Staggered fade-ins, each 500 ms long, starting at 110, 210, 310 and 410 ms, so the last one
     * ends at 910 ms. Each runnable looks up its view through getView() only when it fires.
     */
    private void scheduleEntryAnimations(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // getView() is null once the view has been destroyed, so a runnable that fires
                // after that returns without touching anything.
                if (getView() == null) return;
                LinearLayout anim = (LinearLayout) getView().findViewById(R.id.anim_container1);
                // Made visible before the fade, because hideEntryViews left it INVISIBLE during
                // onPause.
                anim.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(500).playOn(anim);

            }
        }, 110);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getView() == null) return;
                LinearLayout anim = (LinearLayout) getView().findViewById(R.id.anim_container2);
                anim.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(500).playOn(anim);
            }
        }, 210);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getView() == null) return;
                LinearLayout anim = (LinearLayout) getView().findViewById(R.id.anim_container3);
                anim.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(500).playOn(anim);
            }
        }, 310);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getView() == null) return;
                TextView anim = (TextView) getView().findViewById(R.id.tvButton);
                anim.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(500).playOn(anim);

            }
        }, 410);

    }

    /**
     * Hides the same four views that scheduleEntryAnimations shows. It uses INVISIBLE rather than
     * GONE, so the layout keeps their space while hidden.
     */
    private void hideEntryViews(){
        getView().findViewById(R.id.anim_container1).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.anim_container2).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.anim_container3).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.tvButton).setVisibility(View.INVISIBLE);
    }

    /**
     * Runs only when a session token is held. Otherwise clearSession wipes the stored pin,
     * phone number and push token. If building the request throws, the exception is printed and
     * the displayed balance stays as it was.
     */
    private void fetchBalance(){
        if(application.getSessionToken().length()>0){
            try{
                ApiRequest request = new ApiRequest("https://mobileapp.wallet.example/api/v3/customer/accounts/ezcash/get-cx-balance",
                        ApiRequest.HttpMethod.GET);
                request.addHeader(new ApiHeader("X-Service","Middleware"));
                JSONObject json = new JSONObject();
                json.put("pin",application.getPin());
                request.setBody(json);
                // The callback hands the response to handleBalanceResponse, which updates
                // balanceView and application.balance.
                ApiTask task = new ApiTask(getActivity(),request,new ApiCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        handleBalanceResponse(response);
                    }
                });
                task.execute();
            }catch(Exception e){
                e.printStackTrace();
            }
        }else{
            clearSession();
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.tvButton){
            startPayment();
        }
    }

    /**
     * Like setAmount, this reaches the screen only when called before onCreateView.
     */
    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    /**
     * Shows the loader, then asks BalanceLoader for the balance. For example, with amount 2500 and
     * a balance of 3000, the balance check passes. With TX_CIMP limits 100 and 50000, the
     * confirmation dialog then appears. Nothing is sent until the user confirms.
     */
    private void startPayment(){
        progressDialog.show();
        new BalanceLoader(application, new BalanceLoader.BalanceCallback() {
            @Override
            public void onPinMissing() {
                if(progressDialog!=null){
                    progressDialog.dismiss();
                }
                PinEntryDialog dialog = new PinEntryDialog();
                dialog.setListener(new PinEntryDialog.PinEntryListener() {
                    @Override
                    public void onSuccess() {
                        // A successful pin entry reruns the whole chain, starting again with the
                        // balance check.
                        startPayment();
                    }

                    @Override
                    public void onError(int code, String message) {
                        // for these statuses the error dialog offers a call to the hotline
                        if(code==35 || code==11){
                            DialogUtils.showCallErrorWithAction(getActivity(), code, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    callHotline();

                                }
                            });
                        }else{
                            DialogUtils.showErrorForCode(getActivity(), code, message);
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                dialog.show(getChildFragmentManager(), "PinEntryDialogFragment");
            }

            @Override
            public void onBalance(double balance) {
                if(progressDialog!=null){
                    progressDialog.dismiss();
                }
                // The balance must be strictly greater than the amount. A balance of 2500 against
                // an amount of 2500 shows insufficient_balance.
                if(balance>amount){
                    progressDialog.show();
                    // Limits are requested for the TX_CIMP type and arrive in onLimits or onError.
                    new LimitsFetcher(application, new LimitsFetcher.LimitsCallback() {
                        @Override
                        public void onLimits(double min, double max) {
                            if(progressDialog!=null){
                                progressDialog.dismiss();
                            }
                            // Both limits are inclusive. With min 100 and max 50000, both 100 and
                            // 50000 pass, while 99.99 shows min_max_message.
                            if(amount>=min && amount<=max){
                                ConfirmationDialog dialog = new ConfirmationDialog();
                                // The account number in the message is read from
                                // accountNumberInput at this moment, so it reflects any edit the
                                // user made in that field.
                                dialog.setMessage(String.format(getString(R.string.confirmation_msg_institutional),
                                        getString(R.string.ctf_loan), new DecimalFormat("0.00").format(amount), accountNumberInput.getText().toString()));
                                dialog.setListener(new ConfirmationDialog.ConfirmationListener() {
                                    @Override
                                    public void onConfirm() {
                                        // Only onConfirm sends the request. onCancel does nothing,
                                        // which ends the chain with no request.
                                        sendRepaymentRequest();
                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                });
                                dialog.show(getFragmentManager(), "ConfirmationDialogFragment");
                            }else{
                                DialogUtils.showError(getActivity(), String.format(getString(R.string.min_max_message),
                                        balanceFormat.format(min),balanceFormat.format(max)));
                            }
                        }

                        @Override
                        public void onError(int code, String message) {
                            if(progressDialog!=null){
                                progressDialog.dismiss();
                            }
                            DialogUtils.showErrorForCode(getActivity(), code, message);
                        }
                    }).fetchLimits("TX_CIMP");
                }else{
                    if(progressDialog!=null){
                        progressDialog.dismiss();
                    }
                    DialogUtils.showError(getActivity(), getString(R.string.insufficient_balance));
                }
            }

            @Override
            public void onError(int code, String message) {
                if(progressDialog!=null){
                    progressDialog.dismiss();
                }
                DialogUtils.showErrorForCode(getActivity(), code, message);
            }
        }).fetchBalance();
    }

    /**
     * Posts to the loan repayment endpoint with the pin in the JSON body and the X-Service header.
     * The response goes to handlePaymentResponse, which dismisses the loader.
     */
    private void sendRepaymentRequest(){
        try{
            ApiRequest request = new ApiRequest("https://mobileapp.wallet.example/api/v3/ctf/loanRePayment/payment", ApiRequest.HttpMethod.POST);
            request.addHeader(new ApiHeader("X-Service","Middleware"));
            JSONObject json = new JSONObject();
            json.put("pin",application.getPin());
            request.setBody(json);
            ApiTask task = new ApiTask(getActivity(),request,new ApiCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    handlePaymentResponse(response);
                }
            });
            // The loader is shown only after the request has been built, so an exception thrown
            // above leaves no loader on screen.
            progressDialog.show();
            task.execute();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Called from fetchBalance when no session token is held. It blanks the in-memory pin and the
     * stored phone number and push token.
     */
    private void clearSession(){
        AppPreferences pref = new AppPreferences(getActivity());
        application.setPin("");
        pref.setPhoneNumber("");
        pref.setPushToken("");
    }

}
