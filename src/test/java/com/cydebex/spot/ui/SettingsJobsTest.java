/*
 * Exercises the Settings screen reached from Login's settings button. It covers choosing a server,
 * entering a custom server and a MAC override, leaving with back, and the contact, legal and about
 * entries. setUp starts a StandInServer, prepares the device, launches the app and opens Settings,
 * and tearDown stops that server after every test. Several tests then log in through
 * LoginJobsTest.logIn and read LBSApplication.mServerInfo to see which API root login used.
 * logIn's result is null when the login went through and non-null when it reported an error.
 */
package com.cydebex.spot.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cydebex.spot.LBSApplication;
import com.cydebex.spot.R;
import com.cydebex.spot.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    private StandInServer standIn;
    private LoginActivity login;
    private SettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        standIn = StandInServer.start();
        // device runs before launch so the first screen already finds Wi-Fi connected and a
        // battery level.
        Screens.device();
        login = (LoginActivity) Screens.launch();
        login.findViewById(R.id.settngs_btn).performClick();
        settings = Screens.next(login, SettingsActivity.class);
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /** Taps a row of the server list dialog, whose radio button marks the stored choice. */
    private void chooseServer(String name) {
        Screens.tap(settings, "server");
        ListPreference server = (ListPreference) settings.findPreference("server");
        ListView rows = server.getDialog().findViewById(R.id.serverPreferenceList);
        // Rows are found by entry index through getChildAt, which counts only laid-out children,
        // so this holds while every row is on screen.
        View chosen = rows.getChildAt(server.findIndexOfValue(server.getValue()));
        assertTrue(((RadioButton) chosen.findViewById(R.id.radioButton)).isChecked());
        // name is an entry value, and the summary later shows that same value.
        rows.getChildAt(server.findIndexOfValue(name)).performClick();
        Screens.idle();
        // A dialog that is gone and one that is merely hidden both count as closed.
        assertFalse(server.getDialog() != null && server.getDialog().isShowing());
    }

    private void enter(String key, String text) {
        Screens.tap(settings, key);
        EditTextPreference preference = (EditTextPreference) settings.findPreference(key);
        preference.getEditText().setText(text);
        ((AlertDialog) preference.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
    }

    /** Back from Settings: null when the screen closed, else the toast that kept it open. */
    private String back() {
        // Reset so that getLatestToast can only return a toast raised by this back press.
        ShadowToast.reset();
        settings.onBackPressed();
        return settings.isFinishing() ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.custom_tost_text)).getText().toString();
    }

    @Test
    public void eachServerChoiceIsTheHostThatLoginAsks() throws Exception {
        String[][] choices = {{"US", "https://us.spotserver.example/api/v1"},
                {"Singapore", "https://sg.spotserver.example/api/v1"},
                {"Europe", "https://eu.spotserver.example/api/v1"}};
        for (String[] choice : choices) {
            chooseServer(choice[0]);
            assertEquals(choice[0], settings.findPreference("server").getSummary());
            // The CustomServer row is absent unless Custom Server is the stored choice.
            assertNull(settings.findPreference("CustomServer"));
            assertNull(back());
            // the real hosts don't resolve here: login asks them and reports a network error
            assertNotNull(LoginJobsTest.logIn(login, StandInServer.EMAIL, StandInServer.PASSWORD));
            assertEquals(choice[1], LBSApplication.mServerInfo);
            // The successful back closed Settings, so it is reopened from Login for the next
            // choice.
            login.findViewById(R.id.settngs_btn).performClick();
            settings = Screens.next(login, SettingsActivity.class);
        }
    }

    @Test
    public void customServerIsRequiredBeforeLeavingAndLoginUsesIt() throws Exception {
        // In a fresh setup the CustomServer row is present and the mail body ends with Custom
        // Server, so that is the starting choice; leaving with it empty is refused with a toast.
        enter("CustomServer", "");
        assertEquals("Please enter custom server", back());
        chooseServer("US");
        assertNull(settings.findPreference("CustomServer"));
        chooseServer("Custom Server");
        assertEquals("", settings.findPreference("CustomServer").getSummary());
        enter("CustomServer", standIn.server.root());
        assertEquals(standIn.server.root(), settings.findPreference("CustomServer").getSummary());
        assertNull(back());
        assertNull(LoginJobsTest.logIn(login, StandInServer.EMAIL, StandInServer.PASSWORD));
        // Login appends the API path to the entered root: a root R gives R + "/api/v1".
        assertEquals(standIn.server.root() + "/api/v1", LBSApplication.mServerInfo);
    }

    @Test
    public void macOverrideMustBeAValidAddress() {
        chooseServer("US");
        enter("MAC_Address", "A0:B1:C2");
        // The summary takes even an invalid address; the check happens only on back, where three
        // groups are refused and six are accepted.
        assertEquals("A0:B1:C2", settings.findPreference("MAC_Address").getSummary());
        assertEquals("Please enter valid mac address", back());
        enter("MAC_Address", "A0:B1:C2:D3:E4:F5");
        assertNull(back());
    }

    @Test
    public void contactNoticesAndAbout() throws Exception {
        Screens.tap(settings, "emailcontact");
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        // emailcontact starts a chooser, and the mail intent itself is wrapped in its
        // EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("support@spotserver.example", mail.getData().getSchemeSpecificPart());
        // Nothing was chosen in this test, so the body names the starting choice.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("Cloud:Custom Server"));

        Screens.tap(settings, "legal");
        assertTrue(Screens.texts(Screens.next(settings, ActivityOpenSource.class).getWindow().getDecorView())
                .contains("open source components"));
        Screens.tap(settings, "about");
        AboutActivity about = Screens.next(settings, AboutActivity.class);
        assertEquals("2.0.15.3", ((TextView) about.findViewById(R.id.build_number)).getText().toString());
        // Tapping this image on About also opens the open-source screen, as next asserts.
        about.findViewById(R.id.imageView1).performClick();
        Screens.next(about, ActivityOpenSource.class);
    }
}
