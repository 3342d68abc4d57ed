/*
 * Lists the user's saved vehicles for parking payment and lets the user delete one or pay for one.
 * Vehicles load from a GET in onResume when the fragment is visible, and setUserVisibleHint
 * re-runs onResume once it is resumed. A delete sends a DELETE and then reloads the list on
 * success. Selecting a vehicle offers scan-to-pay via QRScanActivity (request 56) or manual entry
 * via AddVehiclePaymentActvity (request 57). A scan result of type TENAGA is forwarded to the
 * payment screen with its terminal id. A payment result of type "tengaPaymentComplte" sends the
 * host HomeActivity home, and the isLaunchingScan flag allows at most one scan launch until the
 * next resume.
 */
package lk.dialog.ewallet.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.activities.AddVehicleActivity;
import lk.dialog.ewallet.activities.AddVehiclePaymentActvity;
import lk.dialog.ewallet.activities.HomeActivity;
import lk.dialog.ewallet.activities.QRScanActivity;
import lk.dialog.ewallet.adapter.VehicleAdapter;
import lk.dialog.ewallet.dialogs.ConfirmationDialog;
import lk.dialog.ewallet.model.Vehicle;
import lk.dialog.ewallet.util.AppPreferences;
import lk.dialog.ewallet.util.PreloaderDialog;

import network.http.client.core.ApiHeader;
import network.http.client.core.ApiRequest;
import network.http.client.core.ApiResponse;
import network.http.client.core.ApiTask;
import network.http.client.core.callback.ApiCallback;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own click, list-item and adapter-action listener; the payment-complete path in
 * onActivityResult casts the host to HomeActivity.
 */
public class TenagaVehicleFragment extends android.support.v4.app.Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, VehicleAdapter.OnVehicleActionListener {

    private ListView vehicleList;
    /**
     * Shown instead of the list when the server returns zero vehicles.
     */
    private LinearLayout emptyMessageLayout;
    private TextView addVehicleButton;
    private ProgressDialog progressDialog;
    /**
     * Visible only while at least one vehicle is listed; it and addVehicleButton both open
     * AddVehicleActivity.
     */
    private RelativeLayout addLayout;
    /**
     * Set when a scan is launched and cleared only in onResume(), so repeated taps start at most one
     * QRScanActivity.
     */
    private boolean isLaunchingScan = false;

