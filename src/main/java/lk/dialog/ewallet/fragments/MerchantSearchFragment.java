/*
 * Builds the merchant search screen: name and city fields, a transaction-type spinner filled from
 * a bundled JSON asset, a search button and a map link. A search click posts the three filters to
 * the merchant API with the stored auth token and shows the progress dialog. onMerchantsResponse
 * parses the reply into Merchant objects and, when at least one comes back, swaps in
 * MerchantResultFragment on the back stack. The map link first needs fine-location permission,
 * then opens the host activity's merchant map only if GPS is on. onPause hides the animated
 * containers and onResume fades them in again, so each return to the screen replays the entrance.
 */
package lk.dialog.ewallet.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.appevents.AppEventsLogger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import network.http.client.core.ApiHeader;
import network.http.client.core.ApiRequest;
import network.http.client.core.ApiResponse;
import network.http.client.core.ApiTask;
import network.http.client.core.callback.ApiCallback;

import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.activities.HomeActivity;
import lk.dialog.ewallet.model.Merchant;
import lk.dialog.ewallet.model.TransactionType;
import lk.dialog.ewallet.util.AppPreferences;
import lk.dialog.ewallet.util.DialogUtils;
import lk.dialog.ewallet.util.NetworkUtils;
import lk.dialog.ewallet.util.PreloaderDialog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Offers search options (Location/name/city) on Merchant Search feature
 */
public class MerchantSearchFragment extends Fragment implements View.OnClickListener {

    /**
     * The progress dialog is created in onCreateView and shown by searchMerchants; onMerchantsResponse
     * dismisses it.
     */
    private EditText nameInput, cityInput;
    /**
     * Both buttons get this fragment as their click listener, and onClick tells them apart by view
     * id.
     */
    private TextView searchButton,mapButton;
    /**
     * Position 0 always holds the placeholder added in loadTransactionTypes, and searchMerchants
     * reads that position as "no transaction-type filter".
     */
    private Spinner transactionTypeSpinner;
    private ProgressDialog progressDialog;


    /**
     * Hide keyboard
     * @param context the current activity
     */
    public static void hideKeyboard(Context context) {
        // The cast below means context must be an Activity; getActivity() passed from onPause
        // meets that. When no view has focus there is no window token to hand to the input
        // manager, so the method returns without touching the keyboard.
        InputMethodManager inputManager = (InputMethodManager)
                context.getSystemService(context.INPUT_METHOD_SERVICE);

        View currentView = ((Activity) context).getCurrentFocus();
        if (currentView == null)
            return;
        inputManager.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
    }

