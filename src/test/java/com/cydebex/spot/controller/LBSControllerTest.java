/*
 * Drives each request class through LBSController against a StandInServer started fresh for every
 * test. send blocks until one of the listeners fires, and the tests then assert on the parsed
 * bodies or on the ControllerError codes and messages. The calibration helpers chain a start and a
 * stop for one band on a point, while calibratedBand, summary and locations read the results back
 * from other endpoints. All URLs are built from LBSApplication.mServerInfo, which
 * StandInServer.start sets and which one test points at a closed port.
 */
package com.cydebex.spot.controller;

import static com.cydebex.spot.StandInServer.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.cydebex.spot.LBSApplication;
import com.cydebex.spot.StandInServer;
import com.cydebex.spot.StandInServer.Outcome;
import com.cydebex.spot.request.CalibrationPointsRequest;
import com.cydebex.spot.request.CalibrationSummaryRequest;
import com.cydebex.spot.request.ClearCalibrationRequest;
import com.cydebex.spot.request.LocatorPointsListRequest;
import com.cydebex.spot.request.StartCalibrationRequest;
import com.cydebex.spot.request.StopCalibrationRequest;
import com.cydebex.spot.request.VenueListRequest;
import com.cydebex.spot.response.CalibrationPoint;
import com.cydebex.spot.response.LocatorPoint;
import com.cydebex.spot.response.RSSIDetails;
import com.cydebex.spot.response.Summary;
import com.cydebex.spot.response.Venue;

