/*
 * Reads the operator name, network country, SIM state and phone type from the TelephonyManager and
 * reports them as event type 5; a sample equal to the previous one is dropped by the base class.
 */
package com.lanviza.collectors;

import android.telephony.TelephonyManager;

import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;

/**
 * The mobile network operator, the SIM state and the phone type.
 */
public class CellularCollector extends Collector {

    private final TelephonyManager telephonyManager;

    public CellularCollector(EventQueue queue, TelephonyManager telephonyManager) {
        super(queue);
        this.telephonyManager = telephonyManager;
    }

    @Override
    protected void collect() {
        // Without a TelephonyManager no event is reported and the previous sample stays as the
        // baseline.
        if (telephonyManager == null) {
            return;
        }
        Map data = new HashMap(4);
        data.put("operator", telephonyManager.getNetworkOperatorName());
        data.put("country", telephonyManager.getNetworkCountryIso());
        data.put("simState", telephonyManager.getSimState());
        data.put("phoneType", telephonyManager.getPhoneType());
        report(5, data);
    }
}
