/*
 * Shows a searchable four-column grid of payment providers built from two GET requests to the same
 * payments endpoint. onCreateView calls fetchBills, whose response is parsed from the "Mobile"
 * array as category BILL, and that handler then calls fetchUtilities, whose "Utility" array is
 * appended as category UTILITY before the grid is drawn. Both steps share the bills list, which
 * the search box filters by provider name into a fresh adapter on each edit. The same
 * ProgressDialog is shown by each fetch and dismissed by each handler. Tapping a provider opens a
 * follow-up fragment chosen by its category in this fragment's container, pushed onto the back
 * stack.
 */
package lk.dialog.ewallet.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.appevents.AppEventsLogger;

import java.util.ArrayList;
import java.util.List;

import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.adapter.PaymentProviderAdapter;
import lk.dialog.ewallet.model.PaymentProvider;
import lk.dialog.ewallet.util.AppPreferences;
import lk.dialog.ewallet.util.PreloaderDialog;

import network.http.client.core.ApiHeader;
import network.http.client.core.ApiRequest;
import network.http.client.core.ApiResponse;
import network.http.client.core.ApiTask;
import network.http.client.core.callback.ApiCallback;

import org.json.JSONArray;
import org.json.JSONObject;

public class BillPaymentFragment extends Fragment {
    /**
     * Full provider list shared by the grid and the search filter; null until a bills or utilities
     * response starts it, and replaced (not appended to) by each bills response.
     */
    private List<PaymentProvider> bills;
    /**
     * Rebuilt from scratch on every search edit; it holds only the matches for the current text.
     */
    private List<PaymentProvider> filteredBills;
    private PaymentProviderAdapter filteredAdapter;
    private RecyclerView recyclerView;

    private EditText searchEdit;

    /**
     * Created in onCreateView; shown before each request and dismissed at the top of each response
     * handler.
     */
    private ProgressDialog progressDialog;

