/*
 * Static readers of app facts from the PackageManager and ActivityManager. Package lookups go
 * through packageInfo, which turns a missing package into null. Callers then get 0, null or empty
 * results.
 */
package com.lanviza.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Process;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Facts about the app, read from the package manager.
 */
public class ContextUtils {

    /**
     * flags choose which extra fields are filled: GET_ACTIVITIES fills activities, and
     * GET_PERMISSIONS fills requestedPermissions.
     */
    private static PackageInfo packageInfo(Context context, int flags) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = packageInfo(context, 0);
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = packageInfo(context, 0);
        return info == null ? null : info.versionName;
    }

    /**
     * The label of the app that runs this process.
     */
    public static String getAppName(ActivityManager activityManager, PackageManager packageManager) {
        try {
            // Matches this process by pid and takes the first package in its list, or its process
            // name when the list is empty. Any exception, including one from a null process list,
            // ends in null.
            for (ActivityManager.RunningAppProcessInfo process : activityManager.getRunningAppProcesses()) {
                if (process.pid == Process.myPid()) {
                    String packageName = process.pkgList != null && process.pkgList.length > 0 ? process.pkgList[0] : process.processName;
                    ApplicationInfo app = packageManager.getApplicationInfo(packageName, 0);
                    return String.valueOf(packageManager.getApplicationLabel(app));
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    public static String getBundleIdentifier(Context context) {
        return context.getPackageName();
    }

    /**
     * Install facts of the app as a JSON string.
     */
    public static String getAppInfo(Context context) {
        JSONObject json = new JSONObject();
        // An exception partway leaves the keys already put, so the result may be partial or "{}".
        // Missing package info writes 0 for both times.
        try {
            PackageInfo info = packageInfo(context, 0);
            ApplicationInfo app = context.getApplicationInfo();
            json.put("firstInstallTime", info == null ? 0 : info.firstInstallTime);
            json.put("lastUpdateTime", info == null ? 0 : info.lastUpdateTime);
            json.put("targetSdkVersion", app.targetSdkVersion);
            // Set when the manifest marks the app debuggable.
            json.put("debuggable", (app.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
            json.put("installer", context.getPackageManager().getInstallerPackageName(context.getPackageName()));
        } catch (Exception ignored) {
        }
        return json.toString();
    }

    public static Drawable getAppIcon(Context context) {
        int icon = context.getApplicationInfo().icon;
        // An icon id of 0 means the app has none; the drawable is loaded with no theme.
        return icon == 0 ? null : context.getResources().getDrawable(icon, null);
    }

    public static List getActivityNames(Context context) {
        // Returns the class names of declared activities, or an empty list when the package or its
        // activities are missing.
        PackageInfo info = packageInfo(context, PackageManager.GET_ACTIVITIES);
        List names = new ArrayList();
        if (info != null && info.activities != null) {
            for (ActivityInfo activity : info.activities) {
                names.add(activity.name);
            }
        }
        return names;
    }

    public static List getPermissions(Context context) {
        PackageInfo info = packageInfo(context, PackageManager.GET_PERMISSIONS);
        if (info == null || info.requestedPermissions == null) {
            // This empty list cannot be modified, while the other path returns a new ArrayList, so
            // callers must not add to the result.
            return Collections.emptyList();
        }
        return new ArrayList(Arrays.asList(info.requestedPermissions));
    }
}
