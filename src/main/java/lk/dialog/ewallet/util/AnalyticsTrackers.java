/*
 * Process-wide holder of analytics trackers. initialize must run exactly once, before any call to
 * getInstance; a second initialize or an early getInstance throws IllegalStateException.
 * getTracker builds a tracker from the app_tracker XML resource the first time a target is asked
 * for, then returns that cached tracker.
 */
package lk.dialog.ewallet.util;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

import lk.dialog.ewallet.R;

/**
 * Creates and caches the app's analytics trackers.
 */
public class AnalyticsTrackers {
    /**
     * Set by the first initialize call and never replaced after that.
     */
    private static AnalyticsTrackers instance;
    private final Map<Target, Tracker> trackers = new HashMap<>();

    private final Context appContext;

    private AnalyticsTrackers(Context context) {
        // Keeps the application context rather than the caller's context, so the long-lived
        // singleton does not hold on to an activity.
        appContext = context.getApplicationContext();
    }

    public static synchronized void initialize(Context context) {
        if (instance != null) {
            throw new IllegalStateException("Extra call to initialize analytics trackers");
        }

        instance = new AnalyticsTrackers(context);
    }

    public static synchronized AnalyticsTrackers getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Call initialize() before getInstance()");
        }
        return instance;
    }

    public enum Target {
        APP,
    }

    /**
     * Synchronized, so two threads cannot both create a tracker for the same target.
     */
    public synchronized Tracker getTracker(Target target) {
        if (!trackers.containsKey(target)) {

            Tracker tracker;
            switch (target) {
                case APP:
                    tracker = GoogleAnalytics.getInstance(appContext).newTracker(R.xml.app_tracker);
                    break;
                // APP is the only target today, so this branch is reached only if a new enum
                // constant is added without a case for it.
                default:
                    throw new IllegalArgumentException("Unhandled analytics target " + target);
            }

            trackers.put(target, tracker);
        }

        return trackers.get(target);
    }
}
