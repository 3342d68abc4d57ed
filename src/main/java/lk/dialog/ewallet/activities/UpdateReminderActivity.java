/*
 * Edits an existing reminder passed in the intent extra "reminder" and posts the changes to the
 * server. onCreate binds the form and starts a two-request chain. fetchPayments hides the form,
 * and onPaymentsLoaded rebuilds the mobile, utility and institutional provider lists. Then
 * onInstitutionalProvidersLoaded appends more institutional providers, sets up the spinners, fills
 * the fields and shows the form. Choosing a payment type swaps the provider spinner's list, and
 * the reminder's own provider is reselected only on the first swap. saveReminder checks the fields
 * and posts a JSON body, and both success and cancel return result code 30.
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
import lk.dialog.ewallet.model.Reminder;
import lk.dialog.ewallet.util.DialogUtils;
import lk.dialog.ewallet.util.PreloaderDialog;
import lk.dialog.ewallet.util.AppPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One click listener serves the update, cancel, date and time views, and tells them apart by
 * object identity.
 */
public class UpdateReminderActivity extends BaseActivity implements View.OnClickListener {
	
	private ScrollView scrollView;
	private ProgressDialog progressDialog;
	
	private EditText titleInput;
	private EditText amountInput;
	private TextView dateText;
	private TextView timeText;
	private Spinner providerTypeSpinner;
	private Spinner providerSpinner;
	private EditText accountNumberInput;
	private Spinner repeatSpinner;
	private EditText notesInput;
	private TextView cancelButton;
	private TextView updateButton;
	
	/**
	 * The date and time formats are for display only; saving sends the calendar's time and never
	 * parses these labels.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM dd, yyyy");
	private SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a");
	/**
	 * Holds the date and time being edited. It starts at the current moment, is overwritten with
	 * the reminder's date in fillFields, is changed by the pickers, and is sent in seconds.
	 */
	private Calendar calendar;
	
	private List<PaymentProvider> institutionalPayments;// Institutional and Non Key Institutional
	private List<PaymentProvider> utilityPayments; 		// Utility
	private List<PaymentProvider> mobilePayments; 		// Mobile
	private List<PaymentProvider> noneProviders; 		// only the "select payment" placeholder
	/**
	 * Read from the intent in onCreate; its id forms the update URL, and fillFields copies its
	 * values into the form.
	 */
	private Reminder reminder;
	/**
	 * The reminder's provider code, waiting to be selected once a provider list is shown. It is
	 * cleared after one use, so later type changes leave the first item selected.
	 */
	private String pendingProviderCode = "";
	/**
	 * Type position whose provider list is shown; reselecting it keeps the list and the chosen
	 * provider.
	 */
	private int shownTypePosition = -1;
	
