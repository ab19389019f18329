/*
 * Reads app name, version, URL and mandatory flag from its intent, builds a simple progress layout
 * in code, and downloads on a background thread. That thread writes the file into the external
 * cache, posts progress to the UI thread, and on success posts install, which starts the
 * installer, tells the static listener that the update started, and finishes. Any failure posts
 * fail instead, which shows a toast, tells the listener and finishes. A mandatory update cannot be
 * left with Back.
 */
package com.lanviza.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.lanviza.SdkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the offered version of the app and hands the file to the package installer, through
 * the app's file provider ("package name".provider).
 */
public class AutoUpdateActivity extends Activity {

    /**
     * Static, so one listener serves every instance of this activity and stays set after an
     * instance finishes.
     */
    private static AutoUpdateListener updateListener;

    private ProgressBar progress;
    private boolean mandatory;

    public interface AutoUpdateListener {
        void onUpdateStarted();

        void onUpdateFailed();
    }

    public static void setUpdateListener(AutoUpdateListener listener) {
        updateListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String appName = intent.getStringExtra("appName");
        String newVersion = intent.getStringExtra("newVersion");
        final String upgradeUrl = intent.getStringExtra("upgradeUrl");
        mandatory = intent.getBooleanExtra("isUpgradeMandatory", false);
        setTitle(appName);
        // 16 dp turned into pixels, e.g. 32 px at density 2.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        TextView message = new TextView(this);
        message.setText("Downloading " + appName + " " + newVersion + "...");
        layout.addView(message);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        layout.addView(progress);
        setContentView(layout);

        // Network and file work run off the UI thread; everything that touches views is posted
        // back with runOnUiThread.
        new Thread(() -> download(upgradeUrl), "lanviza-update").start();
    }

    private void download(String upgradeUrl) {
        try {
            File dir = new File(getExternalCacheDir(), "updates");
            dir.mkdirs();
            // Each download writes to the same update.apk, replacing the file from an earlier one.
            File apk = new File(dir, "update.apk");
            HttpURLConnection connection = (HttpURLConnection) new URL(upgradeUrl).openConnection();
            // Any status other than 200 ends in fail() through the catch below.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new java.io.IOException("HTTP " + connection.getResponseCode() + " for " + upgradeUrl);
            }
            // -1 when the server sends no length; progress then stays at zero while the file still
            // downloads.
            long total = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                byte[] buffer = new byte[16 * 1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (total > 0) {
                        // Long arithmetic keeps done * 100 from overflowing on large files; e.g.
                        // 512000 of 2048000 bytes gives 25.
                        final int percent = (int) (done * 100 / total);
                        runOnUiThread(() -> progress.setProgress(percent));
                    }
                }
            }
            // Both streams are closed by try-with-resources before install is posted, so the
            // installer gets the complete file.
            runOnUiThread(() -> install(apk));
        } catch (Exception e) {
            Log.e(SdkInfo.TAG, "Update download failed", e);
            runOnUiThread(this::fail);
        }
    }

    private void install(File apk) {
        try {
            // The authority must match the provider declared for the app; a mismatch, or a file
            // outside its configured paths, throws, and the catch below turns that into fail().
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", apk);
            Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            install.setDataAndType(uri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI.
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(install);
        } catch (RuntimeException e) {
            Log.e(SdkInfo.TAG, "Could not hand the update to the installer", e);
            fail();
            return;
        }
        // The listener hears of the start only after the installer was launched.
        if (updateListener != null) {
            updateListener.onUpdateStarted();
        }
        finish();
    }

    private void fail() {
        Toast.makeText(this, "Could not download the update", Toast.LENGTH_LONG).show();
        if (updateListener != null) {
            updateListener.onUpdateFailed();
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored for a mandatory update, so the activity closes only through install or
        // fail.
        if (!mandatory) {
            super.onBackPressed();
        }
    }
}
