/*
 * Sends crash reports through ApiClient and keeps each one as a JSON file in a lanviza-crashes
 * folder under the given files directory until the server accepts it. report() builds the payload,
 * writes the file and then sends it; start() reads every file left in the folder and sends it
 * again. A file is deleted only in the success callback, so a send that fails or gets no answer
 * leaves the file for the next start().
 */
package com.lanviza.crashes;

import com.lanviza.http.JsonPayload;
import com.lanviza.http.ResponseCallback;
import com.lanviza.network.ApiClient;
import com.lanviza.utils.StackTraceUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONObject;

/**
 * Sends crash reports. Each report is first written to a file, which is deleted once the server
 * has it; start() sends the files left by a process that died before its report got through.
 */
public class CrashReporter {

    private final ApiClient apiClient;
    private final File crashDir;

    public CrashReporter(ApiClient apiClient, String filesDir) {
        this.apiClient = apiClient;
        this.crashDir = new File(filesDir, "lanviza-crashes");
    }

    public void start() {
        File[] files = crashDir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                // readFully either fills the array or throws, so a truncated file is skipped by
                // the catch below.
                byte[] bytes = new byte[(int) file.length()];
                in.readFully(bytes);
                // The file is passed along so that a successful resend deletes it; an unreadable
                // or malformed file is skipped and stays where it is.
                send(new JsonPayload(new JSONObject(new String(bytes, "UTF-8"))), file);
            } catch (Exception ignored) {
            }
        }
    }

    public void report(String sessionToken, Throwable ex) {
        JsonPayload params = new JsonPayload();
        params.put("sessionToken", sessionToken);
        params.put("stackTrace", StackTraceUtils.getStackTrace(ex));
        params.put("message", ex.getMessage());
        // Seconds since the epoch, whereas the file name below uses milliseconds.
        params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        File file = new File(crashDir, "crash-" + System.currentTimeMillis() + ".json");
        try {
            crashDir.mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(params.toString().getBytes("UTF-8"));
            }
        } catch (IOException e) {
            // If the file cannot be written, the report is still sent, but nothing is kept for a
            // retry.
            file = null;
        }
        send(params, file);
    }

    private void send(JsonPayload params, final File file) {
        apiClient.sendCrash(params, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                // Only success is handled, so after a failure the file remains for start() to send
                // again.
                if (file != null) {
                    file.delete();
                }
            }
        });
    }
}
