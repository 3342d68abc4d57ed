/*
 * Builds a payment reminder form, fills its provider pickers from two chained authorized GET
 * requests, and posts the entered reminder to the savereminders endpoint. onPaymentsResponse fills
 * the mobile, utility and institutional lists and then always moves on to
 * fetchInstitutionalProviders. Its callback appends more institutional entries, installs the
 * spinner adapters, reveals the form and staggers its fade-in. The provider lists and the single
 * calendar are shared state that providerTypeListener and saveReminder read later. Save and cancel
 * both end the activity with result code 20, and only a successful save adds a result_type extra.
 */
package lk.dialog.ewallet.activities;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import network.http.client.core.ApiHeader;
import network.http.client.core.ApiRequest;
import network.http.client.core.ApiResponse;
import network.http.client.core.ApiTask;
import network.http.client.core.callback.ApiCallback;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.appevents.AppEventsLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.model.PaymentProvider;
import lk.dialog.ewallet.util.AppPreferences;
import lk.dialog.ewallet.util.DialogUtils;
import lk.dialog.ewallet.util.PreloaderDialog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Form for creating a payment reminder. Two chained provider requests must both complete before
 * the form is shown. The order is fetchPaymentProviders, then fetchInstitutionalProviders, then
 * onInstitutionalProvidersResponse.
 */
