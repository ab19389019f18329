package com.lanviza;

/**
 * Callback interface for informing clients about session start.
 */
public interface SessionStartListener {
    /**
     * Called when a session was started
     * @param sessionToken session token
     */
    void onSessionStarted(String sessionToken);
}
