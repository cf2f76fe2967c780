/*
 * Stand-in for Google Analytics: it sends nothing, it logs what it is asked (tag "Analytics").
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
    private static final GoogleAnalytics instance = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) {
        return instance;
    }

    public void setLocalDispatchPeriod(int seconds) {
        Log.i(Tracker.tag, "dispatch period " + seconds + " s");
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
