/*
 * Gives each SDK test a fresh server and session manager and polling helpers. startServer saves
 * the JVM's default uncaught exception handler, grants INTERNET, installs a new SessionManager in
 * the static LanviZa.sessionManager and starts a LanvizaServer on the bundled data. serveWith
 * replaces that server with one whose first app entry has one field changed. stopAll ends the
 * session, drains the main looper, stops the server and restores the handler. waitFor runs the
 * main looper while polling, so work the SDK posts back to it can finish.
 */
package com.lanviza;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.lanviza.LanvizaServer;

/**
 * Starts the SDK's stand-in server and a fresh SDK pointed at it; helpers wait for what the SDK
 * does off the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    /**
     * The app token that tests send as appToken.
     */
    static final String TOKEN = "a3c9e2f1b7d84e6c9f0a1b2c3d4e5f60";

    public static class ScreenA extends Activity {
    }

    public static class ScreenB extends Activity {
    }

    protected LanvizaServer server;
    protected Application app;
    /**
     * Restored after each test so a handler set during one test does not carry into the next.
     */
    private Thread.UncaughtExceptionHandler jvmHandler;

    @Before
    public void startServer() throws Exception {
        jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.INTERNET");
        // A new manager keeps session state from an earlier test out of this one.
        LanviZa.sessionManager = new SessionManager();
        serve(LanvizaServer.loadData());
    }

    /**
     * Serves the app with one field of its data changed.
     */
    protected void serveWith(String key, Object value) throws Exception {
        JSONObject data = LanvizaServer.loadData();
        data.getJSONArray("apps").getJSONObject(0).put(key, value);
        // The old server is stopped before its replacement starts, and the manager is pointed at
        // the new URL.
        server.stop();
        serve(data);
    }

    private void serve(JSONObject data) throws Exception {
        server = new LanvizaServer(data);
        LanviZa.sessionManager.setServerUrl(server.url());
    }

    @After
    public void stopAll() {
        // The session is stopped and callbacks removed before idling, so the work they post runs
        // before the server goes away.
        LanviZa.sessionManager.stopSession();
        LanviZa.sessionManager.unregisterCallbacks();
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
    }

    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 15 seconds, running the main looper and checking every 20 milliseconds.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        // A last check after the deadline, so a condition met at the very end still passes.
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    protected LanvizaServer.Session waitForSession(int count) throws InterruptedException {
        // Waits for at least count sessions at the server and for the manager to have its config
        // and session URL; count is 1-based.
        waitFor("session " + count, () -> server.sessions().size() >= count && LanviZa.sessionManager.sessionConfig != null
                && LanviZa.sessionManager.currentSessionUrl() != null);
        List<LanvizaServer.Session> sessions = server.sessions();
        return sessions.get(count - 1);
    }

    protected static boolean hasEvent(LanvizaServer.Session session, int type, String key, Object value) {
        for (JSONObject event : session.events) {
            JSONObject data = event.optJSONObject("data");
            // Type must match; when key is not null the values are compared as strings, so 4
            // equals a stored 4, and a missing key compares as "null".
            if (event.optInt("type") == type && (key == null || (data != null && String.valueOf(value).equals(data.opt(key) + "")))) {
                return true;
            }
        }
        return false;
    }
}
