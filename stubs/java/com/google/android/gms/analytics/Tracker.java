/*
 * Stand-in for Google Analytics' Tracker: hits are logged and kept in memory, never sent.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    public static final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void send(Map<String, String> hit) {
        Map<String, String> kept = new HashMap<String, String>(hit);
        kept.put("tid", trackingId);
        kept.put("cd", screenName);
        Log.d("Analytics", kept.toString());
        synchronized (hits) {
            hits.add(kept);
        }
    }
}
