/*
 * Stand-in for the SPoT REST server that the app reaches through LBSController (API root
 * <server>/api/v1). Its world comes from a data file (stubs/spot-server.json: users, venues, radio
 * maps with floors and calibration points, radio sensors, test devices); every reply is computed
 * from that data and from what the app sent before, and the state lasts for the server's run.
 * Radio readings come from a path-loss model of the sensors in the data. Floor plans and
 * thumbnails are drawn here. Run alone: java ... stubs.spot.SpotServer PORT [DATA_FILE].
 */
package stubs.spot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

public final class SpotServer {

    private static final String API = "/api/v1/";
    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");

    private final JsonObject mWorld;
    private final HttpServer mServer;
    private final Map<String, JsonObject> mKeys = new HashMap<>();
    /** Open calibration windows: point|mac|band → start time. */
    private final Map<String, Long> mWindows = new HashMap<>();
    /** Stored readings: point|band → [{access_point_name, sample, rssi, min, max}]. */
    private final Map<String, JsonArray> mReadings = new HashMap<>();
    /** Locations computed per MAC, oldest first. */
    private final Map<String, List<JsonObject>> mLocated = new HashMap<>();
    private final SecureRandom mRandom = new SecureRandom();

    private SpotServer(JsonObject world, int port) throws IOException {
        mWorld = world;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
    }

    /** Starts on 127.0.0.1; port 0 picks a free one. */
    public static SpotServer start(int port, Path data) throws IOException {
        JsonObject world = JsonParser.parseString(Files.readString(data)).getAsJsonObject();
        SpotServer server = new SpotServer(world, port);
        server.mServer.start();
        return server;
    }

    public static SpotServer start(int port) throws IOException {
        return start(port, Paths.get("stubs", "spot-server.json"));
    }

