/*
 * Shows device locations on a venue floor plan in three modes that share the map and its views. By
 * default it keeps polling the server for the last known position of this device's MAC, draws it,
 * and switches to an "unable to locate" state after five misses in a row. Picking a point's
 * callout starts tracking of that client: a 30-second timer fetches today's positions for its MAC
 * and draws the latest five on the floor. A test mode asks for a number of cases and records each
 * double-tapped spot as an actual position. It pairs that spot with that many polled estimates and
 * their distance error, and when the test ends it hands the rows to a summary screen and writes
 * them to a CSV file.
 */
package com.cydebex.spot.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydebex.spot.LBSApplication;
import com.cydebex.spot.R;
import com.cydebex.spot.controller.ControllerError;
import com.cydebex.spot.controller.LBSController;
import com.cydebex.spot.lib.imagezoom.ImageViewTouch;
import com.cydebex.spot.request.LocatorPointsListRequest;
import com.cydebex.spot.request.Request;
import com.cydebex.spot.response.LocatorPoint;
import com.cydebex.spot.response.LocatorTestResult;
import com.cydebex.spot.response.Response;
import com.cydebex.spot.ui.components.LocatorFloorPlan;
import com.cydebex.spot.utils.LBSUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * onClick below reacts only to the startTracking view id, using the point whose callout is open.
 */
public class LocatorScreenFragment extends MapBaseFragment implements View.OnClickListener {

    /**
     * MAC of the client being tracked. loadMap passes it to the by_date request while tracking is
     * on, so a reload resumes the same client.
     */
    private String macTotrack;

    /**
     * mLocatorPoints holds the latest usable last_known answer, with own device moved first when
     * present, and is null while the device can't be located. mTrackingPoints holds up to five
     * tracked positions and is rebuilt before each by_date request.
     */
    private ArrayList<LocatorPoint> mLocatorPoints, mTrackingPoints;

    /**
     * Rows of the current test: one "A" row per double-tapped location, followed by its "E"
     * estimate rows. It is replaced by a new list when a test starts and is read by
     * createCSVToMail.
     */
    ArrayList<LocatorTestResult> testResultArray = new ArrayList<LocatorTestResult>();

    /**
     * Holds the tapped actual point of the test location in progress. Index 0 is compared with
     * each estimate.
     */
    ArrayList<LocatorPoint> testLocator = new ArrayList<LocatorPoint>();

    /**
     * Fires the tracking fetch every 30 seconds. It is cancelled when tracking is closed, when
     * initLocatorPoints runs, or in onDestroy.
     */
    private Timer mTrackingTimer;

    /**
     * Latest last_known request, kept so the next getLocatorPoints call can cancel it.
     */
    private Request<ArrayList<LocatorPoint>> mPollRequest;

    /**
     * Point whose callout is open. onClick does nothing while it is null, and changeFlag needs it
     * set.
     */
    private LocatorPoint mLocatorPoint;

    public LinearLayout locatorInfo;

    private TextView xCoordinate;

    private TextView yCoordinate;

    private TextView actualX, actualY, estimatedX;

    public TextView estimatedY;

    private TextView timestamp;

    private TextView doubleTapInfo, testlocationtext, resultcollected, lastresulterror;

    /**
     * Gate for the tracking timer. A tick sends a fetch only while this is true and sets it false
     * first. A response, a non-401 later error or resetControlTrackingTimerFlags sets it back, so
     * ticks don't pile up fetches while one is pending.
     */
    private boolean controlTrackingTimer = true;

    /**
     * True while a client is tracked. loadMap uses it to choose between resuming tracking and
     * own-location polling.
     */
    private boolean start_trck = false;

    /**
     * True from the start of tracking until the first answer. A failure in that window abandons
     * tracking and falls back to polling; a first success reveals the close button.
     */
    private boolean FirstTimeTracking = false;

    private boolean mReloadFlagOnLocator = true;

    /**
     * casesRequired is the number of estimates wanted per test location (1 to 600). locatorCounter
     * counts polls in a row without a usable result. testLocatorCount counts the estimates
     * gathered for the current location.
     */
    private int casesRequired = 0, locatorCounter = 0, testLocatorCount = 0;

    /**
     * Static, so these values are shared by every instance of this fragment. isTestStarted is true
     * from a valid case count until endTest. isColectingTestData is true from a double tap until
     * that location has casesRequired estimates.
     */
    public static Boolean isTestStarted = false, test = true, isColectingTestData = false;

    private LocatorFloorPlan mLocatorFloorPlan;

    /**
     * Floor of the running poll chain, set by getLocatorPoints. onResume restarts polling on it,
     * and test rows and the CSV floor column use it.
     */
    String mlocatorFloorno = "";

    private final Logger log = Logger.getLogger(LocatorScreenFragment.class);

    /**
     * The export goes to testlocator.csv at the root of external storage and replaces the file on
     * each export.
     */
    File root = Environment.getExternalStorageDirectory();

    File csvFile = new File(root, "testlocator.csv");

    FileWriter writer;

    /**
     * Own device MAC as upper-case hex without colons, set on each poll. Poll results with this
     * MAC are moved first, and tracked points with it are drawn green.
     */
    private String selfMAC;

    ImageView imgArrow;

    /**
     * Number of test locations double-tapped in the current test. It serves as the test id and is
     * reset by endTest.
     */
    int doubleTapCount = 0;

    /**
     * Remembers whether the user opened the locator info panel, so each poll response can restore
     * its visibility. Test mode forces it false.
     */
    boolean isLocatorInfoShown = false;

    LinearLayout sliderLayout, testDetailLayout, header_layout;

