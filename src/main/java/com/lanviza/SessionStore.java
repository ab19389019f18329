/*
 * Reads a parsed configuration JSON and merges it with values kept in private SharedPreferences.
 * Project, build and endpoint come from the JSON. Options and tester credentials fall back to the
 * stored values, and are replaced and saved when the JSON supplies new ones. Stored options are
 * reused only when the stored build id matches the configured build. Other methods save
 * credentials, options, the build id and per-namespace previous session tokens, and send a
 * session-end request to the server URL.
 */
package com.lanviza;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanviza.http.JsonPayload;
import com.lanviza.http.ResponseCallback;
import com.lanviza.network.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Configuration
 *
 */
public class SessionStore {

    private final int projectId;
    private final int buildId;
    private final int storedBuildId;
    private final String serverEndpoint;
    private final String serverUrl;

    public static final String PREFS_NAME = "lanviza.preferences";
    private static final String SESSION_FILE_NAME = "lanviza_session.json";

    /**
     * Tester ID. This is useful for uniquely identifying individual testers / users.
     */
    private int testerId = 0;

    /**
     * A secret token
     */
    private String secret = "";

    private String options;

    private final SharedPreferences prefs;

    /**
     * Reads the configuration and stores options and credentials in the preferences.
     */
    public SessionStore(Context context, JSONObject parsed, String serverUrl) throws JSONException {
        // Use the Application context
        Context appContext = context.getApplicationContext();

        // We use these to read and store credentials.
        prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        {
            // Missing keys give -1 for project and build and an empty endpoint rather than
            // throwing; only the options and credentials reads below use throwing getters.
            projectId = parsed.optInt("project", -1);
            buildId = parsed.optInt("build", -1);
            serverEndpoint = parsed.optString("serverEndpoint", "");
            this.serverUrl = serverUrl;

            // Read before saveOptions can overwrite it, so it keeps the build id from the previous
            // run; -1 means none was stored.
            storedBuildId = prefs.getInt("buildId", -1);

            // read the builds options, if in the same build (otherwise, always use default)
            options = loadStoredOptions();

            // Options in the JSON replace the stored ones and are saved together with the current
            // build id, so a later run of the same build can reuse them.
            if (parsed.has("options")) {
                this.options = parsed.getString("options");
                saveOptions(this.options);
            }

            // read existing credentials
            testerId = prefs.getInt("testerId", testerId);
            secret = prefs.getString("secret", secret);

            // If we have new credentials, this means we have a new tester. We'll save them locally.
            if (parsed.has("credentials")) {
                // New credentials replace the stored ones and are written back. getInt and
                // getString throw JSONException if testerId or secret is missing.
                JSONObject credentials = parsed.getJSONObject("credentials");
                testerId = credentials.getInt("testerId");
                secret = credentials.getString("secret");
                saveCredentials(testerId, secret);
            }
        }
    }

    private String loadStoredOptions() {
        SharedPreferences prefs = getPrefs();
        int buildId = prefs.getInt("buildId", -1);
        // Options saved by a different build, or with no build recorded, are ignored: a stored
        // build 7 with configured build 8 yields null.
        if (buildId == -1 || buildId != this.buildId) {
            return null;
        }
        return prefs.getString("options", null);
    }

    public void saveCredentials(int testerId, String secret) {
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("testerId", testerId);
        editor.putString("secret", secret);
        // commit writes synchronously and blocks the calling thread until the preferences are
        // saved.
        editor.commit();
    }

    public void saveOptions(String options) {
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("options", options);
        editor.putInt("buildId", buildId);
        editor.commit();
    }

    public String getOptions() {
        return options;
    }

    public boolean hasOption(String option) {
        String options = getOptions();
        if (options == null) {
            return false;
        }
        // Matching is exact per comma-separated item, so spaces count: "a, b" contains "a" and "
        // b" but not "b".
        String[] optionList = options.split(",");
        if (optionList == null) {
            return false;
        }
        for (String o : optionList) {

            if (o.equals(option)) {
                return true;
            }
        }
        return false;
    }

    public int getProjectId() {
        return projectId;
    }

    public int getBuildId() {
        return buildId;
    }

    public int getTesterId() {
        return testerId;
    }

    public String getSecret() {
        return secret;
    }

    public String getServerEndpoint() {
        return serverEndpoint;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    /**
     * The build id stored before this configuration saved its own.
     *
     * @return -1 if none found
     */
    public int getStoredBuildId() {
        return storedBuildId;
    }

    private SharedPreferences getPrefs() {
        return prefs;
    }

    public void reportSessionEnd(String sessionToken) {

        // A new ApiClient is built from serverUrl for each report. The payload carries the token
        // and the current epoch milliseconds as a string.
        ApiClient client = new ApiClient(serverUrl);

        JsonPayload payload = new JsonPayload();
        payload.put("sessionToken", sessionToken);
        payload.put("endTime", String.valueOf(System.currentTimeMillis()));
        client.endSession(payload, new ResponseCallback());
    }

    /**
     * Returns and removes the previous session token
     */
    public String popPreviousSessionToken(String nameSpace) {

        // A namespace is appended to the base key, so null and each namespace use separate
        // entries.
        String key = "previousSessionToken";

        if (nameSpace != null) {
            key += nameSpace;
        }

        // The token is read and its key is then removed, so a second pop for the same namespace
        // returns null until a token is saved again.
        String token = getPrefs().getString(key, null);

        SharedPreferences.Editor editor = getPrefs().edit();
        editor.remove(key);
        editor.commit();

        return token;
    }

    /**
     * Saves session in the namespace space
     */
    public void savePreviousSessionToken(String token, String nameSpace) {

        String key = "previousSessionToken";

        if (nameSpace != null) {
            key += nameSpace;
        }

        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(key, token);
        editor.commit();
    }

    public void saveBuildId(int buildId) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("buildId", buildId);
        editor.commit();
    }

    public static SessionStore create(Context context, String apiKey) {
        return null;
    }
}
