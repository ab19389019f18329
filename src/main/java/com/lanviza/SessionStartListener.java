package com.lanviza;

/**
 * Callback interface for informing clients about session start.
 */
public interface SessionStartListener {
    /**
     * Called when a session was started
     * @param sessionUrl the URL of the started session
     */
    void onSessionStarted(String sessionUrl);
}