    /**
     * Builds the view once and reuses it. On later calls the cached root is only detached from its
     * previous parent, because a view can have only one parent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMapActivity = (MapActivity) getActivity();

        if (mRootView == null) {
            // A freshly built view starts outside test mode, so the static test flags are reset
            // along with the instance flag.
            isLocatorInfoShown = false;
            isTestStarted = false;
            isColectingTestData = false;
            mRequestList = new Vector<>();
            mRootView = inflater.inflate(R.layout.locator_screen_fragment, container, false);
            mMapPlan = (LocatorFloorPlan) mRootView.findViewById(R.id.mapView);
            cross_layout = (LinearLayout) mRootView.findViewById(R.id.cross_layout);
            unableTolocate = (LinearLayout) mRootView.findViewById(R.id.UnableTolocateTextLayout);
            unableTolocate.setVisibility(View.GONE);
            mClose_button = (ImageView) mRootView.findViewById(R.id.cross);
            xCoordinate = (TextView) mRootView.findViewById(R.id.xCoordinate);
            yCoordinate = (TextView) mRootView.findViewById(R.id.yCoordinate);
            timestamp = (TextView) mRootView.findViewById(R.id.timestamp);
            locatorInfo = (LinearLayout) mRootView.findViewById(R.id.locatorInfo);

            // Testing Overlays
            sliderLayout = (LinearLayout) mRootView.findViewById(R.id.sliderLayout);
            testDetailLayout = (LinearLayout) mRootView.findViewById(R.id.detailresult);
            header_layout = (LinearLayout) mRootView.findViewById(R.id.header_layout);
            imgArrow = (ImageView) mRootView.findViewById(R.id.expandbtn);
            // The test overlays stay hidden until a test starts.
            sliderLayout.setVisibility(View.GONE);
            testDetailLayout.setVisibility(View.GONE);
            header_layout.setVisibility(View.GONE);

            doubleTapInfo = (TextView) mRootView.findViewById(R.id.doubleTapInfo);
            testlocationtext = (TextView) mRootView.findViewById(R.id.testlocationtext);
            resultcollected = (TextView) mRootView.findViewById(R.id.resultcollected);
            lastresulterror = (TextView) mRootView.findViewById(R.id.lastresulterror);

            actualX = (TextView) mRootView.findViewById(R.id.actualX);
            actualY = (TextView) mRootView.findViewById(R.id.actualY);
            estimatedX = (TextView) mRootView.findViewById(R.id.estimatedX);
            estimatedY = (TextView) mRootView.findViewById(R.id.estimatedY);

            // loadMap immediately starts either tracking or polling. Any exception it throws is
            // ignored, so the view is still returned.
            try {
                loadMap();
            } catch (Exception e) {

            }

        } else if (mRootView.getParent() != null) {
            ((ViewGroup) mRootView.getParent()).removeView(mRootView);
        }

        // Drops points from an earlier view, so displayLocatorInfo and startLocatorTest wait for a
        // fresh poll result.
        if (mLocatorPoints != null) {
            mLocatorPoints = null;
        }

        mMapPlan.setOverScrollMode(View.OVER_SCROLL_ALWAYS);

        return mRootView;
    }

    /**
     * Hides the info panel and restarts polling on the floor last polled. The new call cancels the
     * previous poll request, so only one chain continues.
     */
    @Override
    public void onResume() {
        super.onResume();
        locatorInfo.setVisibility(View.GONE);
        getLocatorPoints(mVenue.venue_id, mlocatorFloorno);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // mMapActivity is also set on attach, so it exists before onCreateView runs.
        mMapActivity = (MapActivity) getActivity();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        unableTolocate.setVisibility(View.GONE);
        // mLocatorFloorPlan is the same view as mMapPlan, cast once here for the locator-specific
        // calls.
        mTrackingPoints = new ArrayList<LocatorPoint>();
        mLocatorFloorPlan = (LocatorFloorPlan) mMapPlan;
    }

    /**
     * Set the trackingFlag to true/false while Tracking the CLient/Hide tracking of CLient
     * 
     * @param flag
     */
    public void setStartTrackingflag(boolean flag) {
        start_trck = flag;
    }

    /**
     * Get the Tracking flag to verify client is Tracked or not
     */
    public boolean getStartTrackingFlag() {
        return start_trck;
    }

    /**
     * Clears the miss counter, then chooses a mode. With tracking on, it reopens the timer gate
     * and fetches macTotrack's positions at once, keeping the close button unclickable until an
     * answer arrives. Otherwise it reloads the map view and restarts own-location polling.
     */
    public void loadMap() {
        if (unableTolocate != null)
            unableTolocate.setVisibility(View.GONE);

        locatorCounter = 0;
        if (start_trck) {
            mClose_button.setClickable(false);
            showLoading();
            resetControlTrackingTimerFlags();
            startTracking(mVenue.venue_id, mFloor.number, macTotrack);
        } else {
            mReloadFlagOnLocator = true;
            showLoading();
            loadMapView();
            initLocatorPoints();
        }
    }

    public boolean getReloadOnLocFlag() {
        return mReloadFlagOnLocator;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Popups may show only while the fragment is visible. Any open popup is closed in both
        // cases.
        if (hidden) {
            mPopVisibility = false;
        } else {
            mPopVisibility = true;
        }
        dismissPopUP();
    }

    /**
     * Stops any client tracking and loads the locator points of the current floor.
     */
    public void initLocatorPoints() {
        log.error("initLocatorssPointssss--------------" + mVenue.venue_id);
        // Leaving tracking cancels the timer and hides the close button before polling restarts on
        // the current floor.
        start_trck = false;
        if (null != mTrackingTimer) {
            mTrackingTimer.cancel();
            mTrackingTimer = null;
        }

        if (mClose_button != null && cross_layout != null) {
            mClose_button.setVisibility(View.INVISIBLE);
            cross_layout.setVisibility(View.INVISIBLE);
        }
        dismissPopUP();
        getLocatorPoints(mVenue.venue_id, mFloor.number);
    }

