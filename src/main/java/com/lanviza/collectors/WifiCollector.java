/*
 * Reports whether Wi-Fi is on and, when connection info is available, the SSID, BSSID, signal
 * strength and link speed, as event type 6.
 */
package com.lanviza.collectors;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;

/**
 * Whether Wi-Fi is on, and the access point, signal and link speed of the connection.
 */
public class WifiCollector extends Collector {

    private final WifiManager wifiManager;

    public WifiCollector(EventQueue queue, WifiManager wifiManager) {
        super(queue);
        this.wifiManager = wifiManager;
    }

    @Override
    protected void collect() {
        Map data = new HashMap(5);
        data.put("enabled", wifiManager.isWifiEnabled());
        WifiInfo info = wifiManager.getConnectionInfo();
        // Without connection info, only the enabled flag is sent.
        if (info != null) {
            data.put("ssid", info.getSSID());
            // String.valueOf stores a null BSSID as the text "null".
            data.put("bssid", String.valueOf(info.getBSSID()));
            data.put("rssi", info.getRssi());
            data.put("linkSpeed", info.getLinkSpeed());
        }
        report(6, data);
    }
}
