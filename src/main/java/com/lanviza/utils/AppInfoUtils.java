/*
 * Static helpers for app facts; the version values come from ContextUtils.
 */
package com.lanviza.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public class AppInfoUtils {

    public static boolean isActivityDeclared(Context context, Class activityClass) {
        try {
            // Looks the activity up in this package's manifest; NameNotFoundException means it is
            // not declared.
            context.getPackageManager().getActivityInfo(new ComponentName(context, activityClass), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getVersionName(Context context) {
        // Returns what ContextUtils gives: a null name or a 0 code when package info cannot be
        // read.
        return ContextUtils.getVersionName(context);
    }

    public static int getVersionCode(Context context) {
        return ContextUtils.getVersionCode(context);
    }
}