import java.net.ServerSocket;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Requests as the screens send them, through LBSController to the REST server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LBSControllerTest {

    /**
     * Device MAC sent with the calibration requests and used as the filter for last_known
     * locations.
     */
    private static final String MAC = "A0B1C2D3E4F5";

    private StandInServer standIn;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, which also rewrites mServerInfo after
        // unreachableServerEndsInAnError pointed it elsewhere.
        standIn = StandInServer.start();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    @Test
    public void venueListComesBackParsed() {
        // Most requests need the api key from login; the 401 test skips login on purpose.
        String key = standIn.login();
        Outcome<ArrayList<Venue>> venues = new Outcome<>();
        send(venues, new VenueListRequest(0, String.format("%s/venues", LBSApplication.mServerInfo),
                key, venues, venues, context));

        assertNull(venues.error);
        assertEquals(2, venues.value.size());
        Venue mall = venues.value.get(0);
        assertEquals("harbour-mall", mall.venue_id);
        assertNull(mall.locality);
        // Thumbnail URLs must come back rooted at the running server's address.
        assertTrue(mall.exterior_thumbnail_url.startsWith(standIn.server.root()));
        // the venue travels in intent extras; it holds no file descriptors
        assertEquals(0, mall.describeContents());
    }

    @Test
    public void unknownApiKeyReachesTheListenerAs401() {
        Outcome<ArrayList<Venue>> venues = new Outcome<>();
        // No login here: "not-a-key" is unknown, so the 401 must arrive through onErrorResponse
        // and value must stay unset.
        send(venues, new VenueListRequest(0, LBSApplication.mServerInfo + "/venues", "not-a-key",
                venues, venues, context));

        assertNull(venues.value);
        assertEquals(401, venues.error.statusCode);
    }

    @Test
    public void cancelledRequestDeliversNothing() throws Exception {
        String key = standIn.login();
        Outcome<ArrayList<Venue>> venues = new Outcome<>();
        VenueListRequest request = new VenueListRequest(0, LBSApplication.mServerInfo + "/venues",
                key, venues, venues, context);
        // The request is cancelled right after it is queued. The loop below idles the main looper
        // for about 1.5 s (150 × 10 ms) instead of calling send, because send waits for done and
        // would fail after 20 s.
        LBSController.getController().excuteRequest(request);
        LBSController.getController().cancelRequest(request);
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Neither listener was called, so both fields stay null.
        assertNull(venues.value);
        assertNull(venues.error);
    }

    @Test
    public void rejectedBodyBecomesTheMessage() {
        String key = standIn.login();
        Outcome<String> start = new Outcome<>();
        // a band other than 1 or 2 leaves "band" out of the body, which the server refuses
        send(start, new StartCalibrationRequest(7, MAC, pointUrl("G1") + "/start_calibration",
                key, start, start, context, 5));

        // The server's reason for refusing reaches getMessage word for word, with null standing
        // for the band that was left out.
        assertEquals(422, start.error.statusCode);
        assertEquals("band must be 1 (2.4 GHz) or 2 (5 GHz), not null", start.error.getMessage());
    }

    @Test
    public void unreachableServerEndsInAnError() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            // Binding port 0 takes a free port. Closing the socket at the end of the try leaves
            // nothing listening there, so connections to it are refused.
            LBSApplication.mServerInfo = "http://127.0.0.1:" + socket.getLocalPort() + "/api/v1";
        }
        Outcome<ArrayList<Venue>> venues = new Outcome<>();
        send(venues, new VenueListRequest(0, LBSApplication.mServerInfo + "/venues", "key",
                venues, venues, context));
        assertNull(venues.value);
        // The exact text is not pinned; the test only checks that some message reached the error
        // listener.
        assertNotNull(venues.error.getMessage());

        // PATCH failures are mapped by SPoTHttpConnection itself; before login they point to settings
        Outcome<String> start = new Outcome<>();
        send(start, new StartCalibrationRequest(7, MAC, pointUrl("G1") + "/start_calibration",
                "key", start, start, context, 1));
        // The connection failure shows up as status 500 with the settings hint, not as the
        // transport error.
        assertEquals(500, start.error.statusCode);
        assertTrue(start.error.getMessage().startsWith("Please enter a valid URL"));
    }

    @Test
    public void calibrationRoundTrip() {
        String key = standIn.login();
        // the name carries a space, as the map screen formats it into the path
        String point = pointUrl("Entrance 1");
        // Before any calibration, no location is known for the MAC.
        assertTrue(locations(key).isEmpty());

        ArrayList<RSSIDetails> band1 = calibrate(key, point, 1);
        assertFalse(band1.isEmpty());
        boolean spread = false;
        for (RSSIDetails r : band1) {
            // Each reading needs at least three samples and an average inside its min–max range.
            // spread becomes true only if at least one access point's readings varied.
            assertTrue(r.sample >= 3 && r.min <= r.rssi && r.rssi <= r.max);
            spread |= r.min < r.max;
        }
        assertTrue(spread);
        // The expected values (1 after band 1, 3 after adding band 2, 2 after clearing band 1)
        // treat calibrated_band as one bit per band.
        assertEquals(1, calibratedBand(key, "Entrance 1"));

        calibrate(key, point, 2);
        assertEquals(3, calibratedBand(key, "Entrance 1"));
        Summary summary = summary(key, point);
        // oms[0] holds band 1; its entries must match the stop response in count, and the first
        // entry must match by name, rssi and sample count.
        assertEquals(band1.size(), summary.oms[0].om.length);
        assertEquals(band1.get(0).access_point_name, summary.oms[0].om[0].access_point_name);
        assertEquals(band1.get(0).rssi, summary.oms[0].om[0].rssi, 0.001);
        assertEquals(band1.get(0).sample, summary.oms[0].om[0].samples);
        assertTrue(summary.oms[1].om.length > 0);

        ArrayList<LocatorPoint> located = locations(key);
        assertEquals(1, located.size());
        // floor_number comes back as the string "1", the same floor that pointUrl uses.
        assertEquals("1", located.get(0).floor_number);

        Outcome<String> clear = new Outcome<>();
        send(clear, new ClearCalibrationRequest(7, point + "/clear_calibration", key, clear, clear,
                context, 1));
        assertNull(clear.error);
        assertEquals(2, calibratedBand(key, "Entrance 1"));
        // Clearing band 1 also empties band 1's entries in the summary.
        assertEquals(0, summary(key, point).oms[0].om.length);

        // a stop with no window open is refused with the server's reason
        Outcome<ArrayList<RSSIDetails>> stop = new Outcome<>();
        send(stop, new StopCalibrationRequest(7, MAC, point + "/stop_calibration", key, stop, stop,
                context, 1));
        assertEquals(422, stop.error.statusCode);
    }

    /**
     * Opens a measuring window on one band and then closes it; the RSSI list comes only from the
     * stop response, and both steps must succeed.
     */
    private ArrayList<RSSIDetails> calibrate(String key, String point, int band) {
        Outcome<String> start = new Outcome<>();
        send(start, new StartCalibrationRequest(7, MAC, point + "/start_calibration", key, start,
                start, context, band));
        assertNull(start.error);
        Outcome<ArrayList<RSSIDetails>> stop = new Outcome<>();
        send(stop, new StopCalibrationRequest(7, MAC, point + "/stop_calibration", key, stop, stop,
                context, band));
        assertNull(stop.error);
        return stop.value;
    }

    /**
     * An empty name gives the list URL for the whole floor. This returns the band value of the
     * point whose name matches exactly, and fails the test when no point matches.
     */
    private int calibratedBand(String key, String name) {
        Outcome<ArrayList<CalibrationPoint>> points = new Outcome<>();
        send(points, new CalibrationPointsRequest(0, pointUrl(""), key, points, points, context));
        for (CalibrationPoint p : points.value) {
            if (p.name.equals(name)) {
                return p.calibrated_band;
            }
        }
        throw new AssertionError(name);
    }

    private Summary summary(String key, String point) {
        Outcome<Summary> summary = new Outcome<>();
        // The point URL itself is sent, not a sub-path; an error would leave the returned summary
        // null.
        send(summary, new CalibrationSummaryRequest(0, MAC, point, key, summary, summary, context, 1));
        return summary.value;
    }

    private ArrayList<LocatorPoint> locations(String key) {
        Outcome<ArrayList<LocatorPoint>> located = new Outcome<>();
        // Asks for the floor on which the MAC was last seen; the MAC is passed as a macs[] query
        // parameter.
        send(located, new LocatorPointsListRequest(0, LBSApplication.mServerInfo
                + "/venues/harbour-mall/locations/last_known?macs[]=" + MAC, key, located, located,
                context));
        return located.value;
    }

    private static String pointUrl(String name) {
        // Builds the calibration_points URL for floor 1 of radio map "Spring 2024" in
        // harbour-mall. For example, "Entrance 1" gives ".../floors/1/calibration_points/Entrance
        // 1"; no encoding is applied, so spaces stay as they are.
        return String.format("%s/venues/%s/radio_maps/%s/floors/%s/calibration_points",
                LBSApplication.mServerInfo, "harbour-mall", "Spring 2024", "1")
                + (name.isEmpty() ? "" : "/" + name);
    }
}
