/*
 * Reports the bytes this app's uid received and sent since the previous sample, as event type 1.
 */
package com.lanviza.collectors;

import android.net.TrafficStats;
import android.os.Process;

import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;

/**
 * Bytes the app received and sent over the network since the last sample.
 */
public class NetworkCollector extends Collector {

    private long lastRx = -1;
    private long lastTx = -1;

    public NetworkCollector(EventQueue queue) {
        super(queue);
    }

    @Override
    protected void collect() {
        long rx = TrafficStats.getUidRxBytes(Process.myUid());
        long tx = TrafficStats.getUidTxBytes(Process.myUid());
        // Negative counts mean the counters are unavailable; the sample is skipped and the
        // baseline is left as it was.
        if (rx < 0 || tx < 0) {
            return;
        }
        // The first valid sample only sets the baseline; for example, rx 1000 followed by rx 1500
        // reports rx 500.
        if (lastRx >= 0 && (rx != lastRx || tx != lastTx)) {
            Map data = new HashMap(2);
            data.put("rx", rx - lastRx);
            data.put("tx", tx - lastTx);
            report(1, data);
        }
        lastRx = rx;
        lastTx = tx;
    }
}
