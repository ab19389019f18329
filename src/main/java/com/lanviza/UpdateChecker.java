/*
 * Runs an optional app update. parseUpdateInfo reads the app name, new version and upgrade URL
 * from JSON, showUpdateDialog asks the user, and Yes launches AutoUpdateActivity in a fresh task.
 * Results go to UpdateListener as codes: 0 for no usable activity, 1 for unparsable data, 2 for
 * declined, 3 for started and 4 for failed. showUpdateDialog does nothing until parsing has
 * succeeded.
 */
package com.lanviza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.lanviza.activities.AutoUpdateActivity;
import com.lanviza.utils.DialogUtils;
import com.lanviza.utils.PermissionUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChecker {

    private final UpdateListener listener;

    private String appName;
    private String newVersion;
    private String upgradeUrl;
    /**
     * Starts true, so showUpdateDialog does nothing until parseUpdateInfo succeeds.
     */
    private boolean updateUnavailable = true;
    private AlertDialog updateDialog;

    public interface UpdateListener {
        void onUpdateResult(int what);
    }

    public UpdateChecker(UpdateListener listener) {
        this.listener = listener;
    }

    public void parseUpdateInfo(JSONObject info) {

        try {
            // If any of the three keys is missing, getString throws and the update is marked
            // unavailable with code 1. Values read before the failure are not reset.
            appName = info.getString("appName");
            newVersion = info.getString("newVersion");
            upgradeUrl = info.getString("upgradeUrl");
            updateUnavailable = false;
        } catch (JSONException e) {
            updateUnavailable = true;
            Log.d(SdkInfo.TAG, "Fail to update, can parse data", e);
            listener.onUpdateResult(1);
        }
    }

    public void showUpdateDialog(Activity mainActivity) {
        if (updateUnavailable){
            return;
        }
        // if we have no activity we will not be able to show the update dialog
        if (mainActivity == null) {
            Log.d(SdkInfo.TAG, "Fail to update, there is no Activity to show the 'New version is ready' Dialog");
            listener.onUpdateResult(0);
            return;
        }

        String message = "Would you like to download and install the new version?";
        final Activity activity = mainActivity;
        // The message only mentions the storage permission; nothing here requests it.
        if (!PermissionUtils.hasStoragePermission(activity)){
            message+= " (Storage permission will be required)";
        }
        AlertDialog.Builder builder = DialogUtils.createBuilder(mainActivity);
        {
            updateDialog = builder.setTitle("New version is available").setMessage(message).setCancelable(false)
                    .setIcon(android.R.drawable.ic_popup_sync).setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // move to an activity that is responsible of updating the app
                                    startUpdate(activity);
                                    // Cleared only after startUpdate has put appName into the
                                    // intent; clearing it also makes hasUpdate return false.
                                    updateDialog = null;
                                    appName = null;
                                }
                            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining also clears appName, so hasUpdate returns false whichever
                            // button was pressed.
                            updateDialog = null;
                            appName = null;
                            listener.onUpdateResult(2);
                        }
                    }).create();
            updateDialog.show();
        }
    }

    public void dismissDialog() {
        if (updateDialog == null) {
            return;
        }
        // Closes a dialog that is still showing without reporting a result. appName is kept, so
        // hasUpdate stays true.
        updateDialog.dismiss();
        updateDialog = null;
    }

    public boolean hasUpdate() {
        return appName != null;
    }

    private void startUpdate(Activity activity) {
        // A missing or finishing activity is reported with code 0 and no update screen is started.
        if (activity == null|| activity.isFinishing()) {
            Log.d(SdkInfo.TAG, "Fail to update, there is no Activity");
            listener.onUpdateResult(0);
            return;
        }

        // The listener is set on AutoUpdateActivity through a static call before the activity
        // starts, so it can report start and failure as codes 3 and 4.
        AutoUpdateActivity.setUpdateListener(new AutoUpdateActivity.AutoUpdateListener() {
            @Override
            public void onUpdateStarted() {
                listener.onUpdateResult(3);
            }

            @Override
            public void onUpdateFailed() {
                listener.onUpdateResult(4);
            }
        });
        // Start the update activity
        Intent intent = new Intent(activity, AutoUpdateActivity.class );
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // CLEAR_TASK together with NEW_TASK starts the update activity in a fresh task, clearing
        // the existing back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("appName", appName);
        intent.putExtra("newVersion", newVersion);
        intent.putExtra("upgradeUrl", upgradeUrl);
        intent.putExtra("isUpgradeMandatory", false);
        activity.startActivity(intent);
    }
}
