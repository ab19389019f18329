/*
 * Robolectric tests drive MapActivity through whole user tasks. setUp starts StandInServer, logs
 * in, prepares the shadowed device with device(), then fetches the venue and its radio map through
 * the app's own request classes. open() launches the screen with these as extras and waits until
 * the floor plan and points are in place. Tests then act as the user, through touch events, option
 * menu items and callout buttons, and as the system, through Wi-Fi broadcasts and sensor events,
 * while surveyed() changes server state behind the screen. Network work runs on other threads, so
 * each wait goes through await(), which advances the main looper while real time passes.
 */
package com.cydebex.spot.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cydebex.spot.LBSApplication;
import com.cydebex.spot.http.WifiChangeReceiver;
import com.cydebex.spot.R;
import com.cydebex.spot.StandInServer;
import com.cydebex.spot.beans.CalibrationReportItem;
import com.cydebex.spot.request.RadioMapRequest;
import com.cydebex.spot.request.StartCalibrationRequest;
import com.cydebex.spot.request.StopCalibrationRequest;
import com.cydebex.spot.request.VenueRequest;
import com.cydebex.spot.response.CalibrationPoint;
import com.cydebex.spot.response.RSSIDetails;
import com.cydebex.spot.response.RadioMap;
import com.cydebex.spot.response.Venue;
import com.cydebex.spot.lib.imagezoom.ImageViewTouch;
import com.cydebex.spot.ui.components.CompassDialog;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** The map screen's jobs, as RadioMapList opens it, against the REST stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    /**
     * Hardware address given to the shadowed connection info in device().
     */
    static final String MAC = "A0:B1:C2:D3:E4:F5";

    /**
     * Started fresh for each test in setUp and stopped again in tearDown.
     */
    StandInServer server;
    /**
     * Fetched from the server in setUp and handed to MapActivity as intent extras by open(); the
     * radio map's first floor is the floor the screen opens on.
     */
    Venue venue;
    RadioMap radioMap;
    /**
     * Null until open(); tests that destroy the activity themselves set it back to null so
     * tearDown does not drive a finished lifecycle a second time.
     */
    ActivityController<MapActivity> controller;
    /**
     * The activity under test; it must be read again from the controller after recreate(), because
     * the old instance is destroyed.
     */
    MapActivity map;

    /**
     * Every test starts with a running server, a logged-in session, a device on the 2.4 GHz
     * network, and the venue and radio map already loaded.
     */
    @Before
    public void setUp() throws Exception {
        // Each test is a fresh device with new storage folders; FileProvider keeps the roots of
        // the first one it served in a static cache.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // The login comes before every request this test sends, including those in device()
        // callers and surveyed().
        server = StandInServer.start();
        server.login();
        // Connects the device to SpotLab on 2.4 GHz before any screen starts, so the screen's
        // checks find Wi-Fi, permissions, battery and sensors already in place.
        device("SpotLab");
        // Base URL of the venue; the radio map request extends it with the radio map's own path.
        String venues = LBSApplication.mServerInfo + "/venues/harbour-mall";
        Context context = RuntimeEnvironment.getApplication();
        // The same Outcome goes in as both listener arguments of the request, so it receives
        // either the answer or the error; its value is read once send() returns.
        StandInServer.Outcome<Venue> v = new StandInServer.Outcome<>();
        StandInServer.send(v, new VenueRequest(0, venues, LBSApplication.getInstance().getApiKey(),
                v, v, context));
        venue = v.value;
        StandInServer.Outcome<RadioMap> rm = new StandInServer.Outcome<>();
        StandInServer.send(rm, new RadioMapRequest(0, venues + "/radio_maps/Spring2024",
                LBSApplication.getInstance().getApiKey(), rm, rm, context));
        radioMap = rm.value;
    }

    /**
     * Tears down the activity before the server, so the screen's last requests still find the
     * server during teardown.
     */
    @After
    public void tearDown() {
        // A test that destroyed the activity itself left controller null, so the lifecycle is
        // never driven twice.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    /**
     * Covers the floor screen's main paths: loading, zoom and pan, back, the 30 s refresh, reload,
     * floor change and leaving through the venue name.
     */
    @Test
    public void floorMapShowsFloorsAndPointsZoomsRefreshesReloadsAndGoesBack() {
        // G2 is calibrated on band 1 by another device before the screen opens, so the very first
        // load already shows it.
        surveyed("G2", 1);
        open();
        assertEquals("Harbour Mall", text(map.getWindow().getDecorView(), R.id.venueName));
        ListView floors = map.findViewById(R.id.floorList_view);
        // The radio map has two floors; the ground floor, passed as the opening floor, holds seven
        // points.
        assertEquals(2, floors.getAdapter().getCount());
        assertEquals(7, calibration().mCalibrationPoints.size());
        // calibrated_band 1 marks 2.4 GHz only and 0 means not calibrated on any band.
        assertEquals(1, point("G2").calibrated_band);
        assertEquals(0, point("G3").calibrated_band);
        ImageViewTouch plan = calibration().getFloorPlan();

        // The second of looper time lets the double-tap zoom finish before the scale is read.
        doubleTap(plan, 160, 200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(plan.getScale() > 1.5f);
        // mScaleParams is refreshed before each read, so the offsets taken before and after the
        // drag reflect the current image matrix.
        plan.UpdateScaleParams();
        float left = plan.mScaleParams.xOffset;
        // An 80 px drag to the left moves the image left, so its x offset must shrink.
        drag(plan, 200, 200, 120, 200);
        plan.UpdateScaleParams();
        assertTrue(plan.mScaleParams.xOffset < left);
        // Back while zoomed only resets the zoom to 1; the activity stays open.
        map.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1f, plan.getScale(), 0.01);
        assertTrue(!map.isFinishing());

        // Another surveyor calibrates G3 on 5 GHz: the next 30 s refresh shows it.
        surveyed("G3", 2);
        // Refresh replaces the list object, so comparing references is enough to see that it
        // arrived.
        ArrayList<CalibrationPoint> before = calibration().mCalibrationPoints;
        // Advancing the clock 30 s fires the periodic refresh; its request runs on another thread,
        // hence the await.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        await(() -> calibration().mCalibrationPoints != before, "the 30 s refresh");
        // calibrated_band 2 marks 5 GHz only.
        assertEquals(2, point("G3").calibrated_band);

        // Reload must install a new Drawable instance, so the await compares against the one shown
        // now rather than only checking for null.
        Drawable shown = plan.getDrawable();
        menu(R.id.reload);
        await(() -> plan.getDrawable() != null && plan.getDrawable() != shown,
                "the reloaded floor plan");

        // Position 1 of the floor list is the first floor, which has four points.
        floors.performItemClick(floors.getChildAt(1), 1, 1);
        await(() -> calibration().mCalibrationPoints.size() == 4, "the points of the first floor");
        assertEquals("First floor", text(map.getWindow().getDecorView(), R.id.floor_name));

        // Tapping the venue name finishes the activity with isListClick set to true in its result
        // intent.
        map.findViewById(R.id.venue_map).performClick();
        assertTrue(map.isFinishing());
        assertTrue(shadowOf(map).getResultIntent().getBooleanExtra("isListClick", false));
    }

    /**
     * G2 sits at (600, 150) and is not calibrated on any band on a fresh server.
     */
    @Test
    public void tappingAPointShowsItsCalloutPerBand() {
        open();
        View callout = tapPoint("G2");
        assertEquals("G2", text(callout, R.id.pointName));
        assertEquals("X: 600.0    Y: 150.0", text(callout, R.id.pointCordinates));
        assertEquals("Not calibrated", text(callout, R.id.pointStatus));
        assertEquals(View.VISIBLE, callout.findViewById(R.id.startCalibration_band1).getVisibility());
        // Selecting the band 2 tab shows that band's start button and hides the band 1 controls.
        callout.findViewById(R.id.buttonband2_notactive).performClick();
        assertEquals(View.VISIBLE, callout.findViewById(R.id.startCalibration_band2).getVisibility());
        assertEquals(View.GONE, callout.findViewById(R.id.startCalibration_band1).getVisibility());
    }

    /**
     * Covers the band check, the compass readout, the end of a calibration and a redo on the same
     * band.
     */
    @Test
    public void calibratingAPointOnTheConnectedBandStoresReadingsAndOpensTheSummary() {
        open();
        // 5 GHz while connected on 2.4 GHz: the band check refuses it.
        tapPoint("G1").findViewById(R.id.startCalibration_band2).performClick();
        // Idling lets the band check post its error dialog before the dialog is looked up.
        idle();
        assertEquals(map.getString(R.string.internet_error_band2), dialogMessage(BaseActivity.ERROR_DIALOG));

        // Connected to SpotLab at 2437 MHz, so a band 1 calibration passes the band check and
        // opens the compass.
        CompassDialog dialog = startCalibration("G1", R.id.startCalibration_band1);
        assertEquals("2.4GHz", text(dialog.getDialog().getWindow().getDecorView(), R.id.frequency));
        View compass = dialog.getDialog().getWindow().getDecorView();
        // The phone lies flat with gravity along +z; a field of (0, 20, -40) reads as north, 0°.
        sense(0, 20, -40);
        assertEquals("0\u00B0 N", text(compass, R.id.degree_north));
        // Turning the field to (20, 0, -40) reads 270° W, and the dialog then asks for 270° more
        // turning.
        sense(20, 0, -40);
        assertEquals("270\u00B0 W", text(compass, R.id.degree_north));
        assertEquals("Turn 270\u00B0 more", text(compass, R.id.roration_left));
        // The compass counts down tick by tick until it closes itself and the calibration stops.
        countDown(dialog);
        await(() -> !calibration().isCalibrationInProgress(), "the stop of the calibration");
        assertEquals("Calibration on 2.4 GHz successful", toast());
        assertEquals(1, point("G1").calibrated_band);
        // The calibration opens the point summary for G1 on band 1.
        Intent summary = shadowOf(map).getNextStartedActivity();
        assertEquals(SummaryDialogActivity.class.getName(), summary.getComponent().getClassName());
        assertEquals("G1", summary.getStringExtra("CalibrationPoint"));
        assertEquals(1, summary.getIntExtra("BandValue", 0));

        // Redo on the same band keeps the band state.
        calibrate("G1", R.id.redoCalibration_band1);
        assertEquals(1, point("G1").calibrated_band);
    }

    /**
     * Undo must clear the marker at once and also on the server, which the next refresh proves.
     */
    @Test
    public void undoingABandClearsItOnTheMarkerAndTheServer() {
        open();
        calibrate("G4", R.id.startCalibration_band1);
        assertEquals(1, point("G4").calibrated_band);
        // Undo on band 1 clears the marker locally; the refresh after 30 s confirms the server
        // dropped it too.
        tapPointOn("G4", R.id.undoCalibration_band1).performClick();
        await(() -> point("G4").calibrated_band == 0, "the cleared marker");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // The list is captured after the 30 s idle, so the await waits for the refresh request to
        // come back.
        ArrayList<CalibrationPoint> before = calibration().mCalibrationPoints;
        await(() -> calibration().mCalibrationPoints != before, "the refresh");
        assertEquals(0, point("G4").calibrated_band);
    }

    /**
     * The summary must list, for band 1, as many readings as the calibration itself stored, and
     * nothing for band 2.
     */
    @Test
    public void pointSummaryListsReadingsPerBand() {
        open();
        Intent intent = calibrate("G2", R.id.startCalibration_band1);
        // The number of readings the calibration kept is the number of rows the summary must show
        // for band 1.
        int readings = calibration().getCalibrationResponse().size();
        ActivityController<SummaryDialogActivity> summary = Robolectric.buildActivity(
                SummaryDialogActivity.class, intent).setup();
        SummaryDialogActivity s = summary.get();
        await(() -> s.findViewById(R.id.progressBar1).getVisibility() == View.GONE, "the summary");
        ListView list = s.findViewById(R.id.summarylist);
        assertEquals(readings, list.getAdapter().getCount());
        assertEquals("G2", text(s.getWindow().getDecorView(), R.id.cpValue));
        s.findViewById(R.id.buttonband2_notactive).performClick();
        // G2 has no band 2 readings, so the band 2 tab shows the no-data view.
        assertEquals(View.VISIBLE, s.findViewById(R.id.dataNotAvailable).getVisibility());
        s.findViewById(R.id.buttonband1_notactive).performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(readings, list.getAdapter().getCount());
        // The close button finishes the summary.
        s.findViewById(R.id.crosscalibration).performClick();
        assertTrue(s.isFinishing());
        summary.pause().stop().destroy();
        // Delivering the cancel result to the map screen must leave exactly one WifiChangeReceiver
        // registered, not one more for each return.
        shadowOf(map).receiveResult(intent, Activity.RESULT_CANCELED, null);
        int wifiReceivers = 0;
        for (ShadowApplication.Wrapper w : shadowOf(map.getApplication()).getRegisteredReceivers()) {
            wifiReceivers += w.broadcastReceiver instanceof WifiChangeReceiver ? 1 : 0;
        }
        assertEquals("one Wi-Fi receiver after the summary returns", 1, wifiReceivers);
    }

    /**
     * The report shows counts, opens the raw file, and mails the report and points files.
     */
    @Test
    public void reportShowsCountsAndMailsItsFiles() throws Exception {
        open();
        calibrate("G6", R.id.startCalibration_band1);
        // The raw data item opens a VIEW intent on the calibration YAML file in the app's files
        // folder.
        menu(R.id.rawcalibrationdata);
        Intent raw = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, raw.getAction());
        assertTrue(raw.getDataString().endsWith("/files/venue_calibration.yml"));

        menu(R.id.report);
        Intent intent = shadowOf(map).getNextStartedActivity();
        assertEquals(CalibrationReportActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<CalibrationReportActivity> controller = Robolectric.buildActivity(
                CalibrationReportActivity.class, intent).setup();
        CalibrationReportActivity report = controller.get();
        View root = report.getWindow().getDecorView();
        assertEquals("Harbour Mall", text(root, R.id.venue));
        // Only G6 was calibrated in this test, out of seven points on the floor.
        assertEquals("1", text(root, R.id.points_completed));
        assertEquals("7", text(root, R.id.total_points));
        // The label of the total is the first child of the value's parent row.
        assertEquals("Total Calibration points", ((TextView) ((ViewGroup) root.findViewById(
                R.id.total_points).getParent()).getChildAt(0)).getText().toString());

        ListView list = report.findViewById(R.id.list);
        // Row 3 of the report list is the device model.
        CalibrationReportItem model = (CalibrationReportItem) list.getAdapter().getItem(3);
        assertEquals(report.getString(R.string.device_model_number), model.name);
        assertEquals(android.os.Build.MODEL, model.value);
        // The last row is the YAML file row, and only its value opens the file.
        View yml = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        yml.findViewById(R.id.value).performClick();
        assertTrue(shadowOf(report).getNextStartedActivity().getDataString()
                .endsWith("/files/venue_calibration.yml"));
        // The same row, scrolled to show a plain value, opens nothing.
        list.getAdapter().getView(list.getAdapter().getCount() - 2, yml, list)
                .findViewById(R.id.value).performClick();
        // getNextStartedActivity returns null when nothing was started, which proves the reused
        // row opens nothing.
        assertEquals(null, shadowOf(report).getNextStartedActivity());

        report.findViewById(R.id.btn_send_report).performClick();
        // The chooser is started asynchronously, hence the await.
        await(() -> shadowOf(report).peekNextStartedActivity() != null, "the mail chooser");
        // The chooser carries the mail intent itself in EXTRA_INTENT.
        Intent mail = shadowOf(report).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Points Calibrated: 1"));
        ArrayList<android.net.Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Attachments come in order, report.json then calibration_points.json, both from the LBS
        // folder of the external cache exposed under the provider's lbs root.
        assertEquals("content://com.cydebex.spot.provider/lbs/report.json", files.get(0).toString());
        assertEquals("content://com.cydebex.spot.provider/lbs/calibration_points.json",
                files.get(1).toString());
        String points = new String(java.nio.file.Files.readAllBytes(new java.io.File(
                report.getExternalCacheDir(), "LBS/calibration_points.json").toPath()));
        // G6's entry in the file records its coordinates (1050, 650) and band 1.
        assertTrue(points.contains("\"name\":\"G6\",\"x\":1050.0,\"y\":650.0,\"calibrated_band\":1"));
        controller.pause().stop().destroy();
    }

    /**
     * The locator shows this device's estimate, toggles its info panel, and flags a floor it
     * cannot locate on.
     */
    @Test
    public void locatorShowsThisDeviceAndTellsWhenItCannotBeLocated() {
        // Two points are calibrated on band 1 before the screen opens, so the locator has readings
        // to estimate from.
        surveyed("Entrance 1", 1);
        surveyed("G1", 1);
        open();
        LocatorScreenFragment locator = switchToLocator();
        View root = locator.getView();
        menu(R.id.showLocatorInfo);
        assertEquals(View.VISIBLE, locator.locatorInfo.getVisibility());
        // The device is estimated at (420, 320) on the ground floor.
        assertEquals("X: 420", text(root, R.id.xCoordinate));
        assertEquals("Y: 320", text(root, R.id.yCoordinate));
        menu(R.id.showLocatorInfo);
        assertEquals(View.GONE, locator.locatorInfo.getVisibility());

        // On the first floor every answer places the device on the ground floor: misses.
        ListView floors = map.findViewById(R.id.floorList_view);
        floors.performItemClick(floors.getChildAt(1), 1, 1);
        await(() -> root.findViewById(R.id.UnableTolocateTextLayout).getVisibility() == View.VISIBLE,
                "unable to locate");
    }

    /**
     * Destroys the activity while a floor plan load is still failing; the test passes if nothing
     * throws.
     */
    @Test
    public void leavingTheLocatorWhileAFloorPlanLoadsStopsTheLoad() throws Exception {
        open();
        switchToLocator();
        // With the server stopped first, the floor plan load can only fail.
        server.stop();
        ListView floors = map.findViewById(R.id.floorList_view);
        floors.performItemClick(floors.getChildAt(1), 1, 1);
        controller.pause().stop().destroy();
        controller = null;
        // A load still running would now fail and report to the detached fragment.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /**
     * A locator test run: collect results at a true position, end the run, then check the CSV file
     * and the summary screen.
     */
    @Test
    public void locatorTestCollectsResultsWithTheirErrorAndSummarisesThem() throws Exception {
        surveyed("Entrance 1", 1);
        surveyed("G1", 1);
        open();
        LocatorScreenFragment locator = switchToLocator();
        View root = locator.getView();
        // The first start of the test asks how many results to collect per location; 2 is entered.
        menu(R.id.start_locator_test);
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) input.findViewById(R.id.editText)).setText("2");
        input.findViewById(R.id.okButton).performClick();
        // The screen now waits for a double tap at the device's true position for location #1.
        assertEquals("Double tap test location #1", text(root, R.id.doubleTapInfo));

        // The device stands at (430, 300) on the ground floor.
        ImageViewTouch plan = locator.getFloorPlan();
        plan.UpdateScaleParams();
        // Image point (430, 300) is mapped to view pixels with the current scale and offset, as in
        // tapPoint.
        doubleTap(plan, 430 * plan.mScaleParams.xScale + plan.mScaleParams.xOffset,
                300 * plan.mScaleParams.yScale + plan.mScaleParams.yOffset);
        // After two results at location 1 the prompt moves on to location #2.
        await(() -> text(root, R.id.doubleTapInfo).equals("Double tap test location #2"),
                "two results at the first location");
        assertEquals("Result collected: 2", text(root, R.id.resultcollected));
        assertEquals("Last Result error: 1", text(root, R.id.lastresulterror));
        assertEquals("X: 420", text(root, R.id.estimatedX));

        // Starting again while a run is in progress asks to end it; yes writes the CSV file and
        // opens the summary.
        menu(R.id.start_locator_test);
        DialogFragment end = (DialogFragment) map.getSupportFragmentManager()
                .findFragmentByTag(String.valueOf(BaseActivity.TWO_BTN_DIALOG));
        end.getDialog().findViewById(R.id.yes).performClick();
        idle();
        Intent intent = shadowOf(map).getNextStartedActivity();
        assertEquals(TestSummaryActivity.class.getName(), intent.getComponent().getClassName());
        List<String> csv = java.nio.file.Files.readAllLines(new java.io.File(
                android.os.Environment.getExternalStorageDirectory(), "testlocator.csv").toPath());
        assertEquals(4, csv.size());
        // The tap goes through the scale and back, so the actual position is accepted within 420
        // to 439 and 290 to 309, while the estimate must be exactly (420, 320).
        assertTrue(csv.get(1).matches("1,[-0-9T:+]+,Actual,1,4[23]\\d,(29\\d|30\\d),2"));
        assertTrue(csv.get(3).matches("1,[-0-9T:+]+,Estimated,1,420,320,1"));

        ActivityController<TestSummaryActivity> controller = Robolectric.buildActivity(
                TestSummaryActivity.class, intent).setup();
        TestSummaryActivity summary = controller.get();
        ListView buckets = summary.findViewById(R.id.testsummarylist);
        assertEquals(5, buckets.getAdapter().getCount());
        assertEquals("Ground floor", text(summary.getWindow().getDecorView(), R.id.floorvalue));
        summary.findViewById(R.id.mailImg).performClick();
        Intent mail = shadowOf(summary).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<android.net.Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The CSV file is attached through the provider's external root.
        assertEquals("content://com.cydebex.spot.provider/external/testlocator.csv",
                files.get(0).toString());
        controller.pause().stop().destroy();
    }

    /**
     * Losing Wi-Fi must cancel work on both screens and hold a progress dialog until the
     * connection returns.
     */
    @Test
    public void wifiLossCancelsCalibrationAndLocatingUntilReconnected() {
        surveyed("Entrance 1", 1);
        open();
        startCalibration("G1", R.id.startCalibration_band1);
        // Losing Wi-Fi closes the compass, stops the calibration and shows the progress dialog
        // until the connection comes back.
        wifi(false);
        assertEquals(null, compass());
        assertTrue(!calibration().isCalibrationInProgress());
        assertNotNull(spinner());
        wifi(true);
        assertEquals(null, spinner());

        // The locator screen reacts to the same loss and return.
        switchToLocator();
        wifi(false);
        assertNotNull(spinner());
        wifi(true);
        assertEquals(null, spinner());
    }

    /**
     * The settings screen lists scanned networks by band and stores the chosen network and
     * password per venue and floor.
     */
    @Test
    public void calibrationSettingsListScannedNetworksPerBandAndStoreTheChoice() {
        // The floor's display name and the venue id form the keys under which the choice is
        // stored.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(),
                CalibrationSettingsActivity.class).putExtra("floor", radioMap.floors.get(0).display_name)
                .putExtra("venue", venue.venue_id);
        ActivityController<CalibrationSettingsActivity> settings = Robolectric.buildActivity(
                CalibrationSettingsActivity.class, intent).setup();
        CalibrationSettingsActivity screen = settings.get();
        idle();
        Spinner band24 = screen.findViewById(R.id.ssid2ghz);
        Spinner band5 = screen.findViewById(R.id.ssid5ghz);
        // 2.4 GHz lists SpotLab and Guest after one leading entry, giving 3; 5 GHz lists only
        // SpotLab-5G after it, giving 2.
        assertEquals(3, band24.getAdapter().getCount());
        assertEquals("SpotLab", text(band24.getAdapter().getView(1, null, band24), R.id.spinnerText1));
        assertEquals(2, band5.getAdapter().getCount());
        assertEquals("SpotLab-5G", text(band5.getAdapter().getView(1, null, band5), R.id.spinnerText1));
        // Index 1 of the 2.4 GHz list is SpotLab.
        band24.setSelection(1);
        idle();
        ((EditText) screen.findViewById(R.id.pass2ghz)).setText("lab-secret");
        screen.findViewById(R.id.btn_done).performClick();
        assertTrue(screen.isFinishing());
        settings.pause().stop().destroy();

        // Keys join venue id, floor and band, e.g. harbour-mall, then _Ground floor, then _2.4;
        // password keys put the band straight after the floor and end in pass.
        SharedPreferences cali = screen.getSharedPreferences("Cali", 0);
        assertEquals("SpotLab", cali.getString("harbour-mall_Ground floor_2.4", ""));
        assertEquals("lab-secret", cali.getString("harbour-mall_Ground floor2.4pass", ""));
        // Band 5 left on its leading entry is stored as None.
        assertEquals("None", cali.getString("harbour-mall_Ground floor_5", ""));

        // Reopening the screen must read the stored choice back into the spinner at index 1.
        settings = Robolectric.buildActivity(CalibrationSettingsActivity.class, intent).setup();
        idle();
        assertEquals(1, ((Spinner) settings.get().findViewById(R.id.ssid2ghz))
                .getSelectedItemPosition());
        settings.pause().stop().destroy();
    }

    // --- the rules the jobs rest on

    @Test
    public void bandStatesMergeOnStopAndSplitOnClear() {
        open();
        calibrate("G5", R.id.startCalibration_band1);
        // Connecting to SpotLab-5G lets the band 2 start pass the band check.
        device("SpotLab-5G");
        calibrate("G5", R.id.startCalibration_band2);
        // Band 1, worth 1, and band 2, worth 2, together give 3.
        assertEquals(3, point("G5").calibrated_band);
        assertEquals("Calibrated on 5 GHz", text(tapPoint("G5"), R.id.pointStatus));
        // The open callout is closed first, so the next tap opens a fresh one.
        calibration().dismissPopUP();
        idle();
        calibrate("G5", R.id.redoCalibration_band2);
        // A redo on band 2 keeps the combined state 3.
        assertEquals(3, point("G5").calibrated_band);
        // Each undo runs while connected on its own band.
        device("SpotLab");
        tapPointOn("G5", R.id.undoCalibration_band1).performClick();
        await(() -> point("G5").calibrated_band == 2, "band 1 cleared, band 2 kept");
        device("SpotLab-5G");
        tapPointOn("G5", R.id.undoCalibration_band2).performClick();
        await(() -> point("G5").calibrated_band == 0, "band 2 cleared too");
    }

    // --- the device and the screen

    void open() {
        // Launches MapActivity on the first floor with the venue and radio map as extras and 2
        // under both size keys, then waits until the points and the floor plan Drawable have both
        // arrived.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class)
                .putExtra("venue", venue).putExtra("RadioMap", radioMap)
                .putExtra("Floor", radioMap.floors.get(0)).putExtra("venue_size", 2)
                .putExtra("RadioMap_size", 2);
        controller = Robolectric.buildActivity(MapActivity.class, intent).setup();
        map = controller.get();
        await(() -> calibration().mCalibrationPoints != null
                && calibration().getFloorPlan().getDrawable() != null,
                "floor plan and points");
    }

    /**
     * Looked up on each call, because the fragment in the container changes when the screen
     * switches or is recreated.
     */
    CalibrationScreenFragment calibration() {
        return (CalibrationScreenFragment) map.getSupportFragmentManager()
                .findFragmentById(R.id.container);
    }

    /**
     * Linear search by name in the current list; a missing name fails the test instead of
     * returning null.
     */
    CalibrationPoint point(String name) {
        for (CalibrationPoint p : calibration().mCalibrationPoints) {
            if (p.name.equals(name)) {
                return p;
            }
        }
        throw new AssertionError("no point " + name);
    }

    /** Taps the point's marker on the floor plan as a finger would; returns the callout. */
    View tapPoint(String name) {
        // An open drawer would take the touch, and its slide only moves on while frames are drawn,
        // so frames are drawn after closing it.
        if (map.isDrawerOpen()) {
            map.closeDrawer();
            frames(map);
        }
        ImageViewTouch plan = calibration().getFloorPlan();
        plan.UpdateScaleParams();
        CalibrationPoint p = point(name);
        // Image coordinates become view pixels: with xScale 0.5 and xOffset 10, G2's x of 600
        // becomes 310.
        tap(plan, p.x * plan.mScaleParams.xScale + plan.mScaleParams.xOffset,
                p.y * plan.mScaleParams.yScale + plan.mScaleParams.yOffset);
        // Fails the test at once if the touch opened no callout.
        assertTrue("callout of " + name, calibration().isPopUpShowing());
        return calibration().getPopUpWindow().getContentView();
    }

    /** Draws frames as the display would, which moves the drawer's slide along. */
    static void frames(android.app.Activity activity) {
        // Draws 60 frames, 16 ms apart, about one second in all, into a bitmap sized like the
        // window.
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
    }

    /** Opens the point's callout on the tab of the button's band; returns the button. */
    View tapPointOn(String name, int button) {
        // Buttons of band 2 live on the band 2 tab, so that tab is selected first; every other
        // button uses the band 1 tab.
        View callout = tapPoint(name);
        boolean band2 = button == R.id.startCalibration_band2 || button == R.id.redoCalibration_band2
                || button == R.id.undoCalibration_band2;
        callout.findViewById(band2 ? R.id.buttonband2_notactive : R.id.buttonband1_notactive)
                .performClick();
        View b = callout.findViewById(button);
        assertEquals(View.VISIBLE, b.getVisibility());
        return b;
    }

    /**
     * A single tap: down and up 40 ms apart, then 400 ms of looper time so any delayed tap
     * handling runs before the callout is checked.
     */
    static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /**
     * Starts a calibration from the point's callout and lets the compass dialog count down;
     * returns the point summary that the calibration opened, which the user then closes.
     */
    Intent calibrate(String name, int button) {
        // The summary is cancelled at once, as a user closing it would do, and its intent is
        // returned so a test can open the summary itself.
        countDown(startCalibration(name, button));
        await(() -> !calibration().isCalibrationInProgress(), "the stop of the calibration");
        Intent summary = shadowOf(map).getNextStartedActivity();
        // Null when the calibration started no summary.
        if (summary != null) {
            shadowOf(map).receiveResult(summary, Activity.RESULT_CANCELED, null);
        }
        return summary;
    }

    /**
     * Presses the band button, accepts a confirming alert if one is showing, then waits until the
     * compass fragment has its Dialog.
     */
    CompassDialog startCalibration(String name, int button) {
        tapPointOn(name, button).performClick();
        idle();
        // getLatestAlertDialog may return an older dialog, so only one still showing is accepted.
        AlertDialog macAlert = ShadowAlertDialog.getLatestAlertDialog();
        if (macAlert != null && macAlert.isShowing()) {
            macAlert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        await(() -> compass() != null && compass().getDialog() != null, "the compass dialog");
        return compass();
    }

    /**
     * The first CompassDialog in the fragment manager, or null once it has been dismissed.
     */
    CompassDialog compass() {
        for (Fragment f : map.getSupportFragmentManager().getFragments()) {
            if (f instanceof CompassDialog) {
                return (CompassDialog) f;
            }
        }
        return null;
    }

    /**
     * The dialog ticks once a second on a java.util.Timer, which the test clock cannot drive:
     * the timer is stopped and its task is run tick by tick until the dialog ends.
     */
    static void countDown(CompassDialog dialog) {
        try {
            // The real timer is cancelled so it cannot tick alongside the manual ticks below.
            Field timer = CompassDialog.class.getDeclaredField("mTimer");
            timer.setAccessible(true);
            ((java.util.Timer) timer.get(dialog)).cancel();
            Field task = CompassDialog.class.getDeclaredField("mTimerTask");
            task.setAccessible(true);
            // Pending main-thread work is run before the first manual tick.
            idle();
            // At most 32 ticks; the loop ends earlier once the dialog detaches itself.
            for (int i = 0; i <= 31 && dialog.isAdded(); i++) {
                ((Runnable) task.get(dialog)).run();
                idle();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The message argument of the dialog fragment tagged with the id, or null when no such dialog
     * is shown.
     */
    String dialogMessage(int id) {
        Fragment f = map.getSupportFragmentManager().findFragmentByTag(String.valueOf(id));
        return f == null ? null : f.getArguments().getString("dialog_message");
    }

    /** The phone lies flat; the magnetic field is (x, y, z) in its frame. */
    static void sense(float x, float y, float z) {
        // Gravity straight along +z leaves the heading to depend only on the field's x and y, so
        // (0, 20) reads north and (20, 0) reads west.
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        // Both events go to every registered listener; gravity is sent before the field.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {0, 0, 9.81f}).build());
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD))
                .setValues(new float[] {x, y, z}).build());
    }

    /**
     * Reads the text view inside the toast's custom view.
     */
    static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(R.id.custom_tost_text)).getText().toString();
    }

    /**
     * Casts to TextView, so a wrong id throws instead of returning an empty string.
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Runs only tasks already due on the main looper; unlike await it neither moves the clock on
     * nor waits for other threads.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }


    /**
     * Prepares the options menu before selecting, so items that onPrepareOptionsMenu changes are
     * found in their current state.
     */
    void menu(int id) {
        Menu menu = shadowOf(map).getOptionsMenu();
        map.onPrepareOptionsMenu(menu);
        map.onOptionsItemSelected(menu.findItem(id));
        idle();
    }

    /** Calibrates the point as another surveyor's device would, straight through the server. */
    void surveyed(String point, int band) {
        // The point name loses its spaces in the path, so Entrance 1 becomes Entrance1.
        String url = LBSApplication.mServerInfo + "/venues/harbour-mall/radio_maps/Spring2024/floors/"
                + "1/calibration_points/" + point.replace(" ", "");
        String key = LBSApplication.getInstance().getApiKey();
        Context context = RuntimeEnvironment.getApplication();
        StandInServer.Outcome<String> start = new StandInServer.Outcome<>();
        // A start then a stop on the same point and band, sent under another device id, so the
        // server holds readings the screen learns of only through its own requests.
        StandInServer.send(start, new StartCalibrationRequest(7, "3C5AB4112233",
                url + "/start_calibration", key, start, start, context, band));
        StandInServer.Outcome<ArrayList<RSSIDetails>> stop = new StandInServer.Outcome<>();
        StandInServer.send(stop, new StopCalibrationRequest(7, "3C5AB4112233",
                url + "/stop_calibration", key, stop, stop, context, band));
        // The stop must return readings, or the calibration did not take place.
        assertTrue(stop.value.size() > 0);
    }

    /**
     * The second down comes 90 ms after the first, inside the double-tap window; nothing is idled
     * here, so callers move the clock on themselves.
     */
    static void doubleTap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 90, t + 90, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 90, t + 120, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Ten moves in even steps, 20 ms apart: from 200 to 120, step 5 is at 160 after 100 ms, and
     * the up follows at 220 ms.
     */
    static void drag(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x1, y1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }


    LocatorScreenFragment switchToLocator() {
        // The await ends when the progress bar hides, after the first location of this device has
        // arrived.
        menu(R.id.switch_locator);
        LocatorScreenFragment locator = (LocatorScreenFragment) map.getSupportFragmentManager()
                .findFragmentById(R.id.container);
        await(() -> locator.getView().findViewById(R.id.progressBar1).getVisibility()
                != View.VISIBLE, "this device's location");
        return locator;
    }

    /**
     * The progress dialog fragment, found by its tag, or null when it is not shown.
     */
    Fragment spinner() {
        return map.getSupportFragmentManager().findFragmentByTag(
                String.valueOf(BaseActivity.PROGRESS_DIALOG));
    }

    /** The Wi-Fi connection drops or comes back, as the system reports it. */
    static void wifi(boolean connected) {
        // The connectivity state is set before the broadcast, so a receiver that queries
        // ConnectivityManager sees the same state as the broadcast's extra.
        Context app = RuntimeEnvironment.getApplication();
        NetworkInfo network = ShadowNetworkInfo.newInstance(connected
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected
                ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
        // A disconnected device has no active network at all.
        shadowOf(cm).setActiveNetworkInfo(connected ? network : null);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
        idle();
    }

    /** Connected to ssid; the scan hears SpotLab on 2.4 GHz and SpotLab-5G on 5 GHz. */
    static void device(String ssid) {
        Context app = RuntimeEnvironment.getApplication();
        // Grants the permissions the screens check, so no permission prompt interrupts a test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // The same three networks are heard on every call: two on 2.4 GHz (2437 and 2412 MHz) and
        // one on 5 GHz (5180 MHz).
        List<ScanResult> scan = new ArrayList<>();
        scan.add(scanResult("SpotLab", "10:00:00:00:00:24", 2437));
        scan.add(scanResult("SpotLab-5G", "10:00:00:00:00:50", 5180));
        scan.add(scanResult("Guest", "10:00:00:00:01:24", 2412));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(scan);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        // Any SSID other than SpotLab gets the 5 GHz BSSID and frequency.
        shadowOf(info).setBSSID(ssid.equals("SpotLab") ? "10:00:00:00:00:24" : "10:00:00:00:00:50");
        shadowOf(info).setFrequency(ssid.equals("SpotLab") ? 2437 : 5180);
        shadowOf(info).setMacAddress(MAC);
        shadowOf(wifi).setConnectionInfo(info);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
        shadowOf(cm).setActiveNetworkInfo(network);
        // The battery broadcast is sticky, so a receiver registered later still reads level 80 of
        // scale 100.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        ShadowBuild.setRadioVersion("M8996-1.0");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceSoftwareVersion("01");
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer and magnetometer that the compass dialog listens to.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        // An enabled GPS provider lets checks on the location setting pass.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Each scan result reports WPA2 security.
     */
    static ScanResult scanResult(String ssid, String bssid, int frequency) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.BSSID = bssid;
        r.frequency = frequency;
        r.capabilities = "[WPA2-PSK-CCMP][ESS]";
        return r;
    }

    /** Runs the main looper until the condition holds; network work runs on its own threads. */
    static void await(BooleanSupplier condition, String what) {
        // Gives up after 20 s of real time; each round moves the looper clock on by 10 ms and
        // sleeps 10 ms so worker threads progress and their posted results run.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    // --- calibration: network switch, point summary, report

    @Test
    public void pendingSwitchJoinsTheStoredNetworkAndFallsBackWhenNoneComesUp() {
        Context app = RuntimeEnvironment.getApplication();
        // Stored choice for the ground floor: no 2.4 GHz network, and SpotLab-5G with its password
        // on 5 GHz.
        app.getSharedPreferences("Cali", 0).edit().putString("harbour-mall_Ground floor_2.4", "None")
                .putString("harbour-mall_Ground floor_5", "SpotLab-5G")
                .putString("harbour-mall_Ground floor5pass", "lab-secret").commit();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        android.net.wifi.WifiConfiguration home = new android.net.wifi.WifiConfiguration();
        home.SSID = "\"SpotLab\"";
        // The home network is added and made current, so the fallback has a known target.
        int homeId = wifi.addNetwork(home);
        shadowOf(wifi.getConnectionInfo()).setNetworkId(homeId);
        // A static flag outlives the test, so the finally block resets it.
        CalibrationScreenFragment.isSwitchingNetwork = true;
        try {
            open();
            // The network enabled last must be the stored SpotLab-5G.
            int joined = shadowOf(wifi).getLastEnabledNetwork().first;
            for (android.net.wifi.WifiConfiguration c : wifi.getConfiguredNetworks()) {
                if (c.networkId == joined) {
                    assertEquals("\"SpotLab-5G\"", c.SSID);
                }
            }
            // Associated, but no network comes up: 8 s, then 10 s later the previous network.
            shadowOf(wifi.getConnectionInfo()).setSupplicantState(android.net.wifi.SupplicantState.COMPLETED);
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .setActiveNetworkInfo(null);
            app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
            // 19 s covers the 8 s check plus the 10 s fallback, 18 s in all, with a second to
            // spare.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
            assertEquals(homeId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
            // The user leaves before the last check, 10 s after the fallback.
            controller.pause().stop().destroy();
            controller = null;
            // 11 s passes the last check with the activity gone; the test passes if nothing
            // throws.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        } finally {
            CalibrationScreenFragment.isSwitchingNetwork = false;
        }
    }

    /**
     * The report mail attaches the app's log, and its files still exist after returning from the
     * mail app.
     */
    @Test
    public void reportMailSharesTheLogAndKeepsItsFilesWhileTheDraftIsOpen() throws Exception {
        open();
        menu(R.id.report);
        ActivityController<CalibrationReportActivity> controller = Robolectric.buildActivity(
                CalibrationReportActivity.class, shadowOf(map).getNextStartedActivity()).setup();
        CalibrationReportActivity report = controller.get();
        // Waits for the background tasks that the report screen queued during setup.
        backgroundDone();
        // The app's log, in the device's shared storage (its path is fixed when first read).
        java.io.File log = new java.io.File(com.cydebex.spot.utils.LBSConstants.Parameters.LOGGER_FILE_PATH);
        // Points external storage at the log's great-grandparent folder, so the provider's
        // external root covers Documents/LBS_Log/log.txt.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(
                log.getParentFile().getParentFile().getParentFile().toPath());
        log.getParentFile().mkdirs();
        assertTrue(log.createNewFile());
        report.findViewById(R.id.btn_send_report).performClick();
        await(() -> shadowOf(report).peekNextStartedActivity() != null, "the mail chooser");
        Intent mail = shadowOf(report).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<android.net.Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The log is the third attachment, after the two report files.
        assertEquals("content://com.cydebex.spot.provider/external/Documents/LBS_Log/log.txt",
                files.get(2).toString());
        // Back from the mail app with the draft still open: its attachments are still there.
        controller.pause().stop().restart().resume();
        backgroundDone();
        // Returning from the mail app leaves the report file in the external cache.
        assertTrue(new java.io.File(report.getExternalCacheDir(), "LBS/report.json").exists());
        assertTrue(log.exists());
        controller.pause().stop().destroy();
    }

    /** Waits for the screens' background tasks queued so far. */
    static void backgroundDone() throws InterruptedException {
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this latch task runs only after
        // each task queued before it; the idle then delivers the results they posted to the main
        // thread.
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await();
        idle();
    }

    /**
     * A device without a baseband version must still open the report.
     */
    @Test
    public void reportOpensOnADeviceWithoutBaseband() {
        // With no radio version, the report's baseband row, row 2, shows the text null.
        ShadowBuild.setRadioVersion(null);
        open();
        menu(R.id.report);
        ActivityController<CalibrationReportActivity> controller = Robolectric.buildActivity(
                CalibrationReportActivity.class, shadowOf(map).getNextStartedActivity()).setup();
        ListView list = controller.get().findViewById(R.id.list);
        assertEquals("null", text(list.getAdapter().getView(2, null, list), R.id.value));
        controller.pause().stop().destroy();
    }

    /**
     * The point summary shows its readings when a later request succeeds after a failed one.
     */
    @Test
    public void pointSummaryShowsTheReadingsWhenALaterRequestSucceeds() {
        open();
        Intent intent = calibrate("G3", R.id.startCalibration_band1);
        // This local hides the server field within this test; it holds only the server's URL.
        String server = LBSApplication.mServerInfo;
        // The extra path makes the summary's first request fail.
        LBSApplication.mServerInfo = server + "/unreachable";
        ActivityController<SummaryDialogActivity> summary = Robolectric.buildActivity(
                SummaryDialogActivity.class, intent).setup();
        SummaryDialogActivity s = summary.get();
        await(() -> s.findViewById(R.id.dataNotAvailable).getVisibility() == View.VISIBLE, "the failure");
        LBSApplication.mServerInfo = server;
        // A pause and resume, as when the user comes back, must request the summary again.
        summary.pause().resume();
        await(() -> s.findViewById(R.id.progressBar1).getVisibility() == View.GONE, "the summary");
        assertEquals(View.VISIBLE, s.findViewById(R.id.summarylist).getVisibility());
        assertEquals(View.VISIBLE, s.findViewById(R.id.headerview).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.dataNotAvailable).getVisibility());
        summary.pause().stop().destroy();
    }

    // --- the locator screen across recreation, polling and tracking

    @Test
    public void locatorScreenStaysAfterRecreationAndSwitchesBack() {
        surveyed("Entrance 1", 1);
        open();
        switchToLocator();
        controller.recreate();
        // The activity must be read again from the controller, because recreate() destroyed the
        // old instance.
        map = controller.get();
        idle();
        assertTrue("the locator is shown again", map.getSupportFragmentManager()
                .findFragmentById(R.id.container) instanceof LocatorScreenFragment);
        // Switching back to calibration reloads all seven points of the ground floor.
        menu(R.id.switch_locator);
        await(() -> calibration().mCalibrationPoints != null, "the calibration points");
        assertEquals(7, calibration().mCalibrationPoints.size());
    }

    /**
     * The locator sends its next poll only after the previous one has been answered.
     */
    @Test
    public void locatorPollsOneRequestAtATime() throws InterruptedException {
        surveyed("Entrance 1", 1);
        open();
        LocatorScreenFragment locator = switchToLocator();
        int sent = 0;
        for (int i = 0; i < 3; i++) {
            Thread.sleep(1000); // the request in flight is answered; idling delivers the answer
            // Counts the requests that each idle adds to the fragment's request list.
            int before = locator.mRequestList.size();
            idle();
            sent += locator.mRequestList.size() - before;
        }
        // With one request in flight, each answer adds at most one request, so three rounds add at
        // most three.
        assertTrue("requests sent in three answers: " + sent, sent <= 3);
    }

    /**
     * Tracking a client asks the server for that client's locations by date.
     */
    @Test
    public void trackingAClientAsksForThatClientsLocations() {
        surveyed("Entrance 1", 1);
        open();
        LocatorScreenFragment locator = switchToLocator();
        com.cydebex.spot.response.LocatorPoint client = new com.cydebex.spot.response.LocatorPoint();
        // The client's MAC address is written without separators, as the request expects it.
        client.mac = "020000000000";
        locator.startTracking(null, client);
        await(() -> byDate(locator) != null, "the tracking request");
        // The request URL ends with the client's address as a macs[] query parameter.
        assertTrue(byDate(locator), byDate(locator).endsWith("&macs[]=020000000000"));
    }

    /**
     * The first queued request whose URL asks for locations by date, or null; it takes
     * MapBaseFragment, so any fragment with a request list can be passed.
     */
    static String byDate(MapBaseFragment fragment) {
        for (com.cydebex.spot.request.Request<?> r : fragment.mRequestList) {
            if (r.getUrl().contains("/locations/by_date")) {
                return r.getUrl();
            }
        }
        return null;
    }
}
