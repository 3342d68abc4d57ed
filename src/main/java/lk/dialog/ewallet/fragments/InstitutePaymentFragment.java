/*
 * Shows a four-column grid of institutions and donation receivers that the user can filter by name
 * and tap to pay. Each onResume empties the shared providers list and starts three GET requests
 * that run one after another: non-key institutions, then the Institutional section of the payments
 * list, then donation receivers. Each callback appends to providers and starts the next request.
 * Only the last callback builds the adapter and dismisses the progress dialog shown when the chain
 * began. A tap routes by type and code to a donation screen, a loan-repayment check or the general
 * institute payment screen.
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
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.appevents.AppEventsLogger;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.adapter.PaymentProviderAdapter;
import lk.dialog.ewallet.model.PaymentProvider;
import lk.dialog.ewallet.util.DialogUtils;
import lk.dialog.ewallet.util.AppPreferences;
import lk.dialog.ewallet.util.PreloaderDialog;

import network.http.client.core.ApiHeader;
import network.http.client.core.ApiRequest;
import network.http.client.core.ApiResponse;
import network.http.client.core.ApiTask;
import network.http.client.core.callback.ApiCallback;

import org.json.JSONArray;
import org.json.JSONObject;

public class InstitutePaymentFragment extends Fragment {

    /**
     * providers holds every entry from the three requests in load order. filteredProviders is
     * rebuilt on each search edit and is the adapter's data only while the search text is
     * non-empty.
     */
    private RecyclerView recyclerView;
    private PaymentProviderAdapter adapter;
    private List<PaymentProvider> providers, filteredProviders;
    private EditText searchEditText;

    private ProgressDialog progressDialog;

    /**
     * Routing order: a "donation" type is checked first, then a "ctf" code, and everything else
     * goes to InstitutePaymentFragment2, including the local "other" entry. Each new screen
     * replaces the container holding this fragment's view and is added to the back stack, so back
     * returns here.
     */
    private PaymentProviderAdapter.OnProviderSelectedListener itemClickListener = new PaymentProviderAdapter.OnProviderSelectedListener() {
        @Override
        public void onProviderSelected(PaymentProvider provider) {
            try {

                FragmentTransaction transaction = null;
                if (provider.getType().equalsIgnoreCase("donation")) {
                    PayDonationFragment payDonationFragment = new PayDonationFragment();
                    payDonationFragment.setAccount(provider);
                    transaction = getFragmentManager().beginTransaction();
                    transaction.replace(((ViewGroup) getView().getParent()).getId(), payDonationFragment);
                    transaction.addToBackStack(null);


                } else {
                    // This branch returns before commit because no transaction was begun. The next
                    // screen opens only after the validation request answers, in onLoanValidated.
                    if (provider.getCode().equalsIgnoreCase("ctf")) {
                        validateLoanRepayment();
                        return;

                    } else {
                        InstitutePaymentFragment2 institutePaymentFragment2 = new InstitutePaymentFragment2();
                        institutePaymentFragment2.setInstitute(provider);
                        transaction = getFragmentManager().beginTransaction();
                        transaction.replace(((ViewGroup) getView().getParent()).getId(), institutePaymentFragment2);
                        transaction.addToBackStack(null);

                    }
                }

                transaction.commit();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Fills the shared toolbar layout with a title and icon. Its back area pops the fragment back
     * stack rather than finishing the activity.
     */
    private void setupToolbar(RelativeLayout toolbar, String title, int resId) {
        TextView headerTitle = (TextView) toolbar.findViewById(R.id.tvTitle);
        headerTitle.setText(title);
        ImageView imageView = (ImageView) toolbar.findViewById(R.id.ivImage);
        imageView.setBackgroundResource(resId);
        RelativeLayout header_back_layout = (RelativeLayout) toolbar.findViewById(R.id.back);
        header_back_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_institute, container, false);
        setupToolbar((RelativeLayout) view.findViewById(R.id.toolbar), getString(R.string.institute_payment), R.drawable.ic_institute_bar);

        progressDialog = new PreloaderDialog(getActivity());

        recyclerView = (RecyclerView) view.findViewById(R.id.recycleView);
        searchEditText = (EditText) view.findViewById(R.id.etSearch);
        recyclerView.setHasFixedSize(true);


        // The text is cleared both on gaining and on losing focus, so each focus change also
        // resets the grid to the full list through the watcher below.
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                searchEditText.setText("");
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Edits made before onResume first runs, while providers is still null, are
                // ignored.
                if (providers ==null) return;

                filteredProviders = new ArrayList<>();

                if(editable.toString().length() > 0){

                    // Matching is a case-insensitive substring test on the name. Typing "bank"
                    // keeps "City Bank" and "Bankers Fund" but drops "Central Finance".
                    for (int i = 0; i < providers.size(); i++) {
                        PaymentProvider provider = providers.get(i);
                        if (provider.getName().toLowerCase().contains(editable.toString().toLowerCase()))
                            filteredProviders.add(provider);

                    }

                    // A new adapter and a new 4-column layout manager are installed on every edit;
                    // the existing adapter is not updated in place.
                    adapter = new PaymentProviderAdapter(getActivity(), filteredProviders);
                    recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
                    adapter.setListener(itemClickListener);
                    recyclerView.setAdapter(adapter);
                }
                else {

                    // Empty text shows the full providers list again.
                    adapter = new PaymentProviderAdapter(getActivity(), providers);
                    recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
                    adapter.setListener(itemClickListener);
                    recyclerView.setAdapter(adapter);
                }
            }
        });

        return view;
    }

    /**
     * Clearing the text fires the watcher first, which briefly rebinds the grid to the old list.
     * providers is then replaced by an empty list, so the chain started in onResume refills it
     * from scratch instead of appending duplicates. Exceptions, such as a null searchEditText
     * before onCreateView, are swallowed.
     */
    public void clearSearch() {
        try {
            searchEditText.getText().clear();
            searchEditText.setText("");
            providers = new ArrayList<PaymentProvider>();
        }
        catch (Exception e){

        }
    }

    /**
     * The context must be an Activity because of the cast. With no focused view there is no window
     * token to pass, so the method returns without hiding anything.
     */
    public static void hideKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager)
                context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = ((Activity) context).getCurrentFocus();
        if (view == null) {
            return;
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Order matters: clearSearch must empty providers before fetchNonKeyInstitutional starts
        // the chain, or the reloaded entries would be appended to the previous ones. Each resume
        // reloads all three lists.
        showSelectionContainer();
        clearSearch();
        fetchNonKeyInstitutional();
        AppEventsLogger.newLogger(getActivity()).logEvent(InstitutePaymentFragment.class.getSimpleName());
        MainApplication.getInstance().trackScreen(InstitutePaymentFragment.class.getSimpleName());
    }

    @Override
    public void onPause() {
        // The selection container is made invisible on pause, so the fade-in in
        // showSelectionContainer starts from hidden on the next resume.
        super.onPause();
        hideKeyboard(getActivity());
        hideSelectionContainer();
    }

    private void showSelectionContainer() {

        // The runnable is posted to a new Handler on the calling thread's looper. After 110 ms it
        // makes the container visible and fades it in over 500 ms. getView() is read when the
        // runnable runs, not when it is posted.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                LinearLayout linearLayout = (LinearLayout) getView().findViewById(R.id.selectionContainer);
                linearLayout.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn)
                        .duration(500)
                        .playOn(linearLayout);
            }
        }, 110);
    }

    private void hideSelectionContainer() {
        LinearLayout linearLayout = (LinearLayout) getView().findViewById(R.id.selectionContainer);
        linearLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Appends the "Institutional" array from inside the "payments" object. A failed response or a
     * parse error adds nothing further, but entries parsed before the error stay in the list.
     */
    private void onPaymentsLoaded(ApiResponse response) {

        if (response.isSuccessful()) {
            try {
                JSONObject jsonObject = new JSONObject(response.getBody());
                JSONObject payments = jsonObject.getJSONObject("payments");
                JSONArray jsonArray = payments.getJSONArray("Institutional");

                int size = jsonArray.length();

                if (providers == null)
                    providers = new ArrayList<PaymentProvider>();

                for (int i = 0; i < size; i++) {

                    PaymentProvider paymentProvider = new PaymentProvider();

                    JSONObject object = jsonArray.getJSONObject(i);

                    paymentProvider.setType(object.getString("type"));
                    paymentProvider.setId(object.getInt("provider_id"));
                    paymentProvider.setName(object.getString("provider_name"));
                    paymentProvider.setProviderType(object.getString("provider_type"));
                    paymentProvider.setMinLength(object.getInt("val_min_length"));
                    paymentProvider.setMaxLength(object.getInt("val_max_length"));
                    paymentProvider.setCode(object.getString("code"));
                    paymentProvider.setImageUrl(object.getString("upload_logo"));

                    providers.add(paymentProvider);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Called on every outcome, so the last step runs even when this one fails.
        fetchDonationReceivers();

    }


    /**
     * Second request in the chain. Unlike the first, it disables caching, so the payments list is
     * fetched fresh each time. The bearer token is read from AppPreferences at call time.
     */
    private void fetchPayments() {

        try {

            ApiRequest api = new ApiRequest("https://mobile-api.example/api/v3/getpayments", ApiRequest.HttpMethod.GET);
            api.addHeader(new ApiHeader("Authorization", "Bearer " + new AppPreferences(getActivity()).getAuthToken()));

            ApiTask apiTask = new ApiTask(getActivity(), api, new ApiCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    onPaymentsLoaded(response);
                }
            });

            api.disableCache();
            apiTask.execute();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Third and last request, also uncached. Its callback ends the chain.
     */
    private void fetchDonationReceivers() {

        try {

            ApiRequest api = new ApiRequest("https://mobile-api.example/api/v3/donation_receivers", ApiRequest.HttpMethod.GET);
            api.addHeader(new ApiHeader("Authorization", "Bearer " + new AppPreferences(getActivity()).getAuthToken()));

            ApiTask apiTask = new ApiTask(getActivity(), api, new ApiCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    onDonationReceiversLoaded(response);
                }
            });

            api.disableCache();
            apiTask.execute();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Donation receivers carry fewer fields, so their type is set to "donation" here; this is what
     * sends their taps to PayDonationFragment. Provider type and the length limits stay unset.
     */
    private void onDonationReceiversLoaded(ApiResponse response) {

        if (response.isSuccessful()) {
            try {
                JSONObject jsonObject = new JSONObject(response.getBody());
                JSONArray jsonArray = jsonObject.getJSONArray("donation_receivers");

                int size = jsonArray.length();

                if (providers == null)
                    providers = new ArrayList<PaymentProvider>();

                for (int i = 0; i < size; i++) {

                    PaymentProvider paymentProvider = new PaymentProvider();

                    JSONObject object = jsonArray.getJSONObject(i);

                    paymentProvider.setId(object.getInt("id"));
                    paymentProvider.setType("donation");
                    paymentProvider.setName(object.getString("name"));
                    paymentProvider.setCode(object.getString("code"));
                    paymentProvider.setImageUrl(object.getString("image"));


                    providers.add(paymentProvider);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }


        // The grid is built once, from the combined list of all three requests. If that list is
        // empty, the previous adapter is left in place. The dialog is dismissed whatever the
        // outcome.
        if (providers != null) {

            if (providers.size() > 0) {

                recyclerView.setHasFixedSize(true);
                adapter = new PaymentProviderAdapter(getActivity(), providers);
                recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
                adapter.setListener(itemClickListener);
                recyclerView.setAdapter(adapter);
            }
        }
        progressDialog.dismiss();
    }


    /**
     * Starts the chain and shows the progress dialog that onDonationReceiversLoaded later
     * dismisses. This list may be answered from a cache kept for one day
     * (DateUtils.DAY_IN_MILLIS); the two later requests are not cached.
     */
    private void fetchNonKeyInstitutional() {

        try {

            ApiRequest api = new ApiRequest("https://mobile-api.example/api/v3/getNonKeyInstitutional", ApiRequest.HttpMethod.GET);
            api.addHeader(new ApiHeader("Authorization", "Bearer " + new AppPreferences(getActivity()).getAuthToken()));

            ApiTask apiTask = new ApiTask(getActivity(), api, new ApiCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    onNonKeyInstitutionalLoaded(response);
                }
            });

            api.setCacheDuration(DateUtils.DAY_IN_MILLIS);
            apiTask.execute();

            progressDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Uses the same field mapping as onPaymentsLoaded, read from the "non_key_institutional"
     * array.
     */
    private void onNonKeyInstitutionalLoaded(ApiResponse response) {
        if (response.isSuccessful()) {
            try {
                JSONObject jsonObject = new JSONObject(response.getBody());
                JSONArray jsonArray = jsonObject.getJSONArray("non_key_institutional");

                int size = jsonArray.length();

                if (providers == null)
                    providers = new ArrayList<PaymentProvider>();

                // Added before the loop, so the "other accounts" cell comes first in the grid. It
                // is added only when the body parses as far as this array, because an earlier
                // parse error skips this line.
                addOtherOption();

                for (int i = 0; i < size; i++) {

                    PaymentProvider paymentProvider = new PaymentProvider();

                    JSONObject object = jsonArray.getJSONObject(i);

                    paymentProvider.setType(object.getString("type"));
                    paymentProvider.setId(object.getInt("provider_id"));
                    paymentProvider.setName(object.getString("provider_name"));
                    paymentProvider.setProviderType(object.getString("provider_type"));
                    paymentProvider.setMinLength(object.getInt("val_min_length"));
                    paymentProvider.setMaxLength(object.getInt("val_max_length"));
                    paymentProvider.setCode(object.getString("code"));
                    paymentProvider.setImageUrl(object.getString("upload_logo"));

                    providers.add(paymentProvider);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Runs whether or not this request succeeded, moving the chain on to the payments list.
        fetchPayments();
    }


    /**
     * The type is "other" rather than "donation", so the tap handler falls through to the code
     * check and "other" opens InstitutePaymentFragment2. The type also gives the cell its fixed
     * drawable instead of an image URL.
     */
    private void addOtherOption() {

        PaymentProvider paymentProvider = new PaymentProvider();
        paymentProvider.setCode("other");
        paymentProvider.setType("other");
        paymentProvider.setName(getString(R.string.other_accounts));
        paymentProvider.setImageResource(R.drawable.ic_other);

        providers.add(paymentProvider);
    }


    /**
     * Sent without the Authorization header that the other requests carry. Shows the progress
     * dialog, which onLoanValidated dismisses first.
     */
    private void validateLoanRepayment() {

        try {

            ApiRequest apiRequest = new ApiRequest("https://mobile-api.example/api/v3/ctf/loanRePayment/validate", ApiRequest.HttpMethod.GET);
            ApiTask apiTask = new ApiTask(getActivity(), apiRequest, new ApiCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    onLoanValidated(response);
                }
            });

            progressDialog.show();
            apiTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On success, current_installment_amount is passed on as the amount to pay. A business failure
     * arrives as result.success false, with the text in result.data.message. An HTTP failure
     * carries the text in a top-level message field. Bodies that cannot be parsed fall back to a
     * generic service error.
     */
    private void onLoanValidated(ApiResponse response) {

        // Dismissed first, so every branch below, including the error dialogs, runs with the
        // preloader gone.
        progressDialog.dismiss();

        if (response.isSuccessful()) {
            try {
                JSONObject jsonObject = new JSONObject(response.getBody());
                JSONObject result = jsonObject.getJSONObject("result");
                boolean success = result.getBoolean("success");
                if (success) {
                    JSONObject data = result.getJSONObject("data");
                    double installmentAmount = data.getDouble("current_installment_amount");
                    String accountNo = data.getString("accountNo");

                    CtfLoanPaymentFragment loanPaymentFragment = new CtfLoanPaymentFragment();
                    loanPaymentFragment.setAmount(installmentAmount);
                    loanPaymentFragment.setAccountNumber(accountNo);

                    // Like the tap handler, the loan payment screen replaces this fragment's
                    // container and is added to the back stack.
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(((ViewGroup) getView().getParent()).getId(), loanPaymentFragment);
                    transaction.addToBackStack(null);
                    transaction.commit();

                } else {
                    JSONObject errorObj = result.getJSONObject("data");
                    String error = errorObj.getString("message");
                    DialogUtils.showError(getActivity(), error);
                }

            } catch (Exception e) {
                DialogUtils.showError(getActivity(), getString(R.string.ez_cash_service_error));
            }

        } else {
            // A 401 goes to the application-wide handler, and no error dialog is shown.
            if (response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                MainApplication.getInstance().handleUnauthorized(getActivity());
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(response.getBody());
                String error = jsonObject.getString("message");
                DialogUtils.showError(getActivity(), error);

            } catch (Exception e) {
                DialogUtils.showError(getActivity(), getString(R.string.ez_cash_service_error));
            }
        }

    }
}
