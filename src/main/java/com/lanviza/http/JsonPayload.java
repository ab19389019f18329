/*
 * Wraps a JSONObject that request parameters are put into; toString gives the JSON text of the
 * whole object. The second constructor wraps an existing object, as when a stored crash report is
 * read back.
 */
package com.lanviza.http;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Request parameters, sent as one JSON object; a file goes in as an object with its name, type
 * and Base64 content.
 */
public class JsonPayload {

    private final JSONObject json;

    public JsonPayload() {
        this(new JSONObject());
    }

    public JsonPayload(JSONObject json) {
        this.json = json;
    }

    public void put(String key, String value) {
        try {
            // A null value is stored as JSONObject.NULL so that the key is still present; any
            // JSONException is ignored, and the put then has no effect.
            json.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException ignored) {
        }
    }

    public void addFile(String field, InputStream in, String fileName, String contentType) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies until read returns 0 or -1; the stream is not closed here.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        JSONObject file = new JSONObject();
        file.put("fileName", fileName);
        file.put("contentType", contentType);
        // NO_WRAP keeps the Base64 text on a single line.
        file.put("data", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
        json.put(field, file);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
