/*
 * Lets the user pick English, Sinhala or Tamil and saves that choice on the server before applying
 * it locally. The stored code preselects a radio button, and confirm sends a PUT with a one-letter
 * code. Only a TX_SUCCESS status in the reply stores the two-letter code in AppPreferences and
 * restarts HomeActivity under the new locale. Any other outcome leaves the stored language
 * unchanged and shows an error, except a 401, which goes to the application's handler.
 */
package lk.dialog.ewallet.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.util.Locale;

import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.activities.HomeActivity;
import lk.dialog.ewallet.util.AppPreferences;
import lk.dialog.ewallet.util.DialogUtils;
import lk.dialog.ewallet.util.PreloaderDialog;

import network.http.client.core.ApiHeader;
import network.http.client.core.ApiRequest;
import network.http.client.core.ApiResponse;
import network.http.client.core.ApiTask;
import network.http.client.core.callback.ApiCallback;

import org.json.JSONObject;

public class LanguageFragment extends Fragment implements View.OnClickListener {

    private TextView confirmButton;
    private RadioButton radioEnglish, radioSinhala, radioTamil;

    private AppPreferences preferences;
    private ProgressDialog progressDialog;

    private void setupToolbar(RelativeLayout toolbar, String title, int resId) {
        TextView headerTitle = (TextView) toolbar.findViewById(R.id.tvTitle);
        headerTitle.setText(title);
        ImageView imageView = (ImageView) toolbar.findViewById(R.id.ivImage);
        imageView.setBackgroundResource(resId);
        RelativeLayout backLayout = (RelativeLayout) toolbar.findViewById(R.id.back);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        MainApplication application = (MainApplication) getActivity().getApplication();

        View view = inflater.inflate(R.layout.fragment_language, container, false);

        preferences = new AppPreferences(getActivity());
        setupToolbar((RelativeLayout) view.findViewById(R.id.toolbar), getString(R.string.change_language), R.drawable.icon_language);

        progressDialog = new PreloaderDialog(getActivity());

        radioEnglish = (RadioButton) view.findViewById(R.id.radioButtonEnglish);
        radioSinhala = (RadioButton) view.findViewById(R.id.radioButtonSinhala);
        radioTamil = (RadioButton) view.findViewById(R.id.radioButtonTamil);

        confirmButton = (TextView) view.findViewById(R.id.textViewConfirm);
        confirmButton.setOnClickListener(this);

        // Stored codes are "en", "si" and "ta", compared ignoring case. Any other value leaves
        // every button unchecked.
        if (preferences.getLanguage().equalsIgnoreCase("en")) {
            radioEnglish.setChecked(true);
        } else if (preferences.getLanguage().equalsIgnoreCase("si")) {
            radioSinhala.setChecked(true);
        } else if (preferences.getLanguage().equalsIgnoreCase("ta")) {
            radioTamil.setChecked(true);
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        // Within this class, only the confirm button is registered with this listener.
        if (v == confirmButton) {
            changeLanguage();
        }
    }

    /**
     * Reads result.data.status. Any other status, a missing field or an unparseable body all show
     * the same language_change_failed message.
     */
    private void onLanguageUpdated(ApiResponse response) {

        progressDialog.dismiss();
        if (response.isSuccessful()) {

            try {

                JSONObject jsonObject = new JSONObject(response.getBody());
                JSONObject result = jsonObject.getJSONObject("result");
                JSONObject responseData = result.getJSONObject("data");
                String status = responseData.getString("status");
                if (status.equalsIgnoreCase("TX_SUCCESS")) {

                    // The buttons are read again at reply time rather than reusing the value that
                    // was sent. The stored code is the two-letter one: "S" maps to "si", "T" to
                    // "ta" and "E" to "en". The checks run Sinhala, Tamil, English, so English
                    // decides if more than one is checked.
                    if (radioSinhala.isChecked()) {
                        //sinhala selected
                        preferences.setLanguage("si");
                    }

                    if (radioTamil.isChecked()) {
                        //tamil selected
                        preferences.setLanguage("ta");
                    }

                    if (radioEnglish.isChecked()) {
                        //english selected
                        preferences.setLanguage("en");
                    }
                    // Reads back the stored preference, so if no button was checked the previous
                    // language is applied again.
                    applyLocale(preferences.getLanguage());
                } else {
                    DialogUtils.showError(getActivity(), getString(R.string.language_change_failed));
                }

            } catch (Exception e) {
                DialogUtils.showError(getActivity(), getString(R.string.language_change_failed));
            }


        } else {

            if (response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                MainApplication.getInstance().handleUnauthorized(getActivity());
            } else {
                DialogUtils.showError(getActivity(), getString(R.string.language_change_failed));
            }
        }
    }

    /**
     * A fresh HomeActivity is started so screens are built with the new locale, and this activity
     * is finished so it is not left showing the old one.
     */
    private void applyLocale(String languageCode) {
        // Locale.setDefault changes the process-wide default locale. updateConfiguration then
        // applies the locale to the activity's resources, using the current display metrics.
        Locale myLocale = new Locale(languageCode); //Set Selected Locale
        Locale.setDefault(myLocale); //set new locale as default
        Configuration config = new Configuration();
        config.locale = myLocale; //set config locale as selected locale
        getActivity().getResources().updateConfiguration(config, getActivity().getResources().getDisplayMetrics()); //Update the config
        startActivity(new Intent(getActivity(), HomeActivity.class));
        getActivity().finish();
    }


    /**
     * The server takes one-letter codes: "S", "T" or "E". Each put overwrites "lang" in the order
     * Sinhala, Tamil, English, so English wins if more than one is checked. With none checked, the
     * body carries only "reason" and the request is still sent.
     */
    private void changeLanguage() {

        try {

            JSONObject jsonObject = new JSONObject();
            if (radioSinhala.isChecked()) {
                jsonObject.put("lang", "S");
                MainApplication.getInstance().trackEvent("Change language", "Select Sinhala");
            }

            if (radioTamil.isChecked()) {
                jsonObject.put("lang", "T");
                MainApplication.getInstance().trackEvent("Change language", "Select Tamil");
            }

            if (radioEnglish.isChecked()) {
                jsonObject.put("lang", "E");
                MainApplication.getInstance().trackEvent("Change language", "Select English");
            }

            jsonObject.put("reason", "Update by cx");


            // Sent with an X-Service header and no bearer token. The progress dialog shown below
            // is dismissed first in onLanguageUpdated.
            ApiRequest api = new ApiRequest("https://mobile-api.example/api/v3/customer/languauges/preferred", ApiRequest.HttpMethod.PUT);
            api.addHeader(new ApiHeader("X-Service", "Middleware"));
            api.setBody(jsonObject);
            ApiTask apiTask = new ApiTask(getActivity(), api, new ApiCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    onLanguageUpdated(response);
                }
            });

            // The "Click on Ok" event is logged after the language event and before the request
            // starts.
            MainApplication.getInstance().trackEvent("Change language", "Click on Ok");
            progressDialog.show();
            apiTask.execute();

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Screen tracking runs only when getUserVisibleHint() holds. setUserVisibleHint() calls
     * onResume() again when given true and the fragment is resumed, so tracking can fire from both
     * paths.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!getUserVisibleHint())
            return;

        com.facebook.appevents.AppEventsLogger.newLogger(getActivity()).logEvent(LanguageFragment.class.getSimpleName());
        MainApplication.getInstance().trackScreen(LanguageFragment.class.getSimpleName());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed())
            onResume();

    }
}