    /**
     * The back control pops this fragment's back stack entry, which returns to whatever screen
     * pushed it.
     */
    private void setupToolbar(RelativeLayout toolbar, String title, int icon) {
        TextView tvTitle = (TextView) toolbar.findViewById(R.id.tvTitle);
        tvTitle.setText(title);

        ImageView ivImage = (ImageView) toolbar.findViewById(R.id.ivImage);
        ivImage.setBackgroundResource(icon);

        RelativeLayout backButton = (RelativeLayout) toolbar.findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Parses the mobile providers into a new list, then chains the utilities request; the grid is
     * not drawn here but only after utilities arrive.
     */
    private void onBillsResponse(ApiResponse res) {
        progressDialog.dismiss();

        if (res.isSuccessful()) {
            try {
                JSONObject jObject = new JSONObject(res.getBody());
                // Expects a body shaped like {"payments":{"Mobile":[...]}}; a missing key throws a
                // JSONException that the catch below swallows, leaving bills null or partly
                // filled.
                JSONArray billList = jObject.getJSONObject("payments").getJSONArray("Mobile");

                int length = billList.length();

                // Assigned before the loop, so if item 3 of 5 fails to parse, bills keeps the
                // first two entries.
                bills = new ArrayList<>();

                for (int i = 0; i < length; i++) {
                    PaymentProvider bill = new PaymentProvider();
                    JSONObject item = billList.getJSONObject(i);

                    bill.setType(item.getString("type"));
                    bill.setProviderId(item.getInt("provider_id"));
                    bill.setProviderName(item.getString("provider_name"));
                    bill.setProviderType(item.getString("provider_type"));
                    bill.setMinLength(item.getInt("val_min_length"));
                    bill.setMaxLength(item.getInt("val_max_length"));
                    bill.setCode(item.getString("code"));
                    bill.setLogoUrl(item.getString("upload_logo"));
                    // This category string is what billClickListener matches to open
                    // BillPaymentFragment2.
                    bill.setCategory("BILL");

                    bills.add(bill);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // On 401 the chain stops here: utilities are never fetched and the grid stays empty.
            if (res.getStatusCode() == 401) {
                MainApplication.getInstance().handleUnauthorized(getActivity());
                return;
            }
        }

        // Reached after success, after a parse failure, and after any non-401 failure, so
        // utilities are still requested in those cases.
        fetchUtilities();
    }

    /**
     * The context must be an Activity because of the cast below; with no focused view there is no
     * window token to use, so it returns without doing anything.
     */
    public static void hideKeyboard(Context context) {
        InputMethodManager inputManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        View view = ((Activity) context).getCurrentFocus();
        if (view == null) {
            return;
        }
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Appends to the list created in onBillsResponse rather than replacing it; if the bills
     * request failed, the list starts here. showBills runs even when parsing threw, showing
     * whatever was parsed. A failure other than 401 leaves the grid as it was.
     */
    private void onUtilitiesResponse(ApiResponse res) {
        progressDialog.dismiss();

        if (res.isSuccessful()) {
            try {
                JSONObject jObject = new JSONObject(res.getBody());
                // Same endpoint and body shape as the bills response, read from the "Utility"
                // array instead.
                JSONArray billList = jObject.getJSONObject("payments").getJSONArray("Utility");

                int length = billList.length();

                // bills is still null when the bills request failed or its body failed to parse
                // before the list was created.
                if (bills == null) {
                    bills = new ArrayList<>();
                }

                for (int i = 0; i < length; i++) {
                    PaymentProvider bill = new PaymentProvider();
                    JSONObject item = billList.getJSONObject(i);

                    bill.setType(item.getString("type"));
                    bill.setProviderId(item.getInt("provider_id"));
                    bill.setProviderName(item.getString("provider_name"));
                    bill.setProviderType(item.getString("provider_type"));
                    bill.setMinLength(item.getInt("val_min_length"));
                    bill.setMaxLength(item.getInt("val_max_length"));
                    bill.setCode(item.getString("code"));
                    bill.setLogoUrl(item.getString("upload_logo"));
                    // Matched in billClickListener to open UtilityPaymentFragment.
                    bill.setCategory("UTILITY");

                    bills.add(bill);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Installs a new adapter over the full list, then re-applies any search text typed
            // while utilities were loading.
            showBills();
            if (searchEdit.getText().length() > 0) {
                // Setting the same text fires afterTextChanged, which filters the now-complete
                // list and replaces the unfiltered adapter showBills just installed.
                searchEdit.setText(searchEdit.getText().toString());
                // setText moves the cursor, so this puts it back at the end of the text the user
                // typed.
                searchEdit.setSelection(searchEdit.getText().length());
            }
        } else {
            if (res.getStatusCode() == 401) {
                MainApplication.getInstance().handleUnauthorized(getActivity());
            }
        }
    }

    /**
     * Waits 110 ms, then makes the list visible and runs a 500 ms fade-in; the Handler posts to
     * the looper of the calling thread, here the one running onResume.
     */
    private void showListAnimated() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(500).playOn(recyclerView);
            }
        }, 110);
    }

    private void hideList() {
        // INVISIBLE keeps the list's layout space, so the screen does not shift when
        // showListAnimated restores it.
        recyclerView.setVisibility(View.INVISIBLE);
    }

    /**
     * Sends the first of the two requests, with the stored auth token as a bearer header; its
     * response goes to onBillsResponse.
     */
    private void fetchBills() {
        try {
            ApiRequest request = new ApiRequest("https://mobile-wallet.example/api/v3/getpayments",
                    ApiRequest.HttpMethod.GET);
            request.addHeader(new ApiHeader("Authorization", "Bearer " + new AppPreferences(getActivity()).getAuthToken()));

            ApiTask task = new ApiTask(getActivity(), request, new ApiCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    onBillsResponse(response);
                }
            });
            // 60 * 60 * 24 * 1000 = 86,400,000, the number of milliseconds in one day.
            int cacheTime = 60 * 60 * 24 * 1000;
            request.setCacheDuration(cacheTime);
            // progressDialog is assigned in onCreateView before fetchBills is called there.
            progressDialog.show();
            task.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same URL and header as fetchBills, but caching is disabled on this request and the response
     * goes to onUtilitiesResponse.
     */
    private void fetchUtilities() {
        try {
            ApiRequest request = new ApiRequest("https://mobile-wallet.example/api/v3/getpayments",
                    ApiRequest.HttpMethod.GET);
            request.addHeader(new ApiHeader("Authorization", "Bearer " + new AppPreferences(getActivity()).getAuthToken()));

            ApiTask task = new ApiTask(getActivity(), request, new ApiCallback() {
                @Override
                public void onResponse(final ApiResponse response) {
                    onUtilitiesResponse(response);
                }
            });
            request.disableCache();
            progressDialog.show();
            task.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces the adapter with one over the whole bills list and the shared click listener; the
     * search watcher builds its own adapters the same way.
     */
    private void showBills() {
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        PaymentProviderAdapter adapter = new PaymentProviderAdapter(getActivity(), bills);

        // Four columns, matching the layout managers the search watcher installs.
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getActivity(), 4);
        recyclerView.setLayoutManager(mLayoutManager);
        adapter.setListener(billClickListener);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Hides the keyboard and the list here; onResume() fades the list back in.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Passes the host activity, which hideKeyboard casts to Activity to find the focused view.
        hideKeyboard(getActivity());
        hideList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with hideList in onPause, so each return to this screen fades the grid back in.
        showListAnimated();
        AppEventsLogger.newLogger(getActivity()).logEvent(BillPaymentFragment.class.getSimpleName());
        MainApplication.getInstance().trackScreen(BillPaymentFragment.class.getSimpleName());
    }

    /**
     * Order matters: recyclerView, progressDialog and searchEdit must be assigned before
     * fetchBills, because fetchBills shows the dialog and the response handlers use the other two.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_bill, container, false);

        setupToolbar((RelativeLayout) view.findViewById(R.id.toolbar), getString(R.string.reload_bill_payment), R.drawable.ic_bill_bar);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycleView);

        progressDialog = new PreloaderDialog(getActivity());
        recyclerView = (RecyclerView) view.findViewById(R.id.recycleView);
        searchEdit = (EditText) view.findViewById(R.id.etSearch);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing before any list has loaded does nothing; onUtilitiesResponse re-applies
                // the typed text once the list is complete.
                if (bills == null) {
                    return;
                }

                filteredBills = new ArrayList<>();

                if (bills != null) {
                    // Matching is a case-insensitive substring test on the provider name; for
                    // example "WAT" is lowercased to "wat" and matches a name "Water Supply".
                    if (s.toString().length() > 0) {
                        for (int i = 0; i < bills.size(); i++) {
                            PaymentProvider provider = bills.get(i);

                            if (provider.getProviderName().toLowerCase().contains(s.toString().toLowerCase())) {
                                filteredBills.add(provider);
                            }
                        }
                        filteredAdapter = new PaymentProviderAdapter(getActivity(), filteredBills);
                        // A new GridLayoutManager is installed on every keystroke along with the
                        // new adapter.
                        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
                    } else {
                        // Clearing the text puts back an adapter over the full list.
                        filteredAdapter = new PaymentProviderAdapter(getActivity(), bills);
                        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
                    }

                    // Without this, taps in a filtered grid would not navigate.
                    filteredAdapter.setListener(billClickListener);
                    recyclerView.setAdapter(filteredAdapter);
                }
            }
        });

        fetchBills();

        return view;
    }

    /**
     * Opens BillPaymentFragment2 for BILL providers or UtilityPaymentFragment for UTILITY ones,
     * passing the selected provider. These are the only two categories the response handlers set.
     */
    private PaymentProviderAdapter.OnProviderSelectedListener billClickListener = new PaymentProviderAdapter.OnProviderSelectedListener() {

        @Override
        public void onProviderSelected(PaymentProvider info) {

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            Fragment nextFragment;

            if (info.getCategory().equals("BILL")) {
                nextFragment = new BillPaymentFragment2();
                ((BillPaymentFragment2) nextFragment).setProviderSelection(info);
                // Uses the id of the parent view holding this fragment's view as the container, so
                // the next screen takes this fragment's place.
                transaction.replace(((ViewGroup) getView().getParent()).getId(), nextFragment);
            } else if (info.getCategory().equals("UTILITY")) {
                nextFragment = new UtilityPaymentFragment();
                ((UtilityPaymentFragment) nextFragment).setBiller(info);
                transaction.replace(((ViewGroup) getView().getParent()).getId(), nextFragment);
            }

            // Back-stack entry lets the back button, or the next screen's toolbar, return to this
            // grid.
            transaction.addToBackStack(null);

            transaction.commit();
        }
    };
}
