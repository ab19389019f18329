/*
 * Builds a location event of type 11 from the last location given to setLocation, or else from the
 * passive provider's last known fix. It has no change check, so each report() that finds a fix
 * queues a new event. Nothing is queued while CollectorControl reports a pause.
 */
package com.lanviza.collectors;

import android.location.Location;
import android.location.LocationManager;

import com.lanviza.SessionEvent;
import com.lanviza.queue.EventQueue;
import com.lanviza.utils.CollectorControl;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the location handed to it, or else the last one the system knows.
 */
public class LocationCollector {

    private final EventQueue queue;
    private final LocationManager locationManager;
    private Location location;

    public LocationCollector(EventQueue queue, LocationManager locationManager) {
        this.queue = queue;
        this.locationManager = locationManager;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void report() {
        Location fix = location;
        if (fix == null && locationManager != null) {
            try {
                // Without location permission this throws SecurityException, which is treated the
                // same as having no fix.
                fix = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            } catch (SecurityException ignored) {
            }
        }
        // The pause check comes after the lookup, so the system call still runs while collection
        // is paused.
        if (fix == null || CollectorControl.isPaused()) {
            return;
        }
        Map data = new HashMap(4);
        data.put("latitude", fix.getLatitude());
        data.put("longitude", fix.getLongitude());
        data.put("accuracy", fix.getAccuracy());
        data.put("provider", fix.getProvider());
        queue.add(new SessionEvent(11, data));
    }
}
