/*
 * Holds events as JSON objects and sends all of them in one batch per flush, using setEndpoint's
 * client and the session recorder's token. In offline mode flush appends them to a
 * one-event-per-line file in the storage directory instead. prepare reads that file back ahead of
 * current events, then deletes it. A failed send puts its batch back at the front. Public methods
 * are synchronized on the queue, and so is the send callback.
 */
package com.lanviza.queue;

import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.SessionEvent;
import com.lanviza.SessionRecorder;
import com.lanviza.events.LogEvent;
import com.lanviza.http.JsonPayload;
import com.lanviza.http.ResponseCallback;
import com.lanviza.network.ApiClient;
import com.lanviza.options.SessionOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a session's events until they are sent to the session's endpoint. Events wait in memory
 * until the session has started; in offline mode they are stored in a file instead, and the next
 * session's queue sends them once it is prepared. A stopped queue sends what it holds and takes
 * no more.
 */
public class EventQueue {

    private static final String STORE_FILE = "lanviza-events.json";

    private final List<JSONObject> pending = new ArrayList<>();
    private SessionRecorder session;
    private ApiClient client;
    private File storageDir;
    private SessionOptions options;
    private boolean offline;
    private boolean stopped;

    public synchronized void add(SessionEvent event) {
        // Drops everything after stop, and drops log events once options say logs are off; before
        // setOptions every event is kept.
        if (stopped || (event instanceof LogEvent && options != null && !options.isLogsEnabled())) {
            return;
        }
        try {
            // An event whose toJson throws is dropped without notice.
            pending.add(event.toJson());
        } catch (JSONException ignored) {
        }
    }

    /**
     * Takes back the events stored while offline, ahead of this session's own.
     */
    public synchronized void prepare() {
        // Clears stopped and offline, so a stopped queue works again for a new session.
        stopped = false;
        offline = false;
        File file = storeFile();
        if (file == null || !file.exists()) {
            return;
        }
        List<JSONObject> stored = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            for (String line; (line = reader.readLine()) != null; ) {
                // Each line is one object as store wrote it. Reading stops at the first unreadable
                // line but keeps the lines read before it, and the file is deleted either way.
                stored.add(new JSONObject(line));
            }
        } catch (IOException | JSONException e) {
            Log.w(Constants.LOG_TAG, "Could not read stored events", e);
        }
        // Index 0 puts stored events ahead of any added during this session.
        pending.addAll(0, stored);
        file.delete();
    }

    public synchronized void flush() {
        if (pending.isEmpty()) {
            return;
        }
        if (offline) {
            store();
            return;
        }
        // With no client, token or enabled session, events stay pending for a later flush.
        if (client == null || session == null || session.getSessionToken() == null || !session.isEnabled()) {
            return;
        }
        // Copying and then clearing lets add keep collecting during the request. On failure the
        // batch goes back before events added in the meantime, which keeps the original order.
        final List<JSONObject> batch = new ArrayList<>(pending);
        pending.clear();
        JsonPayload params = new JsonPayload();
        params.put("sessionToken", session.getSessionToken());
        // The events field carries the JSON array as a string, not as a nested array.
        params.put("events", new JSONArray(batch).toString());
        client.sendEvents(params, new ResponseCallback() {
            @Override
            public void onFailure(Throwable ex, String response) {
                synchronized (EventQueue.this) {
                    pending.addAll(0, batch);
                }
            }
        });
    }

    private void store() {
        File file = storeFile();
        if (file == null) {
            return;
        }
        // Opens the file for append, so repeated offline flushes accumulate. pending is cleared
        // only when every write succeeded; otherwise the events stay in memory.
        try (Writer writer = new FileWriter(file, true)) {
            for (JSONObject event : pending) {
                writer.write(event.toString());
                writer.write('\n');
            }
            pending.clear();
        } catch (IOException e) {
            Log.w(Constants.LOG_TAG, "Could not store events", e);
        }
    }

    private File storeFile() {
        return storageDir == null ? null : new File(storageDir, STORE_FILE);
    }

    public synchronized void setSession(SessionRecorder session) {
        this.session = session;
    }

    public synchronized void setEndpoint(String endpoint) {
        client = new ApiClient(endpoint);
    }

    public synchronized void setStorageDir(String path) {
        storageDir = path == null ? null : new File(path);
    }

    public synchronized void setOptions(SessionOptions options) {
        this.options = options;
    }

    public synchronized void setOffline() {
        offline = true;
        flush();
    }

    public synchronized void stop() {
        // Flushes first so held events are sent or stored; once stopped is set, add ignores new
        // events.
        flush();
        stopped = true;
    }
}
