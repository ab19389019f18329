/*
 * Puts one log line's level, tag and message into a map and wraps it as session event type 8.
 */
package com.lanviza.events;

import com.lanviza.SessionEvent;

import java.util.HashMap;
import java.util.Map;

public class LogEvent extends SessionEvent {

    public LogEvent(String level, String tag, String message) {
        super(8, line(level, tag, message));
    }

    private static Map line(String level, String tag, String message) {
        Map data = new HashMap(3);
        data.put("level", level);
        data.put("tag", tag);
        data.put("message", message);
        return data;
    }
}
