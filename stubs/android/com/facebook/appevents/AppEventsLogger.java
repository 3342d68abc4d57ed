package com.facebook.appevents;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK's AppEventsLogger. The real one sends app events to Facebook's
 * ad service under the maker's app id, which cannot run here. Like the real one, every logger
 * puts its events on one process-wide queue; here the queue is only kept, never sent.
 */
public class AppEventsLogger {

    private static final List<String> EVENTS = new ArrayList<>();

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        synchronized (EVENTS) {
            EVENTS.add(eventName);
        }
    }
}
