package stubs.lanviza;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the in-app SDK's server (com.lanviza's ApiClient), on 127.0.0.1. Its apps come
 * from a data file (stubs/lanviza-server.json): token, name, granted options, background
 * time, builds. startSession answers 107 for an unknown token, 101 with an update offer while
 * the app's version is older than the newest build (unless the request asks ignore-auto-update),
 * else a new session whose endpoint is this server. What each session is sent is kept for tests
 * and served as JSON at sessionUrl. The offered builds are served as generated APK-like zips.
 */
public class LanvizaServer {

    public static final String DATA_FILE = "stubs/lanviza-server.json";

    private final Map<String, JSONObject> apps = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final List<JSONObject> crashesWithoutSession = new ArrayList<>();
    private final Set<String> buildInfoReceived = new HashSet<>();
    private final HttpServer server;
    private int nextTesterId = 1;

    /**
     * What one session was sent, request by request.
     */
    public static class Session {
        public final String token;
        public final JSONObject start;
        public final List<JSONObject> events = new CopyOnWriteArrayList<>();
        public final List<JSONObject> feedback = new CopyOnWriteArrayList<>();
        public final List<JSONObject> userData = new CopyOnWriteArrayList<>();
        public final List<JSONObject> buildInfo = new CopyOnWriteArrayList<>();
        public final List<JSONObject> crashes = new CopyOnWriteArrayList<>();
        public final List<JSONObject> ends = new CopyOnWriteArrayList<>();

        Session(String token, JSONObject start) {
            this.token = token;
            this.start = start;
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("sessionToken", token).put("start", start)
                    .put("events", new JSONArray(events)).put("feedback", new JSONArray(feedback))
                    .put("userData", new JSONArray(userData)).put("buildInfo", new JSONArray(buildInfo))
                    .put("crashes", new JSONArray(crashes)).put("ends", new JSONArray(ends));
        }
    }

