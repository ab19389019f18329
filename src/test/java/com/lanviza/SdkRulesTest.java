/*
 * Checks SDK parts one at a time against the server started by SdkTestBase: option string parsing,
 * the offline event queue, crash reports kept on disk, and what SessionStore keeps between builds.
 * startSessionAtServer gets a session token straight through ApiClient, so the queue and crash
 * tests have a session to send to. The queue and crash tests share the app files directory between
 * a first object that stores data and a second that sends it.
 */
package com.lanviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanviza.crashes.CrashReporter;
import com.lanviza.events.LogEvent;
import com.lanviza.http.JsonPayload;
import com.lanviza.http.ResponseCallback;
import com.lanviza.network.ApiClient;
import com.lanviza.network.ApiClientFactory;
import com.lanviza.options.OptionsParser;
import com.lanviza.options.SessionOptions;
import com.lanviza.queue.EventQueue;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.util.Collections;

import stubs.lanviza.LanvizaServer;

public class SdkRulesTest extends SdkTestBase {

    @Test
    public void optionsParseNamesLimitsAndPermissions() {
        OptionsParser parser = new OptionsParser(app);
        // The leading space in " logs" still enables logs, "unknown" is dropped without error, and
        // session-limit is given in seconds: 90 becomes 90000.
        SessionOptions options = parser.parse(" logs,screenshots,session-limit=90,location,unknown".split(","));
        assertTrue(options.isLogsEnabled() && options.isScreenshotsEnabled());
        assertFalse(options.isNetworkEnabled() || options.isBatteryEnabled() || options.isRecordingInBackground());
        assertEquals(90_000, options.getSessionLimit());
        // location is ignored until a location permission is granted.
        assertFalse("location needs a location permission", options.isLocationEnabled());

        shadowOf(app).grantPermissions("android.permission.ACCESS_COARSE_LOCATION");
        options = parser.parse("location,session-limit=soon".split(","));
        assertTrue(options.isLocationEnabled());
        // A limit that is not a number gives -1.
        assertEquals(-1, options.getSessionLimit());
    }

    @Test
    public void offlineEventsAreStoredAndSentByTheNextSessionsQueue() throws Exception {
        String dir = app.getFilesDir().getAbsolutePath();
        EventQueue offline = new EventQueue();
        offline.setStorageDir(dir);
        offline.setOptions(new OptionsParser(app).parse(new String[]{"battery"}));
        offline.add(new SessionEvent(25, Collections.singletonMap("name", "Logout")));
        offline.add(new LogEvent("I", "Map", "not granted"));
        // Going offline writes the queued events to lanviza-events.json in the storage directory.
        offline.setOffline();
        assertTrue(new File(dir, "lanviza-events.json").exists());

        String token = startSessionAtServer();
        SessionRecorder recorder = new SessionRecorder();
        // Starts recording for a real session token so the second queue has an endpoint to send
        // to.
        recorder.start(token, new ApiClientFactory(), server.url());
        EventQueue next = new EventQueue();
        next.setStorageDir(dir);
        next.add(new SessionEvent(18, Collections.singletonMap("name", "Map")));
        // prepare() runs after the new event is added and before session and endpoint are set, and
        // flush() comes last.
        next.prepare();
        next.setSession(recorder);
        next.setEndpoint(recorder.getEndpoint());
        next.flush();

        LanvizaServer.Session session = server.session(token);
        waitFor("stored events", () -> session.events.size() == 2);
        // Two events arrive: the stored click first, then the new screen event; the stored log
        // event is not among them.
        assertEquals(25, session.events.get(0).getInt("type"));
        assertEquals(18, session.events.get(1).getInt("type"));
        // The file is deleted once its events are sent.
        assertFalse(new File(dir, "lanviza-events.json").exists());
    }

    @Test
    public void crashReportThatDidNotGetThroughIsSentOnTheNextStart() throws Exception {
        String token = startSessionAtServer();
        LanvizaServer down = new LanvizaServer(LanvizaServer.loadData());
        // Stopping a new server at once leaves a URL that nothing answers, so the report cannot
        // get through.
        down.stop();
        String dir = app.getFilesDir().getAbsolutePath();
        new CrashReporter(new ApiClient(down.url()), dir).report(token, new IllegalStateException("no network"));
        // Runs the main looper so the failed send finishes and the report is written to disk.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, new File(dir, "lanviza-crashes").list().length);

        // start() sends the stored report; the wait also needs the stored file deleted.
        new CrashReporter(new ApiClient(server.url()), dir).start();
        LanvizaServer.Session session = server.session(token);
        waitFor("stored crash", () -> session.crashes.size() == 1 && new File(dir, "lanviza-crashes").list().length == 0);
        assertEquals("no network", session.crashes.get(0).getString("message"));
    }

    private String startSessionAtServer() throws Exception {
        JsonPayload params = new JsonPayload();
        params.put(ParamKeys.APP_TOKEN, TOKEN);
        params.put("bundleVersion", "31");
        // A one-element array lets the anonymous callback hand its reply out.
        final String[] reply = new String[1];
        new ApiClient(server.url()).startSession(params, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                reply[0] = response;
            }
        });
        waitFor("session token", () -> reply[0] != null);
        // The reply is JSON holding the new session's sessionToken.
        return new JSONObject(reply[0]).getString("sessionToken");
    }

    @Test
    public void storedOptionsHoldForTheirBuildOnly() throws Exception {
        SessionStore first = new SessionStore(app, new JSONObject("{build: 1, options: 'logs,battery'}"), server.url());
        // No build was stored before, so the first store reports -1 and keeps build 1 with its
        // options.
        assertEquals(-1, first.getStoredBuildId());

        SessionStore sameBuild = new SessionStore(app, new JSONObject("{build: 1}"), server.url());
        // The same build with no options returns the stored ones.
        assertEquals("logs,battery", sameBuild.getOptions());

        SessionStore newBuild = new SessionStore(app, new JSONObject("{build: 2, options: 'logs'}"), server.url());
        // Build 2 reports build 1 as stored; build 3 then sends no options and gets null, so
        // stored options only hold for their own build.
        assertEquals("the build before this one", 1, newBuild.getStoredBuildId());
        assertNull(new SessionStore(app, new JSONObject("{build: 3}"), server.url()).getOptions());
    }

    @Test
    public void storedCredentialsHoldWhenTheServerSendsNone() throws Exception {
        new SessionStore(app, new JSONObject("{build: 1, credentials: {testerId: 7, secret: 'b1e5'}}"), server.url());
        SessionStore later = new SessionStore(app, new JSONObject("{build: 1}"), server.url());
        // A later config without credentials keeps the tester id and secret stored earlier.
        assertEquals(7, later.getTesterId());
        assertEquals("b1e5", later.getSecret());
    }
}
