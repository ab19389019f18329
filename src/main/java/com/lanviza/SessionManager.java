/*
 * Runs one recording session at a time for the host app: begin checks the INTERNET permission,
 * hooks activity lifecycle callbacks and calls startSession, which builds a fresh event queue and
 * device helpers and posts a start-session request. On an "ok" reply, onServerResponse starts the
 * SessionRecorder, applies the server options, points the queue at the returned endpoint and calls
 * installHooks, which schedules the collectors, heartbeat, screenshot and limit tasks on the
 * recorder's timer. Lifecycle callbacks move the manager between foreground and background, pause
 * or resume collection, and end the session once a background timer expires. The canStartSession
 * flag allows only one start request in flight; responseCallback.onDone clears it. Most members
 * share eventQueue, sessionState and sessionOptions, which a new session or a server reply
 * replaces.
 */
package com.lanviza;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.lanviza.collectors.AppStateCollector;
import com.lanviza.collectors.AppTags;
import com.lanviza.collectors.CellularCollector;
import com.lanviza.collectors.CollectorScheduler;
import com.lanviza.collectors.LocationCollector;
import com.lanviza.collectors.MemoryCollector;
import com.lanviza.collectors.NetworkCollector;
import com.lanviza.collectors.PhoneStateCollector;
import com.lanviza.collectors.ProcessCollector;
import com.lanviza.collectors.SystemStateCollector;
import com.lanviza.collectors.ViewScanner;
import com.lanviza.collectors.WifiCollector;
import com.lanviza.crashes.CrashHandler;
import com.lanviza.crashes.CrashListener;
import com.lanviza.crashes.CrashReporter;
import com.lanviza.events.LogEvent;
import com.lanviza.events.RestartEvent;
import com.lanviza.events.SessionLimitEvent;
import com.lanviza.http.JsonPayload;
import com.lanviza.http.ResponseCallback;
import com.lanviza.lifecycle.LifecycleListener;
import com.lanviza.lifecycle.LifecycleTracker;
import com.lanviza.lifecycle.SessionDelegate;
import com.lanviza.logs.LogFileReader;
import com.lanviza.logs.LogLineListener;
import com.lanviza.logs.LogReader;
import com.lanviza.logs.LogcatReader;
import com.lanviza.network.ApiClient;
import com.lanviza.network.ApiClientFactory;
import com.lanviza.network.DeviceUtils;
import com.lanviza.options.OptionsParser;
import com.lanviza.options.SessionOptions;
import com.lanviza.queue.EventQueue;
import com.lanviza.screenshots.ScreenshotTask;
import com.lanviza.utils.CollectorControl;
import com.lanviza.utils.ContextUtils;
import com.lanviza.utils.ProcessUtils;
import com.lanviza.utils.StackTraceUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the process crash listener: startSession registers it with CrashHandler, and
 * onUncaughtException picks how a crash is sent.
 */
public class SessionManager implements CrashListener {

