/*
 * Lets the user enter an amount and see it converted at a rate fetched from the server, then
 * submits a payout after a server-side limit check and a confirmation dialog. onCreateView wires
 * the views, creates the progress dialog and immediately requests the rate, which
 * handleExchangeRateResponse stores in exchangeRate for every later conversion. Each keystroke
 * runs updateLkrAmount, which parses the input into amount and recomputes lkrAmount. Tapping the
 * pay button starts a chain: requestRemitableAmount, then a confirmation dialog if amount is
 * within the returned limit, then submitPayout, whose reply is shown as a success or failure
 * dialog.
 */
package lk.dialog.ewallet.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;

import java.text.DecimalFormat;

import network.http.client.core.ApiHeader;
import network.http.client.core.ApiRequest;
import network.http.client.core.ApiResponse;
import network.http.client.core.ApiTask;
import network.http.client.core.callback.ApiCallback;
import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.dialogs.ConfirmationDialog;
import lk.dialog.ewallet.util.DialogUtils;
import lk.dialog.ewallet.util.PreloaderDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class PayoneerFragment extends Fragment implements OnClickListener, TextWatcher {

    // UI
    private TextView lkrAmountView;
    private EditText amountInput;
    private TextView exchangeRateView;
    private TextView payButton;
    /**
     * Formats to exactly two decimals, e.g. 3 becomes "3.00" and 12.5 becomes "12.50"; it is used
     * for the shown rate, the converted amount and both numbers in the confirmation message.
     */
    private DecimalFormat amountFormat = new DecimalFormat("0.00");
    /**
     * Created once in onCreateView and shown before each of the three requests; each response
     * handler dismisses it, and submitPayout also dismisses it if building its request throws.
     */
    private ProgressDialog progressDialog;

    // data
    private double exchangeRate = 0.0;
    /**
     * Set in onCreateView and used only by the confirmation listener for event tracking; the other
     * calls reach the application through MainApplication.getInstance().
     */
    private MainApplication application;
    /**
     * Last value parsed from amountInput by updateLkrAmount, or 0.0 when the text is empty or not
     * a number; this is the value the limit check compares and the payout body sends.
     */
    private double amount = 0.0;
    /**
     * amount times exchangeRate; it stays 0.0 until the rate has arrived, so typing 10 before the
     * rate reply shows 0.00.
     */
    private double lkrAmount = 0.0;

    /**
     * Sets the toolbar title and hides the image view, so imageResId is applied but not shown; the
     * back area clears the input and pops this fragment's back-stack entry.
     */
    private void setupToolbar(RelativeLayout toolbar, String title, int imageResId) {
        TextView titleText = (TextView) toolbar.findViewById(R.id.tvTitle);
        titleText.setText(title);
        ImageView image = (ImageView) toolbar.findViewById(R.id.ivImage);
        image.setBackgroundResource(imageResId);
        image.setVisibility(View.GONE);

        final RelativeLayout back = (RelativeLayout) toolbar.findViewById(R.id.back);
        back.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    // Clearing the text fires onTextChanged, which resets amount to 0.0 and the
                    // converted label to 0.00 before the fragment is popped.
                    amountInput.setText("");
                } catch (Exception ignored) {
                }
                getFragmentManager().popBackStack();

            }
        });
    }

    /**
     * Reads result.data from the body, and only a transactionStatus equal to TX_SUCCESS, ignoring
     * case, stores the rate. A 401 goes to the application's unauthorized handler with no dialog;
     * every other failure, including a parse exception, falls through to the single service error
     * at the end.
     */
    private void handleExchangeRateResponse(ApiResponse response) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (response.isSuccessful()) {
            try {
                JSONObject object = new JSONObject(response.getBody());
                object = object.getJSONObject("result").getJSONObject("data");

                if (object.getString("transactionStatus").equalsIgnoreCase("TX_SUCCESS")) {
                    exchangeRate = object.getDouble("rate");
                    // The rate is shown with two decimals, while the full double is kept in
                    // exchangeRate for conversions.
                    exchangeRateView.setText(String.format(getString(R.string.exchange_rate_msg), amountFormat.format(exchangeRate)));
                } else {
                    DialogUtils.showError(getActivity(), getString(R.string.ez_cash_service_error));
                }
                // Both outcomes above are final, so this return skips the shared error below; an
                // exception thrown while parsing skips this return and ends at that error instead.
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (response.getStatusCode() == 401) {
                MainApplication.getInstance().handleUnauthorized(getActivity());
                return;
            }
        }

        DialogUtils.showError(getActivity(), getString(R.string.ez_cash_service_error));
    }

    /**
     * Follows the same shape as the rate handler, but reads its own status field, and its fallback
     * is the unknown_error message. Only JSONException is caught here, so a malformed body or a
     * missing key leads to that fallback dialog.
     */
    private void handlePayoutResponse(ApiResponse response) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (response.isSuccessful()) {
            try {
                JSONObject object = new JSONObject(response.getBody());
                object = object.getJSONObject("result").getJSONObject("data");
                String status = object.getString("ezCashStatus");
                if (status.equalsIgnoreCase("TX_SUCCESS")) {
                    DialogUtils.showSuccess(getActivity(), getString(R.string.transaction_successful));
                } else {
                    DialogUtils.showError(getActivity(), getString(R.string.transaction_failed));
                }
                return;
            } catch (JSONException e) {
            }
        } else {
            if (response.getStatusCode() == 401) {
                MainApplication.getInstance().handleUnauthorized(getActivity());
                return;
            }
        }

        DialogUtils.showError(getActivity(), getString(R.string.unknown_error));
    }

    /**
     * handle response of remitable amount REST call
     */
    private void handleRemitableResponse(ApiResponse response) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (response.isSuccessful()) {
            try {
                JSONObject object = new JSONObject(response.getBody());
                object = object.getJSONObject("result").getJSONObject("data");

                // Only a status of 5 counts as a usable reply; any other value leaves the try
                // without returning and shows the service error below.
                if (object.getInt("status") == 5) {
                    double remitableAmount = object.getDouble("amount");
                    // Equality passes: with a limit of 100.0, an amount of 100.0 asks for
                    // confirmation, while 100.01 shows the mismatch error.
                    if (amount <= remitableAmount) {
                        // amount is within the remitable limit, ask for confirmation
                        ConfirmationDialog confirmationDialog = new ConfirmationDialog();
                        // The message receives the amount and its conversion, recomputed from the
                        // current exchangeRate; e.g. 20 at a rate of 300 shows 20.00 and 6000.00.
                        confirmationDialog.setMessage(String.format(getString(R.string.confirmation_msg_payoneer),
                                amountFormat.format(amount), amountFormat.format(amount * exchangeRate)));
                        confirmationDialog.setOkText(getString(R.string.yes));
                        confirmationDialog.setCancelText(getString(R.string.no));
                        confirmationDialog.setListener(new ConfirmationDialog.ConfirmationListener() {

                            @Override
                            public void onConfirm() {
                                application.trackEvent("Payoneer", "Transfer", "Proceed");
                                // Only confirming sends the payout; cancelling just records the
                                // event and leaves the entered amount in place.
                                submitPayout();
                            }

                            @Override
                            public void onCancel() {
                                application.trackEvent("Payoneer", "Transfer", "Cancel");
                            }
                        });
                        confirmationDialog.show(getFragmentManager(), "ConfirmationDialogFragment");
                    } else {
                        // requested amount exceeds the remitable amount
                        DialogUtils.showError(getActivity(), getString(R.string.remitable_amount_mismatch_msg));
                    }
                    return;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (response.getStatusCode() == 401) {
                MainApplication.getInstance().handleUnauthorized(getActivity());
                return;
            }
        }

        DialogUtils.showError(getActivity(), getString(R.string.ez_cash_service_error));
    }

    /**
     * fetch exchange rate
     */
    private void fetchExchangeRate() {
        try {
            // Clears the previous rate text before the request, so a failed fetch leaves the label
            // empty rather than showing a stale rate.
            exchangeRateView.setText("");
            // The POST body asks for the USD rate, and the X-Service header here is also set on
            // the other two requests in this class. If building the request throws, the exception
            // is printed and neither the dialog nor the task starts.
            ApiRequest request = new ApiRequest("https://mobile-api.example/api/v3/current/exchange-rate", ApiRequest.HttpMethod.POST);
            request.addHeader(new ApiHeader("X-Service", "Middleware"));
            JSONObject object = new JSONObject();
            object.put("currency_code", "USD");
            request.setBody(object);

            ApiTask task = new ApiTask(getActivity(), request, new ApiCallback() {

                @Override
                public void onResponse(ApiResponse response) {
                    handleExchangeRateResponse(response);
                }

            });
            // progressDialog must already exist here; it is created in onCreateView before this method
            // runs.
            progressDialog.show();
            task.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * if everything went fine then perform remitable amount REST call
     */
    private void requestRemitableAmount() {
        updateLkrAmount();
        // The input is parsed again first, so amount matches the field at the moment of the tap;
        // an empty, unparsable or zero entry stops here with a prompt and sends nothing.
        if (amount == 0.0) {
            DialogUtils.showError(getActivity(), getString(R.string.please_enter_the_amount_to_continue));
            return;
        }

        try {
            // This GET carries no amount; the comparison against the limit is done locally in
            // handleRemitableResponse.
            ApiRequest request = new ApiRequest("https://mobile-api.example/api/v3/customer/accounts/payoneer/remmitable-amount",
                    ApiRequest.HttpMethod.GET);
            request.addHeader(new ApiHeader("X-Service", "Middleware"));
            ApiTask task = new ApiTask(getActivity(), request, new ApiCallback() {

                @Override
                public void onResponse(ApiResponse response) {
                    handleRemitableResponse(response);
                }

            });
            progressDialog.show();
            task.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * submit the payout request
     */
    private void submitPayout() {
        try {
            ApiRequest request = new ApiRequest("https://mobile-api.example/api/v3/customer/accounts/payoneer/pay", ApiRequest.HttpMethod.POST);
            request.addHeader(new ApiHeader("X-Service", "Middleware"));
            JSONObject object = new JSONObject();
            // Only amount, as parsed at the pay tap, goes in the body as a JSON number; neither
            // the rate nor the converted value is sent.
            object.put("amount", amount);
            request.setBody(object);
            ApiTask task = new ApiTask(getActivity(), request, new ApiCallback() {

                @Override
                public void onResponse(ApiResponse response) {
                    handlePayoutResponse(response);
                }

            });
            progressDialog.show();
            task.execute();
        } catch (Exception e) {
            e.printStackTrace();
            // Dismissing here keeps the progress dialog from staying open when the exception comes
            // after show().
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Runs on every text change and again before the limit request. Double.parseDouble turns
     * "12.5" into 12.5, while "" or "12,5" give 0.0; with a rate of 300, the first case shows
     * 3750.00.
     */
    private void updateLkrAmount() {
        try {
            amount = Double.parseDouble(amountInput.getText().toString());
        } catch (Exception e) {
            amount = 0.0;
        }

        try {
            lkrAmount = amount * exchangeRate;
        } catch (Exception e) {
        }
        lkrAmountView.setText(amountFormat.format(lkrAmount));
    }

    @Override
    public void onResume() {
        super.onResume();

        // The screen view is logged only when getUserVisibleHint() holds.
        if (!getUserVisibleHint()) {
            return;
        }

        // log the screen view
        AppEventsLogger.newLogger(getActivity()).logEvent(PayoneerFragment.class.getSimpleName());
        MainApplication.getInstance().trackScreen(PayoneerFragment.class.getSimpleName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payoneer, container, false);

        RelativeLayout toolbar = (RelativeLayout) view.findViewById(R.id.toolbar);
        setupToolbar(toolbar, getString(R.string.payoneer), R.drawable.icon_logo);
        application = (MainApplication) getActivity().getApplication();
        progressDialog = new PreloaderDialog(getActivity());

        amountInput = (EditText) view.findViewById(R.id.editTextAmount);
        // This fragment is its own TextWatcher, and of its three callbacks only onTextChanged does
        // any work.
        amountInput.addTextChangedListener(this);
        exchangeRateView = (TextView) view.findViewById(R.id.tvExRate);
        lkrAmountView = (TextView) view.findViewById(R.id.tvAmountLkr);
        payButton = (TextView) view.findViewById(R.id.tvButton);
        payButton.setOnClickListener(this);

        // This call comes last because it clears exchangeRateView and shows the progress dialog,
        // both assigned above; each new view creation fetches a fresh rate.
        fetchExchangeRate();
        return view;
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // A visibility change runs onResume() again, so the screen view is logged each time the page
        // becomes visible while isResumed() holds.
        if (isVisibleToUser && isResumed()) {
            onResume();
        }
    }

    @Override
    public void onClick(View view) {
        // Only the pay button is registered with this listener; the back area uses its own
        // anonymous listener.
        if (view == payButton) {
            requestRemitableAmount();
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateLkrAmount();
    }
}
