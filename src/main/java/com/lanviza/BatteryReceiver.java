/*
 * Turns each battery broadcast into a map of level in percent, status, plug state, temperature and
 * voltage, and gives it to the single listener. Broadcasts are dropped while no listener is set or
 * CollectorControl reports a pause.
 */
package com.lanviza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.lanviza.utils.CollectorControl;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands the battery state of each ACTION_BATTERY_CHANGED broadcast to its listener.
 */
public class BatteryReceiver extends BroadcastReceiver {

    private Listener listener;

    public interface Listener {
        void onBatteryChanged(Map data);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener == null || CollectorControl.isPaused()) {
            return;
        }
        Map data = new HashMap(6);
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Scaled to percent when the scale is known, e.g. level 45 of scale 50 gives 90, with
        // integer division truncating; otherwise the raw level, or -1, is passed on.
        data.put("level", scale > 0 ? level * 100 / scale : level);
        // Extras missing from the broadcast come through as -1.
        data.put("status", intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1));
        data.put("plugged", intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1));
        data.put("temperature", intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1));
        data.put("voltage", intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1));
        listener.onBatteryChanged(data);
    }
}
