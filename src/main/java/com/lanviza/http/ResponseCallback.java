package com.lanviza.http;

/**
 * Receives the outcome of one request on the main thread; each method does nothing unless
 * overridden. onDone follows either outcome.
 */
public class ResponseCallback {

    public void onSuccess(String response) {
    }

    public void onFailure(Throwable ex, String response) {
    }

    public void onDone() {
    }
}
