package com.cydebex.spot.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.cydebex.spot.LBSApplication;
import com.cydebex.spot.R;
import com.cydebex.spot.StandInServer;
import com.cydebex.spot.utils.LBSConstants;
import com.cydebex.spot.utils.MpermissionManager;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    private StandInServer standIn;
    private Thread.UncaughtExceptionHandler jvmHandler;

    @Before
    public void setUp() throws Exception {
        jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
        standIn = StandInServer.start();
        Screens.device();
    }

    @After
    public void tearDown() {
        standIn.stop();
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
    }

    /** Types the credentials, taps Log In and waits for the next screen or a dialog. */
    static String logIn(LoginActivity login, String email, String password) throws InterruptedException {
        ((EditText) login.findViewById(R.id.userNameEV)).setText(email);
        ((EditText) login.findViewById(R.id.passwordEV)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        Screens.waitFor("login answer", () -> login.isFinishing()
                || Screens.dialog(login, BaseActivity.ERROR_DIALOG) != null);
        String dialog = Screens.dialog(login, BaseActivity.ERROR_DIALOG);
        if (dialog != null) {
            Screens.press(login, BaseActivity.ERROR_DIALOG, R.id.ok_btn);
        }
        return dialog;
    }

    private static void assertFormUsable(LoginActivity login) {
        assertTrue(login.findViewById(R.id.userNameEV).isEnabled());
        assertTrue(login.findViewById(R.id.passwordEV).isEnabled());
        assertTrue(login.findViewById(R.id.settngs_btn).isEnabled());
        assertFalse(login.isFinishing());
    }

    @Test
    public void launcherOpensLoginAndStorageNeedsNoPromptForTheLogFileAndCrashTime() throws Exception {
        Throwable[] handedOn = {null};
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
        Activity launched = Screens.launch();
        assertTrue(launched instanceof LoginActivity);
        // API 35 never grants external storage: the job goes on without asking
        assertNull(shadowOf(launched).getLastRequestedPermission());
        assertTrue(new File(LBSConstants.Parameters.LOGGER_FILE_PATH).exists());

        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("boom"));
        assertFalse(launched.getSharedPreferences("LBS_Calibartion_App", 0)
                .getString("App_Crash_Time", "").isEmpty());
        assertEquals("boom", handedOn[0].getMessage());
    }

    @Test
    public void validUserReachesTheVenueList() throws Exception {
        LoginActivity login = (LoginActivity) Screens.launch();
        assertNull(logIn(login, StandInServer.EMAIL, StandInServer.PASSWORD));
        assertTrue(LoginActivity.isLogin);
        assertTrue(LBSApplication.getInstance().isLoggedIn());
        Screens.next(login, VenueListActivity.class);
    }

    @Test
    public void eachRefusalGivesItsMessageAndKeepsTheForm() throws Exception {
        LoginActivity login = (LoginActivity) Screens.launch();
        EditText email = login.findViewById(R.id.userNameEV);
        EditText password = login.findViewById(R.id.passwordEV);

        email.getText().append("ann smith/@spot");
        assertEquals("annsmith@spot", email.getText().toString());
        password.setText("short");
        login.findViewById(R.id.login_btn).performClick();
        assertEquals(login.getString(R.string.invalid_user_id), email.getError());
        assertEquals(login.getString(R.string.invalid_pwd), password.getError());

        assertTrue(logIn(login, StandInServer.EMAIL, "wrong-password").contains("Please check the login credentials"));
        assertFormUsable(login);

        assertTrue(logIn(login, "visitor@spot.example", "visitor2024")
                .contains(login.getString(R.string.unauthorized_account_msg)));
        assertFormUsable(login);

        Screens.wifi(false);
        assertTrue(logIn(login, StandInServer.EMAIL, StandInServer.PASSWORD)
                .contains(login.getString(R.string.error_wifi)));
        assertFormUsable(login);
        assertTrue(login.findViewById(R.id.login_btn).isEnabled());
    }

    @Test
    public void rememberMeShowsTheLastUserOnlyWhileOnAlsoAfterARestart() throws Exception {
        LoginActivity login = (LoginActivity) Screens.launch();
        logIn(login, StandInServer.EMAIL, StandInServer.PASSWORD);
        VenueListActivity venues = Screens.next(login, VenueListActivity.class);
        shadowOf(venues).clickMenuItem(R.id.logout);
        login = Screens.next(venues, LoginActivity.class);
        assertEquals(StandInServer.EMAIL, ((TextView) login.findViewById(R.id.userNameEV)).getText().toString());
        assertEquals(StandInServer.EMAIL, restart().getText().toString());

        login.findViewById(R.id.settngs_btn).performClick();
        SettingsActivity settings = Screens.next(login, SettingsActivity.class);
        Screens.tap(settings, "Remember_me");
        assertEquals("", ((TextView) Screens.launch().findViewById(R.id.userNameEV)).getText().toString());
        assertEquals("", restart().getText().toString());
    }

    /** A new process: a new Application over the same stored preferences, then the launcher. */
    private static TextView restart() throws Exception {
        LBSApplication restarted = new LBSApplication();
        shadowOf(restarted).callAttach(RuntimeEnvironment.getApplication().getBaseContext());
        restarted.onCreate();
        RuntimeEnvironment.application = restarted;
        return Screens.launch().findViewById(R.id.userNameEV);
    }

    /** The user answers Android's permission dialog, which hands the answer back to the screen. */
    static void answer(Activity screen, String permission, int result) {
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(permission, asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        }
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
    }

    @Test
    public void permissionAnswersFollowTheUsersChoice() throws Exception {
        LoginActivity login = (LoginActivity) Screens.launch();
        String phone = Manifest.permission.READ_PHONE_STATE;
        StringBuilder answers = new StringBuilder();
        MpermissionManager.PermissionCallback callback = new MpermissionManager.PermissionCallback() {
            public void permissionAllowed() {
                answers.append("allowed ");
            }

            public void permissionDenied() {
                answers.append("denied ");
            }

            public void permissionDeniedWithNeverAskAgain() {
                answers.append("never ");
                MpermissionManager.getInstance().showSnakBarPermissionAlert("Please enable Phone permission.");
            }
        };
        MpermissionManager.PermissionType[] types = {MpermissionManager.PermissionType.PHONE_STATE};

        MpermissionManager.getInstance().checkPermission(login, types, callback);
        shadowOf(login.getPackageManager()).setShouldShowRequestPermissionRationale(phone, true);
        answer(login, phone, PackageManager.PERMISSION_DENIED);

        MpermissionManager.getInstance().checkPermission(login, types, callback);
        shadowOf(login.getPackageManager()).setShouldShowRequestPermissionRationale(phone, false);
        answer(login, phone, PackageManager.PERMISSION_DENIED);
        assertEquals("Please enable Phone permission.", ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(R.id.custom_tost_text)).getText().toString());

        MpermissionManager.getInstance().checkPermission(login, types, callback);
        answer(login, phone, PackageManager.PERMISSION_GRANTED);
        MpermissionManager.getInstance().checkPermission(login, types, callback);
        assertNull(shadowOf(login).getNextStartedActivityForResult());
        assertEquals("denied never allowed allowed ", answers.toString());
    }

    @Test
    public void forgotPasswordOpensTheBrowser() throws Exception {
        LoginActivity login = (LoginActivity) Screens.launch();
        TextView link = login.findViewById(R.id.login_prob);
        URLSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.getText().length(), URLSpan.class);
        spans[0].onClick(link);
        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getData().toString().endsWith("/accounts/forgot_password"));
    }
}
