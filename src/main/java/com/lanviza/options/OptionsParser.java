/*
 * Builds SessionOptions from a list of option strings. Each trimmed name that matches sets its
 * flag, and unknown names are ignored. "session-limit=N" sets the limit in milliseconds. The
 * location flag comes from the app's permission check rather than from the option alone.
 */
package com.lanviza.options;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Turns the server's option names into SessionOptions. "session-limit=N" limits a session to N
 * seconds; location is granted only when the app holds a location permission.
 */
public class OptionsParser {

    private static final String SESSION_LIMIT = "session-limit=";

    private final Context context;

    public OptionsParser(Context context) {
        this.context = context;
    }

    public SessionOptions parse(String[] options) {
        SessionOptions parsed = new SessionOptions();
        // A null array or a null entry throws NullPointerException, because every entry is
        // trimmed.
        for (String option : options) {
            String name = option.trim();
            if (name.startsWith(SESSION_LIMIT)) {
                try {
                    // "session-limit=30" gives 30000 ms. A non-numeric value such as
                    // "session-limit=abc" leaves the previous limit, -1 by default, and a later
                    // entry overwrites an earlier one. The continue keeps the whole string out of
                    // the switch.
                    parsed.sessionLimit = Long.parseLong(name.substring(SESSION_LIMIT.length())) * 1000;
                } catch (NumberFormatException ignored) {
                }
                continue;
            }
            switch (name) {
                case "location":
                    // Fine or coarse location permission is enough; with neither, location stays
                    // false even when the server lists it.
                    parsed.location = hasLocationPermission();
                    break;
                case "feedback":
                    parsed.feedback = true;
                    break;
                case "logs":
                    parsed.logs = true;
                    break;
                case "network":
                    parsed.network = true;
                    break;
                case "system-state":
                    parsed.systemState = true;
                    break;
                case "processes":
                    parsed.processes = true;
                    break;
                case "phone-state":
                    parsed.phoneState = true;
                    break;
                case "wifi":
                    parsed.wifi = true;
                    break;
                case "view-scanner":
                    parsed.viewScanner = true;
                    break;
                case "screenshots":
                    parsed.screenshots = true;
                    break;
                case "battery":
                    parsed.battery = true;
                    break;
                case "record-in-background":
                    parsed.recordingInBackground = true;
                    break;
                default:
                    break;
            }
        }
        return parsed;
    }

    private boolean hasLocationPermission() {
        return context.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
                || context.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
    }
}
