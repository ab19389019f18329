/*
 * Checks the launcher's privacy prompt against the SDK server from SdkTestBase. Accepting starts a
 * session, and login clicks, the settings screen and going to the background reach it as events,
 * with click hits recorded in GoogleAnalytics.HITS. Declining starts no session, records no hit
 * and does not show the prompt again. launch() clears the hit list, starts the launcher and takes
 * the newest alert dialog as the prompt.
 */
package com.lanviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.cydebex.spot.R;
import com.cydebex.spot.ui.Screens;
import com.cydebex.spot.ui.SettingsActivity;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.lanviza.LanvizaServer;

/** The launcher's privacy prompt, and tracked clicks with the opt-in, against the SDK stand-in. */
public class EntryAnalyticsTest extends SdkTestBase {

    private ActivityController<? extends Activity> login;
    private AlertDialog prompt;

    @Before
    public void launch() throws Exception {
        // HITS is shared by every test, so it is cleared before each run to keep earlier hits out.
        GoogleAnalytics.HITS.clear();
        Screens.device();
        login = Screens.start(Screens.launcher());
        // The prompt is whatever alert dialog is newest right after the launcher starts.
        prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void acceptedPromptStartsASessionThatTrackedClicksAndScreensReach() throws Exception {
        prompt.findViewById(R.id.accept).performClick();
        LanvizaServer.Session session = waitForSession(1);
        // The session must be started with the same app token SdkTestBase uses.
        assertEquals(TOKEN, session.start.getString("appToken"));

        login.get().findViewById(R.id.login_btn).performClick();
        // The newest hit is the one from this click.
        Map<String, String> hit = GoogleAnalytics.HITS.get(GoogleAnalytics.HITS.size() - 1);
        assertEquals("LoginView", hit.get("category"));
        assertEquals("Login button clicked", hit.get("action"));
        login.get().findViewById(R.id.settngs_btn).performClick();
        ActivityController<? extends Activity> settings = Screens.start(shadowOf(login.get()).getNextStartedActivity());
        // Pausing and stopping both screens puts the app in the background, which should produce
        // its own event.
        login.pause().stop();
        settings.pause().stop();
        // Event types and their data keys are matched as the server recorded them: the click name,
        // the settings screen's class name and a type value of 4.
        waitFor("click, screen and background events", () -> hasEvent(session, 25, "name", "Login button clicked")
                && hasEvent(session, 18, "name", SettingsActivity.class.getName()) && hasEvent(session, 16, "type", 4));
        waitFor("build info", () -> session.buildInfo.size() == 1);
        login.start().resume();
    }

    @Test
    public void declinedPromptStartsNothingAndIsNotShownAgain() throws Exception {
        prompt.findViewById(R.id.no).performClick();
        assertFalse(prompt.isShowing());
        // A new launch and a login click must not open another dialog, so the newest dialog is
        // still the declined prompt.
        Screens.launch().findViewById(R.id.login_btn).performClick();
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());

        long end = System.currentTimeMillis() + 500;
        // Waits a fixed half second, since what is checked here is that nothing arrives.
        waitFor("half a second", () -> System.currentTimeMillis() > end);
        assertEquals(0, server.sessions().size());
        assertTrue(GoogleAnalytics.HITS.isEmpty());
    }
}
