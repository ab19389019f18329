/*
 * True when the app holds WRITE_EXTERNAL_STORAGE, checked for the calling process or the app
 * itself.
 */
package com.lanviza.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

public class PermissionUtils {

    public static boolean hasStoragePermission(Activity activity) {
        return activity.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
    }
}
