/*
 * Keeps the managers passed to init in static fields. Until init receives non-null managers, both
 * checks report false.
 */
package com.lanviza.network;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * Network state of the device, from the managers handed in at session start.
 */
public class DeviceUtils {

    private static ConnectivityManager connectivityManager;
    private static WifiManager wifiManager;

    public static void init(ConnectivityManager connectivity, WifiManager wifi) {
        connectivityManager = connectivity;
        wifiManager = wifi;
    }

    public static boolean isWifiOn() {
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    public static WifiManager getWifiManager() {
        return wifiManager;
    }

    public static boolean isNetworkAvailable() {
        // A null manager or no active network counts as unavailable; otherwise the network must
        // report itself connected.
        NetworkInfo info = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
