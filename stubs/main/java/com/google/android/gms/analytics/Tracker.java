package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics' tracker: a sent hit is stamped with the tracking id and kept by
 * GoogleAnalytics.
 */
public class Tracker {

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("trackingId", trackingId);
        GoogleAnalytics.keep(hit);
    }
}
