/*
 * Stand-in for the Google Analytics v2 tracker: logs what it is handed; no network.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

    private static final String TAG = "GATracker(stand-in)";
    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setStartSession(boolean start) {
        Log.i(TAG, trackingId + " start session " + start);
    }

    public void setReferrer(String referrer) {
        Log.i(TAG, trackingId + " referrer " + referrer);
    }

    /**
     * The library queues an event hit for sending; this only logs.
     */
    public void sendEvent(String category, String action, String label, Long value) {
        Log.i(TAG, trackingId + " event " + category + "/" + action + "/" + label + "/" + value);
    }
}