    static final int STATE_INITIAL = 0;
    static final int STATE_STARTED = 1;
    static final int STATE_PAUSED = 2;
    static final int STATE_STOPPED = 3;
    static final int STATE_BACKGROUND = 4;
    /**
     * Package-visible so other code can log under it; lines with this tag are dropped by the log
     * listener and never become events.
     */
    static final String DISCARD_TEST_TAG = "TS_DISCARD_TEST";
    /**
     * Log lines with this tag are not reported; their message is parsed as an integer view id that
     * screenshots must hide.
     */
    private static final String SECURE_VIEW_ID_KEY = "lanviza-secure-viewid";
    private static final String CHECKPOINT_KEY = "lanviza-checkpoint";
    /*
     * Log tags that are not reported from the captured logs
     */
    private static final String LIBC_NAME = "libc";
    private static final String DALVIK_NAME = "dalvikvm";
    private static final String MEMMALLOC_NAME = "memmalloc";
    private static final String NATIVE_CRYPTO_NAME = "NativeCrypto";
    /**
     * Initial value of serverUrl; setServerUrl replaces it and rebuilds the client.
     */
    private static final String API_BASE_URL = "https://api.lanviza.com/services/";
    private String appToken;
    /**
     * Used for every client apiFactory builds, passed to SessionStore and shown in the offline log
     * message.
     */
    private String serverUrl = API_BASE_URL;
    private ApiClientFactory apiFactory;
    /**
     * Field initializers run in textual order, so serverUrl already holds the base URL here; the
     * same expression also sets apiFactory as a side effect.
     */
    ApiClient apiClient = (apiFactory = new ApiClientFactory()).create(serverUrl);
    /**
     * startSession replaces this queue with a new one, so each session gets its own queue;
     * endSession stops the old one.
     */
    EventQueue eventQueue = new EventQueue();
    private Context appContext;
    private LifecycleTracker lifecycleTracker;
    /**
     * Null when logs are disabled, before hooks are installed and after endSession closes it;
     * onReaderFailed may swap it for a logcat reader.
     */
    LogReader logReader;
    private TimerTask backgroundTimerTask;
    private Timer backgroundTimer;
    /**
     * Maps each Context to the battery receiver registered on it, so a context is registered at
     * most once and the same receiver object can be unregistered later; weak keys let a context be
     * collected once nothing else holds it.
     */
    private WeakHashMap batteryReceivers = new WeakHashMap();
    /**
     * Null until the first "ok" reply; while null, readStoredOptions and readTesterId fall back to
     * shared preferences.
     */
    SessionStore sessionConfig;
    private LocationCollector locationCollector;
    private CrashReporter crashReporter;
    private CollectorScheduler collectors;
    /**
     * A result from the update checker restarts the session only when none is alive, passing the
     * result code on to the RestartEvent.
     */
    private UpdateChecker updateChecker = new UpdateChecker(new UpdateChecker.UpdateListener() {
        @Override
        public void onUpdateResult(int what) {
            if (!sessionDelegate.isSessionAlive()) {
                restartSession(what);
            }
        }
    });
    /**
     * Raw list of SessionStartListener; addSessionStartListener keeps it free of duplicates, and
     * every listener is told after each successful start.
     */
    private List sessionStartListeners = new ArrayList();
    private ScreenshotTask screenshotTask;
    private SystemStateCollector systemStateCollector;
    /**
     * endSession replaces this with an empty recorder, whose null token makes isSessionAlive false
     * until the next successful start.
     */
    private SessionRecorder sessionState = new SessionRecorder();
    /**
     * Null until the first setScreenName; compared against new names so repeats send no event.
     */
    private String screenName = null;
    /**
     * Set when a start request is built; used for the session limit, feedback timestamps and crash
     * timestamps, and reused unchanged by restartSession.
     */
    private long sessionStartTime;
    private String sessionUrl; // last alive session url
    private SessionOptions sessionOptions;  // options received from the server or stored locally
    /**
     * resumeSessionIfNeeded does nothing while either inBackground or paused is set, so the app
     * must be in the foreground and not paused for collection to resume.
     */
    private boolean inBackground = false;
    private boolean paused = false;
    /**
     * False while a start or restart request is in flight; apart from its initial value, only
     * responseCallback.onDone sets it back to true.
     */
    private boolean canStartSession = true;
    private ShakeFeedbackManager feedbackWidget;
    private FeedbackOptions feedbackOptions;
    private DeviceManagers deviceManagers;
    /**
     * Shared by startSession and restartSession. A failed request sends state event 1 and switches
     * the queue to offline mode so events are kept rather than sent.
     */
    private ResponseCallback responseCallback = new ResponseCallback() {
        @Override
        public void onSuccess(String response) {
            onServerResponse(response);
        }

        @Override
        public void onFailure(Throwable ex, String response) {
            logDebug("Could not connect to server endpoint " + serverUrl + ", setting event queue to offline mode");
            sendStateEvent(1); // offline mode
            eventQueue.setOffline();
        }

        @Override
        public void onDone() {
            canStartSession = true;
        }
    };
    /**
     * Set once, by setCorrelationId or identify, whichever runs first; later calls are ignored.
     */
    private String correlationId = null;
    /**
     * Replaced with its filtered copy by startSession and sendUserData, so only String keys with
     * String or Integer values survive.
     */
    private Map identityData = null;
    /**
     * Each battery broadcast becomes a session event of type 7 carrying the map the receiver
     * built.
     */
    private BatteryReceiver.Listener batteryListener = new BatteryReceiver.Listener() {
        @Override
        public void onBatteryChanged(Map data) {
            SessionEvent event = new SessionEvent(7, data);
            eventQueue.add(event);
        }
    };
    /**
     * Null means every log line that passes the tag checks is reported.
     */
    private LanviZa.LogEventFilter logEventFilter = null;
    /**
     * Its tags are joined with commas into every request built by buildBaseParams.
     */
    private final AppTags appTags = new AppTags();
    /**
     * Three minutes (180,000 ms); it is used only until a start-session response carries
     * backgroundTimeUntilStopSession, which then overwrites it.
     */
    public int backgroundTimeoutMs = 1000 * 60 * 3;  // default value, replaced by the server's backgroundTimeUntilStopSession
    /**
     * Hands live manager state to collaborators such as the feedback widget, view scanner and
     * screenshot task; each getter reads the current field, so callers see replacements made after
     * they were given the delegate.
     */
    private final SessionDelegate sessionDelegate = new SessionDelegate() {

        @Override
        public boolean isCrashHandlerActive() {
            return CrashHandler.isActive();
        }

        @Override
        public SessionStore getSessionStore() {
            return sessionConfig;
        }

        @Override
        public SessionRecorder getSessionRecorder() {
            return sessionState;
        }

        @Override
        public String getFilesDirPath() {
            File fileDir = appContext.getFilesDir();
            // getFilesDir can return null; callers then receive a null path.
            return fileDir == null ? null : fileDir.getAbsolutePath();
        }

        @Override
        public JSONObject getDeviceInfo() {
            return buildDeviceInfo();
        }

        @Override
        public boolean isSessionAlive() {
            // A recorder with no token has never received an "ok" reply, or was replaced by
            // endSession.
            if (sessionState.getSessionToken() == null) {
                return false;
            }

            // A limit of -1 means the session never times out.
            if (sessionOptions.getSessionLimit() == -1)
                return true;

            // Compared in milliseconds: with a limit of 600000 and a start 600001 ms ago, the
            // session counts as no longer alive.
            long timeSinceLastStart = System.currentTimeMillis() - sessionStartTime;

            return timeSinceLastStart <= sessionOptions.getSessionLimit();
        }

        @Override
        public long getSessionStartTime() {
            return sessionStartTime;
        }

        @Override
        public String getSessionUrl() {
            // Reads the current recorder, so after endSession swaps in a new one this returns what
            // the fresh recorder holds; that is why endSession copies the URL into sessionUrl
            // first.
            return getSessionRecorder().getSessionUrl();
        }

        @Override
        public String getCorrelationId() {
            return correlationId;
        }

        @Override
        public String getEmail() {
            // Null when identify was never called, or was called without identity data.
            return identityData == null ? null : (String) identityData.get("email");
        }

        @Override
        public String getScreenName() {
            return screenName;
        }

        @Override
        public String getServerUrl() {
            return serverUrl;
        }

    };
    /**
     * Receives each parsed log line from the active reader and turns the ones that pass the checks
     * into LogEvents on the current queue.
     */
    private final LogLineListener logLineListener = new LogLineListener() {
        @Override
        public void onLogLine(String level, String tag, String message) {
            try {
                if (SECURE_VIEW_ID_KEY.equals(tag)) {
                    // A non-numeric message throws NumberFormatException here, which the catch
                    // below swallows, so the line is simply dropped.
                    Integer secureViewId = Integer.valueOf(message);
                    ScreenshotTask.addSecureViewId(secureViewId);
                    return;
                }
                // filter out 3rd party libraries
                if (tag.equals(DALVIK_NAME) ||
                        tag.equals(LIBC_NAME) ||
                        tag.equals(MEMMALLOC_NAME) ||
                        tag.equals(NATIVE_CRYPTO_NAME) ||
                        tag.equals(DISCARD_TEST_TAG)) {
                    return;
                }
                // Copied to a local so a concurrent setLogEventFilter(null) between the null check
                // and the call cannot cause a NullPointerException.
                LanviZa.LogEventFilter filter = logEventFilter;
                if (filter != null) {
                    boolean shouldAccept = filter.accept(level, tag, message);
                    if (!shouldAccept) return;
                }
                // The event goes to whatever queue is current when the line arrives, so lines read
                // after a new session starts land in the new queue.
                LogEvent event = new LogEvent(level, tag, message);
                eventQueue.add(event);
            } catch (Throwable ignored) {
            }
        }

        @Override
        public void onReaderFailed() {
            // A failed file reader is replaced by a logcat reader feeding this same listener; if
            // the logcat reader fails too, state event 3 is queued and flushed at once so it is
            // not lost.
            if (logReader instanceof LogFileReader) {
                if (sessionState == null) {
                    logDebug("Don't start LogcatReader, there is no session!");
                    return;
                }
                logDebug("LogFileReader fail, start LogcatReader");
                // this is the listener itself, so the new reader reports lines through the same
                // filtering path.
                logReader = new LogcatReader(this);
                logReader.start();
                logDebug("Started a new log reader " + logReader);
            } else {
                sendStateEvent(3); // logcat is not readable
                eventQueue.flush();
            }
        }
    };
    /**
     * Lifecycle hooks wired to LifecycleTracker in begin; they drive background timing, battery
     * receivers, dialogs and screen names.
     */
    LifecycleListener lifecycleCallbacks = new LifecycleListener() {
        @Override
        public void onBackground() {
            // The state event is flushed before enterBackground pauses collection, so the server
            // hears about the switch straight away.
            sendStateEvent(4); // background mode
            eventQueue.flush();
            enterBackground();
            logDebug("backgroundTimer started " + backgroundTimeoutMs + " (ms)");
            // A new timer is made on each background entry; onForeground cancels it, so at most
            // one is pending. With the default 180000 ms, returning after two minutes keeps the
            // session, while returning after four finds it ended and leaveBackground starts a new
            // one.
            backgroundTimer = new Timer("lanviza-background-timer");
            backgroundTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // State event 17 is sent only when a session is still alive; endSession runs
                    // either way.
                    if (sessionDelegate.isSessionAlive()) {
                        sendStateEvent(17);
                    }
                    endSession();
                    // in any case, we cancel the timer
                    if (backgroundTimer != null) {
                        backgroundTimer.cancel();
                    }
                }
            };
            backgroundTimer.schedule(backgroundTimerTask, backgroundTimeoutMs);
        }

        @Override
        public void onForeground(Context context) {
            // The timer is stopped before leaveBackground so it cannot end a session that
            // resumeSessionIfNeeded has just kept or restarted.
            stopBackgroundTimer();
            leaveBackground();
            if (eventQueue != null) {
                sendStateEvent(5); // foreground mode
            }
        }

        private void stopBackgroundTimer() {
            // Cancelling both stops a pending run; nulling the timer lets the next onBackground
            // create a fresh one.
            if (backgroundTimerTask != null) {
                backgroundTimerTask.cancel();
            }
            if (backgroundTimer != null) {
                backgroundTimer.cancel();
                backgroundTimer = null;
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Battery receivers live on the visible activity: removed here on pause and registered
            // again in onActivityResumed.
            unregisterBatteryReceiver(activity);
            if (feedbackWidget != null) {
                feedbackWidget.dismissDialog();
            }
            // Dialogs are dismissed on pause and shown again on resume so they attach to the
            // activity that is now visible.
            if (updateChecker.hasUpdate()) {
                updateChecker.dismissDialog();
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            registerBatteryReceiver(activity);
            if (feedbackWidget != null) {
                feedbackWidget.reshowDialog();
            }
            if (updateChecker.hasUpdate()) {
                logDebug("Recreating NewVersionDialog onActivityResumed");
                updateChecker.showUpdateDialog(activity);
            }
        }

        @Override
        public void onScreenNameChanged(String name) {
            setScreenName(name);
        }
    };

    SessionManager() {
    }

    /**
     * True only for a non-null activity whose simple class name is exactly AutoUpdateActivity;
     * resumeSessionIfNeeded uses it to avoid starting a session while that screen is up.
     */
    private boolean isAutoUpdateActivity(Activity activity) {
        return activity != null && activity.getClass().getSimpleName().contentEquals("AutoUpdateActivity");
    }

    /**
     * The view is handed to the screenshot task's list of views to hide.
     */
    void hideSecureView(View view) {
        ScreenshotTask.addSecureView(view);
    }

    /**
     * Registers a secure view id.
     */
    static void registerSecureViewId(Integer id) {
        ScreenshotTask.addSecureViewId(id);
    }

    public void setLogEventFilter(LanviZa.LogEventFilter logEventFilter) {
        this.logEventFilter = logEventFilter;
    }

    /**
     * Queues event 18 only when the name changes: setting "A", "A", "B" in turn sends two events.
     * A null current name always sends, and the new name may itself be null.
     */
    public void setScreenName(String screenName) {
        final String originalScreenName = this.screenName;
        if (originalScreenName == null || !originalScreenName.equals(screenName)) {
            this.screenName = screenName;
            Map data = new HashMap(2);
            data.put("name", screenName);
            SessionEvent event = new SessionEvent(18, data);
            eventQueue.add(event);
        }
    }

    /**
     * Only requests made after this call use the new client; the factory is also passed to the
     * recorder on the next "ok" reply.
     */
    public void setApiFactory(ApiClientFactory apiFactory) {
        this.apiFactory = apiFactory;
        apiClient = apiFactory.create(serverUrl);
    }

    /**
     * Builds the common request fields. It reads deviceManagers, so it needs startSession to have
     * run first.
     */
    private JsonPayload buildBaseParams() {
        JsonPayload params = new JsonPayload();
        params.put(ParamKeys.APP_TOKEN, appToken);
        params.put(ParamKeys.SDK_VERSION, "20170202-251d591-1.4.8");
        params.put(ParamKeys.SDK_PLATFORM, String.valueOf(2));
        params.put("platform", "0");
        params.put("bundleVersion", String.valueOf(ContextUtils.getVersionCode(appContext)));
        params.put("bundleShortVersion", ContextUtils.getVersionName(appContext));
        params.put("bundleDisplayName", ContextUtils.getAppName(deviceManagers.activityManager, deviceManagers.packageManager));
        String bundleId = ContextUtils.getBundleIdentifier(appContext);
        // A missing bundle identifier is sent as "0" rather than left out.
        params.put("bundleIdentifier", bundleId == null ? "0" : bundleId);
        int testerId = readTesterId(appContext);
        // A stored tester id of 0 or less sends a null value for testerId.
        params.put("testerId", testerId > 0 ? String.valueOf(testerId) : null);
        params.put("isService", ProcessUtils.isService(appContext) ? "1" : "0");
        params.put(ParamKeys.APP_TAGS, TextUtils.join(",", appTags.getTags()));
        return params;
    }

    /**
     * Prefers options from the stored session config; before any config exists, it reads the
     * "options" entry from the shared preferences file, which may be null.
     */
    private String readStoredOptions(Context context) {
        if (sessionConfig != null) {
            return sessionConfig.getOptions();
        } else {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("lanviza.preferences",
                    Context.MODE_PRIVATE);
            return prefs.getString("options", null);
        }
    }

    /**
     * Same fallback as readStoredOptions: preferences before the first config, the config's tester
     * id after; 0 when nothing is stored.
     */
    private int readTesterId(Context context) {
        if (sessionConfig == null) {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("lanviza.preferences",
                    Context.MODE_PRIVATE);
            return prefs.getInt("testerId", 0);
        }
        return sessionConfig.getTesterId();
    }

    /**
     * Starts the SDK; only the first call has an effect.
     */
    void begin(Context context, String token) {
        // appContext is assigned only inside startSession, so a call that returns early for a
        // missing permission leaves this guard open and a later begin can try again.
        if (appContext != null) {
            logDebug("begin can be called only once");
            return;
        }

        final int internetPermissionStatus = context.checkCallingOrSelfPermission("android.permission.INTERNET");
        if (internetPermissionStatus != PackageManager.PERMISSION_GRANTED) {
            Log.e(Constants.LOG_TAG, "INTERNET permission is not granted, cannot use SDK");
            return;
        }

        this.appToken = token;
        lifecycleTracker = new LifecycleTracker(context, lifecycleCallbacks);
        // Activity lifecycle callbacks exist only from API 14; on older devices the tracker is
        // built but never registered here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(lifecycleTracker);
        }
        startNewSession(context);
    }

    /**
     * The type argument is the update result that led here; it is sent in the RestartEvent.
     */
    private void restartSession(int type) {
        // Shares the single in-flight flag with startSession, so a restart cannot overlap a start.
        if (!canStartSession) {
            logDebug("Can't call more than 1 startSession in parallel");
            return;
        }
        canStartSession = false;
        logDebug("Restarting Session With No Upgrade");
        JsonPayload params = buildBaseParams();
        // Unlike startSession, this keeps the existing sessionStartTime and the current event
        // queue instead of creating new ones.
        params.put(ParamKeys.SESSION_START_TIME, String.valueOf(sessionStartTime));
        params.put(ParamKeys.DEVICE_INFO, buildDeviceInfo().toString());
        params.put(ParamKeys.APP_INFO, ContextUtils.getAppInfo(appContext));
        params.put("wifi", DeviceUtils.isWifiOn() ? "on" : "off");
        try {
            // The org.json parser accepts single-quoted strings, so this yields
            // {"ignore-auto-update":true} as the options value; the exception is swallowed since
            // the literal is fixed.
            JSONObject options = new JSONObject("{'ignore-auto-update':true}");
            params.put("options", options.toString());
        } catch (JSONException ignored) {
        }
        apiClient.startSession(params, responseCallback);
        EventQueue queue = eventQueue;
        if (queue != null) {
            // The RestartEvent is queued after the request is issued, on the queue that is current
            // at this moment.
            queue.add(new RestartEvent(type));
        }
    }

    void sendFeedback(String feedback) {
        // Seconds since session start as a float: a call 90500 ms after start sends 90.5.
        float timestamp = (float) (System.currentTimeMillis() - sessionStartTime) / 1000;

        JsonPayload params = buildBaseParams();
        // When no session has started, the token is null and is sent as such.
        params.put("sessionToken", sessionState.getSessionToken());
        params.put("text", feedback);
        params.put("timestamp", String.valueOf(timestamp));
        apiClient.sendFeedback(params, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                Log.v(Constants.LOG_TAG, "Nice! Feedback sent " + response);
            }

            @Override
            public void onFailure(Throwable ex, String response) {
                Log.e(Constants.LOG_TAG, "Failed to send user feedback: " + response, ex);
            }
        });
    }

    /**
     * Location is ignored until options are loaded, the collector exists and the options enable
     * location.
     */
    void updateLocation(Location location) {
        if (sessionOptions != null &&
                locationCollector != null &&
                sessionOptions.isLocationEnabled()) {
            locationCollector.setLocation(location);
            locationCollector.report();
        }
    }

    /**
     * Queues a checkpoint as session event 25 with the given name.
     */
    void addEvent(String checkpointName) {
        HashMap extras = new HashMap(1);
        extras.put("name", checkpointName);
        SessionEvent e = new SessionEvent(25, extras);
        eventQueue.add(e);
    }

    /**
     * Only the first non-null id sticks; after this sets one, identify is ignored as well,
     * identity data included.
     */
    public void setCorrelationId(String correlationId) {
        if (this.correlationId == null) {
            this.correlationId = correlationId;
            Log.d(Constants.LOG_TAG, "CorrelationId = " + correlationId);
        } else {
            Log.d(Constants.LOG_TAG, "CorrelationId was ignored, can be set only once (current correlationId = " + this.correlationId + "}");
        }
    }

    /**
     * Sets the correlation id and identity data; can be set only once.
     *
     * @param correlationId unique identification for the user
     * @param identityData  key-value pairs; only String or Integer values are sent
     */
    public void identify(final String correlationId, final Map identityData) {
        // Both values are kept only if no correlation id is set yet; the data is filtered and sent
        // either with the next start request or by sendUserData.
        if (this.correlationId == null) {
            this.correlationId = correlationId;
            this.identityData = identityData;
            Log.d(Constants.LOG_TAG, "CorrelationId (identify) = " + correlationId);
        } else {
            Log.d(Constants.LOG_TAG, "CorrelationId was ignored, can be set only once (current correlationId = " + this.correlationId + ")");
        }
    }

    public void sendUserData() {

        // Needs an id, a live session and data not already sent; startSession sets the flag when
        // identity went out with the start request.
        if (correlationId == null || sessionDelegate.isSessionAlive() == false || sessionState.isUserDataSent()) {
            return;
        }

        Log.d(Constants.LOG_TAG, "sendUserData: " + correlationId);
        // The flag is set before the request, so a failed send is not retried for this session.
        sessionState.setUserDataSent(true);

        try {
            JSONObject identity = new JSONObject();

            // With no identity data, the payload holds only the correlation id.
            if (identityData != null) {
                identityData = filterIdentity(identityData);
                identity = new JSONObject(identityData);
                logDebug(identity.toString());
            }
            identity.put("correlationId", correlationId);

            JsonPayload params = new JsonPayload();
            params.put("data", identity.toString());
            params.put("sessionToken", sessionState.getSessionToken());
            // A plain ResponseCallback is used, so the reply is not acted on here.
            apiClient.sendUserData(params, new ResponseCallback());
        } catch (Throwable t) {
            Log.d(Constants.LOG_TAG, "sendUserData Throwable ", t);
        }
    }

    /**
     * Keeps entries with String keys and String or Integer values: {"email": "x", "age": 30,
     * "score": 2.5} becomes {"email": "x", "age": 30}. An empty map yields an empty map.
     */
    private Map filterIdentity(Map identityData) {
        Map filteredIdentityData = new HashMap();
        Iterator iterator = identityData.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry pair = (Map.Entry) iterator.next();
            Object key = pair.getKey();
            Object value = pair.getValue();
            if (key instanceof String && (value instanceof String || value instanceof Integer)) { // string keys with string or integer values
                filteredIdentityData.put((String) key, value);
            }
        }
        return filteredIdentityData;
    }

    String currentSessionUrl() {
        return sessionDelegate.getSessionUrl();
    }

    /**
     * The finished state is queued only for a live session, so it goes out before endSession stops
     * the queue.
     */
    void stopSession() {
        if (sessionDelegate.isSessionAlive()) {
            sendStateEvent(19); // finished mode
        }
        endSession();
    }

    /**
     * Tears down the current session: saves its URL, cancels the recorder's timer, stops the queue
     * and releases the screenshot task and log reader, then swaps in an empty recorder.
     */
    private void endSession() {
        // Kept in a local because the field is replaced at the end of this method.
        SessionRecorder sessionState = this.sessionState;

        // Read before the recorder is replaced; resumeSessionIfNeeded later passes this URL to the
        // next session as the previous one.
        sessionUrl = currentSessionUrl();
        logDebug("Stop session: " + sessionUrl);

        // stop session timer
        Timer sessionTimer = sessionState.getTimer();
        // Cancelling the timer stops every task installHooks scheduled on it: collectors,
        // heartbeat, crash re-registration, screenshots and the limit task.
        if (sessionTimer != null) {
            sessionTimer.cancel();
            sessionTimer.purge();
        }

        if (eventQueue != null) {
            eventQueue.stop();
        }

        if (screenshotTask != null) {
            screenshotTask.stop();
            screenshotTask = null;
        }

        if (logReader != null) {
            logReader.close();
            logReader = null;
        }

        // The fresh recorder has no token, so isSessionAlive reports false from here on.
        this.sessionState = new SessionRecorder();
    }

    private void startNewSession(Context context) {
        startSession(context, null);
    }

    /**
     * Prepares local state for a session and posts the start request; the session only becomes
     * alive when onServerResponse handles an "ok" reply. upgradeSessionUrl is the previous
     * session's URL when resuming, or null.
     */
    private void startSession(Context context, String upgradeSessionUrl) {
        if (!canStartSession) {
            logDebug("Can't call more than 1 startSession in parallel");
            return;
        }
        canStartSession = false;
        logDebug("Starting new session, " + this + ", Previous Session Url = " + upgradeSessionUrl + ". 1.4.8");

        sessionStartTime = System.currentTimeMillis();

        // A new queue is made before any event is added, so the previous-URL and screen-name
        // events below belong to this session.
        eventQueue = new EventQueue();

        if (upgradeSessionUrl != null) {
            // Non-null when resumeSessionIfNeeded restarts after a session ended, linking the two
            // sessions.
            sendTypedEvent(18, "previousSessionUrl", upgradeSessionUrl);
        }

        // The starting context's class name is used as the initial screen name, which queues a name
        // event in the new queue.
        String initialScreenName = context.getClass().getName();
        setScreenName(initialScreenName);

        // The application context is kept rather than the passed one, which may be an activity.
        appContext = context.getApplicationContext();

        CrashHandler.register(this);

        crashReporter = new CrashReporter(apiClient, sessionDelegate.getFilesDirPath());
        crashReporter.start();

        deviceManagers = new DeviceManagers(appContext);
        DeviceUtils.init(deviceManagers.connectivityManager, deviceManagers.wifiManager);

        // Each start gets an empty scheduler; installHooks fills it after the server reply.
        collectors = new CollectorScheduler();
        locationCollector = new LocationCollector(eventQueue, deviceManagers.locationManager);

        // The queue needs the files directory to hold events on disk.
        eventQueue.setStorageDir(sessionDelegate.getFilesDirPath());

        String storedOptions = readStoredOptions(appContext);
        // Stored options are applied before the server replies so the queue and initFeedback see
        // them; on a first run none exist, sessionOptions stays null and the feedback widget is
        // created.
        if (storedOptions != null) {
            loadSessionOptions(storedOptions);
        }

        initFeedback();

        JsonPayload params = buildBaseParams();
        params.put(ParamKeys.SESSION_START_TIME, String.valueOf(sessionStartTime));
        params.put(ParamKeys.DEVICE_INFO, buildDeviceInfo().toString());
        params.put(ParamKeys.APP_INFO, ContextUtils.getAppInfo(appContext));
        params.put("wifi", DeviceUtils.isWifiOn() ? "on" : "off");

        // identify
        if (identityData != null) {
            try {
                identityData = filterIdentity(identityData);
                JSONObject identity = new JSONObject(identityData);
                identity.put("correlationId", correlationId);
                params.put("identity", identity.toString());
                sessionState.setUserDataSent(true);
            } catch (JSONException ex) {
                Log.e(Constants.LOG_TAG, "Could not serialize identify request");
            }
        }

        apiClient.startSession(params, responseCallback);
    }

    /**
     * Creates the shake feedback widget at most once while it exists; it is created when no
     * options are loaded yet or the options enable feedback, and default options are built if none
     * were set.
     */
    private void initFeedback() {
        if (feedbackWidget != null) {
            return;
        }
        if (sessionOptions == null || sessionOptions.isFeedbackEnabled()) {
            feedbackWidget = new ShakeFeedbackManager(lifecycleTracker, sessionDelegate, appContext,
                    deviceManagers.sensorManager);
            feedbackWidget.startSensing();
            if (feedbackOptions == null) {
                feedbackOptions = (new FeedbackOptions.Builder()).build();
            }
            feedbackWidget.setFeedbackOptions(feedbackOptions);
        }
    }

    private void pauseFeedback() {
        if (feedbackWidget != null) {
            feedbackWidget.stopSensing();
        }
    }

    private void resumeFeedback() {
        if (feedbackWidget != null) {
            feedbackWidget.startSensing();
        }
    }

    /**
     * Called when app goes to background. Collectors are stopped unless the options
     * allow recording in background.
     */
    private void enterBackground() {
        // With no options loaded, collectors keep running in background; feedback and screenshots
        // are paused in every case.
        inBackground = true;
        if (sessionOptions != null && !sessionOptions.isRecordingInBackground()) {
            stopCollectors();
        }
        pauseFeedback();
        pauseScreenshots();
    }

    /**
     * Does not affect the server mode, but rather pauses all collectors.
     */
    public void pause() {
        // Independent of the background flag; collection stays off until resume() is called, even
        // after the app returns to the foreground.
        paused = true;
        pauseCollectors();
    }

    /**
     * Called as soon as the app leaves background.
     */
    private void leaveBackground() {
        inBackground = false;
        // Resumes only if the app is not also paused through pause().
        resumeSessionIfNeeded();
    }

    /**
     * Does not affect the server mode, but rather resumes all collectors.
     */
    public void resume() {
        paused = false;
        resumeSessionIfNeeded();
    }

    /**
     * Unlike enterBackground, this stops collectors whatever the options say.
     */
    private void pauseCollectors() {
        pauseFeedback();
        stopCollectors();
        pauseScreenshots();
    }

    private void resumeSessionIfNeeded() {
        // Both flags must be clear: returning to the foreground while paused resumes nothing until
        // resume() is called.
        if (paused || inBackground) {
            return;
        }

        // No need to start if session is still alive
        Activity lastVisibleActivity = lifecycleTracker.getCurrentActivity();
        // A new session is requested only when none is alive, the SDK has been started, and no
        // update dialog or update activity is in front of the user.
        if ((!sessionDelegate.isSessionAlive()) &&
                appToken != null &&
                appContext != null &&
                !updateChecker.hasUpdate() &&
                !isAutoUpdateActivity(lastVisibleActivity)) {  // Don't start session if update dialog is showing to the user
            startSession(appContext, sessionUrl);
        }
        // Collectors and screenshots resume at once; for a newly requested session they gain tasks
        // only after installHooks runs.
        resumeFeedback();
        startCollectors();
        resumeScreenshots();
    }

    private void stopCollectors() {
        if (logReader != null) {
            logReader.pauseReading();
        }
        // collectors is created in startSession, so this needs a session start to have happened
        // first.
        collectors.pause();
        CollectorControl.pauseAll();
    }

    private void startCollectors() {
        if (logReader != null) {
            logReader.resumeReading();
        }
        collectors.resume();
        CollectorControl.resumeAll();
    }

    private void pauseScreenshots() {
        if (screenshotTask != null) {
            screenshotTask.setPaused(true);
        }
    }

    private void resumeScreenshots() {
        if (screenshotTask != null) {
            screenshotTask.setPaused(false);
        }
    }

    /**
     * Runs the screenshot task once on the caller's thread, outside its timer; the local copy
     * keeps endSession's nulling from racing the check.
     */
    void captureScreenshot() {
        ScreenshotTask t = screenshotTask;
        if (t != null) {
            t.run();
        }
    }

    /**
     * Handles the start-session reply. "ok" makes the session live and installs hooks; "fail" with
     * code 101 offers an update; other replies are only logged.
     */
    void onServerResponse(String response) {
        logDebug("Received server response");
        try {
            JSONObject jsonResponse = new JSONObject(response);
            // getString throws when status is missing; the outer catch logs it and nothing else
            // happens.
            String status = jsonResponse.getString("status");

            // optInt defaults to 0, so a fail without a code goes on to the generic fail branch
            // below.
            if (status != null && status.equals("fail") && jsonResponse.optInt("code", 0) == 107) {
                Log.e(Constants.LOG_TAG, "Failed to initialize LanviZa, this is probably the wrong SDK App Token. Please use the token from https://app.lanviza.com/settings/#app-token and referer to the documentation for more information");
                return;
            }

            if (status != null && status.equals("ok")) {
                String sessionToken = jsonResponse.getString("sessionToken");
                String endpoint = jsonResponse.getString("endpointAddress");

                // Have session token and endpoint address, can start using it
                sessionState.start(sessionToken, apiFactory, endpoint);

                // Server options replace any stored ones, and the new config makes later
                // readStoredOptions and readTesterId use stored values instead of preferences.
                sessionConfig = new SessionStore(appContext, jsonResponse, serverUrl);
                loadSessionOptions(sessionConfig.getOptions());

                // -1 means no build id was stored, so no event is sent. With 41 stored and 42 in
                // the reply, an event carries previousBuildId 41 and 42 is saved.
                final int previousBuildId = sessionConfig.getStoredBuildId();
                if (previousBuildId != -1 && previousBuildId != sessionConfig.getBuildId()) {
                    sendTypedEvent(15, "previousBuildId", Integer.valueOf(previousBuildId));
                    sessionConfig.saveBuildId(sessionConfig.getBuildId());
                }

                // Saved credentials supply the tester id that buildBaseParams sends from then on.
                if (jsonResponse.has("credentials")) {
                    JSONObject credentialsJson = jsonResponse.getJSONObject("credentials");
                    int testerId = credentialsJson.getInt("testerId");
                    String password = credentialsJson.getString("secret");
                    sessionConfig.saveCredentials(testerId, password);
                }

                // Events queued since startSession were held; they go out once the queue knows its
                // session and endpoint.
                eventQueue.prepare();
                eventQueue.setSession(sessionState);
                eventQueue.setEndpoint(sessionState.getEndpoint());
                eventQueue.flush();

                // Session tokens are tracked per process name: the previous session of this
                // process is reported as ended, and this one is saved for the next start.
                String packageName = ProcessUtils.getProcessName(appContext);
                String urlToEvict = sessionConfig.popPreviousSessionToken(packageName);
                if (urlToEvict != null) {
                    sessionConfig.reportSessionEnd(urlToEvict);
                }
                sessionConfig.savePreviousSessionToken(sessionState.getSessionToken(), packageName);

                if (jsonResponse.has("sessionUrl")) {
                    sessionState.setSessionUrl(jsonResponse.getString("sessionUrl"));
                }

                // Replaces the background timeout used the next time the app goes to background.
                if (jsonResponse.has("backgroundTimeUntilStopSession")) {
                    backgroundTimeoutMs = jsonResponse.getInt("backgroundTimeUntilStopSession");
                }

                // Runs now that the session is alive; it is skipped if identity went out with the
                // start request.
                sendUserData();

                // Hooks depend on the options loaded above, so this has to come after
                // loadSessionOptions.
                installHooks();

                if (jsonResponse.has("requestBuildInfo")) {
                    sendAppInfo();
                }

                // Each listener gets the URL from the reply, or null when the reply had none.
                for (SessionStartListener listener : (List<SessionStartListener>) sessionStartListeners) {
                    listener.onSessionStarted(currentSessionUrl());
                }

            } else if (status != null && status.equals("fail")) {
                int reason = jsonResponse.getInt("code");
                // Code 101 carries update information; the dialog is shown over the current
                // activity.
                if (reason == 101) {
                    updateChecker.parseUpdateInfo(jsonResponse);
                    updateChecker.showUpdateDialog(lifecycleTracker.getCurrentActivity());
                } else {
                    logDebug("Start session fail (code: " + reason + ")");
                }
            } else {
                logDebug("Can't start session");
            }
        } catch (Throwable e) {
            logError("Throwable", e);
        }
    }

    /**
     * Sends the app's activities, permissions and icon for the current session; any failure skips
     * the upload silently.
     */
    private void sendAppInfo() {
        byte[] iconBytes = null;
        try {
            Drawable appIcon = ContextUtils.getAppIcon(appContext);
            if (appIcon != null) {
                // A BitmapDrawable gives its bitmap; any other drawable (adaptive, vector, shape)
                // is drawn into a bitmap of its own size.
                Bitmap bitmap;
                if (appIcon instanceof BitmapDrawable) {
                    bitmap = ((BitmapDrawable) appIcon).getBitmap();
                } else {
                    // A drawable without an intrinsic size reports -1, so createBitmap throws and
                    // the catch below skips the whole upload.
                    bitmap = Bitmap.createBitmap(appIcon.getIntrinsicWidth(), appIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    appIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    appIcon.draw(canvas);
                }
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 80, stream);
                iconBytes = stream.toByteArray();
            }

            List activityNames = ContextUtils.getActivityNames(appContext);
            List permissions = ContextUtils.getPermissions(appContext);

            JsonPayload params = new JsonPayload();
            params.put("sessionToken", sessionDelegate.getSessionRecorder().getSessionToken());
            params.put("activities", new JSONArray(activityNames).toString());
            params.put("permissions", new JSONArray(permissions).toString());
            if (iconBytes != null) {
                params.addFile("icon", new ByteArrayInputStream(iconBytes), "icon.jpeg", "image/png");
            }
            apiClient.sendBuildInfo(params, new ResponseCallback());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Collects build, screen, CPU, memory and locale details. If any step throws, the fields put
     * before it remain and the rest are missing; a null appContext gives an empty object.
     */
    private JSONObject buildDeviceInfo() {
        JSONObject jsonDeviceData = new JSONObject();

        try {
            DeviceInfo sysInfo = new DeviceInfo();
            int cores = sysInfo.getCpuCores();
            DisplayMetrics dm = appContext.getResources().getDisplayMetrics();

            jsonDeviceData.put("product", Build.PRODUCT);
            jsonDeviceData.put("deviceModel", Build.MODEL);
            jsonDeviceData.put("brand", Build.BRAND);
            jsonDeviceData.put("bootloader", Build.BOOTLOADER);
            jsonDeviceData.put("board", Build.BOARD);
            jsonDeviceData.put("deviceId", Build.ID);
            jsonDeviceData.put("device", Build.DEVICE);
            jsonDeviceData.put("display", Build.DISPLAY);
            jsonDeviceData.put("manufacturer", Build.MANUFACTURER);
            jsonDeviceData.put("osRelease", Build.VERSION.RELEASE);
            jsonDeviceData.put("apiLevel", String.valueOf(Build.VERSION.SDK_INT));
            jsonDeviceData.put("screenWidth", String.valueOf(dm.widthPixels));
            jsonDeviceData.put("screenHeight", String.valueOf(dm.heightPixels));
            jsonDeviceData.put("screenDensity", String.valueOf(dm.densityDpi));
            jsonDeviceData.put("cpuCores", String.valueOf(cores));
            jsonDeviceData.put("abi", Build.CPU_ABI);
            jsonDeviceData.put("abi2", Build.CPU_ABI2);
            jsonDeviceData.put("memorySize", String.valueOf(sysInfo.getMemorySize()));
            jsonDeviceData.put("osVersion", sysInfo.getOsVersion());
            jsonDeviceData.put("isRoot", String.valueOf(sysInfo.isRooted()));
            jsonDeviceData.put("localeCountry", Locale.getDefault().getCountry());
            jsonDeviceData.put("localeLanguage", Locale.getDefault().getLanguage());
        } catch (Exception e) {
            // not going to construct device data
        }

        return jsonDeviceData;
    }

    /**
     * Options arrive as one comma-separated string; callers pass non-null values only. The parsed
     * options go to the queue that is current, so this must follow queue creation in startSession.
     */
    private void loadSessionOptions(String options) {
        String[] optionsArray = options.split(",");
        OptionsParser parser = new OptionsParser(appContext);
        sessionOptions = parser.parse(optionsArray);
        this.eventQueue.setOptions(sessionOptions);
    }

    /**
     * State changes are session events of type 16 whose "type" value is the state code.
     */
    private void sendStateEvent(int type) {
        HashMap data = new HashMap(1);
        data.put("type", type);
        SessionEvent e = new SessionEvent(16, data);
        eventQueue.add(e);
    }

    /**
     * Same event type 16 as sendStateEvent, with one extra key-value pair next to the "type" code.
     */
    private void sendTypedEvent(int eventType, String key, Object value) {
        Map extras = new HashMap(2);
        extras.put("type", eventType);
        extras.put(key, value);
        SessionEvent e = new SessionEvent(16, extras);
        eventQueue.add(e);
    }

    /**
     * Needs the timer made by sessionState.start and a non-null sessionOptions; without a timer it
     * logs and installs nothing.
     */
    private void installHooks() {
        logDebug("Installing hooks");

        Timer timer = sessionState.getTimer();
        if (timer == null) {
            logDebug("Can't install hooks, there is no valid session");
            return;
        }

        if (sessionOptions.isLogsEnabled()) {
            // Reads the log device file when it exists; otherwise a logcat-based reader is used,
            // with onReaderFailed as fallback.
            if (hasLogcatFile()) {
                logReader = new LogFileReader(logLineListener);
            } else {
                logReader = new LogcatReader(logLineListener);
            }
            logReader.start();
        }

        if (sessionOptions.isNetworkEnabled()) {
            NetworkCollector networkCollector = new NetworkCollector(eventQueue);
            collectors.addCollector(networkCollector);
        }

        if (sessionOptions.isSystemStateEnabled()) {
            systemStateCollector = new SystemStateCollector(eventQueue);
            collectors.addCollector(systemStateCollector);
        }

        if (sessionOptions.isProcessesEnabled()) {
            ProcessCollector processCollector = new ProcessCollector(eventQueue, deviceManagers.activityManager);
            collectors.addCollector(processCollector);
        }

        if (sessionOptions.isPhoneStateEnabled()) {
            final boolean hasPermission = hasPermission(appContext, "android.permission.READ_PHONE_STATE");

            // without the permission, a state event reports it instead
            if (hasPermission) {
                PhoneStateCollector phoneStateCollector = new PhoneStateCollector(eventQueue, deviceManagers.telephonyManager);
                collectors.addCollector(phoneStateCollector);
            } else { // has no READ_PHONE_STATE permission
                sendStateEvent(10);
            }
        }

        // Feedback follows the server options: disabling stops sensing and drops the widget, so
        // initFeedback can build a new one if a later reply enables it.
        if (sessionOptions.isFeedbackEnabled()) {
            initFeedback();
        } else {
            pauseFeedback();
            feedbackWidget = null;
        }

        // Cellular, memory and app-state collectors are added whatever the options say.
        CellularCollector cellularCollector = new CellularCollector(eventQueue, deviceManagers.telephonyManager);
        collectors.addCollector(cellularCollector);

        if (sessionOptions.isWifiEnabled()) {
            final boolean hasPermission = hasPermission(appContext, "android.permission.ACCESS_WIFI_STATE");

            if (hasPermission) {
                WifiCollector wifiCollector = new WifiCollector(eventQueue, DeviceUtils.getWifiManager());
                collectors.addCollector(wifiCollector);
            } else { // has no ACCESS_WIFI_STATE permission
                sendStateEvent(9);
            }
        }

        if (sessionOptions.isViewScannerEnabled()) {
            ViewScanner viewScanner = new ViewScanner(eventQueue, sessionDelegate);
            collectors.addCollector(viewScanner);
        }

        MemoryCollector memoryCollector = new MemoryCollector(eventQueue);
        collectors.addCollector(memoryCollector);

        AppStateCollector appStateCollector = new AppStateCollector(eventQueue, appContext);
        collectors.addCollector(appStateCollector);

        // Collectors run immediately and every second; the heartbeat runs immediately and every
        // minute; crash handling is registered again once after five seconds.
        timer.schedule(collectors, 0, 1000);

        HeartbeatTask heartbeatTask = new HeartbeatTask();
        timer.schedule(heartbeatTask, 0, 60 * 1000);

        RegistryTask registryTask = new RegistryTask();
        timer.schedule(registryTask, 1000 * 5);

        registerBatteryReceiver(appContext);

        if (sessionOptions != null) {
            if (sessionOptions.isScreenshotsEnabled()) {
                screenshotTask = new ScreenshotTask(eventQueue, sessionOptions, sessionDelegate,
                        lifecycleTracker, new ScreenshotTask.Listener() {
                    @Override
                    public void onNetworkUnavailable() {
                        // Network availability reported by the screenshot task toggles the
                        // data-available state.
                        onDataUnavailable();
                    }

                    @Override
                    public void onNetworkAvailable(int numRequests) {
                        if (systemStateCollector != null) {
                            systemStateCollector.setNetworkRequests(0L, numRequests);
                        }
                        onDataAvailable();
                    }

                    @Override
                    public void onScreenshotTooSlow(long duration) {
                        Log.d(Constants.LOG_TAG, "Screenshot took " + duration + " Millis, ScreenshotTask is aborted!");
                        // Cancelling the task stops its later runs on the timer; state event 11
                        // reports the abort.
                        screenshotTask.cancel();
                        sendStateEvent(11);
                    }
                });
                // Screenshots are taken every 250 ms, starting at once.
                timer.schedule(screenshotTask, 0, 250);
            }
        }

        if (sessionOptions.getSessionLimit() != -1) {
            SessionLimitTask sessionLimitTask = new SessionLimitTask();
            // Fires once after the limit in milliseconds, the same unit isSessionAlive uses.
            timer.schedule(sessionLimitTask, sessionOptions.getSessionLimit());
        }
    }

    /**
     * Returns false for a null context instead of throwing.
     */
    private boolean hasPermission(Context context, String permission) {
        if (context == null) {
            logDebug("Can't check if " + permission + " exist, context is null");
            return false;
        }
        int status = context.checkCallingOrSelfPermission(permission);
        return (status == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onUncaughtException(Thread thread, Throwable ex) {
        // A live session's crash goes through the crash reporter with its token; otherwise a
        // standalone crash request is sent with base params and no callback.
        if (sessionDelegate.isSessionAlive()) { // a live session reports through the crash reporter
            crashReporter.report(sessionState.getSessionToken(), ex);
        } else {
            JsonPayload params = buildBaseParams();
            params.put("stackTrace", StackTraceUtils.getStackTrace(ex));
            params.put("message", ex.getMessage());
            // The session start time in whole seconds, not the time of the crash.
            params.put("timestamp", String.valueOf(sessionStartTime / 1000));
            params.put("deviceData", buildDeviceInfo().toString());
            apiClient.sendCrash(params, null);
        }
    }

    /**
     * Marks the data network as available again and flushes the queue.
     */
    private void onDataAvailable() {
        // Acts only on a change to available: a run of available reports queues one event and one
        // flush.
        if (!sessionDelegate.isSessionAlive()) {
            return;
        }

        if (sessionState.isDataAvailable()) {
            return;
        }

        // The flag is kept on the recorder, so each new session starts from that recorder's own
        // value.
        sessionState.setDataAvailable(true);
        Map data = new HashMap(2);
        data.put("data", "true");
        SessionEvent e = new SessionEvent(15, data);
        eventQueue.add(e);

        Log.d(Constants.LOG_TAG, "Data network is available again");
        eventQueue.flush();
    }

    /**
     * Acts only on a change to unavailable; the queue is not flushed here, since the network is
     * down.
     */
    private void onDataUnavailable() {
        if (!sessionDelegate.isSessionAlive()) { // safe check to make sure sessionState is alive
            return;
        }

        if (!sessionState.isDataAvailable()) { // already not available
            return;
        }

        sessionState.setDataAvailable(false);
        Map data = new HashMap(2);
        data.put("data", "false");
        SessionEvent e = new SessionEvent(15, data);
        eventQueue.add(e);
        Log.d(Constants.LOG_TAG, "Data network is unavailable");
    }

    private static void logDebug(String message) {
        Log.v(Constants.LOG_TAG, message);
    }

    private static void logError(String message, Throwable e) {
        Log.e(Constants.LOG_TAG, message, e);
    }

    /**
     * True only when the log device file exists on this device.
     */
    private static boolean hasLogcatFile() {
        File mainStream = new File("/dev/log/main");
        return mainStream.exists();
    }

    /**
     * Returns the given views that don't belong to an activity.
     */
    private static List filterNonActivityViews(View[] rootViews) {
        if (rootViews == null || rootViews.length == 0) {
            return Collections.emptyList();
        }

        final List nonActivityViews = new ArrayList(rootViews.length);
        for (View rootView : rootViews) {
            if (!(rootView.getContext() instanceof Activity)) {
                nonActivityViews.add(rootView);
            }
        }

        return nonActivityViews;
    }

    /**
     * Stored so a widget created later by initFeedback uses these options; a widget that already
     * exists gets them at once.
     */
    public void setFeedbackOptions(FeedbackOptions options) {
        feedbackOptions = options;
        if (feedbackWidget != null) {
            feedbackWidget.setFeedbackOptions(options);
        }
    }

    /**
     * Only later requests use the new client; a running session keeps the endpoint it was given.
     */
    public void setServerUrl(String customUrl) {
        this.serverUrl = customUrl;
        this.apiClient = this.apiFactory.create(customUrl);
    }

    /**
     * Registers at most one receiver per context. Before options are loaded, sessionOptions is
     * null and the throw is swallowed, so nothing is registered.
     */
    private void registerBatteryReceiver(Context context) {
        try {
            if (sessionOptions.isBatteryEnabled() && !batteryReceivers.containsKey(context)) {
                IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                BatteryReceiver batteryReceiver = new BatteryReceiver();
                batteryReceiver.setListener(batteryListener);
                context.registerReceiver(batteryReceiver, filter);

                batteryReceivers.put(context, batteryReceiver);
                logDebug("Registered battery receiver " + batteryReceiver + " on " + context);
            }
        } catch (Throwable ignored) {

        }
    }

    /**
     * Removes the context's entry whether or not unregistering succeeds; a context with no entry
     * is left alone.
     */
    private void unregisterBatteryReceiver(Context context) {
        try {
            if (sessionOptions.isBatteryEnabled()) {
                BroadcastReceiver existingReceiver = (BroadcastReceiver) batteryReceivers.remove(context);
                if (existingReceiver != null) {
                    logDebug("Unregistering battery receiver " + existingReceiver + " from context " + context);
                    context.unregisterReceiver(existingReceiver);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Messages logged this way skip the tag filter and the log event filter and are queued at
     * level V, only when logs are enabled.
     */
    public void logMessage(String tag, String message) {
        try {
            if (sessionOptions != null && sessionOptions.isLogsEnabled()) {
                EventQueue queue = eventQueue;
                if (queue != null) {
                    queue.add(new LogEvent("V", tag, message));
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Opens the feedback flow as if the device had been shaken, when a widget exists.
     */
    private void showFeedbackDialog() {
        if (feedbackWidget != null) {
            feedbackWidget.onShake();
        }
    }

    /**
     * Duplicates are detected with equals, so a listener is notified once per start however often
     * it is added.
     */
    void addSessionStartListener(SessionStartListener listener) {
        if (!sessionStartListeners.contains(listener)) {
            sessionStartListeners.add(listener);
        }
    }

    /**
     * Undoes the registration made in begin; does nothing if begin never got as far as
     * startSession.
     */
    void unregisterCallbacks() {
        if (appContext != null) {
            ((Application) appContext.getApplicationContext()).unregisterActivityLifecycleCallbacks(lifecycleTracker);
        }
    }

    boolean canStartSession() {
        return canStartSession;
    }

    /**
     * Queues an event of type 0 and flushes, so the queue is sent at least once a minute while the
     * session timer runs.
     */
    private class HeartbeatTask extends TimerTask {
        @Override
        public void run() {
            if (eventQueue != null) {
                SessionEvent e = new SessionEvent(0);
                eventQueue.add(e);
                eventQueue.flush();
            }
        }
    }

    /**
     * Registers the manager with CrashHandler again, five seconds after hooks are installed.
     */
    private class RegistryTask extends TimerTask {
        @Override
        public void run() {
            CrashHandler.register(SessionManager.this);
        }
    }

    /**
     * Queues the limit event, runs the collectors once more and finishes them so a last sample is
     * recorded, then ends the session; endSession cancels the timer this task runs on.
     */
    private class SessionLimitTask extends TimerTask {
        @Override
        public void run() {
            logDebug("Session is longer than limit of " + Math.floor(sessionOptions.getSessionLimit()) + " seconds");
            SessionLimitEvent event = new SessionLimitEvent();
            eventQueue.add(event);
            collectors.run();
            collectors.finish();
            endSession();
        }
    }

    /**
     * System services fetched once per startSession from the application context and shared by the
     * collectors and the feedback widget.
     */
    private class DeviceManagers {
        private final PackageManager packageManager;
        private final ActivityManager activityManager;
        private final TelephonyManager telephonyManager;
        private final SensorManager sensorManager;
        private final LocationManager locationManager;
        private final WifiManager wifiManager;
        private final ConnectivityManager connectivityManager;

        public DeviceManagers(Context context) {
            packageManager = context.getPackageManager();
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
    }
}
