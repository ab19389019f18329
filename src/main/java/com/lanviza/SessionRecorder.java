/*
 * Holds per-session recorder state: the token, the API client and timer created by start, flags
 * set by other code, and the latest screen image. start must run first, because it sets the
 * endpoint, the client and the timer. getScreenshot uses a raw ScreenFrame when one is set,
 * otherwise the stored Bitmap, and returns null when neither exists.
 */
package com.lanviza;

import android.graphics.Bitmap;
import android.util.Log;

import com.lanviza.network.ApiClient;
import com.lanviza.network.ApiClientFactory;
import com.lanviza.screen.ScreenFrame;
import com.lanviza.utils.BitmapUtils;

import java.util.Timer;

public class SessionRecorder {

    private Bitmap screenshot;
    private String sessionToken = null;
    private ApiClient client;
    private Timer timer;
    private boolean paused = false;
    private boolean enabled = true;
    private String sessionId;
    private ScreenFrame displayFrame;
    private String endpoint;
    private String sessionUrl;
    private boolean userDataSent = false;
    private boolean dataAvailable = true;

    public void start(String sessionToken, ApiClientFactory clientFactory, String serviceEndpoint) {
        this.sessionToken = sessionToken;

        if (!serviceEndpoint.startsWith("http://") && !serviceEndpoint.startsWith("https://")) {
            serviceEndpoint = "http://" + serviceEndpoint + "/services/";
        }
        Log.d(SdkInfo.TAG, "Using " + serviceEndpoint + " as our endpoint for events");

        endpoint = serviceEndpoint;
        client = clientFactory.create(serviceEndpoint);
        // getClient and getTimer return null until start has run.
        timer = new Timer("lanviza-recorder");
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public ApiClient getClient() {
        return client;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isPaused() { return paused; }

    public void setPaused(boolean paused) { this.paused = paused; }

    String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getSessionUrl() {
        return sessionUrl;
    }

    public void setSessionUrl(String sessionUrl) {
        this.sessionUrl = sessionUrl;
    }

    public boolean isUserDataSent() {
        return userDataSent;
    }

    public void setUserDataSent(boolean userDataSent) {
        this.userDataSent = userDataSent;
    }

    public boolean isDataAvailable() {
        return dataAvailable;
    }

    public void setDataAvailable(boolean dataAvailable) {
        this.dataAvailable = dataAvailable;
    }

    public Timer getTimer() {
        return timer;
    }

    public Bitmap getScreenshot() {
        // If screen frame exists it must always be used.
        if (displayFrame != null) {
            // The raw frame data is converted to pixels on every call and cached in the frame's
            // pixels field. The pixels are then wrapped in an ARGB_8888 bitmap of the frame's
            // width and height.
            displayFrame.pixels = BitmapUtils.toPixels(displayFrame.getData(), displayFrame.getWidth(), displayFrame.getHeight());
            Bitmap frame = Bitmap.createBitmap(displayFrame.pixels, displayFrame.getWidth(), displayFrame.getHeight(), Bitmap.Config.ARGB_8888);
            return frame;
        } else if (this.screenshot != null) {
            // With no frame set, the stored screenshot is passed through Bitmap.createBitmap
            // instead of being returned directly.
            return Bitmap.createBitmap(this.screenshot);
        } else {
            return null;
        }
    }

    /**
     * Returns this so that calls can be chained.
     */
    public SessionRecorder setScreenshot(Bitmap screenshot) {
        this.screenshot = screenshot;
        return this;
    }

    public void setDisplayFrame(ScreenFrame displayFrame) {
        this.displayFrame = displayFrame;
    }
}
