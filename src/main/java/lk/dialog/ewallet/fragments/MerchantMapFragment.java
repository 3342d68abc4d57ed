/*
 * Shows merchants near the device on a map. onCreateView inflates the layout and asks the embedded
 * map fragment for its map. onMapReady stores the map and requests one GPS fix while a progress
 * dialog is shown. onLocationChanged centres the camera on that fix and posts its coordinates to
 * the nearest-merchants endpoint. handleMerchantResponse turns the JSON reply into Merchant
 * objects, each shown as a marker tagged with its Merchant, and tapping a marker's info window
 * opens that merchant's detail screen. The map, the location manager and the dialog are shared
 * fields that these callbacks rely on in this order.
 */
package lk.dialog.ewallet.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.facebook.appevents.AppEventsLogger;

import java.util.ArrayList;
import java.util.List;

import network.http.client.core.ApiHeader;
import network.http.client.core.ApiRequest;
import network.http.client.core.ApiResponse;
import network.http.client.core.ApiTask;
import network.http.client.core.callback.ApiCallback;

import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.model.Merchant;
import lk.dialog.ewallet.util.AppPreferences;
import lk.dialog.ewallet.util.PreloaderDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public class MerchantMapFragment extends Fragment implements OnMapReadyCallback,
        GoogleMap.OnInfoWindowClickListener, LocationListener {

    /**
     * Static, so the inflated view outlives any single fragment instance and is reused by later
     * instances; onCreateView detaches it from its previous parent before reuse.
     */
    private static View mapLayout;
    private GoogleMap map;
    private ProgressDialog progressDialog;
    private LocationManager locationManager;

    /**
     * Fills the shared toolbar layout with a title and icon; the back area pops the fragment back
     * stack, returning to whatever screen pushed this one.
     */
    private void setupToolbar(RelativeLayout toolbar, String title, int drawable) {

        //Title
        TextView tvTitleBar = (TextView) toolbar.findViewById(R.id.tvTitle);
        tvTitleBar.setText(title);

        //Image
        ImageView imageView = (ImageView) toolbar.findViewById(R.id.ivImage);
        imageView.setBackgroundResource(drawable);

        //Back Button
        RelativeLayout back = (RelativeLayout) toolbar.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Called from the ApiTask callback. The dialog is dismissed first so it closes on every
     * outcome. A success adds one marker per element of "nearest_merchants", a 401 goes to the
     * application's unauthorized handler, and any other status does nothing more.
     */
    private void handleMerchantResponse(ApiResponse apiResponse) {

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (apiResponse.isSuccessful()) {

            JSONArray responseArray = null;

            try {
                String response = apiResponse.getBody();

                JSONObject responseJSON = new JSONObject(response);
                // A missing or non-array "nearest_merchants" throws here and is caught below, so
                // no markers are added.
                responseArray = responseJSON.getJSONArray("nearest_merchants");

                int length = responseArray.length();
                Merchant merchant;
                List<String> services;
                List<Merchant> merchants = new ArrayList<>();

                for (int i = 0; i < length; i++) {

                    JSONObject data = responseArray.getJSONObject(i);
                    merchant = new Merchant();

                    merchant.setId(data.getInt("id"));
                    merchant.setAlias(data.getString("agent_alias"));
                    merchant.setName(data.getString("agent_name"));
                    merchant.setAddress(data.getString("agent_address"));
                    merchant.setStatus(data.getString("agent_status"));

                    // Each flag adds its label only when the value equals "YES" in any letter
                    // case. A missing key makes getString throw, and that flag's own empty catch
                    // skips it, so one absent flag never drops the merchant. For example,
                    // {"atm_withdrawal":"yes","common_topup":"NO"} yields ["Atm Withdrawal"].
                    services = new ArrayList<>();

                    try {
                        if (data.getString("agent_bill_payment").equalsIgnoreCase("YES"))
                            services.add("Agent Bill Payment");
                    } catch (Exception ex) {
                    }
                    try {
                        if (data.getString("agent_money_transfer").equalsIgnoreCase("YES"))
                            services.add("Agent Money Transfer");
                    } catch (Exception ex) {
                    }
                    try {
                        if (data.getString("customer_wallet_recharge").equalsIgnoreCase("YES"))
                            services.add("Customer Wallet Recharge");
                    } catch (Exception ex) {
                    }
                    try {
                        if (data.getString("agent_utility_bill_payment").equalsIgnoreCase("YES"))
                            services.add("Agent Utility Bill Payment");
                    } catch (Exception ex) {
                    }
                    try {
                        if (data.getString("customer_cash_withdrawal").equalsIgnoreCase("YES"))
                            services.add("Customer Cash Withdrawal");
                    } catch (Exception ex) {
                    }
                    try {
                        if (data.getString("institutional_payment").equalsIgnoreCase("YES"))
                            services.add("Institutional Payment");
                    } catch (Exception ex) {
                    }
                    try {
                        if (data.getString("agent_internet_payment").equalsIgnoreCase("YES"))
                            services.add("Agent Internet Payment");
                    } catch (Exception ex) {
                    }
                    try {
                        if (data.getString("customer_wallet_recharge_via_bulk_payment").equalsIgnoreCase("YES"))
                            services.add("Customer Wallet Recharge Via Bulk Payment");
                    } catch (Exception ex) {
                    }
                    try {
                        if (data.getString("common_topup").equalsIgnoreCase("YES"))
                            services.add("Common Topup");
                    } catch (Exception ex) {
                    }
                    try {
                        if (data.getString("atm_withdrawal").equalsIgnoreCase("YES"))
                            services.add("Atm Withdrawal");
                    } catch (Exception ex) {
                    }
                    try {
                        if (data.getString("customer_internet_payment").equalsIgnoreCase("YES"))
                            services.add("Customer Internet Payment");
                    } catch (Exception ex) {
                    }

                    merchant.setServices(services);
                    // Unlike the flags, the coordinates are not individually guarded. A missing or
                    // non-numeric value aborts the whole loop: markers already added stay, and
                    // later merchants are skipped.
                    merchant.setLatitude(data.getDouble("latitude"));
                    merchant.setLongitude(data.getDouble("longitude"));

                    LatLng latLng = new LatLng(merchant.getLatitude(), merchant.getLongitude());
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.merchantmap_marker_large));
                    // Anchor (0.5, 1) places the bottom centre of the icon on the position, so the
                    // pin's tip marks the merchant.
                    markerOptions.anchor(.5f, 1f);
                    markerOptions.title(merchant.getDisplayName());
                    markerOptions.position(latLng);
                    // The Merchant rides on the marker's tag so onInfoWindowClick can recover it
                    // directly from the tapped marker.
                    map.addMarker(markerOptions).setTag(merchant);

                    merchants.add(merchant);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else if (apiResponse.getStatusCode() == 401) {
            // Only a 401 is handled specially; the application object decides what an unauthorized
            // session leads to for this activity.
            MainApplication.getInstance().handleUnauthorized(this.getActivity());
        }

    }

    @Override
    public void onResume() {
        super.onResume();


        // Logs a screen view under the class name on every resume, including returns from the
        // detail screen.
        AppEventsLogger.newLogger(this.getActivity()).logEvent(MerchantMapFragment.class.getSimpleName());
        MainApplication.getInstance().trackScreen(MerchantMapFragment.class.getSimpleName());


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the pending single GPS request when the view is torn down before a fix arrives,
        // so onLocationChanged is not called afterwards.
        locationManager.removeUpdates(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                  ViewGroup container,
                  Bundle savedInstanceState) {

        // A View can belong to only one parent, and adding the cached view again while attached
        // would throw IllegalStateException, so it is detached first.
        if (mapLayout != null) {
            ViewGroup parent = (ViewGroup) mapLayout.getParent();
            if (parent != null)
                parent.removeView(mapLayout);
        }

        try {
            // If inflation throws InflateException, mapLayout keeps the view cached earlier, and
            // that view is what gets returned.
            mapLayout = inflater.inflate(R.layout.fragment_merchant_map, container, false);
        } catch (InflateException e) {
			/* map is already there, just return view as it is */
        }

        // These two fields are assigned before getMapAsync because onMapReady uses both.
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        progressDialog = new PreloaderDialog(getActivity());

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        // The map arrives asynchronously through onMapReady, so map stays null until then.
        mapFragment.getMapAsync(this);

        RelativeLayout toolbar = (RelativeLayout) mapLayout.findViewById(R.id.toolbar);
        setupToolbar(toolbar, getString(R.string.merchant_search), R.drawable.ic_merchant_bar);

        return mapLayout;
    }

    /**
     * Builds an authenticated POST with body {"latitude": …, "longitude": …} and runs it through
     * ApiTask; the reply goes to handleMerchantResponse. If building the request throws, for
     * instance JSONObject.put rejecting a NaN coordinate, the error is printed and no request or
     * dialog follows.
     */
    public void loadNearestMerchants(double latitude, double longitude) {
        try {
            String url = "https://walletapp.example/api/v3/getNearestMerchants";
            ApiRequest request = new ApiRequest(url, ApiRequest.HttpMethod.POST);

            AppPreferences appPreferences = new AppPreferences(getActivity());
            ApiHeader header = new ApiHeader("Authorization", "Bearer " + appPreferences.getAuthToken());
            request.addHeader(header);

            JSONObject body = new JSONObject();
            body.put("latitude", latitude);
            body.put("longitude", longitude);

            request.setBody(body);

            ApiTask task = new ApiTask(this.getActivity(), request, new ApiCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    handleMerchantResponse(response);
                }
            });

            task.execute();
            // Shown after execute; handleMerchantResponse dismisses it when the reply comes back.
            progressDialog.show();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored before the location request because onLocationChanged moves this map's camera.
        map = googleMap;
        map.setOnInfoWindowClickListener(this);

        try {
            // One fix is delivered to this listener on the calling thread's looper because the
            // looper argument is null. Without location permission a SecurityException skips both
            // the dialog and the merchant load.
            locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null);
            progressDialog.show();
        }
        catch (SecurityException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        Merchant merchant = (Merchant) marker.getTag();

        MerchantViewFragment merchantViewFragment = new MerchantViewFragment();
        merchantViewFragment.setMerchant(merchant);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Replacing with addToBackStack(null) lets the detail screen's back action pop back to
        // this map.
        transaction.replace(R.id.fragmentHolder, merchantViewFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onLocationChanged(Location location) {

        // Dismisses the dialog shown in onMapReady while waiting for the fix.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        CameraPosition.Builder builder = new CameraPosition.Builder();
        builder.target(latLng);
        builder.zoom(12f);

        CameraPosition cameraPosition = builder.build();

        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        // Because only a single update was requested, each onMapReady leads to at most one
        // merchant load.
        loadNearestMerchants(location.getLatitude(), location.getLongitude());
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
