/*
 * Plain holder that OptionsParser fills through package-private fields. Every flag starts false
 * and the limit starts at -1, meaning no limit. Code outside this package has only the getters, so
 * it cannot change a parsed value.
 */
package com.lanviza.options;

/**
 * What a session records, as granted by the server's options.
 */
public class SessionOptions {

    boolean location;
    boolean feedback;
    boolean logs;
    boolean network;
    boolean systemState;
    boolean processes;
    boolean phoneState;
    boolean wifi;
    boolean viewScanner;
    boolean screenshots;
    boolean battery;
    boolean recordingInBackground;
    /**
     * Held in milliseconds; OptionsParser multiplies the seconds from "session-limit=N" by 1000,
     * so 60 becomes 60000.
     */
    long sessionLimit = -1;

    /**
     * @return the longest session in milliseconds, or -1 for none
     */
    public long getSessionLimit() {
        return sessionLimit;
    }

    public boolean isLocationEnabled() {
        return location;
    }

    public boolean isFeedbackEnabled() {
        return feedback;
    }

    public boolean isLogsEnabled() {
        return logs;
    }

    public boolean isNetworkEnabled() {
        return network;
    }

    public boolean isSystemStateEnabled() {
        return systemState;
    }

    public boolean isProcessesEnabled() {
        return processes;
    }

    public boolean isPhoneStateEnabled() {
        return phoneState;
    }

    public boolean isWifiEnabled() {
        return wifi;
    }

    public boolean isViewScannerEnabled() {
        return viewScanner;
    }

    public boolean isScreenshotsEnabled() {
        return screenshots;
    }

    public boolean isBatteryEnabled() {
        return battery;
    }

    public boolean isRecordingInBackground() {
        return recordingInBackground;
    }
}
