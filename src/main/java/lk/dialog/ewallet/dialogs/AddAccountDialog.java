/*
 * Shows a dialog for saving a new frequently used account: the user picks a provider type, then a
 * provider, enters an account number and an alias, and the entry is posted to the server. Building
 * the view starts a chain of two requests. fetchPayments loads the mobile, utility and
 * institutional providers, and its handler then calls fetchNonKeyInstitutional, whose handler
 * appends more institutional providers, wires the type spinner and reveals the content. The three
 * provider lists are shared by these handlers and by the type spinner's listener, which swaps the
 * provider spinner's adapter to match the chosen type. submitAccount checks the choices and the
 * number and posts the account; on success handleAddAccountResponse calls the AddedCallback and
 * closes the dialog.
 */
package lk.dialog.ewallet.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.model.PaymentProvider;
import lk.dialog.ewallet.util.AppPreferences;
import lk.dialog.ewallet.util.DialogUtils;
import lk.dialog.ewallet.util.PreloaderDialog;

import network.http.client.core.ApiRequest;
import network.http.client.core.ApiResponse;
import network.http.client.core.ApiTask;
import network.http.client.core.ApiHeader;
import network.http.client.core.callback.ApiCallback;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddAccountDialog extends DialogFragment implements View.OnClickListener {

    // Loder
    private ProgressDialog progressDialog;

    private EditText accountNumberInput;
    private EditText accountAliasInput;
    private Spinner providerTypeSpinner;
    private Spinner providerSpinner;
    private TextView addButton;
    private TextView cancelButton;

    /**
     * Hidden while the provider lists load, and shown once handleInstitutionalResponse has set up
     * the spinners.
     */
    private ScrollView contentScroll;

    private AddedCallback addedCallback;
    /**
     * Taken from the activity in onCreateView and used only to track button taps.
     */
    private MainApplication application;

    /**
     * List of mobile providers
     **/
    private List<PaymentProvider> mobileProviders;
    /**
     * All three lists are rebuilt in handlePaymentsResponse, each starting with the same
     * non-selectable placeholder at index 0; handleInstitutionalResponse later extends the
     * institutional list.
     */
    private List<PaymentProvider> utilityProviders;
    private List<PaymentProvider> institutionalProviders;

    /**
     * Attached in handleInstitutionalResponse, after the lists are built. Type positions 1, 2 and
     * 3 map to the mobile, utility and institutional lists. Position 0 matches no case, so the
     * provider spinner keeps whatever adapter it had, and submitAccount rejects that choice.
     */
    AdapterView.OnItemSelectedListener providerTypeSelectedListener =
            new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(
                        AdapterView<?> parent, View v, int position, long id) {

                    switch (position) {
                        case 1:
                            // A new adapter is set on each selection, so the provider spinner goes
                            // back to its first item, the placeholder.
                            ArrayAdapter<PaymentProvider> mobileAdapter = new ArrayAdapter<PaymentProvider>(
                                    getActivity(),
                                    R.layout.spinner_item_dark, mobileProviders);
                            mobileAdapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
                            providerSpinner.setAdapter(mobileAdapter);
                            break;
                        case 2:
                            ArrayAdapter<PaymentProvider> utilityAdapter = new ArrayAdapter<PaymentProvider>(
                                    getActivity(),
                                    R.layout.spinner_item_dark,
                                    utilityProviders);
                            utilityAdapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
                            providerSpinner.setAdapter(utilityAdapter);
                            break;
                        case 3:
                            ArrayAdapter<PaymentProvider>
                                    institutionAdapter
                                    = new ArrayAdapter<PaymentProvider>(
                                    getActivity(),
                                    R.layout.spinner_item_dark,
                                    institutionalProviders);
                            institutionAdapter.setDropDownViewResource(
                                    R.layout.spinner_item_dropdown);
                            providerSpinner.setAdapter(institutionAdapter);
                            break;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };

    public interface AddedCallback {

        void onAccountAdded();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sizing is applied after super.onStart has shown the dialog; getDialog is null when the
        // fragment is not used as a dialog.
        Dialog dialog = getDialog();

        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the activity's application to be a MainApplication, or it throws.
        application = (MainApplication) getActivity().getApplication();

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // requestFeature must run before the dialog gets its content view, so these window calls
        // come first.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        View mainView = inflater.inflate(R.layout.dialogfragment_add_number, container, false);

        // contentScroll must be looked up before fetchPayments runs, because that method hides it
        // while loading.
        contentScroll = (ScrollView) mainView.findViewById(R.id.layoutContent);
        progressDialog = new PreloaderDialog(getActivity());

        TextView accountNumberTitle = (TextView) mainView.findViewById(R.id.textViewAccountNumberTitle);
        accountNumberInput = (EditText) mainView.findViewById(R.id.editTextAccountNumber);
        accountAliasInput = (EditText) mainView.findViewById(R.id.editTextAccountAlias);
        providerTypeSpinner = (Spinner) mainView.findViewById(R.id.spinnerProviderType);
        providerSpinner = (Spinner) mainView.findViewById(R.id.spinnerPaymentProvider);
        addButton = (TextView) mainView.findViewById(R.id.textViewAdd);
        addButton.setOnClickListener(this);

        cancelButton = (TextView) mainView.findViewById(R.id.textViewCancel);
        cancelButton.setOnClickListener(this);

        // Fetching payments
        fetchPayments();

        return mainView;
    }

    /**
     * Called by the task that submitAccount starts. The preloader is closed first. On success the
     * listener is told before dismiss, so setAddedCallback must have been called.
     */
    private void handleAddAccountResponse(ApiResponse response) {

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        try {
            if (response.isSuccessful()) {
                addedCallback.onAccountAdded();
                dismiss();
            } else {
                // Error bodies are expected as result.data[0].errorDescription. Any other shape
                // throws and shows the unknown-error alert.
                JSONObject reply = new JSONObject(response.getBody());
                String message = reply.getJSONObject("result").
                        getJSONArray("data").getJSONObject(0).getString("errorDescription");

                DialogUtils.showError(getActivity(), message);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            DialogUtils.showError(getActivity(), getString(R.string.unknown_error));
        }
    }

    /**
     * Add select placeholder for mobile, utility and institution list
     */
    private void addSelectPlaceholder() {
        // One object is added to all three lists, so it sits at index 0 of each;
        // setSelectable(false) lets submitAccount refuse it when no real provider has been picked.
        PaymentProvider selectItem = new PaymentProvider();
        selectItem.setProviderName(getString(R.string.select_t));
        selectItem.setProviderType(getString(R.string.select_t));
        selectItem.setSelectable(false);

        mobileProviders.add(selectItem);
        utilityProviders.add(selectItem);
        institutionalProviders.add(selectItem);
    }

    private void handlePaymentsResponse(ApiResponse response) {

        // Created before the response is read, so the lists are never null. If payments or
        // Mobile is missing, the exception is logged and the lists keep their previous
        // value.
        mobileProviders = new ArrayList<>();
        utilityProviders = new ArrayList<>();
        institutionalProviders = new ArrayList<>();

        // Adding select placeholder
        addSelectPlaceholder();

        // If providers are fetched successfully
        if (response.isSuccessful()) {

            // All three sections are parsed inside one try. A missing key or field stops parsing
            // at that point, so later sections keep only the placeholder plus whatever was added
            // before the failure. Each provider object must carry all eight fields read below.
            try {
                JSONObject reply = new JSONObject(response.getBody());
                JSONObject paymentsObj = reply.getJSONObject("payments");

                // Building mobile provider list
                JSONArray mobileSectionArr = paymentsObj.getJSONArray("Mobile");
                int mobileCount = mobileSectionArr.length();

                // Server order is kept after the placeholder; for example, a Mobile array of two
                // entries gives a list of three, with the providers at indexes 1 and 2.
                for (int i = 0; i < mobileCount; i++) {
                    PaymentProvider mProvider = new PaymentProvider();
                    JSONObject  mProviderObj = mobileSectionArr.getJSONObject(i);
                    mProvider.setType(mProviderObj.getString("type"));
                    mProvider.setProviderId(mProviderObj.getInt("provider_id"));
                    mProvider.setProviderName(mProviderObj.getString("provider_name"));
                    mProvider.setProviderType(mProviderObj.getString("provider_type"));
                    mProvider.setMinLength(mProviderObj.getInt("val_min_length"));
                    mProvider.setMaxLength(mProviderObj.getInt("val_max_length"));
                    mProvider.setCode(mProviderObj.getString("code"));
                    mProvider.setLogoUrl(mProviderObj.getString("upload_logo"));

                    mobileProviders.add(mProvider);
                }

                // Building utility provider list
                JSONArray utilitySectionArr = paymentsObj.getJSONArray("Utility");
                int utilityCount = utilitySectionArr.length();
                for (int i = 0; i < utilityCount; i++) {
                    PaymentProvider uProvider = new PaymentProvider();
                    JSONObject  uProviderObj = utilitySectionArr.getJSONObject(i);
                    uProvider.setType(uProviderObj.getString("type"));
                    uProvider.setProviderId(uProviderObj.getInt("provider_id"));
                    uProvider.setProviderName(uProviderObj.getString("provider_name"));
                    uProvider.setProviderType(uProviderObj.getString("provider_type"));
                    uProvider.setMinLength(uProviderObj.getInt("val_min_length"));
                    uProvider.setMaxLength(uProviderObj.getInt("val_max_length"));
                    uProvider.setCode(uProviderObj.getString("code"));
                    uProvider.setLogoUrl(uProviderObj.getString("upload_logo"));

                    utilityProviders.add(uProvider);
                }

                // Building institution provider list
                JSONArray institutionSectionArr = paymentsObj.getJSONArray("Institutional");
                int institutionCount = institutionSectionArr.length();
                for (int i = 0; i < institutionCount; i++) {
                    PaymentProvider iProvider = new PaymentProvider();
                    JSONObject iProviderObj = institutionSectionArr.getJSONObject(i);
                    iProvider.setType(iProviderObj.getString("type"));
                    iProvider.setProviderId(iProviderObj.getInt("provider_id"));
                    iProvider.setProviderName(iProviderObj.getString("provider_name"));
                    iProvider.setProviderType(iProviderObj.getString("provider_type"));
                    iProvider.setMinLength(iProviderObj.getInt("val_min_length"));
                    iProvider.setMaxLength(iProviderObj.getInt("val_max_length"));
                    iProvider.setCode(iProviderObj.getString("code"));
                    iProvider.setLogoUrl(iProviderObj.getString("upload_logo"));

                    institutionalProviders.add(iProvider);
                }
            } catch (Exception ex) {
                // Errors are only logged. Either way the chain goes on to the second request, and
                // an unsuccessful response skips parsing and leaves only the placeholders.
                ex.printStackTrace();
            }
        }

        // Fetch the institution list
        fetchNonKeyInstitutional();
    }

    /**
     * This is the second step of the loading chain. Entries from non_key_institutional are
     * appended after the institutional providers from getpayments, so the placeholder stays first.
     * Spinner setup and revealing the content come after the try, so they run even when this
     * response fails or cannot be parsed.
     */
    private void handleInstitutionalResponse(ApiResponse response) {
        if (response.isSuccessful()) {
            try {
                JSONObject reply = new JSONObject(response.getBody());
                JSONArray institutionSectionArr = reply.getJSONArray("non_key_institutional");
                int institutionCount = institutionSectionArr.length();
                for (int i = 0; i < institutionCount; i++) {
                    PaymentProvider iProvider = new PaymentProvider();
                    JSONObject iProviderObj = institutionSectionArr.getJSONObject(i);
                    iProvider.setType(iProviderObj.getString("type"));
                    iProvider.setProviderId(iProviderObj.getInt("provider_id"));
                    iProvider.setProviderName(iProviderObj.getString("provider_name"));
                    iProvider.setProviderType(iProviderObj.getString("provider_type"));
                    iProvider.setMinLength(iProviderObj.getInt("val_min_length"));
                    iProvider.setMaxLength(iProviderObj.getInt("val_max_length"));
                    iProvider.setCode(iProviderObj.getString("code"));
                    iProvider.setLogoUrl(iProviderObj.getString("upload_logo"));

                    institutionalProviders.add(iProvider);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Setup an adapter for the provider type spinner
        String[] paymentTypes = getResources().getStringArray(R.array.payment_type_without_none);
        ArrayAdapter<String> paymentTypeAdapter = new ArrayAdapter<String>(
                getActivity(),
                R.layout.spinner_item_dark, paymentTypes);

        paymentTypeAdapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
        providerTypeSpinner.setAdapter(paymentTypeAdapter);
        // The listener is attached only here, so selections arrive only after all three lists are
        // built.
        providerTypeSpinner.setOnItemSelectedListener(providerTypeSelectedListener);

        // Show the content once the provider lists are loaded.
        contentScroll.setVisibility(View.VISIBLE);
        // Closes the preloader opened in fetchPayments; it stays up across both requests.
        progressDialog.dismiss();
    }

    /** Set Added callback */
    public void setAddedCallback(AddedCallback addedCallback) {
        this.addedCallback = addedCallback;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimationFade;
    }

    @Override
    public void onClick(View view) {

        if (view == addButton) {
            // Each tap is tracked first; cancel closes the dialog without calling AddedCallback.
            application.trackEvent("Frequently Used", "Add");
            submitAccount();
        }
        if (view == cancelButton) {
            application.trackEvent("Frequently Used", "Cancel");
            dismiss();
        }
    }

    /** Fetch institutional list from api */
    private void fetchNonKeyInstitutional() {
        // Create a request object
        try {
            // Creating Request Object
            ApiRequest request = new ApiRequest(
                    "https://wallet-api.example/api/v3/getNonKeyInstitutional", ApiRequest.HttpMethod.GET);

            // Adding authentication parameter for required calls
            request.addHeader(
                    new ApiHeader("Authorization", "Bearer " + new AppPreferences(getActivity()).getAuthToken()));

            // Creating ApiTask object
            ApiTask apiTask = new ApiTask(getActivity(), request,
                    new ApiCallback() {
                        @Override
                        public void onResponse(ApiResponse response) {
                            handleInstitutionalResponse(response);
                        }
                    });

            // Start the task
            request.setCacheDuration(DateUtils.DAY_IN_MILLIS);
            apiTask.execute();
        } catch (Exception e) {
            // If building this request throws, handleInstitutionalResponse is not reached, so the
            // content stays hidden and the preloader stays shown.
            e.printStackTrace();
        }
    }

    /** Fetch the payment section */
    private void fetchPayments() {

        // Create a request object
        try {
            // Creating Request Object
            ApiRequest request = new ApiRequest(
                    "https://wallet-api.example/api/v3/getpayments", ApiRequest.HttpMethod.GET);

            // Adding authentication parameter for required calls
            request.addHeader(new ApiHeader(
                    "Authorization", "Bearer " + new AppPreferences(getActivity()).getAuthToken()));

            // Creating ApiTask object
            ApiTask apiTask = new ApiTask(getActivity(), request,
                    new ApiCallback() {
                        @Override
                        public void onResponse(ApiResponse response) {
                            handlePaymentsResponse(response);
                        }
                    });

            // Start the task
            request.setCacheDuration(DateUtils.DAY_IN_MILLIS);
            // The content is hidden and the preloader shown just before the first request, and
            // both stay that way until handleInstitutionalResponse ends the chain.
            contentScroll.setVisibility(View.INVISIBLE);
            progressDialog.show();
            apiTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Submit account to server */
    private void submitAccount() {
        // The checks run in a fixed order and the first failure wins: a type is chosen, a real
        // provider is chosen, a number is entered, it is all digits after stripping, it passes the
        // operator rule, and an alias is present. Each failure sets errorMessage, which the single
        // alert at the end shows. Only when every check passes is the POST sent.
        String incorrectNumberLength = getString(R.string.incorrect_mobile_account_number_msg);
        String errorMessage = null;

        // Allow to continue only when provider type being selected.
        if (providerTypeSpinner.getSelectedItemPosition() != 0) {
            // Get sected provider
            PaymentProvider provider = (PaymentProvider) providerSpinner.getSelectedItem();
            // The placeholder at index 0 is the only unselectable item, so this rejects a provider
            // spinner still on its first entry.
            if (provider.isSelectable()) {
                if (accountNumberInput.getText().length() != 0) {

                    // Remove spaces, brackets, + and - from the number before validating.
                    // Otherwise number length will not be proper..
                    String tempAccountNumberStr = accountNumberInput.getText().toString();
                    // For example, "(077) 123-4567" becomes "0771234567" once spaces, brackets,
                    // plus signs and dashes are removed.
                    tempAccountNumberStr =
                            tempAccountNumberStr.replace(" ", "");
                    tempAccountNumberStr = tempAccountNumberStr.replace("(", "");
                    tempAccountNumberStr = tempAccountNumberStr.replace(")", "");
                    tempAccountNumberStr = tempAccountNumberStr.replace("+", "");
                    tempAccountNumberStr = tempAccountNumberStr.replace("-", "");

                    // Any other character, such as a letter or a dot, gets the number rejected
                    // with the incorrect-number message.
                    if (TextUtils.isDigitsOnly(tempAccountNumberStr)) {
                        String number = tempAccountNumberStr;
                        String operator = provider.getCode();

                        // Operator codes are compared case-insensitively and each block runs on
                        // its own. A code matching none of them skips the number rule, so any
                        // digit string passes. For the four mobile codes, one leading 0 is
                        // dropped, then exactly 9 digits with the listed prefix are required. For
                        // example, with GSM, "0771234567" becomes "771234567", which is 9 digits
                        // starting with "77", and passes.
                        if (operator.equalsIgnoreCase("GSM")) {
                            if (number.startsWith("0")) {
                                number = number.substring(1);
                            }
                            if (number.length() != 9 || !(number.startsWith("76") ||
                                    number.startsWith("77"))) {
                                errorMessage = incorrectNumberLength;
                            }
                        }

                        if (operator.equalsIgnoreCase("ETI")) {
                            if (number.startsWith("0")) {
                                number = number.substring(1);
                            }
                            if (number.length() != 9 || !(number.startsWith("72"))) {
                                errorMessage = incorrectNumberLength;
                            }
                        }
                        if (operator.equalsIgnoreCase("HUTCH")) {
                            if (number.startsWith("0")) {
                                number = number.substring(1);
                            }
                            if (number.length() != 9 || !(number.startsWith("78"))) {
                                errorMessage = incorrectNumberLength;
                            }
                        }
                        if (operator.equalsIgnoreCase("ATEL")) {
                            if (number.startsWith("0")) {
                                number = number.substring(1);
                            }
                            if (number.length() != 9 || !(number.startsWith("75"))) {
                                errorMessage = incorrectNumberLength;
                            }
                        }
                        // DTV keeps any leading 0, requires exactly 8 digits and uses its own
                        // error text.
                        if (operator.equalsIgnoreCase("DTV")) {
                            if (number.length() != 8) {
                                errorMessage = getString(
                                        R.string.please_enter_valid_number_to_continue);
                            }
                        }

                        if (errorMessage == null) {
                            if (accountAliasInput.getText().length() != 0) {

                                try {
                                    // Creating post parameters as JSON object
                                    JSONObject params = new JSONObject();
                                    // The raw input text is sent, including any spaces or symbols
                                    // that were stripped only for validation.
                                    params.put("account_alias", accountAliasInput.getText()
                                            .toString());
                                    params.put("account_number", accountNumberInput.getText()
                                            .toString());
                                    // tx_type_code follows the type spinner position, in the same
                                    // order the listener uses: 1 mobile, 2 utility, 3
                                    // institutional.
                                    if (providerTypeSpinner.getSelectedItemPosition() == 1) {
                                        params.put("tx_type_code", "TX_CTOB");
                                    } else if (providerTypeSpinner.getSelectedItemPosition() == 2) {
                                        params.put("tx_type_code", "TX_CUBP");
                                    } else if (providerTypeSpinner.getSelectedItemPosition() == 3) {
                                        params.put("tx_type_code", "TX_CIMP");
                                    }
                                    params.put("provider_id", provider.getProviderId());
                                    params.put("provider_type", provider.getProviderType());

                                    /** Creating Request Object */
                                    ApiRequest request = new ApiRequest(
                                            "https://wallet-api.example/api/v3/customer/accounts/common-numbers", ApiRequest.HttpMethod.POST);
                                    request.addHeader(new ApiHeader("X-Service", "Middleware"));
                                    request.setBody(params);

                                    // Adding authentication parameter for required calls
                                    request.addHeader(new ApiHeader(
                                            "Authorization", "Bearer " + new AppPreferences
                                            (getActivity()).getAuthToken()));

                                    // Creating ApiTask object
                                    ApiTask apiTask = new ApiTask(getActivity(), request,
                                            new ApiCallback() {
                                                @Override
                                                public void onResponse(ApiResponse response) {
                                                    handleAddAccountResponse(response);
                                                }
                                            });

                                    request.setBody(params);
                                    // The preloader is closed in handleAddAccountResponse.
                                    progressDialog.show();
                                    apiTask.execute();

                                } catch (Exception e) {
                                    // A failure while building the request is only logged;
                                    // errorMessage stays null, so no alert is shown.
                                    e.printStackTrace();
                                }
                            } else {
                                errorMessage = getString(
                                        R.string.please_enter_the_description_to_continue);
                            }
                        }
                    } else {
                        errorMessage = incorrectNumberLength;
                    }
                } else {
                    errorMessage = getString(
                            R.string.please_enter_the_account_number_to_continue);
                }
            } else {
                errorMessage = getString(R.string.please_select_an_account_to_continue);
            }
        } else {
            errorMessage = getString(R.string.please_select_a_payment_type_to_continue);
        }
        // At most one alert appears, for the first check that failed.
        if (errorMessage != null) {
            DialogUtils.showError(getActivity(), errorMessage);
        }
    }
}
