package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

/**
 * Stand-in for Google Analytics' GoogleAnalytics. The real one sends hits to Google's analytics
 * service under the maker's tracking id, which cannot run here. newTracker reads the tracking id
 * from the tracker's XML config, as the real one does, and the tracker keeps the hits locally.
 */
public class GoogleAnalytics {

    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics(context.getApplicationContext());
    }

    public Tracker newTracker(int configResId) {
        Tracker tracker = new Tracker();
        try {
            XmlResourceParser parser = context.getResources().getXml(configResId);
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG
                        && "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
                    tracker.set("&tid", parser.nextText());
                }
            }
            parser.close();
        } catch (Exception e) {
            throw new IllegalArgumentException("Unreadable tracker config " + configResId, e);
        }
        return tracker;
    }
}
