/*
 * Records one session event, stamped with the wall-clock time in milliseconds when it is
 * constructed, and turns it into JSON on demand.
 */
package com.lanviza;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * One recorded event of a session: its type, when it happened, and its data.
 */
public class SessionEvent {

    private final int type;
    /**
     * Taken at construction, not when the event is serialised.
     */
    private final long timestamp = System.currentTimeMillis();
    private final Map data;

    public SessionEvent(int type) {
        this(type, null);
    }

    public SessionEvent(int type, Map data) {
        this.type = type;
        this.data = data;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", type);
        json.put("timestamp", timestamp);
        // With no data, the JSON has no data member at all; otherwise the map's entries become a
        // nested object.
        if (data != null) {
            json.put("data", new JSONObject(data));
        }
        return json;
    }
}