public class AddReminderActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Kept for saveReminder, which sends its mobile number as user_id.
     */
    private MainApplication app;

    /**
     * Shown by fetchPaymentProviders and saveReminder, and dismissed by
     * onInstitutionalProvidersResponse and onSaveResponse respectively.
     */
    private ProgressDialog progressDialog;
    private ScrollView scrollView;
    private EditText titleInput;
    private EditText amountInput;
    private TextView dateView;
    private TextView timeView;
    private Spinner providerTypeSpinner;
    private Spinner paymentProviderSpinner;
    private EditText accountNumberInput;
    private Spinner repeatSpinner;
    private EditText notesInput;
    private TextView addButton;
    private TextView cancelButton;

    /**
     * Single calendar holding the reminder moment. The date picker changes only year, month and
     * day, the time picker changes only hour and minute, and saveReminder converts it to seconds.
     * Seconds and milliseconds keep the values taken when onCreate created it.
     */
    private Calendar calendar;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM dd, yyyy");
    /**
     * With h:mm a, 14:05 is shown as 2:05 PM. The label text is only displayed and length-checked,
     * never parsed back, so the calendar stays the source of the value sent.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a");

    /**
     * Lists shown by providerTypeListener for type positions 1, 2 and 3. institutionalProviders
     * also receives the non-key entries appended in onInstitutionalProvidersResponse.
     */
    private List<PaymentProvider> mobileProviders;
    private List<PaymentProvider> utilityProviders;
    private List<PaymentProvider> institutionalProviders;
    /**
     * Holds only the placeholder with id -1, which saveReminder treats as no provider chosen.
     */
    private List<PaymentProvider> noneProviders;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        app = (MainApplication) getApplication();

        setContentView(R.layout.activity_add_reminder);
        setupToolbar((RelativeLayout) findViewById(R.id.toolbar), getString(R.string.add_reminder), R.drawable.ic_reminder_bar);

        progressDialog = new PreloaderDialog(this);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        titleInput = (EditText) findViewById(R.id.editTextTitle);
        amountInput = (EditText) findViewById(R.id.editTextAmount);
        dateView = (TextView) findViewById(R.id.textViewDate);
        dateView.setOnClickListener(this);
        timeView = (TextView) findViewById(R.id.textViewTime);
        timeView.setOnClickListener(this);
        providerTypeSpinner = (Spinner) findViewById(R.id.spinnerProviderType);
        paymentProviderSpinner = (Spinner) findViewById(R.id.spinnerPaymentProvider);
        accountNumberInput = (EditText) findViewById(R.id.editTextAccountNumber);
        repeatSpinner = (Spinner) findViewById(R.id.spinnerRepeat);
        notesInput = (EditText) findViewById(R.id.editTextNotes);
        addButton = (TextView) findViewById(R.id.textViewAdd);
        addButton.setOnClickListener(this);
        cancelButton = (TextView) findViewById(R.id.textViewCancel);
        cancelButton.setOnClickListener(this);

        calendar = Calendar.getInstance();
        // Prefills both labels from the same calendar, so an untouched form saves a reminder at
        // the moment the screen was opened.
        dateView.setText(dateFormat.format(calendar.getTime()));
        timeView.setText(timeFormat.format(calendar.getTime()));

        noneProviders = new ArrayList<>();
        // The -1 id is the sentinel that saveReminder checks to send empty payment fields.
        noneProviders.add(new PaymentProvider(-1, getString(R.string.select_payment), ""));
        // The type lists start empty, so a failed or unreadable payments response leaves an
        // empty list, not null, for the provider spinner.
        mobileProviders = new ArrayList<>();
        utilityProviders = new ArrayList<>();
        institutionalProviders = new ArrayList<>();

        // Starts the request chain. The form stays hidden until the last step,
        // onInstitutionalProvidersResponse, reveals it.
        fetchPaymentProviders();
    }

    /**
     * Sets the toolbar title and icon and makes its back area finish the activity without calling
     * setResult, unlike the cancel button, which returns code 20.
     */
    private void setupToolbar(RelativeLayout toolbar, String title, int icon) {

        TextView tvTitle = (TextView) toolbar.findViewById(R.id.tvTitle);
        tvTitle.setText(title);

        ImageView imageView = (ImageView) toolbar.findViewById(R.id.ivImage);
        imageView.setBackgroundResource(icon);

        RelativeLayout backButton = (RelativeLayout) toolbar.findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Parses the getpayments body, whose payments object holds Mobile, Utility and Institutional
     * arrays, into the three lists in that order. Each list is replaced by a fresh one just before
     * its array is read. A parse error part way therefore keeps the groups already finished and
     * leaves later groups as their earlier empty lists. The group being read may be partly filled.
     * Whether or not the response succeeded, the chain continues with fetchInstitutionalProviders.
     */
    private void onPaymentsResponse(ApiResponse response) {

        if (response.isSuccessful()) {
            try {
                // A missing payments, Mobile, Utility or Institutional key throws and jumps to the
                // catch, skipping every later group.
                JSONObject payments = new JSONObject(response.getBody()).getJSONObject("payments");

                // Mobile Payments
                JSONArray jsonArray = payments.getJSONArray("Mobile");
                int len = jsonArray.length();
                mobileProviders = new ArrayList<>();
                JSONObject jsonObject;
                // Each entry needs all eight keys with the right types; a bad entry i ends parsing
                // with entries 0 to i-1 kept in the list.
                for (int i = 0; i < len; i++) {
                    PaymentProvider paymentProvider = new PaymentProvider();
                    jsonObject = jsonArray.getJSONObject(i);
                    paymentProvider.setType(jsonObject.getString("type"));
                    paymentProvider.setProviderId(jsonObject.getInt("provider_id"));
                    paymentProvider.setProviderName(jsonObject.getString("provider_name"));
                    paymentProvider.setProviderType(jsonObject.getString("provider_type"));
                    paymentProvider.setValMinLength(jsonObject.getInt("val_min_length"));
                    paymentProvider.setValMaxLength(jsonObject.getInt("val_max_length"));
                    paymentProvider.setCode(jsonObject.getString("code"));
                    paymentProvider.setUploadLogo(jsonObject.getString("upload_logo"));
                    mobileProviders.add(paymentProvider);
                }

                // Utility Payments
                jsonArray = payments.getJSONArray("Utility");
                len = jsonArray.length();
                utilityProviders = new ArrayList<>();
                for (int i = 0; i < len; i++) {
                    PaymentProvider paymentProvider = new PaymentProvider();
                    jsonObject = jsonArray.getJSONObject(i);
                    paymentProvider.setType(jsonObject.getString("type"));
                    paymentProvider.setProviderId(jsonObject.getInt("provider_id"));
                    paymentProvider.setProviderName(jsonObject.getString("provider_name"));
                    paymentProvider.setProviderType(jsonObject.getString("provider_type"));
                    paymentProvider.setValMinLength(jsonObject.getInt("val_min_length"));
                    paymentProvider.setValMaxLength(jsonObject.getInt("val_max_length"));
                    paymentProvider.setCode(jsonObject.getString("code"));
                    paymentProvider.setUploadLogo(jsonObject.getString("upload_logo"));
                    utilityProviders.add(paymentProvider);
                }

                // Institutional Payments
                jsonArray = payments.getJSONArray("Institutional");
                len = jsonArray.length();
                institutionalProviders = new ArrayList<>();
                for (int i = 0; i < len; i++) {
                    PaymentProvider paymentProvider = new PaymentProvider();
                    jsonObject = jsonArray.getJSONObject(i);
                    paymentProvider.setType(jsonObject.getString("type"));
                    paymentProvider.setProviderId(jsonObject.getInt("provider_id"));
                    paymentProvider.setProviderName(jsonObject.getString("provider_name"));
                    paymentProvider.setProviderType(jsonObject.getString("provider_type"));
                    paymentProvider.setValMinLength(jsonObject.getInt("val_min_length"));
                    paymentProvider.setValMaxLength(jsonObject.getInt("val_max_length"));
                    paymentProvider.setCode(jsonObject.getString("code"));
                    paymentProvider.setUploadLogo(jsonObject.getString("upload_logo"));
                    institutionalProviders.add(paymentProvider);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Outside the success check, so the form is still revealed after a failed payments
        // request.
        fetchInstitutionalProviders();
    }

    /**
     * On success it returns code 20 with result_type update and closes. On 401 the application
     * handles the unauthorized session. Any other failure only removes the preloader and leaves
     * the form open for another try.
     */
    private void onSaveResponse(ApiResponse response) {

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (response.isSuccessful()) {
            Intent intent = new Intent();
            intent.putExtra("result_type", "update");
            // Cancel also returns 20, but only this path adds the result_type extra.
            setResult(20, intent);
            finish();

        } else {
            if (response.getStatusCode() == 401) {
                MainApplication.getInstance().handleUnauthorized(this);
            }
        }
    }

    // Fades in the form sections one after another
    private void startAnimations() {

        // Nine containers become visible 100 ms apart, from 110 ms to 910 ms after the call. Each
        // fades in over 500 ms, so the last finishes about 1410 ms after startAnimations runs.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                LinearLayout layout = (LinearLayout) findViewById(R.id.anim_container1);
                layout.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn)
                        .duration(500)
                        .playOn(layout);
            }
        }, 110);


        new Handler().postDelayed(new Runnable() {
            public void run() {
                LinearLayout layout = (LinearLayout) findViewById(R.id.anim_container2);
                layout.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn)
                        .duration(500)
                        .playOn(layout);
            }
        }, 210);


        new Handler().postDelayed(new Runnable() {
            public void run() {
                LinearLayout layout = (LinearLayout) findViewById(R.id.anim_container3);
                layout.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn)
                        .duration(500)
                        .playOn(layout);
            }
        }, 310);


        new Handler().postDelayed(new Runnable() {
            public void run() {
                LinearLayout layout = (LinearLayout) findViewById(R.id.anim_container4);
                layout.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn)
                        .duration(500)
                        .playOn(layout);
            }
        }, 410);


        new Handler().postDelayed(new Runnable() {
            public void run() {
                LinearLayout layout = (LinearLayout) findViewById(R.id.anim_container5);
                layout.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn)
                        .duration(500)
                        .playOn(layout);
            }
        }, 510);

        new Handler().postDelayed(new Runnable() {
            public void run() {
                LinearLayout layout = (LinearLayout) findViewById(R.id.anim_container6);
                layout.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn)
                        .duration(500)
                        .playOn(layout);
            }
        }, 610);


        new Handler().postDelayed(new Runnable() {
            public void run() {
                LinearLayout layout = (LinearLayout) findViewById(R.id.anim_container7);
                layout.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn)
                        .duration(500)
                        .playOn(layout);
            }
        }, 710);


        new Handler().postDelayed(new Runnable() {
            public void run() {
                LinearLayout layout = (LinearLayout) findViewById(R.id.anim_container8);
                layout.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn)
                        .duration(500)
                        .playOn(layout);
            }
        }, 810);


        // Last step of the sequence; another container would continue the pattern at 1010 ms.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                LinearLayout layout = (LinearLayout) findViewById(R.id.anim_container9);
                layout.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn)
                        .duration(500)
                        .playOn(layout);
            }
        }, 910);
    }

    /**
     * Rebuilds the provider spinner each time the type changes. Positions 1, 2 and 3 show the
     * mobile, utility and institutional lists, and any other position shows only the placeholder.
     * A new adapter restarts the provider selection at its first item, so a provider picked under
     * one type never carries over to another.
     */
    AdapterView.OnItemSelectedListener providerTypeListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

            ArrayAdapter<PaymentProvider> adapter;
            // Example: choosing position 2 shows utilityProviders. If the Utility array failed to
            // parse, that list is empty and saveReminder later gets null from getSelectedItem.
            if (position == 1) {
                adapter = new ArrayAdapter<>(AddReminderActivity.this, R.layout.spinner_item_dark_gold,
                        mobileProviders);
            } else if (position == 2) {
                adapter = new ArrayAdapter<>(AddReminderActivity.this, R.layout.spinner_item_dark_gold,
                        utilityProviders);
            } else if (position == 3) {
                adapter = new ArrayAdapter<>(AddReminderActivity.this, R.layout.spinner_item_dark_gold,
                        institutionalProviders);
            } else {
                adapter = new ArrayAdapter<>(AddReminderActivity.this, R.layout.spinner_item_dark_gold,
                        noneProviders);
            }
            adapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
            paymentProviderSpinner.setAdapter(adapter);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    /**
     * Last step of the chain, run whether or not this request succeeded. It appends the
     * non_key_institutional entries after those from the Institutional array. It then builds the
     * type and repeat spinners, reveals the form, closes the preloader opened by
     * fetchPaymentProviders and starts the fade-in.
     */
    private void onInstitutionalProvidersResponse(ApiResponse response) {

        JSONObject jsonObject;

        if (response.isSuccessful()) {
            try {

                // Non-key institutional payments
                JSONArray jsonArray = new JSONObject(response.getBody()).getJSONArray("non_key_institutional");
                int len = jsonArray.length();
                for (int i = 0; i < len; i++) {
                    PaymentProvider paymentProvider = new PaymentProvider();
                    jsonObject = jsonArray.getJSONObject(i);
                    paymentProvider.setType(jsonObject.getString("type"));
                    paymentProvider.setProviderId(jsonObject.getInt("provider_id"));
                    paymentProvider.setProviderName(jsonObject.getString("provider_name"));
                    paymentProvider.setProviderType(jsonObject.getString("provider_type"));
                    paymentProvider.setValMinLength(jsonObject.getInt("val_min_length"));
                    paymentProvider.setValMaxLength(jsonObject.getInt("val_max_length"));
                    paymentProvider.setCode(jsonObject.getString("code"));
                    paymentProvider.setUploadLogo(jsonObject.getString("upload_logo"));
                    // Appended, not replaced, so type position 3 lists both institutional groups.
                    institutionalProviders.add(paymentProvider);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Provider Type
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this,
                R.layout.spinner_item_dark_gold,
                getResources().getStringArray(R.array.payment_type_with_none));
        adapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
        providerTypeSpinner.setAdapter(adapter);
        // Attached only here, after both requests have finished, so no selection can show a list
        // that is still being fetched.
        providerTypeSpinner.setOnItemSelectedListener(providerTypeListener);

        // Reminder Repeat
        adapter = new ArrayAdapter<>(
                this,
                R.layout.spinner_item_dark_gold,
                getResources().getStringArray(R.array.reminder_repeat));
        adapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
        repeatSpinner.setAdapter(adapter);

        // Revealed just before the preloader closes, so the form is in place when the dialog goes
        // away.
        scrollView.setVisibility(View.VISIBLE);
        progressDialog.dismiss();

        startAnimations();
    }

    /**
     * Second request: GETs the non-key institutional providers with the stored token and passes
     * the reply to onInstitutionalProvidersResponse.
     */
    private void fetchInstitutionalProviders() {

        try {
            final ApiRequest apiRequest;
            final ApiTask apiTask;

            apiRequest = new ApiRequest("https://mobile-wallet.example/api/v3/getNonKeyInstitutional", ApiRequest.HttpMethod.GET);
            // The token is read from AppPreferences on each call and sent as Bearer followed by
            // the token.
            apiRequest.addHeader(new ApiHeader("Authorization", "Bearer " + new AppPreferences(this).getAuthToken()));
            apiTask = new ApiTask(this, apiRequest, new ApiCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    onInstitutionalProvidersResponse(response);
                }
            });

            // Cache results for 1 day
            apiRequest.setCacheDuration(DateUtils.DAY_IN_MILLIS);

            apiTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * First request in the chain. It hides the form and shows the preloader, and the preloader is
     * dismissed in onInstitutionalProvidersResponse.
     */
    private void fetchPaymentProviders() {

        try {
            final ApiRequest apiRequest;
            final ApiTask apiTask;

            apiRequest = new ApiRequest("https://mobile-wallet.example/api/v3/getpayments", ApiRequest.HttpMethod.GET);
            apiRequest.addHeader(new ApiHeader("Authorization", "Bearer " + new AppPreferences(this).getAuthToken()));
            apiTask = new ApiTask(this, apiRequest, new ApiCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    onPaymentsResponse(response);
                }
            });

            // Cache results for 1 day
            apiRequest.setCacheDuration(DateUtils.DAY_IN_MILLIS);

            // Show preloader
            scrollView.setVisibility(View.INVISIBLE);
            progressDialog.show();

            apiTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks title, amount, date, time and account number in that order and shows the message for
     * the first empty one only. When all are filled it builds the JSON body and posts it with the
     * preloader shown, and onSaveResponse handles the reply. A JSON error while building is
     * printed and nothing is sent.
     */
    private void saveReminder() {

        int messageId;

        // Only emptiness is checked, so text made only of spaces passes.
        if (titleInput.getText().length() == 0) {
            messageId = R.string.please_enter_the_title_to_continue;

        } else if (amountInput.getText().length() == 0) {
            messageId = R.string.please_enter_the_amount_to_continue;

        } else if (dateView.getText().length() == 0) {
            messageId = R.string.please_enter_the_date_to_continue;

        } else if (timeView.getText().length() == 0) {
            messageId = R.string.please_enter_the_time_to_continue;

        } else if (accountNumberInput.getText().length() == 0) {
            messageId = R.string.please_enter_the_account_number_to_continue;

        } else {

            // Build request
            try {

                String providerName = "";

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("title", titleInput.getText().toString());
                jsonObject.put("amount", amountInput.getText().toString());
                // Seconds since the epoch from the shared calendar; for example 1,700,000,000,123
                // ms becomes 1,700,000,000 after integer division.
                jsonObject.put("date_time", (calendar.getTimeInMillis() / 1000));

                // Null when the shown provider list is empty. Null and the -1 placeholder both
                // take the else branch, which sends empty payment fields.
                PaymentProvider paymentProvider = (PaymentProvider) paymentProviderSpinner.getSelectedItem();

                if (paymentProvider != null && paymentProvider.getProviderId() != -1) {
                    // Position 1 puts payment as a number with TX_CTOB, while positions 2 and 3
                    // put it as a string with TX_CUBP and TX_CIMP. account carries the provider
                    // code, and the typed account number goes in account_number.
                    if (providerTypeSpinner.getSelectedItemPosition() == 1) {
                        jsonObject.put("payment", providerTypeSpinner.getSelectedItemPosition());
                        jsonObject.put("account", paymentProvider.getCode());
                        jsonObject.put("tx_type_code", "TX_CTOB");
                        providerName = paymentProvider.getProviderName();
                        jsonObject.put("provider_name", providerName);

                    } else if (providerTypeSpinner.getSelectedItemPosition() == 2) {
                        jsonObject.put("payment", String.valueOf(providerTypeSpinner.getSelectedItemPosition()));
                        jsonObject.put("account", paymentProvider.getCode());
                        jsonObject.put("tx_type_code", "TX_CUBP");
                        providerName = paymentProvider.getProviderName();
                        jsonObject.put("provider_name", providerName);

                    } else if (providerTypeSpinner.getSelectedItemPosition() == 3) {
                        jsonObject.put("payment", String.valueOf(providerTypeSpinner.getSelectedItemPosition()));
                        jsonObject.put("account", paymentProvider.getCode());
                        jsonObject.put("tx_type_code", "TX_CIMP");
                        providerName = paymentProvider.getProviderName();
                        jsonObject.put("provider_name", providerName);
                    }
                } else {
                    jsonObject.put("payment", "");
                    jsonObject.put("account", "");
                    jsonObject.put("tx_type_code", "");
                    // providerName is still empty here, so all four keys are sent as empty
                    // strings.
                    jsonObject.put("provider_name", providerName);
                }

                jsonObject.put("account_number", accountNumberInput.getText().toString());
                String repeat;
                // Positions 1 to 5 give every_day, every_week, every_2_weeks, every_month and
                // every_year; position 0 or any other gives never.
                switch (repeatSpinner.getSelectedItemPosition()) {
                    case 1:
                        repeat = "every_day";
                        break;

                    case 2:
                        repeat = "every_week";
                        break;

                    case 3:
                        repeat = "every_2_weeks";
                        break;

                    case 4:
                        repeat = "every_month";
                        break;

                    case 5:
                        repeat = "every_year";
                        break;

                    default:
                        repeat = "never";
                }
                jsonObject.put("remind_repeat", repeat);
                jsonObject.put("notes", notesInput.getText().toString());
                jsonObject.put("user_id", app.getMobileNumber());

                final ApiRequest apiRequest;
                final ApiTask apiTask;

                apiRequest = new ApiRequest("https://mobile-wallet.example/api/v3/savereminders", ApiRequest.HttpMethod.POST);
                apiRequest.addHeader(new ApiHeader("Authorization", "Bearer " + new AppPreferences(this).getAuthToken()));
                apiTask = new ApiTask(this,
                        apiRequest, new ApiCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        onSaveResponse(response);
                    }
                });
                apiRequest.setBody(jsonObject);

                // Cache results for 1 day
                apiRequest.setCacheDuration(DateUtils.DAY_IN_MILLIS);
                // Recorded when the request is sent, before the server replies, so it counts
                // attempts rather than saved reminders.
                MainApplication.getInstance().trackEvent("Calender & Reminders", "Adding Reminder");

                // Show preloader
                progressDialog.show();

                apiTask.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Skips the error dialog below, which runs only when a validation check has set
            // messageId.
            return;
        }

        DialogUtils.showError(this, getString(messageId));
    }

    /**
     * Opens at the calendar's current day; picking changes year, month and day only, so a time
     * already chosen is kept.
     */
    private void showDatePicker() {

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        new DatePickerDialog(this, R.style.DatePicker, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                dateView.setText(dateFormat.format(calendar.getTime()));
            }
        }, year, month, day).show();
    }

    /**
     * Opens a 12-hour picker, since the last argument false turns off 24-hour mode, at the
     * calendar's hour and minute. Picking changes only those two fields and keeps the chosen date.
     */
    private void showTimePicker() {

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        new TimePickerDialog(this, R.style.DatePicker, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                timeView.setText(timeFormat.format(calendar.getTime()));
            }
        }, hour, minute, false).show();
    }

    /**
     * Matches the clicked view against the stored references. Cancel returns code 20 with an empty
     * intent, without the extra a successful save adds.
     */
    @Override
    public void onClick(View v) {

        if (v == addButton) {
            saveReminder();
        }
        if (v == dateView) {
            showDatePicker();
        }
        if (v == timeView) {
            showTimePicker();
        }
        if (v == cancelButton) {
            Intent intent = new Intent();
            setResult(20, intent);
            finish();
        }
    }

    /**
     * Logs the screen name to Facebook app events and to the application's screen tracking on
     * every resume, not only the first.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.newLogger(this).logEvent(AddReminderActivity.class.getSimpleName());
        MainApplication.getInstance().trackScreen(AddReminderActivity.class.getSimpleName());
    }
}
