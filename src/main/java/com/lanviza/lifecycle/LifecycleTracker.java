/*
 * Turns activity callbacks into foreground, background and screen-change calls on one
 * LifecycleListener. A weak set holds the activities between their start and stop. When the last
 * one stops outside a configuration change, the app counts as in background, and the next start
 * brings it back to the foreground. The resumed activity is kept weakly as the current one.
 */
package com.lanviza.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Follows the app's activities: which one is in front, and when the app goes to background (no
 * activity started) or comes back. An activity that starts the tracker counts as started.
 */
public class LifecycleTracker implements Application.ActivityLifecycleCallbacks {

    private final LifecycleListener listener;
    /**
     * Weak keys let an activity that never reported onActivityStopped be collected instead of
     * being held by the set.
     */
    private final Set<Activity> started = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private boolean inBackground = false;

    public LifecycleTracker(Context context, LifecycleListener listener) {
        this.listener = listener;
        if (context instanceof Activity) {
            // An activity passed in is counted as started and as current from the outset, since
            // the tracker may have missed its own start and resume callbacks.
            started.add((Activity) context);
            currentActivity = new WeakReference<>((Activity) context);
        }
    }

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started.add(activity);
        // Foreground is reported only after a background, so ordinary starts report nothing.
        if (inBackground) {
            inBackground = false;
            listener.onForeground(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        listener.onActivityResumed(activity);
        // The screen name is the full class name, for example
        // com.lanviza.activities.ProvideFeedbackActivity for the feedback form.
        listener.onScreenNameChanged(activity.getClass().getName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        listener.onActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        started.remove(activity);
        // A rotation stops the old instance while a new one is coming, so isChangingConfigurations
        // keeps that stop from counting as background; the inBackground check stops onBackground
        // from firing twice in a row.
        if (started.isEmpty() && !activity.isChangingConfigurations() && !inBackground) {
            inBackground = true;
            listener.onBackground();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
