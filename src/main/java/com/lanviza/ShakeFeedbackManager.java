/*
 * Turns shakes into a feedback prompt. A ShakeDetector is created only when
 * ProvideFeedbackActivity is declared in the manifest, and startSensing and stopSensing attach it
 * to the accelerometer. promptFeedback shows an info dialog when the session is not alive or there
 * is no network. Otherwise it shows a Yes/No dialog, and Yes opens a feedback URL or
 * ProvideFeedbackActivity. The parameters for the feedback screen are kept in MapRegistry and
 * passed on only by their int key. The dialog field, the current key and promptCount are shared by
 * the prompt, the dialog listeners, dismissDialog and reshowDialog.
 */
package com.lanviza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.util.Log;

import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.network.ApiClient;
import com.lanviza.network.DeviceUtils;
import com.lanviza.lifecycle.LifecycleTracker;
import com.lanviza.lifecycle.SessionDelegate;
import com.lanviza.utils.AppInfoUtils;
import com.lanviza.utils.DialogUtils;

import java.util.HashMap;
import java.util.Map;

public class ShakeFeedbackManager {

    private static final String MSG_NO_INTERNET = "There is no internet connection.";
    private static final String MSG_CONNECTION_FAILED = "Could not connect. Please check your internet connection and restart the app.";
    /**
     * At most this many prompts are shown. dismissDialog gives one back, so a prompt that gets
     * hidden and reshown does not use up the allowance.
     */
    private static final int MAX_PROMPTS = 3;

    private SessionDelegate sessionInfo;
    private LifecycleTracker activityProvider;
    private AlertDialog dialog;
    /**
     * Seconds since session start, taken when a new registry entry is made and reused while that
     * key is reused.
     */
    private float elapsedTime;
    /**
     * Key of the registry entry for the pending prompt, or null when none is pending. It is kept
     * across prompts so that a reshown dialog reuses the same entry.
     */
    private Integer sessionKey;
    private FeedbackOptions feedbackOptions;
    private int promptCount = 0;
    private final Object lock = new Object();

