/*
 * Keeps app-wide session state in a process singleton: login flag, user name, API key, support
 * email, remember-me flag and server URL. onCreate registers the instance and loads the email and
 * user name from the "LBS_Calibartion_App" preferences and the remember-me flag from the default
 * preferences. Setters change the fields, and some also save them with synchronous commits.
 * LBSConfiguratoriInitializtion sets up log4j file logging and a crash handler that records the
 * crash time in the same preferences.
 */
package com.cydebex.spot;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cydebex.spot.utils.LBSConstants;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;
import java.util.Date;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LBSApplication extends Application {

    private String mUserName;
    /**
     * Set in onCreate, so getInstance returns null if it is called before the Application has been
     * created.
     */
    private static LBSApplication app;
    private boolean isLoggedIn;
    /**
     * Starts true, changes only through setAppActiveFlag and is never saved to preferences.
     */
    private boolean isLBSAppActive = true;
    private String mApiKey;
    /**
     * Holds this address until initSettingsInfo replaces it with the stored "Support_email" value,
     * which falls back to the same address.
     */
    private String mEmail = "support@vendor.example";
    private boolean mRemember_me_flag;

    /**
     * Static, so every caller sees the same URL; setSettingsInfo replaces it and saves it under
     * "Server_Info", while initSettingsInfo only logs it.
     */
    public static String mServerInfo = "https://api.vendor.example/api/v1";

    public void onCreate() {
        Log.e("","onCreate--------------------------------------");
        super.onCreate();
        synchronized (this) {
            app = this;
        }
        initSettingsInfo();
    }

    /**
     * onCreate does not call this, so a caller must. Each call wraps whatever default handler is
     * current at that moment, so calling it twice chains two handlers.
     */
    public void LBSConfiguratoriInitializtion()
    {

        final LogConfigurator mLogConfigurator = new LogConfigurator();

        // Creates an empty log file if none exists; a failure is only printed, and configuration
        // goes on with the same path.
        if(!isFileExists())
        {
            File file = new File(LBSConstants.Parameters.LOGGER_FILE_PATH);

            try {
                file.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        mLogConfigurator.setFileName(LBSConstants.Parameters.LOGGER_FILE_PATH);
        mLogConfigurator.setRootLevel(Level.ALL);
        // Set log level of a specific logger
        mLogConfigurator.setLevel(getString(R.string.app_name), Level.ERROR);
        // Each call replaces the level set before it for the logger named by app_name, so that
        // logger ends at TRACE.
        mLogConfigurator.setLevel(getString(R.string.app_name), Level.INFO);
        mLogConfigurator.setLevel(getString(R.string.app_name), Level.DEBUG);
        mLogConfigurator.setLevel(getString(R.string.app_name), Level.TRACE);
        // Each line holds the date, the level padded to five characters, the last two parts of the
        // logger name, the source line number and the message.
        mLogConfigurator.setFilePattern("%d %-5p [%c{2}]-[%L] %m%n");
        // 5 × 1024 × 1024 = 5,242,880 bytes per log file.
        mLogConfigurator.setMaxFileSize(1024 * 1024 * 5);
        mLogConfigurator.setImmediateFlush(true);
        mLogConfigurator.configure();

        final Logger log = Logger.getLogger(LBSApplication.class);
        // This handler logs and records the crash time, then hands the exception on to the earlier
        // default, which ends the process.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                e.printStackTrace();
                log.error("-----------------------------------------------\r\n");
                log.error("Exception ", e);
                // commit writes synchronously, so the crash time is on disk before the earlier
                // handler takes over.
                SharedPreferences pref = getSharedPreferences("LBS_Calibartion_App",MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("App_Crash_Time", new Date().toString());
                editor.commit();
                // If there is no earlier default handler, this one returns after recording the
                // crash.
                if (previous != null) {
                    previous.uncaughtException(t, e);
                }
            }
        });

    }

    public boolean isLoggedIn() {
        return isLoggedIn;
    }

    /**
     * Held in memory only; nothing here saves the login state.
     */
    public void setLoggedIn(boolean value) {
        isLoggedIn = value;
    }

    public static LBSApplication getInstance() {
        return app;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getApiKey() {
        return mApiKey;
    }

    /**
     * Changes only the field; storeUserInfo is what saves "User_Name".
     */
    public void setUserName(String name) {
        this.mUserName = name;
    }

    private void initSettingsInfo() {
        SharedPreferences pref = getSharedPreferences("LBS_Calibartion_App",MODE_PRIVATE);
        mEmail = pref.getString("Support_email","support@vendor.example");
        mUserName = pref.getString("User_Name","");
        // This reads the default preferences file, while storeSettingsInfo writes "Remember_me" to
        // "LBS_Calibartion_App".
        mRemember_me_flag = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("Remember_me", true);
        Log.e("", "mServerInfo::::::  " + mServerInfo);
    }

    /**
     * Updates the three fields first, then saves all three in one commit through
     * storeSettingsInfo.
     */
    public void setSettingsInfo(String serverInfo,String EmailId,boolean remember_me_flag)
    {
        Log.e("", "serverInfo::::::  " + serverInfo);
        mServerInfo = serverInfo;
        mEmail = EmailId;
        mRemember_me_flag = remember_me_flag;
        storeSettingsInfo(serverInfo, EmailId, remember_me_flag);
    }

    public void setApiKey (String apikey)
    {
        mApiKey = apikey;
        storeApiKey(apikey);
    }

    private void storeApiKey(String apiKey) {
        SharedPreferences pref = getSharedPreferences("LBS_Calibartion_App",MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("api_key", apiKey);
        editor.commit();
    }

    /**
     * Writes an empty "api_key" but leaves mApiKey unchanged, so getApiKey returns the old key
     * until setApiKey is called.
     */
    public void clearApiKey()
    {

        SharedPreferences pref = getSharedPreferences("LBS_Calibartion_App", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("api_key", "");
        editor.commit();

    }
    /**
     * Saves "User_Name" without touching mUserName; call setUserName as well to keep memory and
     * storage in step.
     */
    public void storeUserInfo(String user_name)
    {
        SharedPreferences pref = getSharedPreferences("LBS_Calibartion_App",MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("User_Name", user_name);
        editor.commit();
    }

    private void storeSettingsInfo(String serverInfo,String EmailId,boolean mRemember_me)
    {
        SharedPreferences pref = getSharedPreferences("LBS_Calibartion_App",MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("Server_Info", serverInfo);
        editor.putString("Support_email",EmailId);
        editor.putBoolean("Remember_me", mRemember_me);
        editor.commit();
    }

    public void setAppActiveFlag(boolean bActive)
    {
        isLBSAppActive = bActive;
    }

    public boolean getAppActiveFlag()
    {
        return isLBSAppActive;
    }

    public String getSupportMail()
    {
        return mEmail;
    }

    public boolean getRememberMeFlag()
    {
        return mRemember_me_flag;
    }

    public void setRememberMeFlag(boolean flag)
    {
        // Changes only the in-memory flag; Settings' "Remember_me" preference stores it.
        mRemember_me_flag = flag;
    }

    public boolean isFileExists()
    {
        return new File(LBSConstants.Parameters.LOGGER_FILE_PATH).exists();
    }
}
