/*
 * Reports the call state, the data connection state and the roaming flag from the TelephonyManager
 * as event type 4; it is queued only when it differs from the previous sample.
 */
package com.lanviza.collectors;

import android.telephony.TelephonyManager;

import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;

/**
 * Call state, data connection state and roaming.
 */
public class PhoneStateCollector extends Collector {

    private final TelephonyManager telephonyManager;

    public PhoneStateCollector(EventQueue queue, TelephonyManager telephonyManager) {
        super(queue);
        this.telephonyManager = telephonyManager;
    }

    @Override
    protected void collect() {
        Map data = new HashMap(3);
        // Requires a non-null TelephonyManager, since unlike CellularCollector there is no check
        // before these calls.
        data.put("callState", telephonyManager.getCallState());
        data.put("dataState", telephonyManager.getDataState());
        data.put("roaming", telephonyManager.isNetworkRoaming());
        report(4, data);
    }
}
