/*
 * Runs the launch path once under Robolectric and dumps the visible views as indented text, then
 * dumps a dialog too if one is up. print walks the view tree depth-first, adding two spaces per
 * level, so the nesting of the output follows the view hierarchy.
 */
package com.cydebex.spot;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydebex.spot.ui.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in its host: the REST server stand-in, a device with Wi-Fi, Settings pointing at
 * the stand-in, then the launcher's activity. Prints what the screen and any dialog show, and stops.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Started first, so the server address is already in the preferences before any activity
        // is created.
        StandInServer standIn = StandInServer.start();
        Screens.device();
        Activity screen = Screens.launch();
        System.out.println("== " + screen.getClass().getSimpleName() + " (server " + standIn.server.root() + ")");
        print(screen.getWindow().getDecorView(), "");
        // Only the most recent dialog is looked at, and isShowing skips one that was already
        // dismissed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView(), "");
        }
        standIn.stop();
    }

    private static void print(View view, String indent) {
        // A hidden or gone view returns here, so none of its children are printed either.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field falls back to its hint; when both are absent, nothing is printed for
            // it.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
            }
        } else if (view.getId() > 0 && !(view instanceof ViewGroup)) {
            // Views without text are listed only when they are leaves with an assigned id, named
            // by their resource entry. Containers are only descended into.
            System.out.println(indent + view.getClass().getSimpleName() + " " + view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
