package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Analytics' Tracker. The real one sends each hit to Google's analytics
 * service, which needs the maker's tracking id and cannot run here. This one merges each hit with
 * the tracker's own parameters (tracking id, current screen name), as the real one does, and keeps
 * it in a list.
 */
public class Tracker {

    private final Map<String, String> parameters = new HashMap<>();
    private final List<Map<String, String>> hits = new ArrayList<>();

    Tracker() {
    }

    void set(String key, String value) {
        parameters.put(key, value);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public synchronized void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<>(parameters);
        sent.putAll(hit);
        hits.add(sent);
    }
}
