package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Google Analytics (not on Maven Central): the members RWAnalytics calls. Every hit,
 * and every activity start and stop reported, is logged under the tag "GoogleAnalytics" and kept
 * in HITS, where a run can read it.
 */
public class GoogleAnalytics {

    public static final List<Map<String, String>> HITS = new CopyOnWriteArrayList<>();
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    public void reportActivityStart(Activity activity) {
        report("activityStart", activity);
    }

    public void reportActivityStop(Activity activity) {
        report("activityStop", activity);
    }

    private static void report(String type, Activity activity) {
        Map<String, String> hit = new HashMap<>();
        hit.put("type", type);
        hit.put("activity", activity.getClass().getName());
        keep(hit);
    }

    static void keep(Map<String, String> hit) {
        Log.i("GoogleAnalytics", "hit " + hit);
        HITS.add(Collections.unmodifiableMap(hit));
    }
}
