package com.cydebex.spot.http;

import android.content.Context;

/**
 * Registration helpers for the Wi-Fi state receiver.
 */
public class NetworkUtil {

    private NetworkUtil() {
    }

    /**
     * Unregisters the receiver; one that was never registered is left as it is.
     */
    public static void unregisterNetworkStateReciever(Context context, WifiChangeReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // not registered
        }
    }
}
