package com.lanviza;

import android.content.Context;

/**
 * Entry point of the SDK: starts recording sessions and adds checkpoint events to them.
 */
public class LanviZa {

    static SessionManager sessionManager = new SessionManager();

    /**
     * Decides whether a captured log line is sent with the session.
     */
    public interface LogEventFilter {
        boolean accept(String level, String tag, String message);
    }

    public static void begin(Context context, String appToken) {
        sessionManager.begin(context, appToken);
    }

    public static void addEvent(String name) {
        sessionManager.addEvent(name);
    }
}
