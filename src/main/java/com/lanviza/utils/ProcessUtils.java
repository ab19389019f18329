package com.lanviza.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

public class ProcessUtils {

    /**
     * The name of this process, or the package name when the system doesn't list it.
     */
    public static String getProcessName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null && am.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.pid == Process.myPid()) {
                    return info.processName;
                }
            }
        }
        return context.getPackageName();
    }

    /**
     * A process of its own (named "package:name") runs a service rather than the app's screens.
     */
    public static boolean isService(Context context) {
        return getProcessName(context).contains(":");
    }
}
