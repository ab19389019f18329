/*
 * Lists the processes that ActivityManager returns as running, joins them into a comma-separated
 * string of name and importance pairs, and reports the string as event type 3.
 */
package com.lanviza.collectors;

import android.app.ActivityManager;
import android.text.TextUtils;

import com.lanviza.queue.EventQueue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The app's running processes and their importance.
 */
public class ProcessCollector extends Collector {

    private final ActivityManager activityManager;

    public ProcessCollector(EventQueue queue, ActivityManager activityManager) {
        super(queue);
        this.activityManager = activityManager;
    }

    @Override
    protected void collect() {
        List<ActivityManager.RunningAppProcessInfo> running = activityManager.getRunningAppProcesses();
        // A null list gives no event, so the previous sample stays as the baseline.
        if (running == null) {
            return;
        }
        List processes = new ArrayList();
        for (ActivityManager.RunningAppProcessInfo process : running) {
            // For example, a process named main with importance 100 becomes "main:100".
            processes.add(process.processName + ":" + process.importance);
        }
        // Because everything is joined into one string, the same processes listed in a different
        // order count as a changed sample.
        Map data = Collections.singletonMap("processes", TextUtils.join(",", processes));
        report(3, data);
    }
}