    /**
     * The back control pops this fragment off the back stack.
     */
    private void setupToolbar(RelativeLayout toolbar, String title, int icon) {
        TextView tvTitle = (TextView) toolbar.findViewById(R.id.tvTitle);
        tvTitle.setText(title);

        ((RelativeLayout) toolbar.findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Handles the delete response: success reloads the list, and 401 goes to the app's
     * unauthorized handling.
     */
    private void onVehicleActionResponse(ApiResponse res) {
        if (progressDialog != null)
            progressDialog.dismiss();

        if (res.isSuccessful()) {
            fetchVehicles();
        } else {
            if (res.getStatusCode() == 401)
                MainApplication.getInstance().handleUnauthorized(getActivity());
        }
    }

    /**
     * Builds Vehicle objects from the "vehicles" array and decides which of the list, empty
     * message and add control are visible. The dialog is dismissed on every path: success, parse
     * failure and HTTP failure.
     */
    private void onVehiclesLoaded(ApiResponse res) {
        if (res.isSuccessful()) {
            try {
                JSONArray jVehicles = new JSONObject(res.getBody()).getJSONArray("vehicles");
                int length = jVehicles.length();
                List<Vehicle> vehicles = new ArrayList<Vehicle>();

                for (int i = 0; i < length; i++) {
                    JSONObject jVehicle = jVehicles.getJSONObject(i);
                    Vehicle vehicle = new Vehicle();
                    vehicle.setId(jVehicle.getInt("id"));
                    vehicle.setVehicleType(jVehicle.getString("vehicle_type"));
                    vehicle.setVehicleNumber(jVehicle.getString("vehicle_number"));
                    vehicles.add(vehicle);
                }

                progressDialog.dismiss();

                // With one or more vehicles, the list and add control show and the empty message
                // hides; with none, only the empty message shows.
                if (vehicles.size() > 0) {
                    VehicleAdapter adapter = new VehicleAdapter(getActivity(), vehicles);
                    // The adapter reports delete and select actions back to onDeleteVehicle and
                    // onSelectVehicle.
                    adapter.setListener(this);
                    vehicleList.setAdapter(adapter);

                    vehicleList.setOnItemClickListener(this);
                    vehicleList.setVisibility(View.VISIBLE);
                    emptyMessageLayout.setVisibility(View.GONE);
                    addLayout.setVisibility(View.VISIBLE);
                } else {
                    vehicleList.setVisibility(View.GONE);
                    emptyMessageLayout.setVisibility(View.VISIBLE);
                    addLayout.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                // After a parse failure the list stays GONE, as fetchVehicles left it, and the
                // empty message keeps whatever visibility it had.
                progressDialog.dismiss();
            }
        } else {
            progressDialog.dismiss();

            if (res.getStatusCode() == 401)
                MainApplication.getInstance().handleUnauthorized(getActivity());
        }
    }

    /**
     * Opens the scanner in scan_to_pay mode with the vehicle's id, type and number, and sets the
     * guard so further taps do nothing until onResume clears it.
     */
    private void startQrScan(Vehicle vehicle) {
        if (!isLaunchingScan) {
            isLaunchingScan = true;
            Intent intentPick = new Intent(getActivity(), QRScanActivity.class);
            intentPick.putExtra("mode", "scan_to_pay");
            intentPick.putExtra("vehicleId", vehicle.getId());
            intentPick.putExtra("vehicleType", vehicle.getVehicleType());
            intentPick.putExtra("vehicleNumber", vehicle.getVehicleNumber());
            // Sent as an empty string.
            intentPick.putExtra("directqr", "");
            // Request code 56 is the one onActivityResult checks for a scan result.
            startActivityForResult(intentPick, 56);
            getActivity().overridePendingTransition(R.anim.slide_up, 0);
        }
    }

    /**
     * The dialog's OK action is "Scan to pay" and its cancel action is "Enter manually", so
     * onCancel opens the manual payment screen instead of just closing the dialog.
     */
    private void showPaymentMethodDialog(final Vehicle vehicle) {
        ConfirmationDialog.ConfirmationListener listener = new ConfirmationDialog.ConfirmationListener() {
            @Override
            public void onCancel() {
                Intent intent = new Intent(getActivity(), AddVehiclePaymentActvity.class);
                intent.putExtra("vehicleId", vehicle.getId());
                intent.putExtra("vehicleType", vehicle.getVehicleType());
                intent.putExtra("vehicleNumber", vehicle.getVehicleNumber());
                // Uses request 57, the same code as the scan path's payment step, so a completed
                // payment is handled the same way.
                startActivityForResult(intent, 57);
            }

            @Override
            public void onConfirm() {
                startQrScan(vehicle);
            }
        };

        ConfirmationDialog dialog = new ConfirmationDialog();
        dialog.setTitle("Payment methods");
        dialog.setMessage("Select your payment method");
        dialog.setOkText("Scan to pay");
        dialog.setCancelText("Enter manually");
        dialog.setListener(listener);
        dialog.show(getFragmentManager(), "ConfirmationDialogFragment");
    }

    /**
     * Sends a DELETE with a JSON body {"id": vehicleId} and the bearer token; the response goes to
     * onVehicleActionResponse.
     */
    private void deleteVehicle(int vehicleId) {
        try {
            ApiRequest req = new ApiRequest("https://mobile-wallet.example/api/v3/tenaga/vehicles",
                    ApiRequest.HttpMethod.DELETE);
            JSONObject jBody = new JSONObject();
            jBody.put("id", vehicleId);
            req.setBody(jBody);
            req.addHeader(new ApiHeader("Authorization", "Bearer " + new AppPreferences(getActivity()).getAuthToken()));

            ApiTask task = new ApiTask(getActivity(), req, new ApiCallback() {
                @Override
                public void onResponse(ApiResponse res) {
                    onVehicleActionResponse(res);
                }
            });

            progressDialog.show();
            task.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the vehicle list; its response goes to onVehiclesLoaded, which dismisses the dialog
     * and sets the visibility of the list.
     */
    private void fetchVehicles() {
        try {
            ApiRequest req = new ApiRequest("https://mobile-wallet.example/api/v3/tenaga/vehicles/list",
                    ApiRequest.HttpMethod.GET);
            req.addHeader(new ApiHeader("Authorization", "Bearer " + new AppPreferences(getActivity()).getAuthToken()));

            ApiTask task = new ApiTask(getActivity(), req, new ApiCallback() {
                @Override
                public void onResponse(ApiResponse res) {
                    onVehiclesLoaded(res);
                }
            });

            task.execute();

            progressDialog.show();
            // Hidden until onVehiclesLoaded decides whether there is anything to show.
            vehicleList.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns early when getUserVisibleHint() is false. Otherwise it logs the screen, reloads the vehicles and
     * re-arms the scan guard.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!getUserVisibleHint())
            return;

        com.facebook.appevents.AppEventsLogger.newLogger(getActivity()).logEvent(TenagaVehicleFragment.class.getSimpleName());
        MainApplication.getInstance().trackScreen(TenagaVehicleFragment.class.getSimpleName());
        // Runs on each visible resume, including the return from AddVehicleActivity, the scanner
        // or the payment screen, so changes made there appear in the list.
        fetchVehicles();
        // Re-arms the guard after returning from the scanner so a new scan can be started.
        isLaunchingScan = false;
    }

    /**
     * Does not fetch the list; the first load comes from onResume. progressDialog is created first
     * because fetchVehicles and deleteVehicle show it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        progressDialog = new PreloaderDialog(getActivity());

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_tenaga, container, false);

        setupToolbar((RelativeLayout) rootView.findViewById(R.id.toolbar), getString(R.string.tenaga_parking), R.drawable.ic_calender_bar);
        vehicleList = (ListView) rootView.findViewById(R.id.listView);
        emptyMessageLayout = (LinearLayout) rootView.findViewById(R.id.layoutNoDataMsg);
        addVehicleButton = (TextView) rootView.findViewById(R.id.textViewAdd);
        addLayout = (RelativeLayout) rootView.findViewById(R.id.add);

        addVehicleButton.setOnClickListener(this);
        addLayout.setOnClickListener(this);

        MainApplication application = (MainApplication) getActivity().getApplication();


        return rootView;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                  final Intent intent) {

        // Only a scan result of type "TENAGA" (case ignored) continues to the payment screen. The
        // vehicle extras come back from the scan and are passed on together with the terminal id.
        if (requestCode == 56) {
            if (resultCode == Activity.RESULT_OK && intent != null) {
                // The scanner is expected to return type, terminalid and the vehicle extras it was
                // launched with.
                String type = intent.getExtras().getString("type");
                String terminalId = intent.getExtras().getString("terminalid");
                int vehicleId = intent.getExtras().getInt("vehicleId");
                String vehicleType = intent.getExtras().getString("vehicleType");
                String vehicleNumber = intent.getExtras().getString("vehicleNumber");

                if (type.equalsIgnoreCase("TENAGA")) {
                    Intent intentPick = new Intent(getActivity(), AddVehiclePaymentActvity.class);
                    intentPick.putExtra("terminalid", terminalId);
                    intentPick.putExtra("vehicleId", vehicleId);
                    intentPick.putExtra("vehicleType", vehicleType);
                    intentPick.putExtra("vehicleNumber", vehicleNumber);
                    startActivityForResult(intentPick, 57);
                }
            }
        }


        // Request 57 comes from both the scan path and manual entry; a "tengaPaymentComplte"
        // result, with case ignored, returns the host HomeActivity to its home screen.
        if (requestCode == 57) {
            if (resultCode == Activity.RESULT_OK && intent != null) {
                String type = intent.getExtras().getString("type");

                if (type.equalsIgnoreCase("tengaPaymentComplte")) {
                    ((HomeActivity) getActivity()).showHome();
                }
            }
        }

        if (requestCode == 57) {
            if (resultCode == Activity.RESULT_OK && intent != null) {
                String type = intent.getExtras().getString("type");

                if (type.equalsIgnoreCase("tengaPaymentComplte")) {
                    ((HomeActivity) getActivity()).showHome();
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Asks for confirmation first; only "yes" sends the DELETE, and "no" just closes the dialog.
     */
    @Override
    public void onDeleteVehicle(final Vehicle vehicle) {
        ConfirmationDialog.ConfirmationListener listener = new ConfirmationDialog.ConfirmationListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onConfirm() {
                deleteVehicle(vehicle.getId());
            }
        };

        ConfirmationDialog dialog = new ConfirmationDialog();
        dialog.setMessage(getString(R.string.delete_vehicle_msg));
        dialog.setOkText(getString(R.string.yes));
        dialog.setCancelText(getString(R.string.no));
        dialog.setListener(listener);
        dialog.show(getFragmentManager(), "ConfirmationDialogFragment");
    }

    @Override
    public void onSelectVehicle(Vehicle vehicle) {
        // Called by the adapter when a vehicle is chosen for payment.
        showPaymentMethodDialog(vehicle);
    }

    /**
     * When isVisibleToUser is true and isResumed() holds, onResume() runs, so the list reloads and the
     * scan guard is cleared.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The isResumed check keeps onResume from running, and touching views, before the fragment
        // has actually resumed.
        if (isVisibleToUser && isResumed()) {
            onResume();
        }
    }

    /**
     * Both controls open AddVehicleActivity with request 50, which has no branch in
     * onActivityResult.
     */
    @Override
    public void onClick(View v) {
        // The two controls are matched by identity with the views stored in onCreateView.
        if (v == addVehicleButton) {
            startActivityForResult(new Intent(getActivity(), AddVehicleActivity.class), 50);
        }

        if (v == addLayout) {
            startActivityForResult(new Intent(getActivity(), AddVehicleActivity.class), 50);
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast holds because the adapter set in onVehiclesLoaded is built from a
        // List<Vehicle>.
        Vehicle vehicle = (Vehicle) parent.getAdapter().getItem(position);
    }
}
