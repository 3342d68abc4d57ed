/*
 * Keeps the app-wide session state in one instance that screens reach through getInstance, which
 * onCreate sets. The token and phone number live in AppPreferences and so survive a restart, while
 * the PIN, balance, pending amount, reference and pending action live only in memory. clearSession
 * wipes both kinds and restarts at the sign-in screen. loadContacts fills frequentAccounts from
 * the phone book and then calls one listener back on the main thread. The tracking methods send
 * each screen or event to the app tracker, and trackEvent also logs the event to the Facebook
 * logger.
 */
package lk.dialog.ewallet;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lk.dialog.ewallet.activities.LoginActivity;
import lk.dialog.ewallet.model.FrequentAccount;
import lk.dialog.ewallet.util.AnalyticsTrackers;
import lk.dialog.ewallet.util.AppPreferences;

/**
 * The application: holds the signed-in session (token, PIN, balance, pending amount, reference),
 * the flags that the server's settings turn on, the phone-book contacts, the language and the
 * analytics tracking.
 */
public class MainApplication extends Application {

    /**
     * Set in onCreate, so getInstance returns null before the application object has been created.
     */
    private static MainApplication instance;

    public double balance;
    public double pendingAmount;
    public boolean showPayMerchantQr;
    public boolean showSendMoneyQr;
    public boolean showAppDownloadPromotion;
    /**
     * Starts true and is the only flag with a non-false default, so the check stays on until
     * something clears it.
     */
    public boolean freezoneCheckEnabled = true;
    public boolean billPaymentFromHome;
    /**
     * loadContacts replaces this list as a whole; it does not add to it. It is null until the
     * first load.
     */
    public List<FrequentAccount> frequentAccounts;

    /**
     * Held only in memory, never in preferences, so a restarted process starts with an empty PIN.
     */
    private String pin = "";
    private String currentReference = "";
    private String pendingAction = "";
    private ContactsListener contactsListener;
    private AppPreferences preferences;

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Must come before applyLanguage, which reads the language from these preferences.
        preferences = new AppPreferences(this);
        AnalyticsTrackers.initialize(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        applyLanguage();
    }

    public AppPreferences getPreferences() {
        return preferences;
    }

    // ---- session ----

    public String getSessionToken() {
        return preferences.getAuthToken();
    }

    public void setSessionToken(String token) {
        preferences.setAuthToken(token);
    }

    public String getMobileNumber() {
        return preferences.getPhoneNumber();
    }

    public void setMobileNumber(String number) {
        preferences.setPhoneNumber(number);
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        // Null is stored as "", so getPin never returns null.
        this.pin = pin == null ? "" : pin;
    }

    public void setCurrentReference(String reference) {
        this.currentReference = reference;
    }

    public void setPendingAction(String action) {
        this.pendingAction = action;
    }

    /** Forgets what a session held in memory: PIN, balance, pending amount and reference. */
    public void resetSession() {
        // Goes through setPin so the PIN ends up "" rather than null.
        setPin("");
        balance = 0;
        pendingAmount = 0;
        currentReference = "";
        pendingAction = "";
    }

    /** A signed-in session starts with nothing of an earlier one. */
    public void startSession() {
        resetSession();
    }

    /**
     * Ends the signed-in session: the stored token goes with the in-memory values, and the sign-in
     * screen opens in place of every open screen.
     */
    public void clearSession() {
        resetSession();
        // An empty token makes ApiTask leave out its Bearer header, so later requests go
        // unauthenticated until a new token is set.
        preferences.setAuthToken("");
        // The intent starts from the application context, not an activity, so
        // FLAG_ACTIVITY_NEW_TASK is needed. FLAG_ACTIVITY_CLEAR_TASK removes the old screens, so
        // Back cannot return to them.
        startActivity(new Intent(this, LoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /** The server refused the session token: the session ends and the user signs in again. */
    public void handleUnauthorized(Activity activity) {
        // clearSession already clears the task; finishing the caller as well makes sure that
        // screen is gone even if it outlives the task change.
        clearSession();
        if (activity != null) {
            activity.finish();
        }
    }

    // ---- language ----

    public void applyLanguage() {
        // The stored value is used as a bare language code with no country.
        Locale locale = new Locale(preferences.getLanguage());
        Locale.setDefault(locale);
        // Copies the current configuration so only the locale changes and every other setting is
        // kept.
        Configuration config = new Configuration(getResources().getConfiguration());
        config.setLocale(locale);
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    // ---- contacts ----

    public interface ContactsListener {
        void onContactsLoaded();
    }

    public void setContactsListener(ContactsListener listener) {
        this.contactsListener = listener;
    }

    /** Reads the phone book into frequentAccounts, then tells the listener from the main loop. */
    public void loadContacts() {
        List<FrequentAccount> contacts = new ArrayList<>();
        Cursor cursor = null;
        try {
            // The projection order fixes the column indexes read below: 0 is the display name and
            // 1 is the number. Rows come back sorted by name.
            cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER},
                    null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
            // The query can return null; the loop then does not run and the list stays empty.
            while (cursor != null && cursor.moveToNext()) {
                FrequentAccount contact = new FrequentAccount(FrequentAccount.Kind.CONTACT);
                contact.setName(cursor.getString(0));
                contact.setNumber(cursor.getString(1));
                contacts.add(contact);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // A contact with two numbers gives two entries, one for each phone row.
        frequentAccounts = contacts;
        // callers set their listener right after asking for the contacts
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (contactsListener != null) {
                    contactsListener.onContactsLoaded();
                }
            }
        });
    }

    // ---- analytics ----

    public void trackScreen(String screenName) {
        // The tracker is looked up on every call, so AnalyticsTrackers must have been initialized
        // in onCreate first.
        Tracker tracker = AnalyticsTrackers.getInstance().getTracker(AnalyticsTrackers.Target.APP);
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void trackEvent(String category, String action) {
        // Sends an empty label rather than none.
        trackEvent(category, action, "");
    }

    public void trackEvent(String category, String action, String label) {
        Tracker tracker = AnalyticsTrackers.getInstance().getTracker(AnalyticsTrackers.Target.APP);
        tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
        // Only category and action go to the Facebook logger, joined by one space; the label is
        // sent only to the analytics tracker.
        AppEventsLogger.newLogger(this).logEvent(category + " " + action);
    }

    public void trackEventWithValue(String category, String action, String label, String value) {
        // The value is folded into the label: label "Amount" and value "500" are sent as label
        // "Amount: 500".
        trackEvent(category, action, label + ": " + value);
    }
}
