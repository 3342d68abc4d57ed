/*
 * Runs the app's startup checks and then routes the user to login or home. onCreate resets session
 * state and stops with a dialog on a failed integrity check, USB debugging, root or an emulator;
 * otherwise it checks the network and starts a chain of network calls, where each response handler
 * starts the next request: version check, app settings, error codes, token check, preferred
 * language. Every handler reads the shared MainApplication instance, and each branch ends in
 * openLogin, openHome, the store page or a dialog that finishes the activity.
 */
package lk.dialog.ewallet.activities;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;

import network.http.client.core.ApiHeader;
import network.http.client.core.ApiRequest;
import network.http.client.core.ApiResponse;
import network.http.client.core.ApiTask;
import network.http.client.core.callback.ApiCallback;

import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.model.Reminder;
import lk.dialog.ewallet.util.AppChecksum;
import lk.dialog.ewallet.util.DialogUtils;
import lk.dialog.ewallet.util.NetworkUtils;
import lk.dialog.ewallet.util.StatusMessageDb;
import lk.dialog.ewallet.dialogs.ConfirmationDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    /**
     * Set in onCreate before any guard or request runs, so every handler and navigation method can
     * dereference it.
     */
    private MainApplication app;

    /**
     * Copies three 0/1 switches from the "settings" object into MainApplication; a failed response
     * or bad body is ignored and leaves the flags as they were.
     */
    private void handleSettings(ApiResponse response) {
        if (response.isSuccessful()) {
            try {
                JSONObject result = new JSONObject(response.getBody());
                JSONObject data = result.getJSONObject("settings");

                int showPayMerchantQr = data.getInt("show_pay_merchant_qr");
                int showSendMoneyQr = data.getInt("show_send_money_qr");
                int showAppDownloadPromotion = data.getInt("show_app_download_promotion");

                // Only an exact 1 enables a feature: show_pay_merchant_qr of 1 gives true, while 0
                // or 2 give false.
                app.showPayMerchantQr = (showPayMerchantQr == 1);
                app.showSendMoneyQr = (showSendMoneyQr == 1);
                app.showAppDownloadPromotion = (showAppDownloadPromotion == 1);
            } catch (Exception e) {
            }
        }
        // Sits outside the success check, so settings failures never block startup and the chain
        // always goes on to the error codes.
        fetchErrorCodes();
    }

    /**
     * Stores each localized status message in StatusMessageDb by status_code, then decides between
     * token validation and login; a malformed entry stops the loop, but entries saved before it
     * are kept.
     */
    private void handleErrorCodes(ApiResponse response) {
        if (response.isSuccessful()) {
            try {
                JSONObject result = new JSONObject(response.getBody());
                JSONArray data = result.getJSONArray("result");
                int count = data.length();

                for (int i = 0; i < count; i++) {
                    JSONObject object = data.getJSONObject(i);
                    int statusCode = object.getInt("status_code");
                    String english = object.getString("english");
                    String sinhala = object.getString("sinhala");
                    String tamil = object.getString("tamil");
                    StatusMessageDb.getInstance(this).saveMessage(statusCode, english, sinhala, tamil);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Any token type other than 1 wipes the stored phone number, auth token and push token
        // before the session is examined.
        if (app.getPreferences().getTokenType() != 1) {
            app.getPreferences().setPhoneNumber("");
            app.getPreferences().setAuthToken("");
            app.getPreferences().setPushToken("");
        }
        // A token check is only tried when both the session token and the mobile number are
        // non-empty; either one empty goes straight to login.
        if (app.getSessionToken().length() > 0 && app.getMobileNumber().length() > 0) {
            checkToken();
        } else {
            openLogin();
        }
    }

    /**
     * Last step of the chain: a success response always leads to home, 401 sends the user to
     * login, and any other failure or unparseable body shows an error that closes the app.
     */
    private void handleLanguage(ApiResponse response) {
        if (response.isSuccessful()) {
            try {
                JSONObject result = new JSONObject(response.getBody());
                JSONObject data = result.getJSONObject("result").getJSONObject("data");
                int status = data.getInt("status");
                // Only status 5 applies the language; home opens for any status.
                if (status == 5) {
                    String language = data.getString("language");
                    // Matching ignores case, so "s" becomes "si" and "t" becomes "ta"; any other
                    // code, empty included, falls back to "en".
                    if (language.equalsIgnoreCase("S")) {
                        app.getPreferences().setLanguage("si");
                    } else if (language.equalsIgnoreCase("T")) {
                        app.getPreferences().setLanguage("ta");
                    } else {
                        app.getPreferences().setLanguage("en");
                    }
                    // Applied before openHome so the home screen starts in the chosen locale.
                    app.applyLanguage();
                }
                openHome();
            } catch (Exception e) {
                DialogUtils.showErrorWithListener(this, getString(R.string.unknown_error), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
            }
        } else {
            if (response.getStatusCode() == 401) {
                openLogin();
            } else {
                DialogUtils.showErrorWithListener(this, getString(R.string.unknown_error), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
            }
        }
    }

    /**
     * Validity depends only on an HTTP success status; the body is not read.
     */
    private void handleTokenCheck(ApiResponse response) {
        try {
            boolean valid = false;
            if (response.isSuccessful()) {
                valid = true;
            }
            if (valid) {
                fetchLanguage();
            } else {
                openLogin();
            }
        } catch (Exception e) {
            openLogin();
        }
    }

    /**
     * Reads update_required from the "version" object: 1 blocks the app behind a dialog, anything
     * else moves on to fetchAppSettings, and every error path finishes the activity.
     */
    private void handleVersionCheck(ApiResponse response) {
        if (response.isSuccessful()) {
            try {
                JSONObject result = new JSONObject(response.getBody());
                JSONObject data = result.getJSONObject("version");
                int updateRequired = data.getInt("update_required");
                if (updateRequired == 1) {
                    DialogUtils.showErrorWithTitle(SplashActivity.this, getString(R.string.version_check_msg), getString(R.string.update), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            openPlayStore();
                            // Finishing after the store opens keeps the outdated build from
                            // continuing into the app.
                            finish();
                        }
                    });
                } else {
                    fetchAppSettings();
                }
            } catch (Exception e) {
                DialogUtils.showErrorWithListener(this, getString(R.string.unknown_error), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
            }
        } else {
            DialogUtils.showErrorWithListener(this, getString(R.string.unknown_error), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
        }
    }

    /**
     * Posts a body like {"client":"android","current_version":<versionName>}; if the package
     * lookup or JSON building throws, the trace is printed and nothing further runs.
     */
    private void checkVersion() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            JSONObject data = new JSONObject();
            data.put("client", "android");
            data.put("current_version", info.versionName);

            ApiRequest request = new ApiRequest("https://api.payments.example/api/v3/checkVersion", ApiRequest.HttpMethod.POST);
            request.setBody(data);

            new ApiTask(this, request, new ApiCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    handleVersionCheck(response);
                }
            }).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only with a network does the request chain start; without one, the user can open settings or
     * close, and either choice finishes this activity.
     */
    private void checkConnectivity() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            checkVersion();
        } else {
            ConfirmationDialog dialog = new ConfirmationDialog();
            dialog.setTitle(getString(R.string.error));
            dialog.setMessage(getString(R.string.no_internet_msg));
            dialog.setOkText(getString(R.string.settings));
            dialog.setCancelText(getString(R.string.close));
            dialog.setListener(new ConfirmationDialog.ConfirmationListener() {
                @Override
                public void onCancel() {
                    finish();
                }

                @Override
                public void onConfirm() {
                    // The activity finishes after opening wireless settings, so startup runs again
                    // only on a new launch.
                    Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                    startActivity(intent);
                    finish();
                }
            });
            dialog.show(getSupportFragmentManager(), "ConfirmationDialogFragment");
        }
    }

    /**
     * GET whose response goes to handleSettings; a thrown exception here ends the chain.
     */
    private void fetchAppSettings() {
        try {
            ApiRequest request = new ApiRequest("https://api.payments.example/api/v3/getAppSettings", ApiRequest.HttpMethod.GET);
            new ApiTask(this, request, new ApiCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    handleSettings(response);
                }
            }).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * GET whose response goes to handleErrorCodes, which decides between checkToken and openLogin.
     */
    private void fetchErrorCodes() {
        try {
            ApiRequest request = new ApiRequest("https://api.payments.example/api/v3/getErrorCodes", ApiRequest.HttpMethod.GET);
            new ApiTask(this, request, new ApiCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    handleErrorCodes(response);
                }
            }).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * GET with an extra X-Service header; only handleLanguage consumes the result.
     */
    private void fetchLanguage() {
        try {
            ApiRequest request = new ApiRequest("https://api.payments.example/api/v3/customer/languauges/preferred", ApiRequest.HttpMethod.GET);
            request.addHeader(new ApiHeader("X-Service", "Middleware"));
            new ApiTask(this, request, new ApiCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    handleLanguage(response);
                }
            }).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens HomeActivity with the notification "type" and "reminder" extras carried over, then
     * finishes so the splash is not left in the back stack.
     */
    private void openHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        // When the task is reopened from recents, the launch intent still holds its old extras, so
        // they are not forwarded.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            try {
                // With no extras, getExtras() returns null; the exception is swallowed and home
                // opens without them.
                String type = getIntent().getExtras().getString("type");
                Reminder reminder = (Reminder) getIntent().getExtras().get("reminder");
                intent.putExtra("type", type);
                intent.putExtra("reminder", reminder);
                // Removing the extras keeps a later reuse of this intent from forwarding the same
                // reminder again.
                getIntent().removeExtra("type");
                getIntent().removeExtra("reminder");
            } catch (Exception e) {
            }
        }
        startActivity(intent);
        finish();
    }

    /**
     * Tries the store app's market: URI first and falls back to the web URL when no activity
     * handles it.
     */
    private void openPlayStore() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    /**
     * Resets the locale to English if another language is set, then forwards extras the same way
     * openHome does.
     */
    private void openLogin() {
        if (!app.getPreferences().getLanguage().equalsIgnoreCase("en")) {
            app.getPreferences().setLanguage("en");
            app.applyLanguage();
        }
        Intent intent = new Intent(this, LoginActivity.class);
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            try {
                String type = getIntent().getExtras().getString("type");
                Reminder reminder = (Reminder) getIntent().getExtras().get("reminder");
                intent.putExtra("type", type);
                intent.putExtra("reminder", reminder);
                getIntent().removeExtra("type");
                getIntent().removeExtra("reminder");
            } catch (Exception e) {
            }
        }
        startActivity(intent);
        finish();
    }

    /**
     * Its only caller in this class is handleErrorCodes; the response goes to handleTokenCheck.
     */
    public void checkToken() {
        try {
            ApiRequest request = new ApiRequest("https://api.payments.example/api/v3/tokenCheck", ApiRequest.HttpMethod.GET);
            new ApiTask(this, request, new ApiCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    handleTokenCheck(response);
                }
            }).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_splash);

        // The session reset, pending amount and reference are cleared on every launch, before any
        // guard, so no earlier state survives even when a guard stops startup.
        app = (MainApplication) getApplication();
        app.resetSession();

        app.pendingAmount = 0;
        app.setCurrentReference("");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // The dialogs do not block, so each guard returns right after showing its dialog;
        // otherwise the next check or checkConnectivity would still run.
        if (!AppChecksum.isValid(this)) {
            DialogUtils.showErrorWithListener(this, getString(R.string.integrity_check_failed), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
            return;
        }

        // A missing ADB_ENABLED setting reads as 0 and passes.
        if (Settings.Secure.getInt(getApplicationContext().getContentResolver(), Settings.Secure.ADB_ENABLED, 0) == 1) {
            DialogUtils.showErrorWithTitle(this, getString(R.string.tv_usb_debugging_disable), getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
            return;
        }

        com.scottyab.rootbeer.RootBeer rootBeer = new com.scottyab.rootbeer.RootBeer(getApplicationContext());

        // Either RootBeer check alone is enough to stop startup.
        if (rootBeer.isRooted() || rootBeer.isRootedWithoutBusyBoxCheck()) {
            DialogUtils.showErrorWithTitle(this, getString(R.string.root_error), getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
            return;
        }

        // Refuse to run on emulators
        if ( Build.MANUFACTURER.equals("unknown")
                || Build.MANUFACTURER.equals("Genymotion")
                || Build.PRODUCT.matches(".*_?sdk_?.*" )
                || Build.BRAND.equalsIgnoreCase( "generic" )
                )
        {
            // The product test matches names containing "sdk", such as "sdk_gphone_x86"; the brand
            // test ignores case, the manufacturer tests do not.
            DialogUtils.showErrorWithTitle(this, getString(R.string.emulator_error), getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
            return;
        }

        // Only reached when every guard above has passed.
        checkConnectivity();
    }
}
