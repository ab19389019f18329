package com.lanviza.utils;

/**
 * Pauses the collectors that are driven by the system rather than by the collector schedule
 * (battery broadcasts, location reports).
 */
public class CollectorControl {

    private static volatile boolean paused;

    public static void pauseAll() {
        paused = true;
    }

    public static void resumeAll() {
        paused = false;
    }

    public static boolean isPaused() {
        return paused;
    }
}