    /**
     * Puts the containers back to INVISIBLE so the staggered fade-in in onResume() replays each time, and
     * closes the soft keyboard.
     */
    @Override
    public void onPause() {
        super.onPause();
        hideAnimationContainers();
        hideKeyboard(getActivity());
    }
    /**
     * Creates the progress dialog and binds every view before loadTransactionTypes runs, because
     * that method writes its adapter into transactionTypeSpinner and needs the field already set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_merchant_search, container, false);

        progressDialog = new PreloaderDialog(getActivity());

        nameInput = (EditText) view.findViewById(R.id.editTextName);
        cityInput = (EditText) view.findViewById(R.id.editTextCity);
        searchButton = (TextView) view.findViewById(R.id.tvButton);
        searchButton.setOnClickListener(this);
        mapButton = (TextView)view.findViewById(R.id.textViewMap);
        mapButton.setOnClickListener(this);
        transactionTypeSpinner = (Spinner) view.findViewById(R.id.spinnerTransactionType);

        // setup toolbar, transaction type spinner
        RelativeLayout toolbar = (RelativeLayout) view.findViewById(R.id.toolbar);
        setupToolbar(toolbar, getString(R.string.merchant_search),  R.drawable.ic_merchant_bar);
        loadTransactionTypes();

        return view;
    }

    /**
     * Only the first grant result is read because onClick asks for a single permission; an empty
     * array, as after a cancelled prompt, falls into the error branch. The code 51 must match the
     * one passed to requestPermissions in onClick, since any other code is ignored by the switch.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 51: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openMapIfGpsEnabled();
                } else {
                    // permission denied
                    DialogUtils.showError(getActivity(), getString(R.string.location_perm_denied));
                }
            }
        }
    }

    // Delay Animation
    private void startAnimations() {
        // Four separate handler posts stagger the fade-ins 100 ms apart: containers 1, 2 and 3 at
        // 110, 210 and 310 ms and the search button at 410 ms. With 500 ms per fade, the last one
        // ends about 910 ms after onResume. Each runnable makes its view VISIBLE before playing
        // the fade, since onPause left it INVISIBLE.
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                LinearLayout container = (LinearLayout) getView().findViewById(R.id.anim_container1);
                container.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(500).playOn(container);
            }
        }, 110);
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                LinearLayout container = (LinearLayout) getView().findViewById(R.id.anim_container2);
                container.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(500).playOn(container);
            }
        }, 210);
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                LinearLayout container = (LinearLayout) getView().findViewById(R.id.anim_container3);
                container.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(500).playOn(container);
            }
        }, 310);
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                TextView btn = (TextView) getView().findViewById(R.id.tvButton);
                btn.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(500).playOn(btn);
            }
        }, 410);
    }

    // Hide the animated views
    private void hideAnimationContainers() {
        // INVISIBLE rather than GONE keeps each view's layout space, so nothing shifts while the
        // views fade back in one by one.
        getView().findViewById(R.id.anim_container1).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.anim_container2).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.anim_container3).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.tvButton).setVisibility(View.INVISIBLE);
    }

    /**
     * Fills the toolbar of the activity
     * @param toolbarLayout toolbar layout
     * @param title text title to show
     * @param res image resource
     */
    private void setupToolbar(RelativeLayout toolbarLayout, String title, int res) {
        // The back area pops the fragment manager's back stack, returning to the screen that
        // pushed this one.
        TextView txtTitle = (TextView) toolbarLayout.findViewById(R.id.tvTitle);
        txtTitle.setText(title);

        ImageView img = (ImageView) toolbarLayout.findViewById(R.id.ivImage);
        img.setBackgroundResource(res);

        RelativeLayout back = (RelativeLayout) toolbarLayout.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
    }

