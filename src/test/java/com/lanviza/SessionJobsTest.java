package com.lanviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.lanviza.LanvizaServer;

public class SessionJobsTest extends SdkTestBase {

    @Test
    public void sessionCarriesCheckpointsAndScreensToTheServer() throws Exception {
        ActivityController<ScreenA> a = Robolectric.buildActivity(ScreenA.class).setup();
        LanviZa.begin(a.get(), TOKEN);
        LanvizaServer.Session session = waitForSession(1);
        assertEquals(TOKEN, session.start.getString("appToken"));

        LanviZa.addEvent("Venue Clicked");
        ActivityController<ScreenB> b = Robolectric.buildActivity(ScreenB.class).setup();
        a.pause().stop();
        b.pause().stop();
        waitFor("events", () -> hasEvent(session, 25, "name", "Venue Clicked")
                && hasEvent(session, 18, "name", ScreenB.class.getName()) && hasEvent(session, 16, "type", 4));
        waitFor("bi", () -> session.buildInfo.size() > 0);
    }
}
