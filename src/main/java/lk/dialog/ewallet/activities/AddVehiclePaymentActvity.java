/*
 * Lets the user pay for parking a registered vehicle at a terminal. onCreate reads the terminal ID
 * and vehicle from the launching intent, loads the user's vehicles from the server into one
 * spinner and the hour options from a bundled asset into another. Picking a vehicle requests its
 * per-hour fare, and picking an hour count multiplies that fare into payableAmount and the amount
 * string. Tapping the add button runs startPaymentFlow, which checks the balance, then the
 * transaction limits, then asks for confirmation before submitPayment posts the payment with the
 * PIN cached in the application object. The fields hold the current selection and are written by
 * the spinner listeners and the response handlers.
 */
package lk.dialog.ewallet.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import network.http.client.core.ApiHeader;
import network.http.client.core.ApiRequest;
import network.http.client.core.ApiResponse;
import network.http.client.core.ApiTask;
import network.http.client.core.callback.ApiCallback;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.model.ParkingHour;
import lk.dialog.ewallet.model.VehicleItem;
import lk.dialog.ewallet.dialogs.ConfirmationDialog;
import lk.dialog.ewallet.dialogs.PinEntryDialog;
import lk.dialog.ewallet.util.AppPreferences;
import lk.dialog.ewallet.util.BalanceLoader;
import lk.dialog.ewallet.util.DialogUtils;
import lk.dialog.ewallet.util.LimitsFetcher;
import lk.dialog.ewallet.util.NetworkUtils;
import lk.dialog.ewallet.util.PreloaderDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddVehiclePaymentActvity extends BaseActivity implements View.OnClickListener {

    /**
     * One dialog shared by every request here: each request shows it and its response handler
     * dismisses it, so overlapping requests show and hide the same dialog.
     */
    private ProgressDialog progressDialog;
    private MainApplication app;
    private EditText terminalIdField;
    private TextView addButton, amountText;
    private Spinner vehicleTypeSpinner, hoursSpinner;
    /**
     * Starts as the intent extra and is overwritten by a spinner selection or, in direct-QR mode,
     * by the first vehicle; it is sent as vehicle_id.
     */
    private int vehicleId;
    private String terminalId, selectedHours;
    /**
     * amount is the string form of payableAmount that goes into the payment body; vehicleNumber
     * comes from the intent and picks the vehicle to preselect; a non-empty directQr switches the
     * vehicle list to first-entry mode.
     */
    private String selectedVehicleType, selectedVehicleNumber, vehicleNumber, amount, directQr;
    /**
     * unitFare is the per-hour fare from the server and payableAmount is unitFare times the chosen
     * hours; both start at 0 until a fare arrives.
     */
    private int payableAmount = 0, unitFare = 0;

    private DecimalFormat amountFormat = new DecimalFormat("0.00");

    /**
     * Sets the toolbar title and makes its back area close the activity.
     */
    private void setupToolbar(RelativeLayout toolbar, String title, int icon) {
        TextView titleText = toolbar.findViewById(R.id.tvTitle);
        titleText.setText(title);
        RelativeLayout backButton = toolbar.findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * On success the caller gets RESULT_OK with a completion marker before the body is parsed, so
     * a body that can't be read still reports RESULT_OK. The message shown is the description at
     * result.data.submitCustomerTransactionRequestResponse.return; closing that dialog clears the
     * cached PIN and finishes.
     */
    private void onPaymentResponse(ApiResponse response) {
        if (progressDialog != null) progressDialog.dismiss();
        if (response.isSuccessful()) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("type", "tengaPaymentComplte");
            setResult(RESULT_OK, returnIntent);
            try {
                JSONObject jsonObject = new JSONObject(response.getBody());
                jsonObject = jsonObject.getJSONObject("result");
                jsonObject = jsonObject.getJSONObject("data");
                jsonObject = jsonObject.getJSONObject("submitCustomerTransactionRequestResponse");
                jsonObject = jsonObject.getJSONObject("return");
                String description = jsonObject.getString("description");
                DialogUtils.showSuccessWithListener(this, description, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            app.setPin("");
                            finish();
                        } catch (Exception e) {
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                DialogUtils.showErrorWithListener(this, getString(R.string.ez_cash_service_error), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
            }
        } else {
            // A 401 goes to the application's unauthorized handler instead of an error dialog.
            if (response.getStatusCode() == 401) {
                MainApplication.getInstance().handleUnauthorized(AddVehiclePaymentActvity.this);
            } else {
                DialogUtils.showErrorWithListener(this, getString(R.string.ez_cash_service_error), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
            }
        }
    }

    /**
     * Posts the vehicle type with the stored bearer token; the reply is handled by onFareResponse,
     * which dismisses the dialog shown below.
     */
    private void requestFare(String vehicleType) {
        try {
            String url = "https://api.wallet.example/api/v3/tenaga/fair";
            JSONObject body = new JSONObject();
            body.put("type", vehicleType);

            ApiRequest apiRequest = new ApiRequest(url, ApiRequest.HttpMethod.POST);
            apiRequest.addHeader(new ApiHeader("Authorization", "Bearer " + new AppPreferences(this).getAuthToken()));
            ApiTask apiTask = new ApiTask(this, apiRequest, new ApiCallback() {
                @Override
                public void onResponse(ApiResponse apiResponse) {
                    onFareResponse(apiResponse);
                }
            });
            apiRequest.setBody(body);
            progressDialog.show();
            apiTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads data.amount as an int into unitFare and resets the amount to one hour, whatever the
     * hours spinner shows. With a fare of 50, payableAmount becomes 50 and the label reads 50. A
     * missing or non-integer amount leaves unitFare unchanged.
     */
    private void onFareResponse(ApiResponse response) {

        if (progressDialog != null) progressDialog.dismiss();
        if (response.isSuccessful()) {
            setResult(RESULT_OK);
            try {
                JSONObject jsonObject = new JSONObject(response.getBody());
                jsonObject = jsonObject.getJSONObject("data");
                unitFare = jsonObject.getInt("amount");
                updateAmount(1);
                amountText.setText(String.valueOf(unitFare));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            if (response.getStatusCode() == 401) {
                MainApplication.getInstance().handleUnauthorized(AddVehiclePaymentActvity.this);
            }
        }
    }

    /**
     * Builds one VehicleItem per entry of the vehicles array and binds them to the vehicle
     * spinner. The entry whose number equals the intent's vehicleNumber is selected and the
     * spinner is locked so the user can't switch vehicles.
     */
    private void onVehiclesResponse(ApiResponse response) {
        if (response.isSuccessful()) {
            try {
                JSONObject jsonObject = new JSONObject(response.getBody());
                JSONArray jsonArray = jsonObject.getJSONArray("vehicles");
                int length = jsonArray.length();
                // The dialog is dismissed only once the array is read; a failure before that is
                // dismissed in the catch below.
                progressDialog.dismiss();
                List<VehicleItem> data = new ArrayList<>();
                for (int index = 0; index < length; index++) {
                    VehicleItem item = new VehicleItem();
                    JSONObject dataJSONObject = jsonArray.getJSONObject(index);
                    item.setId(dataJSONObject.getInt("id"));
                    item.setVehicleType(dataJSONObject.getString("vehicle_type"));
                    item.setVehicleNumber(dataJSONObject.getString("vehicle_number"));
                    data.add(item);
                }
                ArrayAdapter<VehicleItem> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, data);
                adapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
                vehicleTypeSpinner.setAdapter(adapter);

                // The loop does not stop at the first match, so if several vehicles share the
                // number the last one stays selected.
                for (int i = 0; i < data.size(); i++) {
                    if (data.get(i).getVehicleNumber().equals(vehicleNumber)) {
                        vehicleTypeSpinner.setSelection(i);
                        vehicleTypeSpinner.setEnabled(false);
                    }
                }

                // A non-empty directQr overrides the match above: the first vehicle is selected,
                // the spinner is unlocked and its fields and fare are set here directly rather
                // than through the selection listener.
                if (!directQr.equals("")) {
                    vehicleTypeSpinner.setSelection(0);
                    vehicleTypeSpinner.setEnabled(true);
                    selectedVehicleNumber = data.get(0).getVehicleNumber();
                    selectedVehicleType = data.get(0).getVehicleType();
                    vehicleId = data.get(0).getId();
                    requestFare(selectedVehicleType);
                }


            } catch (Exception e) {
                progressDialog.dismiss();
            }

        } else {
            progressDialog.dismiss();
            if (response.getStatusCode() == 401) {
                MainApplication.getInstance().handleUnauthorized(AddVehiclePaymentActvity.this);
            }
        }
    }


    /**
     * Integer product written to both the label and the amount string. With unitFare 40 and 3
     * hours, payableAmount is 120 and amount is "120".
     */
    private void updateAmount(int hours) {

        payableAmount = unitFare * hours;
        amountText.setText(String.valueOf(payableAmount));
        amount = String.valueOf(payableAmount);
    }

    /**
     * With CALL_PHONE already granted this dials the fixed number at once; otherwise it only
     * requests the permission, and the call is placed later in onRequestPermissionsResult. Below
     * API 23 without the permission nothing happens.
     */
    private void callHelpline() {
        String permission = Manifest.permission.CALL_PHONE;

        if (ContextCompat.checkSelfPermission(getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Runtime permission requests exist only from API 23. The result comes back in
                // onRequestPermissionsResult under the same request code 55, so the two must
                // stay in sync.
                requestPermissions(new String[]{permission}, 55);
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + "5550100"));
            startActivity(intent);
        }
    }

    /**
     * Each extra is optional; an absent string extra reads as null and an absent int as 0. The
     * terminal ID is copied into the editable field because the payment reads the field, not
     * terminalId.
     */
    private void readExtras() {
        if (getIntent() != null && getIntent().getExtras() != null) {
            terminalId = getIntent().getExtras().getString("terminalid");
            vehicleId = getIntent().getExtras().getInt("vehicleId");
            String vehicleType = getIntent().getExtras().getString("vehicleType");
            vehicleNumber = getIntent().getExtras().getString("vehicleNumber");
            directQr = getIntent().getExtras().getString("directqr");
            terminalIdField.setText(terminalId);
        }
    }

    /**
     * Reads parking_Hours.json from the assets as an array of objects with type and name, one
     * ParkingHour each. Any read or parse failure is only logged and leaves the hours spinner
     * empty.
     */
    private void loadParkingHours() {
        try {
            InputStream stream = getAssets().open("parking_Hours.json");
            String data = NetworkUtils.readStream(stream);
            JSONArray jsonArray = new JSONArray(data);
            int length = jsonArray.length();
            List<ParkingHour> hours = new ArrayList<>();

            for (int index = 0; index < length; index++) {
                ParkingHour item = new ParkingHour();
                JSONObject jsonObject = jsonArray.getJSONObject(index);
                item.setType(jsonObject.getString("type"));
                item.setName(jsonObject.getString("name"));
                hours.add(item);
            }
            ArrayAdapter<ParkingHour> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, hours);
            adapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
            hoursSpinner.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the vehicle list with the stored bearer token; onVehiclesResponse dismisses the
     * dialog on every path.
     */
    private void loadVehicles() {
        try {
            String url = "https://api.wallet.example/api/v3/tenaga/vehicles/list";
            ApiRequest apiRequest = new ApiRequest(url, ApiRequest.HttpMethod.GET);
            apiRequest.addHeader(new ApiHeader("Authorization", "Bearer " + new AppPreferences(this).getAuthToken()));
            ApiTask apiTask = new ApiTask(this, apiRequest, new ApiCallback() {
                @Override
                public void onResponse(ApiResponse apiResponse) {
                    onVehiclesResponse(apiResponse);
                }
            });
            apiTask.execute();
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the payment with the cached PIN. The amount and hours come from the last spinner
     * selection. The response is handled by onPaymentResponse.
     */
    private void submitPayment() {
        // "an" followed by a 15-digit timestamp down to milliseconds, 17 characters in all; two
        // payments in the same millisecond get the same ID.
        try {
            String requestId = "an" + new SimpleDateFormat("yyMMddHHmmssSSS").format(new Date());
            String url = "https://api.wallet.example/api/v3/payments/tenaga/institute";
            ApiRequest apiRequest = new ApiRequest(url, ApiRequest.HttpMethod.POST);
            // Unlike the fare and vehicle calls, this request carries the X-Service header rather
            // than a bearer token.
            apiRequest.addHeader(new ApiHeader("X-Service", "Middleware"));
            JSONObject body = new JSONObject();
            // Taken from the field, so edits made after launch are what gets sent.
            body.put("terminal_id", terminalIdField.getText());
            body.put("vehicle_id", vehicleId);
            // selectedHours is set only by the hours spinner listener and stays null until it
            // fires.
            body.put("hours", selectedHours);
            body.put("request_id", requestId);
            body.put("amount", amount);
            body.put("pin", app.getPin());
            apiRequest.setBody(body);

            ApiTask apiTask = new ApiTask(this, apiRequest, new ApiCallback() {
                @Override
                public void onResponse(ApiResponse apiResponse) {
                    onPaymentResponse(apiResponse);
                }
            });
            progressDialog.show();
            apiTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chains three checks before any money moves: the balance, then the allowed range for this
     * transaction type, then the user's confirmation. A missing PIN opens the PIN dialog, and a
     * successful entry reruns the whole chain from the balance check.
     */
    public void startPaymentFlow() {
        progressDialog.show();
        BalanceLoader balanceLoader = new BalanceLoader(app, new BalanceLoader.BalanceCallback() {
            @Override
            public void onBalance(double balance) {
                if (progressDialog != null) progressDialog.dismiss();
                // Strictly greater: a balance exactly equal to payableAmount is rejected as
                // insufficient.
                if (balance > payableAmount) {
                    progressDialog.show();
                    LimitsFetcher fetcher = new LimitsFetcher(app, new LimitsFetcher.LimitsCallback() {
                        @Override
                        public void onLimits(double min, double max) {
                            if (progressDialog != null) progressDialog.dismiss();
                            // Both bounds are inclusive. With min 20 and max 5000, 120 reaches
                            // confirmation while 10 shows the range formatted as 20.00 and
                            // 5000.00.
                            if (payableAmount >= min && payableAmount <= max) {
                                ConfirmationDialog confirmationDialog = new ConfirmationDialog();
                                confirmationDialog.setMessage(getString(R.string.tenaga_payment_msg));
                                confirmationDialog.setListener(new ConfirmationDialog.ConfirmationListener() {
                                    @Override
                                    public void onCancel() {
                                    }

                                    @Override
                                    public void onConfirm() {
                                        submitPayment();
                                    }
                                });
                                confirmationDialog.show(getSupportFragmentManager(), "ConfirmationDialogFragment");
                            } else {
                                DialogUtils.showError(AddVehiclePaymentActvity.this, String.format(getString(R.string.min_max_message), amountFormat.format(min), amountFormat.format(max)));
                            }
                        }

                        @Override
                        public void onError(int errorCode, String reason) {
                            if (progressDialog != null) progressDialog.dismiss();
                            DialogUtils.showErrorForCode(AddVehiclePaymentActvity.this, errorCode, reason);
                        }
                    });
                    // The limits are requested for the transaction code passed here.
                    fetcher.fetchLimits("TX_CIMP");
                } else {
                    if (progressDialog != null) progressDialog.dismiss();
                    DialogUtils.showError(AddVehiclePaymentActvity.this, getString(R.string.insufficient_balance));
                }
            }

            @Override
            public void onError(int errorCode, String reason) {
                if (progressDialog != null) progressDialog.dismiss();
                DialogUtils.showErrorForCode(AddVehiclePaymentActvity.this, errorCode, reason);
            }

            @Override
            public void onPinMissing() {
                if (progressDialog != null) progressDialog.dismiss();
                PinEntryDialog pinEntryDialogFragment = new PinEntryDialog();
                pinEntryDialogFragment.setListener(new PinEntryDialog.PinEntryListener() {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onSuccess() {
                        // Restarts from the balance check now that a PIN is cached.
                        startPaymentFlow();
                    }

                    @Override
                    public void onError(int errorCode, String reason) {
                        // For these two codes the error dialog offers an action that dials the
                        // helpline; every other code gets the plain coded error.
                        if (errorCode == 35 || errorCode == 11) {
                            DialogUtils.showCallErrorWithAction(AddVehiclePaymentActvity.this, errorCode, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    callHelpline();
                                }
                            });
                        } else {
                            DialogUtils.showErrorForCode(AddVehiclePaymentActvity.this, errorCode, reason);
                        }
                    }
                });
                pinEntryDialogFragment.show(getSupportFragmentManager(), "PinEntryDialogFragment");
            }
        });
        balanceLoader.fetchBalance();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.textViewAdd) {
            if (terminalIdField.getText().length() == 0) {
                DialogUtils.showError(this, getString(R.string.enter_terminal_id));
            } else {
                startPaymentFlow();
            }
        }
    }


    /**
     * Views must be looked up before readExtras writes the terminal field and before the loads
     * whose handlers fill the spinners. The hour adapter is bound synchronously by
     * loadParkingHours before its listener is attached, while the vehicle adapter arrives later
     * from the network.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_vehicle_payment_actvity);
        progressDialog = new PreloaderDialog(this);
        app = (MainApplication) getApplication();
        AppPreferences prefs = new AppPreferences(this);

        RelativeLayout toolbar = (RelativeLayout) findViewById(R.id.toolbar);
        setupToolbar(toolbar, getString(R.string.tenaga_parking), R.drawable.ic_reminder_bar);
        vehicleTypeSpinner = (Spinner) findViewById(R.id.spinnerVehicleType);
        hoursSpinner = (Spinner) findViewById(R.id.spinnerVehicleType2);
        amountText = (TextView) findViewById(R.id.id_amount_text);
        terminalIdField = (EditText) findViewById(R.id.editTextNumber);
        addButton = (TextView) findViewById(R.id.textViewAdd);
        addButton.setOnClickListener(this);
        readExtras();
        loadVehicles();
        loadParkingHours();


        // Copies the chosen vehicle into the fields, fetches its fare and moves the hours spinner
        // back to its first entry.
        vehicleTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                VehicleItem item = (VehicleItem) parent.getSelectedItem();
                selectedVehicleNumber = item.getVehicleNumber();
                selectedVehicleType = item.getVehicleType();
                vehicleId = item.getId();

                requestFare(selectedVehicleType);
                hoursSpinner.setSelection(0);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        hoursSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View v, int position, long id) {
                ParkingHour hours = (ParkingHour) adapterView.getSelectedItem();
                selectedHours = hours.getHours();
                // The hours value is parsed as an integer; a value of "2" gives updateAmount(2),
                // while a non-numeric value throws.
                updateAmount(Integer.valueOf(selectedHours));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 55: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    String permission = Manifest.permission.CALL_PHONE;
                    int hasCallPermission = ContextCompat.checkSelfPermission(getApplicationContext(), permission);
                    if (hasCallPermission == PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse("tel:" + "5550100"));
                        startActivity(intent);
                    }
                } else {
                    DialogUtils.showError(this, getString(R.string.call_perm_denied));
                }
                return;
            }
        }
    }


}