    /** What the app's Settings take as CustomServer (the app appends /api/v1). */
    public String root() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        SpotServer server = start(Integer.parseInt(args[0]),
                Paths.get(args.length > 1 ? args[1] : "stubs/spot-server.json"));
        System.out.println("SPoT REST stand-in: CustomServer = " + server.root());
    }

    private static final class Reply extends Exception {
        final int status;

        Reply(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (!path.startsWith(API)) {
                throw new Reply(404, "no such path " + path);
            }
            String[] seg = path.substring(API.length()).split("/");
            String method = ex.getRequestMethod();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (seg.length == 1 && seg[0].equals("api_keys")) {
                expect(method, "POST");
                send(ex, 200, login(query(new String(body, StandardCharsets.UTF_8))));
                return;
            }
            authorize(ex);
            if (!seg[0].equals("venues")) {
                throw new Reply(404, "no such path " + path);
            }
            route(ex, method, seg, body, query(ex.getRequestURI().getRawQuery()));
        } catch (Reply r) {
            byte[] text = r.getMessage().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            ex.sendResponseHeaders(r.status, text.length);
            ex.getResponseBody().write(text);
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String method, String[] seg, byte[] body,
            Map<String, List<String>> query) throws Reply, IOException {
        String host = "http://" + ex.getRequestHeaders().getFirst("Host") + API;
        if (seg.length == 1) {
            expect(method, "GET");
            JsonArray list = new JsonArray();
            for (JsonElement v : mWorld.getAsJsonArray("venues")) {
                JsonObject summary = venueJson(host, v.getAsJsonObject());
                // the list is a summary: the venue list screen asks each venue's details for it
                summary.remove("locality");
                list.add(summary);
            }
            send(ex, 200, list);
            return;
        }
        JsonObject venue = find(mWorld.getAsJsonArray("venues"), "venue_id", seg[1]);
        String v = venue.get("venue_id").getAsString();
        if (seg.length == 2) {
            expect(method, "GET");
            send(ex, 200, venueJson(host, venue));
        } else if (seg.length == 3 && seg[2].equals("thumbnail.png")) {
            expect(method, "GET");
            sendPng(ex, drawPlan(160, 120, v.hashCode()));
        } else if (seg.length == 4 && seg[2].equals("locations")) {
            expect(method, "GET");
            List<String> macs = query.getOrDefault("macs[]", query.get("macs"));
            if (macs == null || macs.isEmpty()) {
                throw new Reply(422, "macs[] is required");
            }
            if (seg[3].equals("last_known")) {
                send(ex, 200, lastKnown(venue, macs));
            } else if (seg[3].equals("by_date")) {
                send(ex, 200, byDate(macs, query.get("date")));
            } else {
                throw new Reply(404, "no such locations view " + seg[3]);
            }
        } else if (seg[2].equals("radio_maps")) {
            radioMaps(ex, method, seg, body, host, venue);
        } else {
            throw new Reply(404, "no such path");
        }
    }

    private void radioMaps(HttpExchange ex, String method, String[] seg, byte[] body,
            String host, JsonObject venue) throws Reply, IOException {
        String v = venue.get("venue_id").getAsString();
        if (seg.length == 3) {
            expect(method, "GET");
            JsonArray list = new JsonArray();
            for (JsonElement rm : venue.getAsJsonArray("radio_maps")) {
                list.add(radioMapJson(host, v, rm.getAsJsonObject()));
            }
            send(ex, 200, list);
            return;
        }
        JsonObject map = find(venue.getAsJsonArray("radio_maps"), "name", seg[3]);
        if (seg.length == 4) {
            expect(method, "GET");
            send(ex, 200, radioMapJson(host, v, map));
            return;
        }
        if (seg.length < 6 || !seg[4].equals("floors")) {
            throw new Reply(404, "no such path");
        }
        JsonObject floor = find(map.getAsJsonArray("floors"), "number", seg[5]);
        if (seg.length == 7 && seg[6].equals("map.png")) {
            expect(method, "GET");
            sendPng(ex, drawPlan(map.get("width").getAsInt(), map.get("height").getAsInt(),
                    floor.get("number").getAsString().hashCode()));
            return;
        }
        if (seg.length < 7 || !seg[6].equals("calibration_points")) {
            throw new Reply(404, "no such path");
        }
        String floorKey = v + "|" + map.get("name").getAsString() + "|"
                + floor.get("number").getAsString();
        if (seg.length == 7) {
            expect(method, "GET");
            JsonArray list = new JsonArray();
            for (JsonElement p : floor.getAsJsonArray("calibration_points")) {
                JsonObject point = p.getAsJsonObject();
                JsonObject o = pointJson(point);
                o.addProperty("calibrated_band", calibratedBand(floorKey + "|" + name(point)));
                list.add(o);
            }
            send(ex, 200, list);
            return;
        }
        JsonObject point = find(floor.getAsJsonArray("calibration_points"), "name", seg[7]);
        String pointKey = floorKey + "|" + name(point);
        if (seg.length == 8) {
            expect(method, "GET");
            send(ex, 200, summary(point, pointKey));
            return;
        }
        expect(method, "PATCH");
        JsonObject json = jsonBody(body);
        int band = band(json);
        if (seg[8].equals("clear_calibration")) {
            mReadings.remove(pointKey + "|" + band);
            ex.sendResponseHeaders(204, -1);
            return;
        }
        String mac = mac(json);
        String window = pointKey + "|" + mac + "|" + band;
        if (seg[8].equals("start_calibration")) {
            mWindows.put(window, System.currentTimeMillis());
            ex.sendResponseHeaders(204, -1);
        } else if (seg[8].equals("stop_calibration")) {
            Long started = mWindows.remove(window);
            if (started == null) {
                throw new Reply(422, "No calibration was started for " + mac + " at point "
                        + name(point) + " on band " + band);
            }
            JsonArray readings = calibrate(map, floor, point, band, mac, started);
            if (readings.size() > 0) {
                mReadings.put(pointKey + "|" + band, readings);
            }
            send(ex, 200, readings);
        } else {
            throw new Reply(404, "no such action " + seg[8]);
        }
    }

    // --- login and auth

    private JsonObject login(Map<String, List<String>> form) throws Reply {
        String email = first(form, "email");
        String password = first(form, "password");
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            throw new Reply(422, "email and password are required");
        }
        for (JsonElement u : mWorld.getAsJsonArray("users")) {
            JsonObject user = u.getAsJsonObject();
            if (user.get("email").getAsString().equalsIgnoreCase(email.trim())
                    && user.get("password").getAsString().equals(password)) {
                byte[] raw = new byte[16];
                mRandom.nextBytes(raw);
                StringBuilder key = new StringBuilder();
                for (byte b : raw) {
                    key.append(String.format("%02x", b));
                }
                mKeys.put(key.toString(), user);
                JsonObject reply = new JsonObject();
                reply.addProperty("api_key", key.toString());
                reply.add("role", user.get("role"));
                return reply;
            }
        }
        throw new Reply(401, "wrong e-mail or password");
    }

    private void authorize(HttpExchange ex) throws Reply {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
            try {
                String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()),
                        StandardCharsets.UTF_8);
                int colon = pair.indexOf(':');
                if (mKeys.containsKey(colon < 0 ? pair : pair.substring(0, colon))) {
                    return;
                }
            } catch (IllegalArgumentException e) {
                // not Base64: unauthorized below
            }
        }
        throw new Reply(401, "a valid api key is required");
    }

    // --- calibration

    private int calibratedBand(String pointKey) {
        return (mReadings.containsKey(pointKey + "|1") ? 1 : 0)
                | (mReadings.containsKey(pointKey + "|2") ? 2 : 0);
    }

    private JsonObject summary(JsonObject point, String pointKey) {
        JsonObject o = pointJson(point);
        JsonArray oms = new JsonArray();
        for (int band = 1; band <= 2; band++) {
            JsonArray om = new JsonArray();
            for (JsonElement r : mReadings.getOrDefault(pointKey + "|" + band, new JsonArray())) {
                JsonObject reading = r.getAsJsonObject().deepCopy();
                reading.add("samples", reading.remove("sample"));
                om.add(reading);
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("band", band);
            entry.add("om", om);
            oms.add(entry);
        }
        o.add("oms", oms);
        return o;
    }

    /** Readings of every sensor that hears the point: one scan a second, at least three. */
    private JsonArray calibrate(JsonObject map, JsonObject floor, JsonObject point, int band,
            String mac, long started) {
        long now = System.currentTimeMillis();
        int samples = (int) Math.max(3, Math.min(60, (now - started) / 1000));
        Random noise = new Random((mac + name(point) + band).hashCode() * 31L + started);
        JsonArray readings = new JsonArray();
        for (Map.Entry<String, Double> e : model(map, floor, point.get("x").getAsDouble(),
                point.get("y").getAsDouble(), band).entrySet()) {
            int min = Integer.MAX_VALUE;
            int max = Integer.MIN_VALUE;
            double sum = 0;
            for (int i = 0; i < samples; i++) {
                int rssi = (int) Math.round(e.getValue() + noise.nextGaussian() * spread());
                min = Math.min(min, rssi);
                max = Math.max(max, rssi);
                sum += rssi;
            }
            JsonObject r = new JsonObject();
            r.addProperty("access_point_name", e.getKey());
            r.addProperty("sample", samples);
            r.addProperty("rssi", Math.round(sum / samples * 10) / 10.0);
            r.addProperty("min", min);
            r.addProperty("max", max);
            readings.add(r);
        }
        return readings;
    }

    /**
     * Mean RSSI per sensor heard at (x, y) on the floor: power - 10 n log10(d) less a loss per
     * floor between them; d in metres from map units (scale = mm per unit).
     */
    private Map<String, Double> model(JsonObject map, JsonObject floor, double x, double y,
            int band) {
        JsonObject m = mWorld.getAsJsonObject("model");
        List<String> floors = new ArrayList<>();
        for (JsonElement f : map.getAsJsonArray("floors")) {
            floors.add(f.getAsJsonObject().get("number").getAsString());
        }
        int here = floors.indexOf(floor.get("number").getAsString());
        double scale = map.get("scale").getAsDouble() / 1000;
        Map<String, Double> heard = new LinkedHashMap<>();
        for (JsonElement s : map.getAsJsonArray("sensors")) {
            JsonObject sensor = s.getAsJsonObject();
            JsonObject radio = sensor.getAsJsonObject("bands").getAsJsonObject("" + band);
            double d = Math.max(1, Math.hypot(sensor.get("x").getAsDouble() - x,
                    sensor.get("y").getAsDouble() - y) * scale);
            double rssi = radio.get("power").getAsDouble()
                    - 10 * radio.get("exponent").getAsDouble() * Math.log10(d)
                    - m.get("floor_loss").getAsDouble()
                    * Math.abs(floors.indexOf(sensor.get("floor").getAsString()) - here);
            if (rssi >= m.get("sensitivity").getAsDouble()) {
                heard.put(sensor.get("name").getAsString(), rssi);
            }
        }
        return heard;
    }

    private double spread() {
        return mWorld.getAsJsonObject("model").get("spread").getAsDouble();
    }

    // --- locations

    /** Nearest stored fingerprint to the model's readings where each device stands. */
    private JsonArray lastKnown(JsonObject venue, List<String> macs) {
        String v = venue.get("venue_id").getAsString();
        JsonArray list = new JsonArray();
        Random noise = new Random();
        for (String raw : macs) {
            String mac = normalize(raw);
            for (JsonElement d : mWorld.getAsJsonArray("devices")) {
                JsonObject device = d.getAsJsonObject();
                if (!normalize(device.get("mac").getAsString()).equals(mac)
                        || !device.get("venue_id").getAsString().equals(v)) {
                    continue;
                }
                JsonObject map = byName(venue.getAsJsonArray("radio_maps"), "name",
                        device.get("radio_map").getAsString());
                JsonObject floor = byName(map.getAsJsonArray("floors"), "number",
                        device.get("floor").getAsString());
                double x = device.get("x").getAsDouble();
                double y = device.get("y").getAsDouble();
                List<Map<String, Double>> scans = new ArrayList<>();
                for (int band = 1; band <= 2; band++) {
                    Map<String, Double> scan = model(map, floor, x, y, band);
                    scan.replaceAll((ap, rssi) -> rssi + noise.nextGaussian() * spread());
                    scans.add(scan);
                }
                JsonObject best = null;
                JsonObject bestFloor = null;
                double bestCost = Double.MAX_VALUE;
                for (JsonElement f : map.getAsJsonArray("floors")) {
                    JsonObject fl = f.getAsJsonObject();
                    for (JsonElement p : fl.getAsJsonArray("calibration_points")) {
                        String key = v + "|" + name(map) + "|" + fl.get("number").getAsString()
                                + "|" + name(p.getAsJsonObject());
                        double cost = 0;
                        int bands = 0;
                        for (int band = 1; band <= 2; band++) {
                            JsonArray stored = mReadings.get(key + "|" + band);
                            if (stored != null) {
                                cost += distance(scans.get(band - 1), stored);
                                bands++;
                            }
                        }
                        if (bands > 0 && cost / bands < bestCost) {
                            bestCost = cost / bands;
                            best = p.getAsJsonObject();
                            bestFloor = fl;
                        }
                    }
                }
                if (best != null) {
                    JsonObject loc = new JsonObject();
                    loc.addProperty("mac", mac);
                    loc.addProperty("timestamp", OffsetDateTime.now().format(STAMP));
                    loc.add("floor_number", bestFloor.get("number"));
                    loc.add("x", best.get("x"));
                    loc.add("y", best.get("y"));
                    loc.addProperty("located_inside", x >= 0 && y >= 0
                            && x <= map.get("width").getAsDouble()
                            && y <= map.get("height").getAsDouble());
                    mLocated.computeIfAbsent(mac, k -> new ArrayList<>()).add(loc);
                    list.add(loc);
                }
            }
        }
        return list;
    }

    /** RMS difference in dB between a scan and a stored fingerprint. */
    private double distance(Map<String, Double> scan, JsonArray stored) {
        double floor = mWorld.getAsJsonObject("model").get("sensitivity").getAsDouble();
        Map<String, Double> fingerprint = new HashMap<>();
        for (JsonElement r : stored) {
            JsonObject o = r.getAsJsonObject();
            fingerprint.put(o.get("access_point_name").getAsString(), o.get("rssi").getAsDouble());
        }
        Map<String, Double> all = new HashMap<>(fingerprint);
        all.putAll(scan);
        double sum = 0;
        for (String ap : all.keySet()) {
            double diff = scan.getOrDefault(ap, floor) - fingerprint.getOrDefault(ap, floor);
            sum += diff * diff;
        }
        return Math.sqrt(sum / all.size());
    }

    private JsonArray byDate(List<String> macs, List<String> date) throws Reply {
        LocalDate day;
        try {
            day = LocalDate.parse(date == null ? "" : date.get(0));
        } catch (DateTimeParseException e) {
            throw new Reply(422, "date must be yyyy-MM-dd, not '"
                    + (date == null ? "" : date.get(0)) + "'");
        }
        List<JsonObject> found = new ArrayList<>();
        for (String mac : macs) {
            for (JsonObject loc : mLocated.getOrDefault(normalize(mac), new ArrayList<>())) {
                if (OffsetDateTime.parse(loc.get("timestamp").getAsString(), STAMP)
                        .toLocalDate().equals(day)) {
                    found.add(loc);
                }
            }
        }
        found.sort((a, b) -> a.get("timestamp").getAsString()
                .compareTo(b.get("timestamp").getAsString()));
        JsonArray list = new JsonArray();
        found.forEach(list::add);
        return list;
    }

    // --- JSON views

    private JsonObject venueJson(String host, JsonObject venue) {
        JsonObject o = venue.deepCopy();
        o.remove("radio_maps");
        o.addProperty("exterior_thumbnail_url", host + "venues/"
                + venue.get("venue_id").getAsString() + "/thumbnail.png");
        return o;
    }

    private JsonObject radioMapJson(String host, String venueId, JsonObject map) {
        JsonObject o = map.deepCopy();
        o.remove("sensors");
        for (JsonElement f : o.getAsJsonArray("floors")) {
            JsonObject floor = f.getAsJsonObject();
            floor.remove("calibration_points");
            floor.addProperty("map_image_url", host + "venues/" + venueId + "/radio_maps/"
                    + name(map).replaceAll("\\s+", "") + "/floors/"
                    + floor.get("number").getAsString() + "/map.png");
        }
        return o;
    }

    private static JsonObject pointJson(JsonObject point) {
        JsonObject o = new JsonObject();
        o.add("name", point.get("name"));
        o.add("x", point.get("x"));
        o.add("y", point.get("y"));
        return o;
    }

    // --- requests

    private static void expect(String method, String wanted) throws Reply {
        if (!method.equals(wanted)) {
            throw new Reply(405, method + " is not served here; use " + wanted);
        }
    }

    private static JsonObject jsonBody(byte[] body) throws Reply {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        try {
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Reply(422, "The body must be a JSON object, not '" + text + "'");
        }
    }

    private static int band(JsonObject json) throws Reply {
        JsonElement band = json.get("band");
        if (band == null || !band.isJsonPrimitive()
                || !Arrays.asList("1", "2").contains(band.getAsString())) {
            throw new Reply(422, "band must be 1 (2.4 GHz) or 2 (5 GHz), not " + band);
        }
        return band.getAsInt();
    }

    private static String mac(JsonObject json) throws Reply {
        JsonElement mac = json.get("mac");
        String value = mac == null || mac.isJsonNull() ? "" : normalize(mac.getAsString());
        if (!value.matches("[0-9A-F]{12}")) {
            throw new Reply(422, "mac must be a device's Wi-Fi address, not '" + value + "'");
        }
        return value;
    }

    private static String normalize(String mac) {
        return mac.replaceAll("[:\\-\\s]", "").toUpperCase();
    }

    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> map = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq),
                        StandardCharsets.UTF_8);
                String val = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1),
                        StandardCharsets.UTF_8);
                map.computeIfAbsent(k, x -> new ArrayList<>()).add(val);
            }
        }
        return map;
    }

    private static String first(Map<String, List<String>> map, String key) {
        List<String> values = map.get(key);
        return values == null ? null : values.get(0);
    }

    private static String name(JsonObject o) {
        return o.get("name").getAsString();
    }

    /** The entry whose field matches the path segment, whitespace aside (the app strips it). */
    private static JsonObject find(JsonArray list, String field, String segment) throws Reply {
        JsonObject o = byName(list, field, segment);
        if (o == null) {
            throw new Reply(404, "no " + field + " '" + segment + "'");
        }
        return o;
    }

    private static JsonObject byName(JsonArray list, String field, String segment) {
        String wanted = segment.replaceAll("\\s+", "");
        for (JsonElement e : list) {
            if (e.getAsJsonObject().get(field).getAsString().replaceAll("\\s+", "")
                    .equals(wanted)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    // --- replies

    private static void send(HttpExchange ex, int status, JsonElement json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void sendPng(HttpExchange ex, BufferedImage image) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, png.size());
        try (OutputStream out = ex.getResponseBody()) {
            png.writeTo(out);
        }
    }

    /** A plan: outer walls and a row of rooms whose widths vary with the seed. */
    private static BufferedImage drawPlan(int width, int height, int seed) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.DARK_GRAY);
        int wall = Math.max(2, width / 100);
        g.setStroke(new BasicStroke(wall));
        g.drawRect(wall, wall, width - 2 * wall, height - 2 * wall);
        Random r = new Random(seed);
        for (int x = wall; x < width - width / 8; ) {
            x += width / 8 + r.nextInt(width / 8);
            g.drawLine(x, wall, x, height / 3);
        }
        g.drawLine(wall, height / 3, width - wall, height / 3);
        g.dispose();
        return image;
    }
}