    /**
     * Installs one listener on both the map and the content frame. While the callout popup is
     * showing, a touch only dismisses it and is consumed, so the map never sees it. Otherwise the
     * touch passes on.
     */
    public void calloutlistener() {
        View.OnTouchListener listener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (mPopUp != null && mPopUp.isShowing()) {
                    dismissPopUP();
                    mMapPlan.invalidate();
                    return true;
                }
                return false;
            }
        };
        mMapPlan.setOnTouchListener(listener);
        mRootView.findViewById(R.id.content_frame_lay).setOnTouchListener(listener);
    }

    /**
     * Clears the selection mark of the callout point and redraws the map.
     */
    public void changeFlag() {
        mLocatorPoint.clickedPoint = false;
        mMapPlan.invalidate();
    }

    /**
     * Toggles the info panel. It opens only while the "unable to locate" banner is hidden and a
     * poll result exists, and it is then filled from the first point.
     */
    public void displayLocatorInfo() {
        if (locatorInfo != null) {
            if (locatorInfo.getVisibility() == View.VISIBLE) {
                isLocatorInfoShown = false;
                locatorInfo.setVisibility(View.GONE);
            } else if (unableTolocate.getVisibility() == View.GONE && mLocatorPoints != null) {
                isLocatorInfoShown = true;
                locatorInfo.setVisibility(View.VISIBLE);
                showLocatorDetails();
            }
        }
    }

    private void showLocatorDetails() {
        // Filling happens only while the panel is visible, so a poll response updates it only when
        // it is open.
        if (locatorInfo.getVisibility() == View.VISIBLE) {
            if (mLocatorPoints != null && mLocatorPoints.size() > 0) {
                LocatorPoint mLocatorPoint = mLocatorPoints.get(0);

                xCoordinate.setText("X: " + Math.round(mLocatorPoint.x));
                yCoordinate.setText("Y: " + Math.round(mLocatorPoint.y));
                // The timestamp's "T" becomes a space and the zone offset is cut off. With a "+",
                // everything from the "+" on is dropped, so "…T10:15:00+02:00" shows as "…
                // 10:15:00". Otherwise everything from the last "-" is dropped, which removes an
                // offset such as -05:00.
                String timestampValue = mLocatorPoint.timestamp.replace("T", " ");
                System.out.println("LocatorScreenFragment.showLocatorDetails()" + timestampValue.indexOf("+"));
                if (timestampValue.contains("+"))
                    timestampValue = timestampValue.substring(0, timestampValue.indexOf("+"));
                else
                    timestampValue = timestampValue.substring(0, timestampValue.lastIndexOf("-"));

                timestamp.setText(timestampValue);
            }
        }
    }

    /**
     * Sends one last_known request for own device. Both listeners call this method again when
     * their answer arrives, which forms a poll chain for venue_id and floorNo.
     */
    private void getLocatorPoints(String venue_id, String floorNo) {
        mlocatorFloorno = floorNo;
        log.info("Floor Number:-----  " + floorNo + "\n\n");
        WifiManager manager = null;

        String selfMac = null;
        if (getActivity() != null) {
            manager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
            selfMac = manager.getConnectionInfo().getMacAddress();
        }
        // Normalises the Wi-Fi MAC, so a1:b2:c3:d4:e5:f6 becomes A1B2C3D4E5F6.
        if (selfMac != null)
            selfMac = selfMac.replace(":", "").toUpperCase(Locale.getDefault());

        if (getActivity() != null) {
            SharedPreferences monitorPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // A non-empty MAC_Address preference replaces the Wi-Fi MAC after the same
            // normalisation. In either case selfMAC ends up with the chosen value just below.
            if (monitorPrefs.getString("MAC_Address", "").length() == 0)
                selfMAC = selfMac;
            else
                selfMac = monitorPrefs.getString("MAC_Address", "")
                        .replace(":", "").toUpperCase(Locale.getDefault());
        }

        selfMAC = selfMac;
        // Builds …/venues/{venue_id}/locations/last_known?macs[]=SELF, which asks only for this
        // device's last position.
        String mLocatorURL = String.format("%s/venues/%s/locations/last_known", LBSApplication.mServerInfo, venue_id);
        mLocatorURL += "?macs[]=" + selfMAC;

        log.error("URL:-----  " + mLocatorURL + "\n\n");

        Response.ErrorListener mErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(ControllerError error) {

                // An error counts as a miss, like an empty or other-floor answer. The fifth miss
                // in a row shows the unable-to-locate banner, hides the panels and clears the
                // drawn points, and the counter restarts at zero.
                locatorCounter++;
                if (locatorCounter == 5) {

                    // hideLoading runs 100 ms later, through a Handler bound to the calling
                    // thread's looper.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();

                        }
                    }, 100);
                    locatorCounter = 0;
                    unableTolocate.setVisibility(View.VISIBLE);
                    if (isTestStarted) {
                        // In test mode the slider hides along with the info panel.
                        isLocatorInfoShown = false;
                        sliderLayout.setVisibility(View.GONE);
                    }
                    if (locatorInfo != null) {
                        locatorInfo.setVisibility(View.GONE);
                    }
                    mLocatorPoints = null;
                    mLocatorFloorPlan.setLocatorPoints(mLocatorPoints, (int) mRadioMap.width, (int) mRadioMap.height,
                            floorNo, false, selfMAC);

                } else {
                    // reset if error come
                    mLocatorFloorPlan.setLocatorPoints(mLocatorPoints, (int) mRadioMap.width, (int) mRadioMap.height,
                            floorNo, false, selfMAC);
                }

                // A 401 logs the user out, but the chain is still continued below.
                if (error.statusCode == 401) {
                    mMapActivity.appLogout();
                }

                mMapPlan.invalidate();
                // Polling never stops. Every error, and every response below, immediately issues
                // the next last_known request for the same floor, so it continues until mIsCancel,
                // the fragment's request handling or a newer getLocatorPoints call stops it.
                getLocatorPoints(venue_id, floorNo);
            }
        };

        Response.Listener<ArrayList<LocatorPoint>> mLocatorListener = new Response.Listener<ArrayList<LocatorPoint>>() {
            @Override
            public void onResponse(ArrayList<LocatorPoint> response) {

                mReloadFlagOnLocator = true;

                // An answer counts as a hit only when it is non-empty and its first point is on
                // the polled floor. Anything else adds a miss.
                if (!response.isEmpty()) {
                    if (response.get(0).floor_number.equals(floorNo)) {
                        unableTolocate.setVisibility(View.GONE);

                        // In test mode the test slider replaces the info panel.
                        if (isTestStarted) {
                            isLocatorInfoShown = false;
                            sliderLayout.setVisibility(View.VISIBLE);
                        }

                        if (isLocatorInfoShown)
                            locatorInfo.setVisibility(View.VISIBLE);
                        else
                            locatorInfo.setVisibility(View.GONE);

                        // The panel is refreshed from this response's first point before own
                        // device is moved to the front.
                        mLocatorPoints = response;
                        showLocatorDetails();

                        LocatorPoint selfPoint = null;
                        LocatorPoint pointToAdd = null;

                        int size = mLocatorPoints.size();
                        // A hit clears the miss counter, so four misses followed by a hit start
                        // the count over from zero.
                        locatorCounter = 0;
                        for (int i = 0; i < size; i++) {
                            // Returning on mIsCancel also skips the re-poll at the end, which ends
                            // the chain.
                            if (mIsCancel)
                                return;
                            pointToAdd = response.get(i);
                            // If several points carry selfMAC, the last one wins. It is then moved
                            // to index 0, so later code reads own position with get(0).
                            if (pointToAdd.mac.equals(selfMAC)) {
                                pointToAdd = response.get(i);
                                selfPoint = pointToAdd;
                            }
                        }

                        if (selfPoint != null) {
                            mLocatorPoints.remove(selfPoint);
                            mLocatorPoints.add(0, selfPoint);
                        }

                        // While a test location is collecting, each hit becomes an "E" row. Its
                        // error is the scaled distance from own estimated point to the tapped
                        // point, truncated to an int.
                        if ((isTestStarted) && (isColectingTestData)) {

                            // Arguments are passed as (x1, x2, y1, y2), not as two (x, y) pairs,
                            // to match getDistanceBetweenPoints' parameter order.
                            double distance = getDistanceBetweenPoints((int) (mLocatorPoints.get(0).x),
                                    (int) (testLocator.get(0).x), (int) (mLocatorPoints.get(0).y),
                                    (int) (testLocator.get(0).y));

                            testLocatorCount++;
                            LocatorTestResult testresult = new LocatorTestResult();
                            // The test id ties the row to its tapped location. The time and date
                            // come from the device clock.
                            testresult.testId = "" + doubleTapCount;
                            testresult.actual = "E";
                            testresult.floorNo = floorNo;
                            testresult.floorName = mFloor.display_name;
                            testresult.xCoordinate = "" + (int) mLocatorPoints.get(0).x;
                            testresult.yCoordinate = "" + (int) mLocatorPoints.get(0).y;
                            testresult.distance = "" + ((int) distance);

                            Calendar mCal = Calendar.getInstance();
                            SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");
                            testresult.dateTest = time.format(mCal.getTime());

                            SimpleDateFormat date = new SimpleDateFormat("dd-MM-yyyy");
                            testresult.dateTest1 = date.format(mCal.getTime());

                            testResultArray.add(testresult);

                            // The current location's "A" row sits before its testLocatorCount
                            // "E" rows.
                            LocatorTestResult actualRow = testResultArray.get(testResultArray.size() - 1 - testLocatorCount);
                            // With one "A" row followed by three "E" rows, the index is 4 - 1 - 3
                            // = 0, so the label shows the time at which that location was tapped.
                            testlocationtext.setText("Test location #" + doubleTapCount + " at "
                                    + actualRow.dateTest + " " + actualRow.dateTest1);
                            resultcollected.setText("Result collected: " + testLocatorCount);
                            lastresulterror.setText("Last Result error: " + ((int) distance));

                            estimatedX.setText("X: " + testresult.xCoordinate);
                            estimatedY.setText("Y: " + testresult.yCoordinate);

                            // Once casesRequired estimates are in, collection stops, the prompt
                            // asks for the next location, and an empty marker list is handed to
                            // the plan. The next double tap starts the next location.
                            if (testLocatorCount == casesRequired) {
                                testLocatorCount = 0;
                                isColectingTestData = false;
                                testLocator = null;

                                doubleTapInfo.setVisibility(View.VISIBLE);
                                // double tap test location #2
                                String te = "Double tap test location #";
                                doubleTapInfo.setText(te + (doubleTapCount + 1));

                                testLocator = new ArrayList<LocatorPoint>();
                                mLocatorFloorPlan.setLocatorPointTest(testLocator, (int) mRadioMap.width,
                                        (int) mRadioMap.height, floorNo, false, selfMAC);
                            }

                        }
                    } else {
                        locatorCounter++;
                    }
                } else {
                    locatorCounter++;
                }

                // The fifth miss from any branch above switches to the unable-to-locate state.
                // Otherwise, when points are present, they are drawn and loading is hidden.
                if (locatorCounter == 5) {

                    locatorCounter = 0;
                    unableTolocate.setVisibility(View.VISIBLE);
                    locatorInfo.setVisibility(View.GONE);
                    if (isTestStarted) {
                        isLocatorInfoShown = false;
                        sliderLayout.setVisibility(View.GONE);
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();

                        }
                    }, 100);
                    mLocatorPoints = null;
                    mLocatorFloorPlan.setLocatorPoints(mLocatorPoints, (int) mRadioMap.width, (int) mRadioMap.height,
                            floorNo, false, selfMAC);
                } else if ((mLocatorPoints != null) && (mLocatorPoints.size() > 0)) {
                    mLocatorFloorPlan.setLocatorPoints(mLocatorPoints, (int) mRadioMap.width, (int) mRadioMap.height,
                            floorNo, false, selfMAC);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                        }
                    }, 100);
                }

                mMapPlan.invalidate();
                // Continues the chain after every answer, hit or miss.
                getLocatorPoints(venue_id, floorNo);

            }
        };

        // Without an API key, no request is sent and the user is logged out, which ends the chain.
        if (LBSApplication.getInstance().getApiKey() != null) {
            Request<ArrayList<LocatorPoint>> mLocatorRequest = new LocatorPointsListRequest(0,
                    mLocatorURL,
                    LBSApplication.getInstance().getApiKey(), mLocatorListener, mErrorListener, getActivity());
            mLocatorRequest.setCacheEnabled(false);
            // A 3-second timeout bounds each step of the chain, and caching is off so every step
            // reaches the server.
            mLocatorRequest.setConnectionTimeOut(3000);
            // One polling chain at a time: the request of the previous call is cancelled, so its
            // answer does not start a second chain beside this one.
            if (mPollRequest != null)
                mPollRequest.cancel();
            mPollRequest = mLocatorRequest;
            LBSController.getController().excuteRequest(mLocatorRequest);
            // The request is also kept in mRequestList with the fragment's other requests.
            mRequestList.add(mLocatorRequest);
        } else {
            mMapActivity.appLogout();
        }

    }

    @Override
    public void onClick(View v) {
        // Any click closes the popup. Only the startTracking view, with a callout point set,
        // starts tracking that point's client.
        final int id = v.getId();
        if (mPopUp != null && mPopUp.isShowing()) {
            mPopUp.dismiss();
        }

        if (mLocatorPoint == null)
            return;
        if (id == R.id.startTracking) {
            startTracking(mCalloutView, mLocatorPoint);
        }
    }

    /* To Start the Tracking Of Particular Client */
    public void startTracking(View v, final LocatorPoint point) {

        // Switches to tracking point's MAC and replaces any old timer with one that ticks at once
        // and then every 30000 ms. The first tick therefore fetches right away if the gate is
        // open.
        start_trck = true;
        FirstTimeTracking = true;

        macTotrack = point.mac;

        if (mTrackingTimer != null) {
            mTrackingTimer.cancel();
            mTrackingTimer = null;
        }
        mTrackingTimer = new Timer();

        mTrackingTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The Timer's background thread hands each tick to the UI thread, where the views
                // are touched and the gate is read and set.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (controlTrackingTimer) {
                            mClose_button.setClickable(false);
                            controlTrackingTimer = false;
                            log.error("timer Tracking points--------------" + point.mac);
                            dismissPopUP();
                            startTracking(mVenue.venue_id, mFloor.number, point.mac);
                        }
                    }
                });
            }
        }, 0, 30000);
    }

    public boolean getFirstTimeTrackingFlag() {
        return FirstTimeTracking;
    }

    /**
     * Fetches today's locations from the server and shows the latest tracking points on the given floor.
     * 
     * @param venue_id
     * @param floorNo
     * @param mac
     */
    public void startTracking(String venue_id, final String floorNo, String mac) {
        // Fetches the tracked client's positions for the day and draws up to five on floorNo. Both
        // listeners manage the timer gate and the close button.
        showLoading();
        log.info("Floor Number:-----  " + floorNo + "\n\n");
        String mLocatorURL = String.format("%s/venues/%s/locations/by_date", LBSApplication.mServerInfo, venue_id);

        // Today's date is formatted as year-month-day with hyphens for the date parameter.
        SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date date = new Date();
        String today = formatDate.format(date);

        // The request filters by the tracked client's MAC. The date is the device's local day.
        mLocatorURL += "?date=" + today + "&macs[]=" + mac;
        log.error("URL:-----  " + mLocatorURL + "\n\n");

        Response.ErrorListener mErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(ControllerError error) {
                // The close button becomes clickable again on any answer.
                mClose_button.setClickable(true);
                log.debug("getLocatorPoints---- getLocatorPoints::  " + error.getMessage());
                // A 401 logs out and leaves the timer gate closed, so later ticks send nothing.
                if (error.statusCode == 401) {
                    mMapActivity.appLogout();
                } else {
                    // A failure of the very first fetch drops tracking and falls back to
                    // own-location polling instead of showing an error.
                    if (FirstTimeTracking) {
                        FirstTimeTracking = false;
                        setStartTrackingflag(false);
                        initLocatorPoints();
                        return;
                    }
                    hideLoading();
                    // Later failures reopen the gate so the next tick retries. They show a server
                    // error when the error has a message and a network error otherwise, skipping
                    // the dialog once the fragment is detached.
                    controlTrackingTimer = true;
                    log.error("get locator point---------");
                    if (getActivity() != null) {
                        if (error.getMessage() != null) {
                            showError(error.getMessage(), getString(R.string.server_error));
                        } else {
                            showError(getString(R.string.internet_error), getString(R.string.nw_error_title));
                        }
                    }
                }
            }
        };

        Response.Listener<ArrayList<LocatorPoint>> mLocatorListener = new Response.Listener<ArrayList<LocatorPoint>>() {
            @Override
            public void onResponse(ArrayList<LocatorPoint> response) {
                mClose_button.setClickable(true);
                int size = response.size();
                int details = 0;
                LocatorPoint pointTracking = null;
                log.info(" STart Tracking Response sizeeee----------" + response.size());
                log.info("response size ------------------" + response.size());
                // Walks the positions from the end of the list and takes up to five on this floor.
                // The first one taken gets spot5, then spot4 down to spot1, green for own MAC and
                // blue otherwise. For example, with seven matching points, indices 6 to 2 are
                // taken and index 6 gets spot5.
                for (int i = size - 1; i >= 0; i--) {
                    if (details != 5) {
                        log.info("Start tracking Floor Number:-----  " + floorNo + "\n\n");
                        if (response.get(i).floor_number.equals(floorNo)) {
                            pointTracking = response.get(i);
                            if (details == 0)
                            {
                                if (pointTracking.mac.equals(selfMAC))
                                    pointTracking.iconLocator = R.drawable.spot5green;
                                else
                                    pointTracking.iconLocator = R.drawable.spot5blue;
                                // The list is fresh from the request, and details equals its size
                                // at each add, so each add appends.
                                mTrackingPoints.add(details, pointTracking);
                                details++;
                            }
                            else if (details == 1)
                            {
                                if (pointTracking.mac.equals(selfMAC))
                                    pointTracking.iconLocator = R.drawable.spot4green;
                                else
                                    pointTracking.iconLocator = R.drawable.spot4blue;
                                mTrackingPoints.add(details, pointTracking);
                                details++;

                            }
                            else if (details == 2)
                            {
                                if (pointTracking.mac.equals(selfMAC))
                                    pointTracking.iconLocator = R.drawable.spot3green;
                                else
                                    pointTracking.iconLocator = R.drawable.spot3blue;
                                mTrackingPoints.add(details, pointTracking);
                                details++;

                            }
                            else if (details == 3)
                            {
                                if (pointTracking.mac.equals(selfMAC))
                                    pointTracking.iconLocator = R.drawable.spot2green;
                                else
                                    pointTracking.iconLocator = R.drawable.spot2blue;
                                mTrackingPoints.add(details, pointTracking);
                                details++;

                            }
                            else if (details == 4)
                            {
                                if (pointTracking.mac.equals(selfMAC))
                                    pointTracking.iconLocator = R.drawable.spot1green;
                                else
                                    pointTracking.iconLocator = R.drawable.spot1blue;
                                mTrackingPoints.add(details, pointTracking);
                                details++;

                            }
                        }

                    }
                }
                int size1 = mTrackingPoints.size();
                log.info("mtracking size ------------------" + size1);
                for (int i = 0; i < size1; i++) {
                    // Returning on mIsCancel skips drawing and leaves the gate closed.
                    if (mIsCancel)
                        return;
                    log.info("Mac:- " + mTrackingPoints.get(i).mac + "Time-Stamp:- " + mTrackingPoints.get(i).timestamp
                            + "Floor Number:- " + mTrackingPoints.get(i).floor_number + "X:-" + mTrackingPoints.get(i).x
                            + "Y:-" + mTrackingPoints.get(i).y + "Located Inside:- " + mTrackingPoints.get(i).located_inside + "\n");

                }

                // The first successful answer reveals the close button.
                if (FirstTimeTracking) {
                    FirstTimeTracking = false;
                    mClose_button.setVisibility(View.VISIBLE);
                    cross_layout.setVisibility(View.VISIBLE);
                }

                // Closing tracking cancels the timer, hides the button and redraws the last
                // own-location points held in mLocatorPoints.
                mClose_button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dismissPopUP();
                        setStartTrackingflag(false);
                        mClose_button.setVisibility(View.INVISIBLE);
                        cross_layout.setVisibility(View.INVISIBLE);
                        if (mTrackingTimer != null) {
                            mTrackingTimer.cancel();
                            mTrackingTimer = null;
                        }
                        mLocatorFloorPlan.setLocatorPoints(mLocatorPoints, (int) mRadioMap.width,
                                (int) mRadioMap.height, floorNo, false, selfMAC);
                        mMapPlan.invalidate();
                    }
                });
                // Tracking points are drawn with the tracking flag true and no self MAC. The gate
                // then reopens for the next tick.
                mLocatorFloorPlan.setLocatorPoints(mTrackingPoints, (int) mRadioMap.width, (int) mRadioMap.height,
                        floorNo, true, null);
                mMapPlan.invalidate();
                hideLoading();
                controlTrackingTimer = true;
            }
        };
        log.error("final URL:-----  " + mLocatorURL + "\n\n");
        if (LBSApplication.getInstance().getApiKey() != null) {
            log.error("final11111 URL:-----  " + mLocatorURL + "\n\n");
            // A new list is made per request, so each answer shows only that fetch's points.
            mTrackingPoints = new ArrayList<LocatorPoint>();
            Request<ArrayList<LocatorPoint>> mLocatorRequest = new LocatorPointsListRequest(
                    0, mLocatorURL, LBSApplication.getInstance().getApiKey(), mLocatorListener,
                    mErrorListener, getActivity());
            mLocatorRequest.setCacheEnabled(false);
            LBSController.getController().excuteRequest(mLocatorRequest);
            mRequestList.add(mLocatorRequest);
        } else {
            mMapActivity.appLogout();
        }
    }

    /**
     * Reset control timer
     */
    public void resetControlTrackingTimerFlags() {
        controlTrackingTimer = true;
    }

    /**
     * Cancel any running timers in the Locator Screen
     */
    public void cancelTimers() {
        if (null != mTrackingTimer) {
            log.error("Timer CAnceled mTrackingTimer---------------");
            mTrackingTimer.cancel();
            mTrackingTimer = null;
        }
    }

    @Override
    public void onDestroy() {
        // clear all timers
        cancelTimers();
        super.onDestroy();
    }

    void startLocatorTest() {
        // A test starts only once the device has been located. The summary labels are reset first;
        // otherwise a not-located toast is shown.
        if ((mLocatorPoints != null) && (mLocatorPoints.size() > 0)) {
            testlocationtext.setText("Test location #");
            resultcollected.setText("Result collected: ");
            lastresulterror.setText("Last Result error: ");
            showDialogToInput();
        }

        else {
            LBSUtil.displayToast(getActivity(), getResources().getString(R.string.device_not_located));
        }
    }

    /**
     * Asks for the number of estimates per test location. On a valid count it arms the double-tap
     * listener that records test locations.
     */
    void showDialogToInput() {
        imgArrow.setImageResource(R.drawable.collapse_spot_android);
        final EditText tempText = new EditText(getActivity());
        tempText.setInputType(InputType.TYPE_CLASS_NUMBER);
        tempText.setFocusable(true);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The dialog comes from custom_alert_layout, and the count is read from its editText.
        final View layout = inflater.inflate(R.layout.custom_alert_layout, (ViewGroup) getActivity().findViewById(R.id.dialog_layout_root));
        if (layout != null) {
            Button cancel = (Button) layout.findViewById(R.id.cancelButton);
            Button apply = (Button) layout.findViewById(R.id.okButton);
            final EditText editText = (EditText) layout.findViewById(R.id.editText);
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            TextView tv = (TextView) layout.findViewById(R.id.title);
            tv.setText(R.string.required_test_cases_msg);
            builder.setView(layout);
            final AlertDialog alert = builder.create();
            alert.show();
            // Not cancellable, so the dialog closes only through its two buttons.
            alert.setCancelable(false);
            apply.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    String creditOption = editText.getText().toString();
                    try {

                        // Previous results are dropped on any Apply, even one that is then
                        // rejected.
                        if (testResultArray != null)
                            testResultArray = null;

                        // Leading zeros are stripped before the length check. "007" becomes "7"
                        // and is accepted, "000" becomes empty and is rejected as zero, and a
                        // four-digit entry such as "1000" is rejected as over the limit without
                        // parsing.
                        while (creditOption.startsWith("0"))
                            creditOption = creditOption.substring(1);

                        if ((creditOption.length() > 0) && (creditOption.length() <= 3)) {

                            casesRequired = Integer.parseInt(creditOption);

                            // The accepted range is 1 to 600. For example, 700 passes the length
                            // check but is refused here.
                            if ((casesRequired > 0) && (casesRequired <= 600)) {
                                testResultArray = new ArrayList<LocatorTestResult>();
                                isTestStarted = true;
                                // The slider and first prompt are shown only when no location has
                                // been tapped yet in this test.
                                if (doubleTapCount == 0) {
                                    sliderLayout.setVisibility(View.VISIBLE);

                                    doubleTapInfo.setVisibility(View.VISIBLE);
                                    // double tap test location #2
                                    String te = "Double tap test location #";
                                    doubleTapInfo.setText(te + (doubleTapCount + 1));

                                    isLocatorInfoShown = false;
                                    locatorInfo.setVisibility(View.GONE);
                                }
                                // Each double tap while not collecting records a new actual
                                // location. Taps during collection are ignored.
                                mLocatorFloorPlan.setDoubleTapListener(new ImageViewTouch.OnImageViewTouchDoubleTapListener() {

                                    @Override
                                    public void onDoubleTap(MotionEvent event) {
                                        if (!isColectingTestData) {
                                            // Restarts the poll chain on the current floor and
                                            // cancels the previous request, so this location's
                                            // estimates come from fresh answers.
                                            getLocatorPoints(mVenue.venue_id, mFloor.number);
                                            doubleTapInfo.setVisibility(View.GONE);
                                            doubleTapCount++;
                                            isColectingTestData = true;
                                            float xfloat = event.getX();
                                            float yfloat = event.getY();
                                            // Screen coordinates are mapped to map units by
                                            // removing the plan's offset and dividing by its
                                            // scale. For example, x 250 with offset 50 and scale 2
                                            // gives 100.
                                            int x = (int) ((((int) xfloat) - mLocatorFloorPlan.mScaleParams.xOffset) / mLocatorFloorPlan.mScaleParams.xScale);
                                            int y = (int) ((((int) yfloat) - mLocatorFloorPlan.mScaleParams.yOffset) / mLocatorFloorPlan.mScaleParams.yScale);
                                            testLocatorCount = 0;
                                            isLocatorInfoShown = false;
                                            locatorInfo.setVisibility(View.GONE);
                                            testLocator = new ArrayList<LocatorPoint>();
                                            // The float form of the same mapping becomes the
                                            // tapped point compared with estimates. The int values
                                            // are for display and the row.
                                            xfloat = (((int) xfloat) - mLocatorFloorPlan.mScaleParams.xOffset) / mLocatorFloorPlan.mScaleParams.xScale;
                                            yfloat = (((int) yfloat) - mLocatorFloorPlan.mScaleParams.yOffset) / mLocatorFloorPlan.mScaleParams.yScale;
                                            LocatorPoint point = new LocatorPoint(xfloat, yfloat);
                                            point.floor_number = mlocatorFloorno;
                                            testLocator.add(point);
                                            LocatorTestResult testresult = new LocatorTestResult();
                                            testresult.testId = "" + doubleTapCount;
                                            testresult.actual = "A";
                                            testresult.floorNo = mlocatorFloorno;
                                            testresult.floorName = mFloor.display_name;
                                            testresult.xCoordinate = "" + x;
                                            testresult.yCoordinate = "" + y;
                                            // On an "A" row the distance field holds the number of
                                            // cases required, not an error.
                                            testresult.distance = "" + casesRequired;
                                            Calendar mCal = Calendar.getInstance();
                                            SimpleDateFormat date = new SimpleDateFormat("dd-MM-yyyy");
                                            testresult.dateTest1 = date.format(mCal.getTime());

                                            SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");
                                            testresult.dateTest = time.format(mCal.getTime());

                                            testResultArray.add(testresult);
                                            header_layout.setVisibility(View.VISIBLE);
                                            testDetailLayout.setVisibility(View.VISIBLE);
                                            imgArrow.setImageResource(R.drawable.expand_spot_android);
                                            actualX.setText("X: " + testresult.xCoordinate);
                                            actualY.setText("Y: " + testresult.yCoordinate);

                                            // The arrow toggles the detail panel and swaps its
                                            // icon.
                                            imgArrow.setOnClickListener(new View.OnClickListener() {

                                                @Override
                                                public void onClick(View v) {
                                                    if (testDetailLayout.getVisibility() == View.VISIBLE) {
                                                        testDetailLayout.setVisibility(View.GONE);

                                                        imgArrow.setImageResource(R.drawable.collapse_spot_android);
                                                    }

                                                    else {
                                                        imgArrow.setImageResource(R.drawable.expand_spot_android);
                                                        testDetailLayout.setVisibility(View.VISIBLE);

                                                    }

                                                }
                                            });

                                            // Hands the tapped point to the plan as the test
                                            // marker.
                                            mLocatorFloorPlan.setLocatorPointTest(testLocator, (int) mRadioMap.width,
                                                    (int) mRadioMap.height, mlocatorFloorno, false, selfMAC);

                                        }

                                    }
                                });

                                alert.dismiss();
                            }

                            else if (casesRequired == 0) {

                                LBSUtil.displayToast(getActivity(),
                                        "Unable to start test as the no. of required cases are not greater than 0.");
                                alert.dismiss();
                            } else if (casesRequired > 600) {
                                LBSUtil.displayToast(getActivity(),
                                        "Max limit for results per test location is 600.");
                                alert.dismiss();
                            }

                        }

                        else if (creditOption.length() == 0) {
                            LBSUtil.displayToast(getActivity(),
                                    "Unable to start test as the no. of required cases are not greater than 0.");
                            alert.dismiss();
                        } else {

                            LBSUtil.displayToast(getActivity(),
                                    "Max limit for results per test location is 600.");
                            alert.dismiss();
                        }
                    } catch (NumberFormatException e) {
                        // Text that Integer.parseInt rejects closes the dialog with a format
                        // error.
                        alert.dismiss();
                        LBSUtil.displayToast(getActivity(),
                                getResources().getString(R.string.number_format_err));

                    }
                }
            });

            cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    alert.dismiss();
                }
            });

        }

    }

    double getDistanceBetweenPoints(float x1, float x2, float y1, float y2) {
        // Euclidean distance, scaled by mRadioMap.scale / 1000. Mind the parameter order (x1, x2,
        // y1, y2). From (0,0) to (3,4) the distance is 5, so with scale 2000 the result is 10.
        double Sum = Math.pow((x2 - x1), 2) + Math.pow((y2 - y1), 2);
        double ans = Math.sqrt(Sum);
        return ((ans * mRadioMap.scale) / 1000);
    }

    public void endTest() {
        // Hides the test overlays, removes the double-tap listener, resets test state and clears
        // the marker. Results, if any, are then exported.
        sliderLayout.setVisibility(View.GONE);
        testDetailLayout.setVisibility(View.GONE);
        header_layout.setVisibility(View.GONE);
        mLocatorFloorPlan.setDoubleTapListener(null);

        doubleTapCount = 0;
        isTestStarted = false;
        isColectingTestData = false;
        testLocator = null;
        testLocator = new ArrayList<LocatorPoint>();
        mLocatorFloorPlan.setLocatorPointTest(testLocator, (int) mRadioMap.width,
                (int) mRadioMap.height, mFloor.number, false, selfMAC);

        if ((testResultArray != null) && (testResultArray.size() > 0)) {
            createCSVToMail();

        }
    }

    void createCSVToMail() {
        // Passes the rows to TestSummaryActivity under request code 12, then writes the same rows
        // to testlocator.csv with a header first. The floor column uses mlocatorFloorno for every
        // row.
        Intent intent1 = new Intent(getActivity(), TestSummaryActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("testdata", testResultArray);
        intent1.putExtras(bundle);
        startActivityForResult(intent1, 12);

        try {
            // FileWriter replaces any existing file. A failure to open or write it shows a toast.
            writer = new FileWriter(csvFile);
            writeCsvRow("Test ID", "Date", "Actual/Estimated", "FloorNumber", "X",
                    "Y", "Error");

            for (int i = 0; i < testResultArray.size(); i++) {

                String actualEstimated = "";
                if (testResultArray.get(i).actual.equalsIgnoreCase("A"))
                    actualEstimated = "Actual";
                else
                    actualEstimated = "Estimated";

                String date = null;
                // The row's date and time are joined and parsed again, then formatted with a
                // numeric zone such as +0200. A colon is inserted two characters from the end, so
                // "…T14:05:09+0200" becomes "…T14:05:09+02:00". If parsing fails, date stays null,
                // and the row is still written with "null" in that column.
                SimpleDateFormat fmt = new SimpleDateFormat(
                        "dd-MM-yyyyHH:mm:ss");
                try {
                    Date d = fmt.parse(testResultArray.get(i).dateTest1 + testResultArray.get(i).dateTest);
                    SimpleDateFormat fmt2 = new SimpleDateFormat(
                            "yyyy-MM-dd'T'HH:mm:ssZ");

                    date = fmt2.format(d);
                    int colon = date.length() - 2;
                    date = date.substring(0, colon) + ":"
                            + date.substring(colon);

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                writeCsvRow(testResultArray.get(i).testId, date, actualEstimated,
                        mlocatorFloorno, testResultArray.get(i).xCoordinate,
                        testResultArray.get(i).yCoordinate, testResultArray.get(i).distance);

            }

            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
            LBSUtil.displayToast(getActivity(), "Unable to write testlocator.csv");
        }
    }

    /**
     * Writes one comma-separated row, the header or a result. Values are not
     * quoted, so a comma inside a value would shift the columns.
     */
    private void writeCsvRow(String testId, String dateTest,
            String actualEstimated, String floorNumber, String xCoordinate,
            String yCoordinate, String error) throws IOException {
        writer.write(String.format("%s,%s,%s,%s,%s,%s,%s\n", testId,
                dateTest, actualEstimated, floorNumber,
                xCoordinate, yCoordinate, error));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returning result restarts polling on the current floor. The request code, result
        // code and data are not examined.
        getLocatorPoints(mVenue.venue_id, mFloor.number);
    }
}