    public static JSONObject loadData() throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
    }

    public LanvizaServer(JSONObject data) throws IOException, JSONException {
        JSONArray list = data.getJSONArray("apps");
        for (int i = 0; i < list.length(); i++) {
            apps.put(list.getJSONObject(i).getString("token"), list.getJSONObject(i));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/services/", this::service);
        server.createContext("/apk/", this::apk);
        server.createContext("/sessions/", this::sessionPage);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The address the SDK is pointed at (SessionManager.setServerUrl).
     */
    public String url() {
        return baseUrl() + "/services/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<Session> sessions() {
        return new ArrayList<>(sessions.values());
    }

    public synchronized Session session(String token) {
        return sessions.get(token);
    }

    public synchronized List<JSONObject> crashesWithoutSession() {
        return new ArrayList<>(crashesWithoutSession);
    }

    /**
     * The file served for a build: a zip with a manifest naming the app and version.
     */
    public static byte[] apkBytes(String packageName, int versionCode, String versionName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            ZipEntry entry = new ZipEntry("AndroidManifest.xml");
            entry.setTime(0);
            zip.putNextEntry(entry);
            zip.write(("<manifest package=\"" + packageName + "\" versionCode=\"" + versionCode
                    + "\" versionName=\"" + versionName + "\"/>\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private void service(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/services/".length());
        try {
            JSONObject request = new JSONObject(read(exchange.getRequestBody()));
            JSONObject reply;
            synchronized (this) {
                reply = "startSession".equals(path) ? startSession(request) : record(path, request);
            }
            send(exchange, reply == null ? 404 : 200, reply == null
                    ? new JSONObject().put("status", "fail").put("message", "unknown session or path") : reply);
        } catch (JSONException e) {
            send(exchange, 400, null);
        }
    }

    private JSONObject startSession(JSONObject request) throws JSONException {
        JSONObject app = apps.get(request.optString("appToken"));
        if (app == null) {
            return new JSONObject().put("status", "fail").put("code", 107).put("message", "unknown app token");
        }
        int version = Integer.parseInt(request.optString("bundleVersion", "0"));
        JSONArray builds = app.getJSONArray("builds");
        JSONObject newest = null;
        JSONObject current = null;
        for (int i = 0; i < builds.length(); i++) {
            JSONObject build = builds.getJSONObject(i);
            if (newest == null || build.getInt("versionCode") > newest.getInt("versionCode")) {
                newest = build;
            }
            if (build.getInt("versionCode") == version) {
                current = build;
            }
        }
        String options = request.optString("options", null);
        boolean ignoreUpdate = options != null && new JSONObject(options).optBoolean("ignore-auto-update");
        if (newest != null && newest.getInt("versionCode") > version && !ignoreUpdate) {
            return new JSONObject().put("status", "fail").put("code", 101)
                    .put("appName", app.getString("appName"))
                    .put("newVersion", newest.getString("versionName"))
                    .put("upgradeUrl", baseUrl() + "/apk/" + app.getString("token") + "/" + newest.getInt("versionCode") + ".apk");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, new Session(token, request));
        JSONObject reply = new JSONObject().put("status", "ok")
                .put("sessionToken", token)
                .put("endpointAddress", url())
                .put("options", app.getString("options"))
                .put("project", app.getInt("project"))
                .put("sessionUrl", baseUrl() + "/sessions/" + token)
                .put("backgroundTimeUntilStopSession", app.getInt("backgroundTimeUntilStopSession"));
        if (current != null) {
            reply.put("build", current.getInt("id"));
            if (!buildInfoReceived.contains(app.getString("token") + "/" + version)) {
                reply.put("requestBuildInfo", true);
            }
        }
        if (request.isNull("testerId")) {
            reply.put("credentials", new JSONObject().put("testerId", nextTesterId++)
                    .put("secret", UUID.randomUUID().toString()));
        }
        return reply;
    }

    private JSONObject record(String path, JSONObject request) throws JSONException {
        Session session = sessions.get(request.optString("sessionToken"));
        if (session == null) {
            if ("crash".equals(path) && apps.containsKey(request.optString("appToken"))) {
                crashesWithoutSession.add(request);
                return new JSONObject().put("status", "ok");
            }
            return null;
        }
        switch (path) {
            case "events":
                JSONArray events = new JSONArray(request.getString("events"));
                for (int i = 0; i < events.length(); i++) {
                    session.events.add(events.getJSONObject(i));
                }
                break;
            case "feedback":
                session.feedback.add(request);
                break;
            case "userData":
                session.userData.add(request);
                break;
            case "buildInfo":
                session.buildInfo.add(request);
                buildInfoReceived.add(session.start.getString("appToken") + "/" + session.start.optString("bundleVersion"));
                break;
            case "crash":
                session.crashes.add(request);
                break;
            case "endSession":
                session.ends.add(request);
                break;
            default:
                return null;
        }
        return new JSONObject().put("status", "ok");
    }

    private void apk(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        JSONObject app = parts.length == 4 ? apps.get(parts[2]) : null;
        try {
            JSONArray builds = app == null ? new JSONArray() : app.getJSONArray("builds");
            for (int i = 0; i < builds.length(); i++) {
                JSONObject build = builds.getJSONObject(i);
                if ((build.getInt("versionCode") + ".apk").equals(parts[3])) {
                    byte[] apk = apkBytes(app.getString("packageName"), build.getInt("versionCode"), build.getString("versionName"));
                    exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                    exchange.sendResponseHeaders(200, apk.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(apk);
                    }
                    return;
                }
            }
        } catch (JSONException ignored) {
        }
        send(exchange, 404, null);
    }

    private void sessionPage(HttpExchange exchange) throws IOException {
        Session session = session(exchange.getRequestURI().getPath().substring("/sessions/".length()));
        try {
            synchronized (this) {
                send(exchange, session == null ? 404 : 200, session == null ? null : session.toJson());
            }
        } catch (JSONException e) {
            send(exchange, 500, null);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    private static void send(HttpExchange exchange, int code, JSONObject body) throws IOException {
        byte[] bytes = (body == null ? "" : body.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