    /**
     * Handles No: closes the dialog and drops the registry entry, so the next prompt builds fresh
     * parameters.
     */
    private DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            DialogUtils.dismiss(ShakeFeedbackManager.this.dialog);
            ShakeFeedbackManager.this.dialog = null;
            // It will not need this anymore
            MapRegistry.getInstance().remove(sessionKey);
            sessionKey = null;

        }
    };

    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            // If the user dialog is being canceled simply forget it
            ShakeFeedbackManager.this.dialog = null;
            // It will not need this anymore
            MapRegistry.getInstance().remove(sessionKey);
            sessionKey = null;

        }

    };

    private ShakeDetector.ShakeListener shakeListener = new ShakeDetector.ShakeListener() {
        @Override
        public void onShake() {
            promptFeedback();
        }
    };
    private final SensorManager sensorManager;
    private ShakeDetector shakeDetector;

    public ShakeFeedbackManager(LifecycleTracker activityProvider,
                                SessionDelegate sessionInfo, Context context, SensorManager sensorManager) {
        this.activityProvider = activityProvider;
        this.sensorManager = sensorManager;

        if (AppInfoUtils.isActivityDeclared(context, ProvideFeedbackActivity.class)) {
            shakeDetector = new ShakeDetector();
            shakeDetector.setListener(shakeListener);
        } else {
            Log.w(SdkInfo.TAG, "ProvideFeedbackActivity is not listed in your Manifest, Feedback will not be available. Please add <activity android:name=\"com.lanviza.activities.ProvideFeedbackActivity\"/>");
            // Returning early leaves shakeDetector and sessionInfo unset, which turns feedback
            // off.
            return;
        }

        this.sessionInfo = sessionInfo;
    }

    private void promptFeedback() {

        // Calls to promptFeedback are serialized on this lock, so the checks and the updates to
        // dialog and promptCount run as one step per shake.
        synchronized (lock) {
            // Prompt for feedback a limited number of times
            if (promptCount >= MAX_PROMPTS) {
                return;
            }
            final Activity activity = activityProvider.getCurrentActivity();

            if (activity == null) {
                Log.w(SdkInfo.TAG, "onShake failed, can't find Activity");
                return;
            }

            // Do not prompt if a dialog or ProvideFeedbackActivity is already showing
            if (dialog != null || ProvideFeedbackActivity.isShowing) {
                return;
            }
            // Counted only after the limit, activity and showing checks have passed, just before a
            // dialog is built.
            promptCount++;

            if (!sessionInfo.isSessionAlive() || !DeviceUtils.isNetworkAvailable()) {
                // A dead session gets the connection-failed message even when there is a network.
                // A live session reaching this point means only the network is missing.
                String reason = sessionInfo.isSessionAlive() ? MSG_NO_INTERNET : MSG_CONNECTION_FAILED;
                Log.d(SdkInfo.TAG, ParamKeys.FEEDBACK_PROMPT_LOG+": " + reason);

                final AlertDialog.Builder builder = DialogUtils.createBuilder(activity);
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setTitle(ParamKeys.FEEDBACK_DIALOG_TITLE);
                builder.setMessage(reason);
                builder.setCancelable(false);
                // OK only closes the dialog; this branch creates no registry entry, so there is
                // nothing to remove.
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogUtils.dismiss(ShakeFeedbackManager.this.dialog);
                        ShakeFeedbackManager.this.dialog = null;

                    }
                });
                dialog = builder.create();
                dialog.show();
            } else {
                // The sessionKey can already be present at this point,
                // in this case it is reused
                if (sessionKey == null) {
                    // The millisecond difference divided by 1000.0f gives fractional seconds, so
                    // 12345 ms becomes 12.345.
                    elapsedTime = (System.currentTimeMillis() - sessionInfo.getSessionStartTime()) / 1000.0f;
                    Map feedbackParams = new HashMap(7);

                    feedbackParams.put(ParamKeys.SESSION_TOKEN, sessionInfo.getSessionRecorder().getSessionToken());
                    feedbackParams.put(ParamKeys.ELAPSED_TIME, elapsedTime);
                    feedbackParams.put(ParamKeys.FEEDBACK_OPTIONS,feedbackOptions);
                    feedbackParams.put(ParamKeys.API_CLIENT, new ApiClient(sessionInfo.getServerUrl()));
                    feedbackParams.put(ParamKeys.SCREEN_NAME, sessionInfo.getScreenName());
                    feedbackParams.put(ParamKeys.SESSION_ID, sessionInfo.getSessionRecorder().getSessionId());
                    // The entry is removed on No or cancel, and on Yes when the feedback URL opens.
                    // Otherwise after Yes only the key is cleared, and the entry stays in the
                    // registry for ProvideFeedbackActivity.
                    sessionKey = MapRegistry.getInstance().store(feedbackParams);
                }

                Log.d(SdkInfo.TAG, ParamKeys.FEEDBACK_PROMPT_LOG);
                AlertDialog.Builder builder = DialogUtils.createBuilder(activity);
                builder.setTitle(ParamKeys.FEEDBACK_DIALOG_TITLE);
                builder.setMessage(ParamKeys.FEEDBACK_DIALOG_MESSAGE);
                builder.setCancelable(false);
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setOnCancelListener(cancelListener);

                // The listener captures the key and elapsed time now, so its values stay fixed
                // even if the fields change before Yes is pressed.
                builder.setPositiveButton("Yes",
                        new FeedbackClickListener(sessionKey, elapsedTime));
                builder.setNegativeButton("No", dismissListener);
                dialog = builder.create();
                dialog.show();
            }
        }
    }

    /**
     * Entry point for shakes that come from outside the sensor path; it runs through the same
     * shakeListener as detected shakes.
     */
    public void onShake() {
        // Without ProvideFeedbackActivity in the manifest feedback is not available (see the
        // constructor), so there is nothing to prompt for.
        if (sessionInfo == null) {
            return;
        }
        shakeListener.onShake();
    }

    /**
     * Hides the dialog but keeps the field set, so reshowDialog can tell that one was showing.
     * promptCount is decremented because reshowDialog calls promptFeedback again, which increments
     * it.
     */
    public void dismissDialog() {
        if (dialog != null){
            promptCount--;
            DialogUtils.dismiss(dialog);
        }
    }

    public void reshowDialog() {
        // If the dialog is still present at this point
        // it can be hidden, so show it again
        if (dialog != null){
            // The field is cleared first because promptFeedback will not prompt while a dialog is
            // set. The kept sessionKey makes the rebuilt dialog reuse the registry entry.
            dialog = null;
            promptFeedback();
        }
    }

    /**
     * Opens the feedback URL if one is set, otherwise ProvideFeedbackActivity.
     */
    private void openProvideFeedback(int sessionKey, float elapsedTime_) {
        Activity activity = activityProvider.getCurrentActivity();

        if (activity == null) {
            Log.w(SdkInfo.TAG, "openProvideFeedback failed, can't find Activity");
            return;
        }

        Intent activityIntent;

        // A feedback URL takes precedence, and in that case the registry entry is not passed on
        // and is removed.
        if (feedbackOptions != null && feedbackOptions.getFeedbackUrl() != null) {
            Uri feedbackUri = buildFeedbackUri(activity, feedbackOptions.getFeedbackUrl(), elapsedTime_);
            activityIntent = new Intent(Intent.ACTION_VIEW, feedbackUri);
            MapRegistry.getInstance().remove(sessionKey);
        } else {
            activityIntent = new Intent(activity, ProvideFeedbackActivity.class);
            // Only the int key goes into the intent; the parameters stay in MapRegistry under that
            // key.
            activityIntent.putExtra(ParamKeys.FEEDBACK_KEY, sessionKey);
        }

        activity.startActivity(activityIntent);
        // Clearing the field makes the next prompt store a fresh parameter map.
        this.sessionKey = null;
    }

    private Uri buildFeedbackUri(Context context, final String to, final float elaspedTime) {
        // appendQueryParameter encodes each value itself; a null sessionUrl is omitted by
        // appendParam, as every null value is.
        String sessionUrl = sessionInfo.getSessionRecorder().getSessionUrl();

        // Query parameters already in the given URL are kept. The elapsed time is appended as
        // timestamp via String.valueOf, for example 12.345.
        Uri.Builder builder = Uri.parse(to).buildUpon();
        appendParam(builder,"sessionUrl", sessionUrl);
        appendParam(builder,"timestamp", String.valueOf(elaspedTime));
        appendParam(builder,"correlationId", sessionInfo.getCorrelationId());
        appendParam(builder,"email", sessionInfo.getEmail());
        appendParam(builder,"platform", "android");
        appendParam(builder,"packageName", AppInfoUtils.getPackageName(context));
        appendParam(builder,"versionName", AppInfoUtils.getVersionName(context));
        appendParam(builder,"versionCode", String.valueOf(AppInfoUtils.getVersionCode(context)));
        appendParam(builder,"screenName", sessionInfo.getScreenName());
        return builder.build();
    }

    private Uri.Builder appendParam(Uri.Builder builder, final String name, final String value) {
        if (value != null) {
            return builder.appendQueryParameter(name, value);
        }
        return builder;
    }


    /**
     * Built per dialog. Yes closes the dialog and clears the field so later shakes can prompt
     * again, then opens feedback with the captured key.
     */
    private class FeedbackClickListener implements DialogInterface.OnClickListener {
        private final int sessionKey;
        private final float elapsedTime_;

        public FeedbackClickListener(int sessionKey_, float elapsedTime_) {
            this.sessionKey = sessionKey_;
            this.elapsedTime_ = elapsedTime_;

        }

        @Override
        public void onClick(DialogInterface arg0, int arg1) {
            DialogUtils.dismiss(dialog);
            dialog = null;
            openProvideFeedback(sessionKey, elapsedTime_);
        }
    }

    public void startSensing() {
        // SENSOR_DELAY_NORMAL sets the event rate, which bounds how many samples fall inside the
        // detector's half-second window.
        sensorManager.registerListener(shakeDetector,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void stopSensing() {
        sensorManager.unregisterListener(shakeDetector,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
    }

    public void setFeedbackOptions(FeedbackOptions feedbackOptions) {
        this.feedbackOptions = feedbackOptions;
    }
}
