package com.lanviza.lifecycle;

import com.lanviza.SessionRecorder;
import com.lanviza.SessionStore;

import org.json.JSONObject;

/**
 * The state of the current session, as the SDK's parts read it.
 */
public interface SessionDelegate {

    boolean isCrashHandlerActive();

    SessionStore getSessionStore();

    SessionRecorder getSessionRecorder();

    String getFilesDirPath();

    JSONObject getDeviceInfo();

    boolean isSessionAlive();

    long getSessionStartTime();

    String getSessionUrl();

    String getCorrelationId();

    String getEmail();

    String getScreenName();

    String getServerUrl();
}
