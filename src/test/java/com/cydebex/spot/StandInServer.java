package com.cydebex.spot;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.cydebex.spot.controller.ControllerError;
import com.cydebex.spot.controller.LBSController;
import com.cydebex.spot.request.LoginRequest;
import com.cydebex.spot.request.Request;
import com.cydebex.spot.response.LoginResponse;
import com.cydebex.spot.response.Response;

import java.io.IOException;

import org.robolectric.RuntimeEnvironment;

import stubs.spot.SpotServer;

/**
 * Starts the REST server stand-in (stubs/server) on a free 127.0.0.1 port and points the app at
 * it as Settings ("Custom Server", CustomServer) and LoginActivity (mServerInfo + "/api/v1") do.
 * Requests go through LBSController as the screens send them; send waits for their delivery.
 */
public final class StandInServer {

    public static final String EMAIL = "calibrator@spot.example";
    public static final String PASSWORD = "calibrate24";

    public final SpotServer server;

    private StandInServer(SpotServer server) {
        this.server = server;
    }

    public static StandInServer start() throws IOException {
        SpotServer server = SpotServer.start(0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server", "Custom Server")
                .putString("CustomServer", server.root()).commit();
        LBSApplication.mServerInfo = server.root() + "/api/v1";
        return new StandInServer(server);
    }

    public void stop() {
        server.stop();
    }

    /** Logs in as LoginActivity does and keeps the api key in LBSApplication. */
    public String login() {
        Outcome<LoginResponse> login = new Outcome<>();
        send(login, new LoginRequest(1, EMAIL, PASSWORD, LBSApplication.mServerInfo + "/api_keys",
                login, login, RuntimeEnvironment.getApplication()));
        LBSApplication.getInstance().setApiKey(login.value.api_key);
        return login.value.api_key;
    }

    /** Sends the request through LBSController and runs the main looper until it is delivered. */
    public static <T> Outcome<T> send(Outcome<T> outcome, Request<T> request) {
        LBSController.getController().excuteRequest(request);
        long end = System.currentTimeMillis() + 20000;
        while (!outcome.done) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("nothing delivered for " + request.getUrl());
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return outcome;
    }

    /** What a screen's listeners receive. */
    public static final class Outcome<T> implements Response.Listener<T>, Response.ErrorListener {
        public T value;
        public ControllerError error;
        boolean done;

        @Override
        public void onResponse(T response) {
            value = response;
            done = true;
        }

        @Override
        public void onErrorResponse(ControllerError e) {
            error = e;
            done = true;
        }
    }
}
