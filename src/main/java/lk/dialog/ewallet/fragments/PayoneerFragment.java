package lk.dialog.ewallet.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.g;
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

import java.text.DecimalFormat;

import b.a.a.a.c_2;
import b.a.a.a.d_2;
import b.a.a.a.e_2;
import b.a.a.a.f;
import b.a.a.a.i.a_2;
import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.dialogs.ConfirmationDialog;
import lk.dialog.ewallet.util.DialogUtils;
import lk.dialog.ewallet.util.PreloaderDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that converts an entered amount into LKR using the rate fetched for currency code USD.
 * The flow is: the rate is loaded when the view is created, the pay button checks the remittable
 * limit, a confirmation dialog is shown, and then the payout is sent.
 */
public class PayoneerFragment extends g implements OnClickListener, TextWatcher {

    // UI
    private TextView lkrAmountView;
    private EditText amountInput;
    private TextView exchangeRateView;
    private TextView payButton;
    /**
     * Always two decimals and no grouping, e.g. 1234.5 is shown as "1234.50".
     */
    private DecimalFormat amountFormat = new DecimalFormat("0.00");
    private ProgressDialog progressDialog;

    // data
    private double exchangeRate = 0.0;
    private MainApplication application;
    private double amount = 0.0;
    /**
     * amount and lkrAmount are recomputed on every text change. lkrAmount stays 0.0 until a rate
     * has arrived, because exchangeRate starts at 0.0.
     */
    private double lkrAmount = 0.0;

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
                    // Clearing the field fires onTextChanged, which resets amount to 0.0 and the
                    // LKR view to "0.00" before the fragment is popped. Any exception is ignored
                    // so navigation still happens.
                    amountInput.setText("");
                } catch (Exception ignored) {
                }
                PayoneerFragment.this.r().e();

            }
        });
    }

    private void handleExchangeRateResponse(e_2 response) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // Each branch returns once it has shown its own result. Parse errors and non-401 failures
        // fall through to the single generic service error at the end.
        if (response.g()) {
            try {
                JSONObject object = new JSONObject(response.c());
                object = object.getJSONObject("result").getJSONObject("data");

                if (object.getString("transactionStatus").equalsIgnoreCase("TX_SUCCESS")) {
                    exchangeRate = object.getDouble("rate");
                    // The rate is formatted with amountFormat, e.g. 182.456 shows as "182.46".
                    exchangeRateView.setText(String.format(d(R.string.exchange_rate_msg), amountFormat.format(exchangeRate)));
                } else {
                    DialogUtils.showMessage(f(), d(R.string.ez_cash_service_error));
                }
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // A value of 401 goes to the application's unauthorized handler and shows no error
            // dialog.
            if (response.d() == 401) {
                MainApplication.getInstance().handleUnauthorized(f());
                return;
            }
        }

        DialogUtils.showMessage(f(), d(R.string.ez_cash_service_error));
    }

    private void handlePayoutResponse(e_2 response) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (response.g()) {
            try {
                JSONObject object = new JSONObject(response.c());
                object = object.getJSONObject("result").getJSONObject("data");
                // The payout outcome is read from ezCashStatus, not transactionStatus as in the
                // rate response.
                String status = object.getString("ezCashStatus");
                if (status.equalsIgnoreCase("TX_SUCCESS")) {
                    DialogUtils.showMessage(f(), d(R.string.transaction_successful));
                } else {
                    DialogUtils.showMessage(f(), d(R.string.transaction_failed));
                }
                return;
            } catch (JSONException e) {
            }
        } else {
            if (response.d() == 401) {
                MainApplication.getInstance().handleUnauthorized(f());
                return;
            }
        }

        // Only JSONException is caught above, so a malformed body ends here with unknown_error
        // rather than the service error used by the other handlers.
        DialogUtils.showMessage(f(), d(R.string.unknown_error));
    }

    /**
     * handle response of remitable amount REST call
     */
    private void handleRemitableResponse(e_2 response) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (response.g()) {
            try {
                JSONObject object = new JSONObject(response.c());
                object = object.getJSONObject("result").getJSONObject("data");

                // Only status 5 leads to the limit check. Any other status or a missing field ends
                // in the generic service error.
                if (object.getInt("status") == 5) {
                    double remitableAmount = object.getDouble("amount");
                    // An amount exactly equal to the remittable limit is accepted.
                    if (amount <= remitableAmount) {
                        // amount is within the remitable limit, ask for confirmation
                        ConfirmationDialog confirmationDialog = new ConfirmationDialog();
                        // The LKR figure is recomputed from the current rate, e.g. 10.00 at a rate
                        // of 182.50 shows 1825.00.
                        confirmationDialog.setMessage(String.format(d(R.string.confirmation_msg_payoneer),
                                amountFormat.format(amount), amountFormat.format(amount * exchangeRate)));
                        confirmationDialog.setOkText(d(R.string.yes));
                        confirmationDialog.setCancelText(d(R.string.no));
                        confirmationDialog.setListener(new ConfirmationDialog.ConfirmationListener() {

                            @Override
                            public void onConfirm() {
                                application.trackEvent("Payoneer", "Transfer", "Proceed");
                                // The payout request is sent only after confirmation; cancel just
                                // records the event.
                                submitPayout();
                            }

                            @Override
                            public void onCancel() {
                                application.trackEvent("Payoneer", "Transfer", "Cancel");
                            }
                        });
                        confirmationDialog.a(r(), "ConfirmationDialogFragment");
                    } else {
                        // requested amount exceeds the remitable amount
                        DialogUtils.showMessage(f(), d(R.string.remitable_amount_mismatch_msg));
                    }
                    return;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (response.d() == 401) {
                MainApplication.getInstance().handleUnauthorized(f());
                return;
            }
        }

        DialogUtils.showMessage(f(), d(R.string.ez_cash_service_error));
    }

    /**
     * fetch exchange rate
     */
    private void fetchExchangeRate() {
        try {
            // Cleared first so an old rate is not shown while the request is pending.
            exchangeRateView.setText("");
            d_2 request = new d_2("https://mobile-api.example/api/v3/current/exchange-rate", d_2.b_2.POST);
            request.a(new c_2("X-Service", "Middleware"));
            JSONObject object = new JSONObject();
            object.put("currency_code", "USD");
            request.a(object);

            f task = new f(f(), request, new a_2() {

                @Override
                public void a(e_2 response) {
                    handleExchangeRateResponse(response);
                }

            });
            // progressDialog must already exist here; it is created in a(...) before this method
            // runs.
            progressDialog.show();
            task.b();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * if everything went fine then perform remitable amount REST call
     */
    private void requestRemitableAmount() {
        // Re-read the field so amount matches the current text. Zero also covers empty and
        // unparseable input, because updateLkrAmount maps those to 0.0.
        updateLkrAmount();
        if (amount == 0.0) {
            DialogUtils.showMessage(f(), d(R.string.please_enter_the_amount_to_continue));
            return;
        }

        try {
            d_2 request = new d_2("https://mobile-api.example/api/v3/customer/accounts/payoneer/remmitable-amount",
                    d_2.b_2.GET);
            request.a(new c_2("X-Service", "Middleware"));
            f task = new f(f(), request, new a_2() {

                @Override
                public void a(e_2 response) {
                    handleRemitableResponse(response);
                }

            });
            progressDialog.show();
            task.b();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * submit the payout request
     */
    private void submitPayout() {
        try {
            d_2 request = new d_2("https://mobile-api.example/api/v3/customer/accounts/payoneer/pay", d_2.b_2.POST);
            request.a(new c_2("X-Service", "Middleware"));
            JSONObject object = new JSONObject();
            // Only the entered amount is sent; the LKR value is for display.
            object.put("amount", amount);
            request.a(object);
            f task = new f(f(), request, new a_2() {

                @Override
                public void a(e_2 response) {
                    handlePayoutResponse(response);
                }

            });
            progressDialog.show();
            task.b();
        } catch (Exception e) {
            e.printStackTrace();
            // Dismissed here in case show() already ran before the failure.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    private void updateLkrAmount() {
        try {
            // Parse errors, such as empty text or a lone ".", leave amount at 0.0.
            amount = Double.parseDouble(amountInput.getText().toString());
        } catch (Exception e) {
            amount = 0.0;
        }

        try {
            // e.g. 25.00 × 182.50 = 4562.50, shown as "4562.50".
            lkrAmount = amount * exchangeRate;
        } catch (Exception e) {
        }
        lkrAmountView.setText(amountFormat.format(lkrAmount));
    }

    @Override
    public void T() {
        super.T();

        // The screen view is logged only when C() holds.
        if (!C()) {
            return;
        }

        // log the screen view
        com.facebook.c0.g.b(f()).a(PayoneerFragment.class.getSimpleName());
        MainApplication.getInstance().trackScreenView(PayoneerFragment.class.getSimpleName());
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payoneer, container, false);

        RelativeLayout toolbar = (RelativeLayout) view.findViewById(R.id.toolbar);
        setupToolbar(toolbar, d(R.string.payoneer), R.drawable.icon_logo);
        application = (MainApplication) f().getApplication();
        // Created before fetchExchangeRate runs, since that method calls show() on it.
        progressDialog = new PreloaderDialog(f());

        amountInput = (EditText) view.findViewById(R.id.editTextAmount);
        amountInput.addTextChangedListener(this);
        exchangeRateView = (TextView) view.findViewById(R.id.tvExRate);
        lkrAmountView = (TextView) view.findViewById(R.id.tvAmountLkr);
        payButton = (TextView) view.findViewById(R.id.tvButton);
        payButton.setOnClickListener(this);

        // The views must be bound before this call, because the fetch clears exchangeRateView and
        // its handler writes to it.
        fetchExchangeRate();
        return view;
    }

    @Override
    public void afterTextChanged(Editable arg0) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void i(boolean isVisibleToUser) {
        super.i(isVisibleToUser);

        // A visibility change runs T() again, so the screen view is logged each time the page
        // becomes visible while L() holds.
        if (isVisibleToUser && L()) {
            T();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == payButton) {
            requestRemitableAmount();
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateLkrAmount();
    }
}
