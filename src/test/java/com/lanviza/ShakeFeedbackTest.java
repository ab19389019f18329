/*
 * Drives the shake-for-feedback flow under Robolectric. A fake accelerometer registered with the
 * SensorManager receives a burst of strong readings, and the tests answer the dialog that appears.
 * With a running session, declining starts nothing and accepting opens ProvideFeedbackActivity,
 * whose submitted text reaches the server together with the session token. Without a session, the
 * dialog only reports that it cannot connect, and no session ever exists on the server.
 */
package com.lanviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.lanviza.activities.ProvideFeedbackActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import stubs.lanviza.LanvizaServer;

public class ShakeFeedbackTest extends SdkTestBase {

    private SensorManager sensors;
    private Sensor accelerometer;
    /**
     * The sensor timestamp in nanoseconds, kept across calls so that every reading is later than
     * all earlier ones, even when one test shakes twice.
     */
    private long sensorTime;

    /**
     * Runs before each test so the SensorManager offers an accelerometer for the SDK to listen to.
     */
    @Before
    public void addAccelerometer() {
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
    }

    /**
     * Sends eight readings 50 ms apart (50,000,000 ns each) with 20 and 4 on the first two axes.
     * It returns the latest dialog, which the caller takes to be the one this shake opened.
     */
    private AlertDialog shake() {
        for (int i = 0; i < 8; i++) {
            sensorTime += 50_000_000L;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{20, 4, 9.8f}).setTimestamp(sensorTime).build());
        }
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper lets the handlers posted by the click, including any activity
        // start, run before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void shakeYesSendsTypedFeedbackWithTheSessionToken() throws Exception {
        ActivityController<ScreenA> a = Robolectric.buildActivity(ScreenA.class).setup();
        LanviZa.begin(a.get(), TOKEN);
        LanvizaServer.Session session = waitForSession(1);

        // A shake during a running session asks whether to send feedback.
        AlertDialog declined = shake();
        assertEquals(ParamKeys.FEEDBACK_DIALOG_MESSAGE, message(declined));
        click(declined, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(declined.isShowing());
        // Declining starts no activity.
        assertNull(shadowOf(a.get()).getNextStartedActivity());

        // A second shake must bring the prompt back, so declining did not switch shaking off.
        AlertDialog prompt = shake();
        click(prompt, DialogInterface.BUTTON_POSITIVE);
        Intent intent = shadowOf(a.get()).getNextStartedActivity();
        assertEquals(ProvideFeedbackActivity.class.getName(), intent.getComponent().getClassName());
        // The feedback screen is built from the very intent the SDK started; the test then types
        // into its edit field and presses its first button.
        ActivityController<ProvideFeedbackActivity> screen = Robolectric.buildActivity(ProvideFeedbackActivity.class, intent).setup();
        ((EditText) screen.get().findViewById(android.R.id.edit)).setText("The map froze on floor 2");
        screen.get().findViewById(android.R.id.button1).performClick();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();

        waitFor("feedback", () -> session.feedback.size() == 1);
        assertEquals("The map froze on floor 2", session.feedback.get(0).getString("text"));
        // The feedback is tied to the token of the session the server issued.
        assertEquals(session.token, session.feedback.get(0).getString("sessionToken"));
    }

    @Test
    public void shakeWithoutSessionSaysItCannotConnect() throws Exception {
        ActivityController<ScreenA> a = Robolectric.buildActivity(ScreenA.class).setup();
        LanviZa.begin(a.get(), "not-a-known-token");
        // The server answers an unknown token with code 107 and creates no session.
        waitFor("start refused", () -> LanviZa.sessionManager.canStartSession());

        AlertDialog dialog = shake();
        assertEquals("Could not connect. Please check your internet connection and restart the app.", message(dialog));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        // Nothing was started on the server by the refused begin or by the dialog.
        assertEquals(0, server.sessions().size());
    }
}
