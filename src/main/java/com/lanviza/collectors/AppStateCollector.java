/*
 * Samples whether the screen is interactive, whether power-save mode is on and the current
 * orientation, and reports them as event type 10; the base class queues a sample only when it
 * differs from the previous one.
 */
package com.lanviza.collectors;

import android.content.Context;
import android.os.PowerManager;

import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;

/**
 * Whether the screen is on, the orientation, and whether power saving is on.
 */
public class AppStateCollector extends Collector {

    private final Context context;

    public AppStateCollector(EventQueue queue, Context context) {
        super(queue);
        this.context = context;
    }

    @Override
    protected void collect() {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        Map data = new HashMap(3);
        // A missing PowerManager gives false for both flags instead of leaving the keys out, so
        // every sample has all three keys.
        data.put("screenOn", power != null && power.isInteractive());
        data.put("powerSave", power != null && power.isPowerSaveMode());
        data.put("orientation", context.getResources().getConfiguration().orientation);
        report(10, data);
    }
}
