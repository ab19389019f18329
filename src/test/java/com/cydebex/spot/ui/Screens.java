/*
 * Drives the app's activities under Robolectric the way a user would. device and wifi set the
 * connectivity and battery state the app reads. launcher, launch and start build an activity from
 * an intent and take it through setup, and next opens whichever screen another one started. tap,
 * press, dialog and texts act on settings rows and dialogs. Most actions end by draining the main
 * looper with idle, so posted work has run before the caller asserts. waitFor instead polls a
 * condition under a wall-clock limit, sleeping between looper steps so other threads get time too.
 */
package com.cydebex.spot.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Moves through the app's screens as a user on a device with Wi-Fi would. */
public final class Screens {

    /**
     * Holds only static helpers, so no instances are made.
     */
    private Screens() {
    }

    /** A device as the jobs find it: Wi-Fi connected and the battery's sticky broadcast. */
    public static void device() {
        wifi(true);
        // Because the broadcast is sticky, any later registration for ACTION_BATTERY_CHANGED gets
        // this intent at once, with level 80.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
    }

    public static void wifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, state);
        // When disconnected, there is no active network, and the Wi-Fi entry reports DISCONNECTED,
        // so checks through either API see no connection.
        shadowOf(cm).setActiveNetworkInfo(connected ? info : null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
    }

    /** The manifest's MAIN/LAUNCHER intent, as the launcher sends it. */
    public static Intent launcher() {
        Context app = RuntimeEnvironment.getApplication();
        // The package manager resolves the activity from the manifest, so the test starts whatever
        // screen is marked as the launcher.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    public static Activity launch() throws ClassNotFoundException {
        return start(launcher()).get();
    }

    public static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        // Intents carry only a class name, so the class is loaded by that name; asSubclass throws
        // ClassCastException if it is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup takes the activity through create, start, resume and visible before idle drains
        // what those steps posted.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    /** Opens the screen that the given one started last. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> expected) throws ClassNotFoundException {
        // getNextStartedActivity removes the intent it returns from the recorded ones, so each
        // started screen is opened once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from, intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return (T) start(intent).get();
    }

    /** Taps the preference's row in the settings list. */
    public static void tap(PreferenceActivity settings, String key) {
        Preference preference = settings.findPreference(key);
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Adapter items are the Preference objects themselves, so they are matched by
            // reference, not by key.
            if (list.getAdapter().getItem(i) == preference) {
                // performItemClick needs the row's position, which is why the adapter is searched
                // first.
                shadowOf(list).performItemClick(i);
                idle();
                return;
            }
        }
        throw new AssertionError(key + " is not on the settings screen");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The limit is 15 seconds of real time, not looper time.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Each round advances the looper's clock 20 ms, runs whatever fell due, then sleeps 10
            // ms for real.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /** The texts of a BaseActivity dialog (title, message, buttons), or null while none is up. */
    public static String dialog(Activity activity, int id) {
        idle();
        // The dialog is found by the tag String.valueOf(id), so only dialogs shown under that tag
        // are seen.
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag(String.valueOf(id));
        // Yields null both when there is no fragment and when the fragment has no dialog yet.
        return dialog == null || dialog.getDialog() == null ? null
                : texts(dialog.getDialog().getWindow().getDecorView());
    }

    /** Taps a button of a BaseActivity dialog. */
    public static void press(Activity activity, int id, int button) {
        idle();
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag(String.valueOf(id));
        // button is a view id inside the dialog, not a DialogInterface button constant.
        dialog.getDialog().findViewById(button).performClick();
        idle();
    }

    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // Buttons are TextViews, so their labels count too; a title "T", a message "M" and a
        // button "OK" give "T|M|OK|" in view-tree order.
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
            out.append(((TextView) view).getText()).append('|');
        }
        // Visibility is checked only on the view itself, so children of a hidden group are still
        // walked.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
