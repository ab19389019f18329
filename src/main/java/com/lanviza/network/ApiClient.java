package com.lanviza.network;

import android.os.Handler;
import android.os.Looper;

import com.lanviza.http.JsonPayload;
import com.lanviza.http.ResponseCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts JSON payloads to the SDK's server, one request at a time off the main thread, and hands
 * each reply to its callback on the main thread.
 */
public class ApiClient {

    /**
     * Static, so requests from every ApiClient instance run one after another in submission order;
     * the daemon flag keeps this thread from holding the JVM open.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "lanviza-http");
        thread.setDaemon(true);
        return thread;
    });

    private final String baseUrl;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ApiClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void startSession(JsonPayload params, ResponseCallback callback) {
        post("startSession", params, callback);
    }

    public void sendEvents(JsonPayload params, ResponseCallback callback) {
        post("events", params, callback);
    }

    public void sendFeedback(JsonPayload params, ResponseCallback callback) {
        post("feedback", params, callback);
    }

    public void sendUserData(JsonPayload params, ResponseCallback callback) {
        post("userData", params, callback);
    }

    public void sendBuildInfo(JsonPayload params, ResponseCallback callback) {
        post("buildInfo", params, callback);
    }

    public void sendCrash(JsonPayload params, ResponseCallback callback) {
        post("crash", params, callback);
    }

    public void endSession(JsonPayload params, ResponseCallback callback) {
        post("endSession", params, callback);
    }

    private void post(final String path, final JsonPayload params, final ResponseCallback callback) {
        // The body is turned into a string on the calling thread, so changes made to params after
        // this call do not reach the request.
        final String body = params.toString();
        executor.execute(() -> {
            String response = null;
            Throwable failure = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
                // Allows 10 seconds to connect and 20 seconds for each read of the response.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(20000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
                int code = connection.getResponseCode();
                // Status 400 and above delivers its body on the error stream, which can be null.
                // The body is still read so the callback gets it together with the failure.
                InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                response = in == null ? null : read(in);
                // A 404, for example, becomes IOException "HTTP 404 from <baseUrl>events", while
                // response keeps the server's error body.
                if (code >= 400) {
                    failure = new IOException("HTTP " + code + " from " + baseUrl + path);
                }
                connection.disconnect();
            } catch (Throwable t) {
                // Any throwable, including a timeout or a malformed URL, becomes the failure;
                // response keeps whatever was read before it, usually null.
                failure = t;
            }
            // A null callback means nobody is told. Otherwise onSuccess or onFailure runs on the
            // main thread, always followed by onDone.
            if (callback != null) {
                final String reply = response;
                final Throwable error = failure;
                mainHandler.post(() -> {
                    if (error == null) {
                        callback.onSuccess(reply);
                    } else {
                        callback.onFailure(error, reply);
                    }
                    callback.onDone();
                });
            }
        });
    }

    /**
     * Copies until read returns 0 or -1, closes the stream and decodes the bytes as UTF-8.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }
}
