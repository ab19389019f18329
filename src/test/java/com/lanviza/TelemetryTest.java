/*
 * Checks that the options the server grants decide which telemetry the SDK samples, and that a
 * view marked secure is blacked out in screenshots. The single test grants a set of options and
 * lets the SDK sample for more than a second. It then backgrounds the app and checks that the
 * awaited event types are present and the ungranted ones are absent. Finally it reads the pixels
 * of the last screenshot.
 */
package com.lanviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;
import android.os.BatteryManager;
import android.util.Base64;
import android.view.View;
import android.widget.FrameLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import stubs.lanviza.LanvizaServer;

public class TelemetryTest extends SdkTestBase {

    @Test
    public void grantedOptionsDecideWhatIsSampled() throws Exception {
        serveWith("options", "logs,processes,view-scanner,screenshots,battery");
        ActivityController<ScreenA> a = Robolectric.buildActivity(ScreenA.class).setup();
        FrameLayout content = new FrameLayout(a.get());
        View secret = new View(a.get());
        content.addView(secret, new FrameLayout.LayoutParams(100, 50));
        a.get().setContentView(content);
        // The view is marked before the session starts.
        LanviZa.sessionManager.hideSecureView(secret);
        LanviZa.begin(a.get(), TOKEN);
        LanvizaServer.Session session = waitForSession(1);

        // A sticky battery broadcast with level 40 of a scale of 100 must come back as an event
        // whose level is 40.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Sampling runs for about 1.5 s of wall time before the app is backgrounded.
        long sampled = System.currentTimeMillis() + 1500;
        waitFor("a second of samples", () -> System.currentTimeMillis() > sampled);
        a.pause().stop();
        waitFor("samples", () -> hasEvent(session, 3, null, null) && hasEvent(session, 12, null, null)
                && hasEvent(session, 13, null, null) && hasEvent(session, 7, "level", 40)
                && hasEvent(session, 16, "type", 3));
        // None of these types may appear at all, because their options were not granted.
        for (int type : new int[]{1, 2, 4, 6}) {
            assertFalse("not granted: " + type, hasEvent(session, type, null, null));
        }

        // The data of the last type-13 event is kept; its image field holds a Base64 PNG.
        JSONObject shot = null;
        for (JSONObject event : session.events) {
            if (event.getInt("type") == 13) {
                shot = event.getJSONObject("data");
            }
        }
        byte[] png = Base64.decode(shot.getString("image"), Base64.DEFAULT);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        int[] at = new int[2];
        secret.getLocationInWindow(at);
        // The centre of the 100 by 50 secret view, at (50, 25) from its window location, must be
        // opaque black. A point at (150, 100), outside the view, must not be.
        assertEquals(0xFF000000, image.getRGB(at[0] + 50, at[1] + 25));
        assertNotEquals(0xFF000000, image.getRGB(at[0] + 150, at[1] + 100));
    }
}
