/*
 * Checks the SDK's session work under Robolectric against the local LanvizaServer. It covers a
 * session that ends after the app stays in the background, with a new one on return, and a session
 * limit granted in the options. It also covers an uncaught exception on another thread, which is
 * reported and handed on, and build info carrying the app icon. Each test builds ScreenA, calls
 * LanviZa.begin with TOKEN and waits for the server's first session before acting.
 */
package com.lanviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import com.cydebex.spot.R;
import com.cydebex.spot.analytics.RWAnalytics;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import stubs.lanviza.LanvizaServer;

public class SessionJobsTest extends SdkTestBase {

    @Test
    public void backgroundPastServerTimeEndsSessionAndReturnStartsANewOne() throws Exception {
        // 300 reaches the SDK through the backgroundTimeUntilStopSession field that the server
        // copies into its startSession reply.
        serveWith("backgroundTimeUntilStopSession", 300);
        ActivityController<ScreenA> a = Robolectric.buildActivity(ScreenA.class).setup();
        LanviZa.begin(a.get(), TOKEN);
        LanvizaServer.Session first = waitForSession(1);

        a.pause().stop();
        waitFor("background, then stopped by background", () -> hasEvent(first, 16, "type", 4) && hasEvent(first, 16, "type", 17));
        a.start().resume();
        // Coming back to the foreground must open a second session on the server rather than reuse
        // the first.
        LanvizaServer.Session second = waitForSession(2);
        waitFor("first session ended", () -> first.ends.size() == 1);
        assertTrue(hasEvent(first, 16, "type", 4));
        // Only the backgrounded session was ended; the new one is still open.
        assertEquals(0, second.ends.size());
    }

    @Test
    public void sessionLimitOfTheOptionsEndsTheSession() throws Exception {
        serveWith("options", "session-limit=1");
        ActivityController<ScreenA> a = Robolectric.buildActivity(ScreenA.class).setup();
        LanviZa.begin(a.get(), TOKEN);
        LanvizaServer.Session session = waitForSession(1);
        waitFor("session limit event", () -> hasEvent(session, 21, null, null));
    }

    @Test
    public void uncaughtExceptionReachesTheServerAndThePreviousHandler() throws Exception {
        final Throwable[] handedOn = new Throwable[1];
        // This is set before LanviZa.begin, so it is the handler already in place when the SDK
        // starts. The last assertion checks that the crash was passed on to it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
        ActivityController<ScreenA> a = Robolectric.buildActivity(ScreenA.class).setup();
        LanviZa.begin(a.get(), TOKEN);
        LanvizaServer.Session session = waitForSession(1);

        // The exception is thrown on its own thread so it reaches the default uncaught handler
        // rather than failing the test. join waits until that thread has ended.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("calibration crashed");
        });
        crashing.start();
        crashing.join();
        waitFor("crash report", () -> session.crashes.size() == 1);
        assertEquals("calibration crashed", session.crashes.get(0).getString("message"));
        assertTrue(session.crashes.get(0).getString("stackTrace").contains("IllegalStateException"));
        assertEquals("calibration crashed", handedOn[0].getMessage());
    }

    @Test
    public void buildInfoCarriesAnAppIconDrawnFromXml() throws Exception {
        app.getApplicationInfo().icon = R.drawable.compass_arrow;
        ActivityController<ScreenA> a = Robolectric.buildActivity(ScreenA.class).setup();
        LanviZa.begin(a.get(), TOKEN);
        LanvizaServer.Session session = waitForSession(1);
        waitFor("build info", () -> session.buildInfo.size() == 1);
        // The icon set above must reach the server as a PNG.
        assertEquals("image/png", session.buildInfo.get(0).getJSONObject("icon").getString("contentType"));
    }
}
