/*
 * Checks the update offer that the SDK shows when the server knows a build newer than the running
 * app. Before each test, a build with version code 32 is added to the served builds. startSession
 * then answers with code 101 and an upgrade URL instead of a session, and a dialog appears.
 * Declining restarts the session with ignore-auto-update set. Accepting hands version 2.0.16 to
 * AutoUpdateActivity, which downloads the APK into the external cache and starts the installer.
 */
package com.lanviza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.lanviza.activities.AutoUpdateActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import stubs.lanviza.LanvizaServer;

public class UpdateOfferTest extends SdkTestBase {

    private ActivityController<ScreenA> screen;

    @Before
    public void offerANewerBuild() throws Exception {
        JSONArray builds = LanvizaServer.loadData().getJSONArray("apps").getJSONObject(0).getJSONArray("builds");
        // Version code 32 is meant to be the newest build; 2.0.16 is the name that the offer and
        // the download are checked against.
        builds.put(new JSONObject().put("id", 3201).put("versionCode", 32).put("versionName", "2.0.16"));
        serveWith("builds", builds);
        screen = Robolectric.buildActivity(ScreenA.class).setup();
        LanviZa.begin(screen.get(), TOKEN);
    }

    private AlertDialog updateDialog() throws InterruptedException {
        waitFor("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // While the offer is showing, no session exists yet, because the server refused to start
        // one.
        assertEquals(0, server.sessions().size());
        return dialog;
    }

    @Test
    public void declinedOfferRestartsTheSessionWithoutIt() throws Exception {
        updateDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper lets the work posted by the click run before the session is
        // awaited.
        shadowOf(Looper.getMainLooper()).idle();

        LanvizaServer.Session session = waitForSession(1);
        // The restarted session asks the server to skip the offer, which is why this start
        // succeeds.
        assertTrue(new JSONObject(session.start.getString("options")).getBoolean("ignore-auto-update"));
        screen.pause().stop();
        waitFor("restart event", () -> hasEvent(session, 20, "reason", 2));
    }

    @Test
    public void acceptedOfferDownloadsTheBuildForTheInstaller() throws Exception {
        updateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(AutoUpdateActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("2.0.16", intent.getStringExtra("newVersion"));
        // Both flags must be set, so each one is masked out of the intent's flags separately.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        AutoUpdateActivity update = Robolectric.buildActivity(AutoUpdateActivity.class, intent).setup().get();
        // The activity finishes once it has started the installer.
        waitFor("installer", () -> update.isFinishing());
        Intent install = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("com.cydebex.spot.provider", install.getData().getAuthority());
        // The installer's URI names a file under updates/ in the external cache. Its bytes must
        // equal the APK the server generates for version 32.
        File apk = new File(app.getExternalCacheDir(), "updates/" + install.getData().getLastPathSegment());
        assertArrayEquals(LanvizaServer.apkBytes("com.cydebex.spot", 32, "2.0.16"), Files.readAllBytes(apk.toPath()));
        LanvizaServer.Session session = waitForSession(1);
        // After the accepted offer a session still starts, and its start request carries options.
        assertTrue(session.start.has("options"));
    }
}
