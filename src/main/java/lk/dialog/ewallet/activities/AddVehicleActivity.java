/*
 * Collects a vehicle type and a two-part plate number and posts them to the vehicles endpoint.
 * onCreate wires the views and fills the type spinner from the bundled tenaga_vehicle_types.json
 * asset. The add button runs submitVehicle, which validates both parts, shows the preloader and
 * sends the request. onAddVehicleResponse closes the preloader and, on success, sets RESULT_OK and
 * finishes once the success dialog is acknowledged.
 */
package lk.dialog.ewallet.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import network.http.client.core.ApiResponse;
import network.http.client.core.ApiHeader;
import network.http.client.core.ApiRequest;
import network.http.client.core.ApiTask;
import network.http.client.core.callback.ApiCallback;

import com.facebook.appevents.AppEventsLogger;

import java.util.ArrayList;
import java.util.List;

import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.model.VehicleType;
import lk.dialog.ewallet.util.AppPreferences;
import lk.dialog.ewallet.util.DialogUtils;
import lk.dialog.ewallet.util.NetworkUtils;
import lk.dialog.ewallet.util.PreloaderDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddVehicleActivity extends BaseActivity implements View.OnClickListener {

    private ProgressDialog progressDialog;
    private Spinner vehicleTypeSpinner;
    private EditText prefixInput;
    private EditText numberInput;
    private TextView addButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        MainApplication app = (MainApplication) getApplication();

        setContentView(R.layout.activity_add_vehicle);

        setupToolbar((RelativeLayout) findViewById(R.id.toolbar), getString(R.string.tenaga_parking), R.drawable.ic_reminder_bar);

        progressDialog = new PreloaderDialog(this);
        ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);

        vehicleTypeSpinner = (Spinner) findViewById(R.id.spinnerVehicleType);
        prefixInput = (EditText) findViewById(R.id.editTextNumber);
        numberInput =  (EditText) findViewById(R.id.editTextNumber2);
        addButton = (TextView) findViewById(R.id.textViewAdd);
        addButton.setOnClickListener(this);

        loadVehicleTypes();
    }

    /**
     * Sets the toolbar title and makes its back area finish the activity without setting a result.
     */
    private void setupToolbar(RelativeLayout toolbar, String title, int icon) {

        TextView tvTitle = (TextView) toolbar.findViewById(R.id.tvTitle);
        tvTitle.setText(title);

        RelativeLayout backButton = (RelativeLayout) toolbar.findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * On success, RESULT_OK is set before the dialog appears, and finish waits for the dialog
     * button. A 401 goes to the application's unauthorized handler. Other failures only close the
     * preloader, leaving the input in place for a retry.
     */
    private void onAddVehicleResponse(ApiResponse response) {

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (response.isSuccessful()) {

            setResult(RESULT_OK);

            DialogUtils.showSuccessWithListener(this, "Vehicle added successfully", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });

        } else {
            if (response.getStatusCode() == 401) {
                MainApplication.getInstance().handleUnauthorized(this);
            }
        }
    }

    /**
     * Reads a JSON array of objects with type and name keys from the app assets into the spinner;
     * submitVehicle later sends the type key. Any read or parse error is printed and leaves the
     * spinner without an adapter.
     */
    private void loadVehicleTypes() {
        try {
            String jsonData = NetworkUtils.readStream(getAssets().open("tenaga_vehicle_types.json"));
            JSONArray jsonArray = new JSONArray(jsonData);
            int len = jsonArray.length();
            JSONObject jsonObject;
            List<VehicleType> vehicleTypes = new ArrayList<>();
            for (int i = 0; i < len; i++) {
                VehicleType vehicleType = new VehicleType();
                jsonObject = jsonArray.getJSONObject(i);
                vehicleType.setType(jsonObject.getString("type"));
                vehicleType.setName(jsonObject.getString("name"));
                vehicleTypes.add(vehicleType);
            }
            ArrayAdapter<VehicleType> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, vehicleTypes);
            adapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
            vehicleTypeSpinner.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Validates in two stages, each with its own message. First come lengths: a prefix of 2 to 3
     * characters and a number of at least 4. Then comes content: a prefix of capitals A to Z only
     * and a number of letters and digits only. Example: WA and 1234 pass and are sent as WA1234.
     * wa and 1234 pass the lengths but fail the capitals check.
     */
    private void submitVehicle() {

        int messageId;

        if (prefixInput.getText().length() < 2 ||
                prefixInput.getText().length() > 3 ||
                numberInput.getText().length() < 4) {
            messageId = R.string.please_enter_the_vehicle_number_to_continue;
        } else {

            final String vehicleNumber = prefixInput.getText().toString() + numberInput.getText().toString();

            if (!prefixInput.getText().toString().matches("[A-Z]+") || !numberInput.getText().toString().matches("^[a-zA-Z0-9]+$")) {
                messageId = R.string.vehicle_number_validation_tenaga;
            } else {

                // Add vehicle request
                try {

                    JSONObject jsonObject = new JSONObject();
                    // Sends the type field of the selected VehicleType, not the text the spinner
                    // shows.
                    jsonObject.put("vehicle_type", ((VehicleType) vehicleTypeSpinner.getSelectedItem()).getType());
                    jsonObject.put("vehicle_number", vehicleNumber);

                    final ApiRequest apiRequest;
                    final ApiTask apiTask;

                    apiRequest = new ApiRequest("https://mobile-wallet.example/api/v3/tenaga/vehicles", ApiRequest.HttpMethod.POST);
                    apiRequest.addHeader(new ApiHeader("Authorization", "Bearer " + new AppPreferences(this).getAuthToken()));
                    apiTask = new ApiTask(this, apiRequest, new ApiCallback() {
                        @Override
                        public void onResponse(ApiResponse response) {
                            onAddVehicleResponse(response);
                        }
                    });
                    apiRequest.setBody(jsonObject);
                    // Shown just before execute; onAddVehicleResponse dismisses it on any reply.
                    progressDialog.show();
                    apiTask.execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
        }
        DialogUtils.showError(this, getString(messageId));
    }

    @Override
    public void onClick(View v) {
        if (v == addButton) {
            submitVehicle();
        }
    }

    /**
     * Records the screen name for Facebook app events and the application's screen tracking on
     * every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.newLogger(this).logEvent(AddVehicleActivity.class.getSimpleName());
        MainApplication.getInstance().trackScreen(AddVehicleActivity.class.getSimpleName());
    }
}