	/**
	 * The back area finishes the activity without calling setResult, unlike the cancel button.
	 */
	private void setupToolbar(RelativeLayout toolbar, String title, int icon) {
		TextView textViewTitle = (TextView) toolbar.findViewById(R.id.tvTitle);
		textViewTitle.setText(title);

		ImageView imageView = (ImageView) toolbar.findViewById(R.id.ivImage);
		imageView.setBackgroundResource(icon);

		RelativeLayout back = (RelativeLayout) toolbar.findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Position 1 shows mobile providers, 2 utility, and 3 institutional. Position 0 or any other
	 * shows only the placeholder list.
	 */
	AdapterView.OnItemSelectedListener providerTypeListener = new AdapterView.OnItemSelectedListener() {
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// shownTypePosition starts at -1, so the first callback always builds an adapter.
			if(position==shownTypePosition) {
				return;
			}
			shownTypePosition = position;
			ArrayAdapter<PaymentProvider> spinnerArrayAdapter = null;
			if(position==1){
			
				 spinnerArrayAdapter = new ArrayAdapter<PaymentProvider>(UpdateReminderActivity.this, R.layout.spinner_item_dark_gold, mobilePayments);

			}else if(position==2){
				 spinnerArrayAdapter = new ArrayAdapter<PaymentProvider>(UpdateReminderActivity.this, R.layout.spinner_item_dark_gold, utilityPayments);

			}else if(position==3){
				 spinnerArrayAdapter = new ArrayAdapter<PaymentProvider>(UpdateReminderActivity.this, R.layout.spinner_item_dark_gold, institutionalPayments);

			}else{
				 spinnerArrayAdapter = new ArrayAdapter<PaymentProvider>(UpdateReminderActivity.this, R.layout.spinner_item_dark_gold, noneProviders);
				
			}
			 spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
			 providerSpinner.setAdapter(spinnerArrayAdapter);
			 // Runs after each adapter swap, but it only has an effect while a provider code is
			 // still pending.
			 selectPendingProvider();
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	
	/**
	 * Handles the getNonKeyInstitutional response and finishes building the screen. It must run
	 * after onPaymentsLoaded, because it appends to institutionalPayments.
	 */
	private void onInstitutionalProvidersLoaded(ApiResponse response) {
		// On a failed response nothing is appended, but the form is still built below so the
		// screen never stays hidden.
		if(response.isSuccessful()) {
			try {
				JSONObject body = new JSONObject(response.getBody());
				JSONArray collection = body.getJSONArray("non_key_institutional");
				int listCount = collection.length();
				JSONObject item;
				PaymentProvider provider;
				for(int k=0;k<listCount;k++) {
					provider = new PaymentProvider();
					item = collection.getJSONObject(k);
					provider.setType(item.getString("type"));
					provider.setProviderId(item.getInt("provider_id"));
					provider.setProviderName(item.getString("provider_name"));
					provider.setProviderType(item.getString("provider_type"));
					provider.setValMinLength(item.getInt("val_min_length"));
					provider.setValMaxLength(item.getInt("val_max_length"));
					provider.setCode(item.getString("code"));
					provider.setUploadLogo(item.getString("upload_logo"));
					// Appends to the list that onPaymentsLoaded just rebuilt. If an item fails to
					// parse, the items before it stay in the list and the rest of the array is
					// skipped.
					institutionalPayments.add(provider);
				}
			} catch(Exception exception) {
				exception.printStackTrace();
			}
		}
		
		// The type adapter and its listener are attached only here, after both requests have
		// returned, so the first type selection sees filled provider lists.
		ArrayAdapter<String> spinnerProviderAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item_dark_gold, getResources().getStringArray(R.array.payment_type_with_none));
		spinnerProviderAdapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
		providerTypeSpinner.setAdapter(spinnerProviderAdapter);
		providerTypeSpinner.setOnItemSelectedListener(providerTypeListener);
		
		// select payment type
		if(reminder != null) {
			try {
				// Any exception from this lookup is ignored, and the spinner keeps its default
				// selection.
				providerTypeSpinner.setSelection(reminder.getProviderTypePosition());
			} catch(Exception exception) {}
		}
		// repeat
		ArrayAdapter<String> spinnerRepeatAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item_dark_gold, getResources().getStringArray(R.array.reminder_repeat));
		spinnerRepeatAdapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
		repeatSpinner.setAdapter(spinnerRepeatAdapter);
		try {
			int index = -1;
			// Maps the stored repeat string to a spinner position; for example "every_week" gives
			// 2. A null string throws inside the switch, and that exception is swallowed.
			switch(reminder.getRepeat()) {
				case "never":
					index = 0;
					break;
				case "every_day":
					index = 1;
					break;
				case "every_week":
					index = 2;
					break;
				case "every_2_weeks":
					index = 3;
					break;
				case "every_month":
					index = 4;
					break;
				case "every_year":
					index = 5;
					break;
			}
			// Each index selects the same position. An unknown string leaves index at -1, and the
			// default case selects 0, which is "never" in saveReminder's mapping.
			switch(index) {
				case 0:
					repeatSpinner.setSelection(0);
					break;
				case 1:
					repeatSpinner.setSelection(1);
					break;
				case 2:
					repeatSpinner.setSelection(2);
					break;
				case 3:
					repeatSpinner.setSelection(3);
					break;
				case 4:
					repeatSpinner.setSelection(4);
					break;
				case 5:
					repeatSpinner.setSelection(5);
					break;
				default:
					repeatSpinner.setSelection(0);
			}
		} catch(Exception exception) {}
		// Runs after the spinners are set, so that the fields are filled before the form is made
		// visible.
		fillFields();
		// Undoes the hidden form and the progress dialog that fetchPayments set up.
		scrollView.setVisibility(View.VISIBLE);
		progressDialog.dismiss();
		 
		   showAnimatedContainers();
		
	}
	