    /**
     * load list of transaction types to the spinner
     */
    private void loadTransactionTypes() {
        // Expects the asset to be a JSON array of objects, each with string "id" and "name". The
        // placeholder goes in first, so JSON entry i lands at spinner position i + 1; an array of
        // three types gives a spinner of four rows. Any read or parse failure is caught below, and
        // the spinner is then left without an adapter.
        try {
            InputStream inputStream = getActivity().getAssets().open("transaction_types.json");
            String json = NetworkUtils.readStream(inputStream);
            JSONArray jsonArray = new JSONArray(json);
            int len = jsonArray.length();
            List<TransactionType> transactionTypes = new ArrayList<>();
            // placeholder entry as the first selection
            transactionTypes.add(new TransactionType("", getString(R.string.select_t)));
            for (int i = 0; i < len; i++) {
                TransactionType transactionType = new TransactionType();
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                transactionType.setId(jsonObject.getString("id"));
                transactionType.setName(jsonObject.getString("name"));
                transactionTypes.add(transactionType);
            }

            //Creating the ArrayAdapter instance having the transaction type list
            ArrayAdapter<TransactionType> adapter = new ArrayAdapter<>(getActivity(),
                    R.layout.spinner_item, transactionTypes);
            // The closed spinner uses spinner_item and the opened list uses spinner_item_dropdown;
            // ArrayAdapter shows each TransactionType through its toString().
            adapter.setDropDownViewResource(R.layout.spinner_item_dropdown);

            //Setting the ArrayAdapter data on the Spinner
            transactionTypeSpinner.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both trackers receive the same key, the class's simple name, on every resume, not only on
     * first creation.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Relies on onPause() having left the containers INVISIBLE so the fade-in is visible.
        startAnimations();

        AppEventsLogger.newLogger(getActivity()).logEvent(MerchantSearchFragment.class.getSimpleName());
        MainApplication.getInstance().trackScreen(MerchantSearchFragment.class.getSimpleName());
    }

    /**
     * This method will hit the API to search for Merchants
     */
    public void searchMerchants() {
        // Sends one analytics event per filled filter plus one for the click itself, so a search
        // with only the city filled sends two events and a search with all three filters sends
        // four.
        try {
            if (nameInput.getText().length() > 0) {
                MainApplication.getInstance().trackEvent("Merchant Directory", "Entering the name");
            }

            if (cityInput.getText().length() > 0) {
                MainApplication.getInstance().trackEvent("Merchant Directory", "Entering the city");
            }

            if (transactionTypeSpinner.getSelectedItemPosition() != 0) {
                MainApplication.getInstance().trackEvent("Merchant Directory", "Selecting the transaction type");
            }
            MainApplication.getInstance().trackEvent("Merchant Directory", "Click on search");

            String url = "https://wallet-app.example/api/v3/getmerchants";

            // The bearer token is read from AppPreferences on every search, so a token stored
            // after this fragment was created is still used.
            ApiRequest request = new ApiRequest(url, ApiRequest.HttpMethod.POST);
            request.addHeader(new ApiHeader("Authorization", "Bearer " + new AppPreferences(getActivity()).getAuthToken()));

            JSONObject data = new JSONObject();
            data.put("agent_name", nameInput.getText().toString());
            data.put("agent_address", cityInput.getText().toString());
            // agent_type_code is always sent as an empty string; this screen has no control for
            // it.
            data.put("agent_type_code", "");
            // Position 0 is the placeholder and sends an empty string. Otherwise the selected
            // item's toString() is lowercased and spaces become underscores, so "Bill Payment"
            // becomes "bill_payment"; only spaces are replaced, other punctuation passes through
            // unchanged.
            data.put("transaction_type", transactionTypeSpinner.getSelectedItemPosition() == 0 ? "" : transactionTypeSpinner.getSelectedItem().toString().toLowerCase().replace(" ", "_"));
            // No code here changes limit or offset, so every search sends 50 and 0.
            data.put("limit", 50);
            data.put("offset", 0);
            request.setBody(data);

            ApiTask apiTask = new ApiTask(getActivity(), request, new ApiCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    onMerchantsResponse(response);
                }
            });
            // The header and body are both set before execute().
            apiTask.execute();
            progressDialog.show();
        } catch (Exception ex) {
            // Any exception while building the request lands here before the dialog is shown, so
            // the screen stays as it was with nothing displayed.
            ex.printStackTrace();
        }
    }



    /**
     * Handles the response of the merchant search API
     * @param response the API response
     */
    private void onMerchantsResponse(ApiResponse response) {
        // Dismissing first closes the dialog on every path: success, 401 or any other failed
        // status.
        if (progressDialog != null)
            progressDialog.dismiss();
        if (response.isSuccessful()) {
            try {

                JSONObject jsonRes = new JSONObject(response.getBody());
                // The reply must be an object holding a "merchants" array. A missing array, or any
                // merchant lacking id as an int or agent_alias, agent_name, agent_address or
                // agent_status, throws and jumps to the outer catch, which discards the whole list
                // so no result screen opens.
                JSONArray merchantsJsonArray = jsonRes.getJSONArray("merchants");
                int len = merchantsJsonArray.length();
                List<Merchant> merchants = new ArrayList<>();
                for (int i = 0; i < len; i++) {
                    JSONObject merchantJsonObj = merchantsJsonArray.getJSONObject(i);
                    Merchant merchant = new Merchant();
                    merchant.setId(merchantJsonObj.getInt("id"));
                    merchant.setAlias(merchantJsonObj.getString("agent_alias"));
                    merchant.setName(merchantJsonObj.getString("agent_name"));
                    merchant.setAddress(merchantJsonObj.getString("agent_address"));
                    merchant.setStatus(merchantJsonObj.getString("agent_status"));
                    // Each service flag is read in its own try, so a missing key only skips that
                    // service. A flag counts when its value equals "YES" ignoring case, so "yes"
                    // qualifies but "Y" does not. Labels keep the order of the checks below; a
                    // merchant with only common_topup and atm_withdrawal set gets those two labels
                    // in that order.
                    List<String> transactionTypes = new ArrayList<>();

                    // add transaction types
                    try {
                        if (merchantJsonObj.getString("agent_bill_payment").equalsIgnoreCase("YES")) {
                            transactionTypes.add(getString(R.string.agent_bill_payment));
                        }
                    } catch (Exception ignored) {
                    }
                    try {
                        if (merchantJsonObj.getString("agent_money_transfer").equalsIgnoreCase("YES")) {
                            transactionTypes.add(getString(R.string.agent_money_transfer));
                        }
                    } catch (Exception ignored) {
                    }
                    try {
                        if (merchantJsonObj.getString("customer_wallet_recharge").equalsIgnoreCase("YES")) {
                            transactionTypes.add(getString(R.string.customer_wallet_recharge));
                        }
                    } catch (Exception ignored) {
                    }
                    try {
                        if (merchantJsonObj.getString("agent_utility_bill_payment").equalsIgnoreCase("YES")) {
                            transactionTypes.add(getString(R.string.agent_utility_bill_payment));
                        }
                    } catch (Exception ignored) {
                    }
                    try {
                        if (merchantJsonObj.getString("customer_cash_withdrawal").equalsIgnoreCase("YES")) {
                            transactionTypes.add(getString(R.string.customer_cash_withdrawal));
                        }
                    } catch (Exception ignored) {
                    }
                    try {
                        if (merchantJsonObj.getString("institutional_payment").equalsIgnoreCase("YES")) {
                            transactionTypes.add(getString(R.string.institutional_payment));
                        }
                    } catch (Exception ignored) {
                    }
                    try {
                        if (merchantJsonObj.getString("agent_internet_payment").equalsIgnoreCase("YES")) {
                            transactionTypes.add(getString(R.string.agent_internet_payment));
                        }
                    } catch (Exception ignored) {
                    }
                    try {
                        if (merchantJsonObj.getString("customer_wallet_recharge_via_bulk_payment").equalsIgnoreCase("YES")) {
                            transactionTypes.add(getString(R.string.customer_wallet_recharge_via_bulk_payment));
                        }
                    } catch (Exception ignored) {
                    }
                    try {
                        if (merchantJsonObj.getString("common_topup").equalsIgnoreCase("YES")) {
                            transactionTypes.add(getString(R.string.common_topup));
                        }
                    } catch (Exception ignored) {
                    }
                    try {
                        if (merchantJsonObj.getString("atm_withdrawal").equalsIgnoreCase("YES")) {
                            transactionTypes.add(getString(R.string.atm_withdrawal));
                        }
                    } catch (Exception ignored) {
                    }
                    try {
                        if (merchantJsonObj.getString("customer_internet_payment").equalsIgnoreCase("YES")) {
                            transactionTypes.add(getString(R.string.customer_internet_payment));
                        }
                    } catch (Exception ignored) {
                    }
                    try {
                        if (merchantJsonObj.getString("agent_pay_merchant").equalsIgnoreCase("YES")) {
                            transactionTypes.add(getString(R.string.agent_pay_merchant));
                        }
                    } catch (Exception ignored) {
                    }
                    merchant.setTransactionTypes(transactionTypes);
                    merchants.add(merchant);
                }

                // An empty merchants array leaves the user on this screen with no further action.
                if (merchants.size() > 0) {
                    // move to result page
                    MerchantResultFragment merchantResultFragment = new MerchantResultFragment();
                    merchantResultFragment.setMerchants(merchants);

                    // replace swaps the result fragment into fragmentHolder, and addToBackStack
                    // lets back navigation return here, where onResume replays the fade-in.
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragmentHolder, merchantResultFragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (response.getStatusCode() == 401) {
            // A 401 hands control to the application's unauthorized handler; any other failed
            // status only closes the dialog.
            MainApplication.getInstance().handleUnauthorized(getActivity());
        }
    }

    /**
     * Two independent checks keyed on view id: tvButton starts a search and textViewMap goes
     * through the location permission check first.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tvButton) {
            // search click
            searchMerchants();
        }

        if (v.getId() == R.id.textViewMap) {
            // Without fine location permission a request goes out with code 51, and the map opens
            // later from onRequestPermissionsResult only if it is granted.
            if (ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            51);
            } else {
                openMapIfGpsEnabled();
            }
        }
    }

    /**
     * Reached from onClick when permission is already held, or from onRequestPermissionsResult
     * once it is granted. Only the GPS provider is checked, so a device with network location on
     * but GPS off still gets the error. The cast requires the host activity to be a HomeActivity.
     */
    private void openMapIfGpsEnabled() {
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Gps status
        boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (isGpsEnabled) {
            HomeActivity activity = (HomeActivity) getActivity();
            activity.showMerchantMap();
        } else {
            // gps is disabled
            DialogUtils.showError(getActivity(), getString(R.string.location_service_disabled));
        }
    }
}
