/*
 * Stand-in for a Google Analytics tracker: it sends nothing, it logs what it is asked.
 */
package com.google.android.gms.analytics;

import android.util.Log;

public class Tracker {
    static final String tag = "Analytics";
    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void enableExceptionReporting(boolean enable) {
        Log.i(tag, trackingId + " exception reporting " + enable);
    }

    public void enableAdvertisingIdCollection(boolean enable) {
        Log.i(tag, trackingId + " advertising id collection " + enable);
    }

    public void enableAutoActivityTracking(boolean enable) {
        Log.i(tag, trackingId + " auto activity tracking " + enable);
    }
}