	/**
	 * Parses the "Mobile", "Utility" and "Institutional" arrays under "payments". Each list is
	 * replaced with a new one before it is filled. If parsing fails partway, the lists already
	 * replaced keep what they have, and the later lists stay empty from onCreate.
	 */
	private void onPaymentsLoaded(final ApiResponse response) {
		if(response.isSuccessful()) {
			try {
				JSONObject body = new JSONObject(response.getBody());
				JSONObject payments = body.getJSONObject("payments");
				
				int listSize, k;
				JSONArray collection;
				JSONObject item;
				
				// Mobile
				collection = payments.getJSONArray("Mobile");
				listSize = collection.length();
				mobilePayments = new ArrayList<>();
				for(k=0;k<listSize;k++) {
					PaymentProvider provider = new PaymentProvider();
					item = collection.getJSONObject(k);
					provider.setType(item.getString("type"));
					provider.setProviderId(item.getInt("provider_id"));
					provider.setProviderName(item.getString("provider_name"));
					provider.setProviderType(item.getString("provider_type"));
					provider.setValMinLength(item.getInt("val_min_length"));
					provider.setValMaxLength(item.getInt("val_max_length"));
					provider.setCode(item.getString("code"));
					provider.setUploadLogo(item.getString("upload_logo"));
					mobilePayments.add(provider);
					
				}
				
				// Utility
				collection = payments.getJSONArray("Utility");
				listSize = collection.length();
				utilityPayments = new ArrayList<>();
				for(k=0;k<listSize;k++) {
					PaymentProvider provider = new PaymentProvider();
					item = collection.getJSONObject(k);
					provider.setType(item.getString("type"));
					provider.setProviderId(item.getInt("provider_id"));
					provider.setProviderName(item.getString("provider_name"));
					provider.setProviderType(item.getString("provider_type"));
					provider.setValMinLength(item.getInt("val_min_length"));
					provider.setValMaxLength(item.getInt("val_max_length"));
					provider.setCode(item.getString("code"));
					provider.setUploadLogo(item.getString("upload_logo"));
					utilityPayments.add(provider);
					
				}
				
				// Institutional
				collection = payments.getJSONArray("Institutional");
				listSize = collection.length();
				institutionalPayments = new ArrayList<>();
				for(k=0;k<listSize;k++) {
					PaymentProvider provider = new PaymentProvider();
					item = collection.getJSONObject(k);
					provider.setType(item.getString("type"));
					provider.setProviderId(item.getInt("provider_id"));
					provider.setProviderName(item.getString("provider_name"));
					provider.setProviderType(item.getString("provider_type"));
					provider.setValMinLength(item.getInt("val_min_length"));
					provider.setValMaxLength(item.getInt("val_max_length"));
					provider.setCode(item.getString("code"));
					provider.setUploadLogo(item.getString("upload_logo"));
					institutionalPayments.add(provider);
					
				}
			} catch(Exception exception) {
				exception.printStackTrace();
			}
		}
		// Called whether or not parsing succeeded, so the chain always reaches the step that shows
		// the form. It must come after the institutional list is rebuilt above, because the second
		// response appends to that list.
		fetchInstitutionalProviders();
	}
	
	/**
	 * Success returns result code 30, the same code as cancel. A 401 goes to the application's
	 * unauthorized handler. Any other failure only closes the progress dialog and leaves the form
	 * open.
	 */
	private void onReminderUpdated(ApiResponse response) {
		if(progressDialog!=null) {
			progressDialog.dismiss();
		}
		
		if(response.isSuccessful()) {
			setResult(30, new Intent());
			finish();
		} else {
			if(response.getStatusCode()==401) {
				MainApplication.getInstance().handleUnauthorized(this);
			}
		}
	}
	
	// SHOW ANIMATED CONTAINERS
	   private void showAnimatedContainers(){
		// Container 1
			new Handler().postDelayed(new Runnable() {
				// The nine containers appear one after another. Their delays are 110, 210 and so
				// on up to 910 ms, 100 ms apart, and each fades in over 500 ms, so consecutive
				// fades overlap.
				@Override
				public void run() {
					// Get reference to container
					LinearLayout container = (LinearLayout) findViewById(R.id.anim_container1);
					// Make visible
					container.setVisibility(View.VISIBLE);
					// Start animation
					YoYo.with(Techniques.FadeIn)
							.duration(500)
							.playOn(container);
				}
			}, 110);
			// Container 2
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// Get reference to container
					LinearLayout container = (LinearLayout) findViewById(R.id.anim_container2);
					// Make visible
					container.setVisibility(View.VISIBLE);
					// Start animation
					YoYo.with(Techniques.FadeIn)
							.duration(500)
							.playOn(container);
				}
			}, 210);

			// Container 3
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// Get reference to container
					LinearLayout container = (LinearLayout) findViewById(R.id.anim_container3);
					// Make visible
					container.setVisibility(View.VISIBLE);
					// Start animation
					YoYo.with(Techniques.FadeIn)
							.duration(500)
							.playOn(container);
				}
			}, 310);
			// Containers four to nine repeat the same pattern, each 100 ms later than the one
			// before.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// Get reference to container
					LinearLayout container = (LinearLayout) findViewById(R.id.anim_container4);
					// Make visible
					container.setVisibility(View.VISIBLE);
					// Start animation
					YoYo.with(Techniques.FadeIn)
							.duration(500)
							.playOn(container);
				}
			}, 410);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// Get reference to container
					LinearLayout container = (LinearLayout) findViewById(R.id.anim_container5);
					// Make visible
					container.setVisibility(View.VISIBLE);
					// Start animation
					YoYo.with(Techniques.FadeIn)
							.duration(500)
							.playOn(container);
				}
			}, 510);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// Get reference to container
					LinearLayout container = (LinearLayout) findViewById(R.id.anim_container6);
					// Make visible
					container.setVisibility(View.VISIBLE);
					// Start animation
					YoYo.with(Techniques.FadeIn)
							.duration(500)
							.playOn(container);
				}
			}, 610);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// Get reference to container
					LinearLayout container = (LinearLayout) findViewById(R.id.anim_container7);
					// Make visible
					container.setVisibility(View.VISIBLE);
					// Start animation
					YoYo.with(Techniques.FadeIn)
							.duration(500)
							.playOn(container);
				}
			}, 710);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// Get reference to container
					LinearLayout container = (LinearLayout) findViewById(R.id.anim_container8);
					// Make visible
					container.setVisibility(View.VISIBLE);
					// Start animation
					YoYo.with(Techniques.FadeIn)
							.duration(500)
							.playOn(container);
				}
			}, 810);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// Get reference to container
					LinearLayout container = (LinearLayout) findViewById(R.id.anim_container9);
					// Make visible
					container.setVisibility(View.VISIBLE);
					// Start animation
					YoYo.with(Techniques.FadeIn)
							.duration(500)
							.playOn(container);
				}
			}, 910);

	   }
	
	/**
	 * Sends the second request of the loading chain with the stored bearer token and asks for a
	 * one-day cache duration. If building the request throws, the exception is only logged and
	 * onInstitutionalProvidersLoaded never runs.
	 */
	private void fetchInstitutionalProviders() {
		try {
			ApiRequest request = new ApiRequest("https://api.example/api/v3/getNonKeyInstitutional", ApiRequest.HttpMethod.GET);
			request.addHeader(new ApiHeader("Authorization", "Bearer " + new AppPreferences(this).getAuthToken()));
			ApiTask task = new ApiTask(this, request, new ApiCallback() {
				@Override
				public void onResponse(ApiResponse response) {
					onInstitutionalProvidersLoaded(response);
				}
			});
			// The cache duration is set on the request itself; the task was already built around
			// that request.
			request.setCacheDuration(DateUtils.DAY_IN_MILLIS);
			task.execute();
		} catch(Exception exception) {
			exception.printStackTrace();
		}
	}
	
	private void fetchPayments() {
		try {
			// This first request hides the form and shows the progress dialog.
			// onInstitutionalProvidersLoaded reverses both once the chained second request returns.
			ApiRequest request = new ApiRequest("https://api.example/api/v3/getpayments", ApiRequest.HttpMethod.GET);
			request.addHeader(new ApiHeader("Authorization", "Bearer " + new AppPreferences(this).getAuthToken()));
			ApiTask task = new ApiTask(this, request, new ApiCallback() {
				@Override
				public void onResponse(ApiResponse response) {
					onPaymentsLoaded(response);
				}
			});
			request.setCacheDuration(DateUtils.DAY_IN_MILLIS);
			// The form is hidden before the request runs and is shown again only in
			// onInstitutionalProvidersLoaded.
			scrollView.setVisibility(View.INVISIBLE);
			progressDialog.show();
			task.execute();
		} catch(Exception exception) {
			exception.printStackTrace();
		}
	}
	
	/**
	 * Needs a non-null reminder. Moving the calendar to the reminder's time before formatting
	 * keeps both labels and the later save in step with the value being edited.
	 */
	private void fillFields() {
		titleInput.setText(reminder.getTitle());
		accountNumberInput.setText(reminder.getAccountNumber());
		amountInput.setText(String.valueOf(reminder.getAmount()));
		calendar.setTime(reminder.getDateTime());
		dateText.setText(dateFormat.format(calendar.getTime()));
		timeText.setText(timeFormat.format(calendar.getTime()));
		notesInput.setText(reminder.getNotes());
	}
	
	/**
	 * Scans every item and compares codes ignoring case, and if several match, the last one wins.
	 * For example, with codes A, B and C and a pending "b", position 1 is selected. With no match,
	 * position 0 is selected. The pending code is cleared either way.
	 */
	private void selectPendingProvider() {
		if(pendingProviderCode!=null && pendingProviderCode.length()>0) {
			
			PaymentProvider provider;
			int itemPos=0;

			int spinItemCount=providerSpinner.getCount();
			
			for (int i = 0; i <spinItemCount; i++) {
	            provider = (PaymentProvider) providerSpinner.getItemAtPosition(i);
	            if(provider.getCode().equalsIgnoreCase(pendingProviderCode)){
	            	itemPos=i;
	            }
	        }
			
			providerSpinner.setSelection(itemPos);
			pendingProviderCode = "";
		} 
	}
	
	/**
	 * Only the first empty field is reported, checked in this order: title, amount, date, time,
	 * account number. messageId starts at -1, and resource ids are positive, so any match passes
	 * the check below.
	 */
	private void saveReminder() {
		int messageId = -1;
		if(titleInput.getText().length()==0) {
			messageId = R.string.please_enter_the_title_to_continue;
		} else if(amountInput.getText().length()==0) {
			messageId = R.string.please_enter_the_amount_to_continue;
		} else if(dateText.getText().length()==0) {
			messageId = R.string.please_enter_the_date_to_continue;
		} else if(timeText.getText().length()==0) {
			messageId = R.string.please_enter_the_time_to_continue;
		} else if(accountNumberInput.getText().length()==0) {
			messageId = R.string.please_enter_the_account_number_to_continue;
		}
		if(messageId>0) {
			DialogUtils.showError(this, getString(messageId));
			return;
		}
		try {
			JSONObject object = new JSONObject();
			object.put("title", titleInput.getText().toString());
			object.put("amount", amountInput.getText().toString());
			// Milliseconds are cut down to whole seconds; for example 1,000,999 ms is sent as
			// 1000.
			object.put("date_time", Long.valueOf((calendar.getTimeInMillis())/1000));
			
			
			PaymentProvider provider = (PaymentProvider) providerSpinner.getSelectedItem();
 
			// An id of -1 marks the placeholder built in onCreate. For the placeholder, or when
			// nothing is selected, all four payment keys are sent as empty strings.
			if(provider!=null && provider.getProviderId()!=-1) {
				String providerName ="";

				// Each type sets its own transaction code: 1 sends TX_CTOB, 2 TX_CUBP and 3
				// TX_CIMP. "account" carries the provider code, and the number the user typed goes
				// in "account_number". Type 1 sends "payment" as a number, while types 2 and 3
				// send its string form.
				if (providerTypeSpinner.getSelectedItemPosition() == 1) {
					object.put("payment", providerTypeSpinner.getSelectedItemPosition());
					object.put("account", provider.getCode());
					object.put("tx_type_code", "TX_CTOB");
					providerName=provider.getProviderName();
					object.put("provider_name", providerName);
				} else if(providerTypeSpinner.getSelectedItemPosition() == 2){
					
					object.put("payment", String.valueOf(providerTypeSpinner.getSelectedItemPosition()));
					object.put("account", provider.getCode());
					object.put("tx_type_code", "TX_CUBP");
					providerName=provider.getProviderName();
					object.put("provider_name", providerName);
				
				}else if(providerTypeSpinner.getSelectedItemPosition() == 3){
					
					object.put("payment", String.valueOf(providerTypeSpinner.getSelectedItemPosition()));
					object.put("account", provider.getCode());
					object.put("tx_type_code", "TX_CIMP");

					providerName=provider.getProviderName();
					object.put("provider_name", providerName);
				}
				
			} else {
				
				object.put("payment", "");
				object.put("account", "");
				object.put("tx_type_code", "");
				object.put("provider_name", "");
			}
			object.put("account_number", accountNumberInput.getText().toString());
			
			String remindRepeat="";
			// Inverse of the mapping in onInstitutionalProvidersLoaded. Position 0 and any
			// unexpected position are sent as "never".
			switch (repeatSpinner.getSelectedItemPosition()) {
			case 1:
				remindRepeat="every_day";
				break;
			case 2:
				remindRepeat="every_week";
				break;
			case 3:
				remindRepeat="every_2_weeks";
				break;	
				
			case 4:
				remindRepeat="every_month";
				break;
				
			case 5:
				remindRepeat="every_year";
				break;	
				
			default:
				remindRepeat="never";
				
				break;
			}
			
			object.put("remind_repeat",remindRepeat);
			object.put("notes", notesInput.getText().toString());
			
			// The progress dialog is shown before the task runs and is closed in
			// onReminderUpdated.
			String url = "https://api.example/api/v3/updatereminders/" + reminder.getId();
			ApiRequest request = new ApiRequest(url, ApiRequest.HttpMethod.POST);
			request.addHeader(new ApiHeader("Authorization", "Bearer " + new AppPreferences(this).getAuthToken()));
			ApiTask task = new ApiTask(this, request, new ApiCallback() {
				@Override
				public void onResponse(ApiResponse response) {
					onReminderUpdated(response);
				}
			});
			request.setBody(object);
			progressDialog.show();
			task.execute();
		} catch(Exception exception) {
			exception.printStackTrace();
		}
	}
	
	/**
	 * Calendar.MONTH and the date picker both count months from 0, so values pass between them
	 * unchanged. Only the date fields change, so the chosen time stays as it is.
	 */
	private void showDatePicker() {
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog datePickerDialog = new DatePickerDialog(this, R.style.DatePicker, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, month);
				calendar.set(Calendar.DAY_OF_MONTH, day);
				dateText.setText(dateFormat.format(calendar.getTime()));
			}
		}, year, month, day);
		datePickerDialog.show();
	}
	
	/**
	 * false asks for a 12-hour picker, which matches the "h:mm a" label. Seconds and milliseconds
	 * are not touched, so they keep the values from the reminder or from the moment onCreate ran.
	 */
	private void showTimePicker() {
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		TimePickerDialog timePickerDialog = new TimePickerDialog(this, R.style.DatePicker, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hours, int minutes) {
				calendar.set(Calendar.HOUR_OF_DAY, hours);
				calendar.set(Calendar.MINUTE, minutes);
				timeText.setText(timeFormat.format(calendar.getTime()));
			}
		}, hour, minute, false);
		timePickerDialog.show();
	}
	
	@Override
	public void onClick(View view) {
		if(view==updateButton) {
			saveReminder();
		}
		if(view==dateText) {
			showDatePicker();
		}
		if(view==timeText) {
			showTimePicker();
		}
		// Cancel returns the same result code 30 as a successful update, so the caller cannot tell
		// the two apart by the code.
		if(view==cancelButton) {
			setResult(30, new Intent());
			finish();
		}

	}
	
	/**
	 * Views are bound and the lists are created before fetchPayments runs, because its callbacks
	 * use all of them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_reminder);

		RelativeLayout toolbar = (RelativeLayout) findViewById(R.id.toolbar);
		setupToolbar(toolbar, getString(R.string.update_reminder), R.drawable.ic_reminder_bar);
		
		MainApplication application = (MainApplication) getApplication();
		
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		progressDialog = new PreloaderDialog(this);
		
		titleInput = (EditText) findViewById(R.id.editTextTitle);
		amountInput = (EditText) findViewById(R.id.editTextAmount);
		dateText = (TextView) findViewById(R.id.textViewDate);
		dateText.setOnClickListener(this);
		timeText = (TextView) findViewById(R.id.textViewTime);
		timeText.setOnClickListener(this);
		
		// Payment Provide type dropdown
		providerTypeSpinner = (Spinner) findViewById(R.id.spinnerProviderType);
		
		// Payment Providers dropdown
		providerSpinner = (Spinner) findViewById(R.id.spinnerPaymentProvider);
		
		accountNumberInput = (EditText) findViewById(R.id.editTextAccountNumber);
		
		repeatSpinner = (Spinner) findViewById(R.id.spinnerRepeat);
		notesInput = (EditText) findViewById(R.id.editTextNotes);
		updateButton = (TextView) findViewById(R.id.textViewUpdate);
		updateButton.setOnClickListener(this);
		cancelButton = (TextView) findViewById(R.id.textViewCancel);
		cancelButton.setOnClickListener(this);
		// Until fillFields runs, the calendar and both labels show the current moment.
		calendar = Calendar.getInstance();
		
		// placeholder list shown when no payment type is chosen
		noneProviders = new ArrayList<>();
		// The -1 id is how saveReminder recognises this placeholder.
		noneProviders.add(new PaymentProvider(-1, getString(R.string.select_payment), ""));
		// The type lists start empty, so a failed or unreadable payments response leaves an
		// empty list, not null, for the provider spinner.
		mobilePayments = new ArrayList<>();
		utilityPayments = new ArrayList<>();
		institutionalPayments = new ArrayList<>();
		
		dateText.setText(dateFormat.format(calendar.getTime()));
		timeText.setText(timeFormat.format(calendar.getTime()));

		try {
			// Missing extras, or a null reminder when reading its provider code, throw here and
			// close the screen before any request is sent. fetchPayments catches its own
			// exceptions, so they never reach this catch.
			reminder = (Reminder) getIntent().getExtras().get("reminder");
			pendingProviderCode = reminder.getProviderCode();
			fetchPayments();
		} catch(Exception exception) {
			finish();
		}
	}
	
	@Override
	protected void onResume() {
		// The superclass runs the USB-debugging and token checks first, and then this screen is
		// logged to the app events logger and the application's screen tracking.
		super.onResume();
		AppEventsLogger.newLogger(this).logEvent(UpdateReminderActivity.class.getSimpleName());
		MainApplication.getInstance().trackScreen(UpdateReminderActivity.class.getSimpleName());
	}
	
}
