/*
 * Lets a user calibrate location points on a floor plan, one Wi-Fi band at a time, and keeps the
 * plan's markers in sync with the server. Calibration points are fetched right away and then every
 * 30 seconds. A tap on a marker opens a callout for that point. Its buttons check which band the
 * phone is connected to, then send a start request. The compass dialog calls back through
 * onCalibartionDone to send the stop request, and the point's calibrated_band code (0 none, 1, 2,
 * 3 both) is merged locally. A separate path uses WifiReceiver and static flags to switch the
 * device to a stored SSID and fall back to the previous network.
 */
package com.cydebex.spot.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cydebex.spot.LBSApplication;
import com.cydebex.spot.R;
import com.cydebex.spot.analytics.RWAnalytics;
import com.cydebex.spot.controller.ControllerError;
import com.cydebex.spot.controller.LBSController;
import com.cydebex.spot.lib.imagezoom.ImageViewTouch;
import com.cydebex.spot.request.CalibrationPointsRequest;
import com.cydebex.spot.request.ClearCalibrationRequest;
import com.cydebex.spot.request.Request;
import com.cydebex.spot.request.StartCalibrationRequest;
import com.cydebex.spot.request.StopCalibrationRequest;
import com.cydebex.spot.response.CalibrationPoint;
import com.cydebex.spot.response.RSSIDetails;
import com.cydebex.spot.response.Response;
import com.cydebex.spot.ui.components.CalibrationProgressListener;
import com.cydebex.spot.ui.components.CompassDialog;
import com.cydebex.spot.ui.components.FloorPlan;
import com.cydebex.spot.utils.LBSUtil;
import com.cydebex.spot.utils.MpermissionManager;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Acts as the click listener for every callout button and as the CalibrationProgressListener that
 * the compass dialog reports to when a reading is finished.
 */
public class CalibrationScreenFragment extends MapBaseFragment implements View.OnClickListener,
        CalibrationProgressListener {
    /**
     * Holds the same object as mMapPlan, cast to FloorPlan in onViewCreated; every success
     * listener draws markers through it, so it must be set before the first response arrives.
     */
    private FloorPlan mFloorPlan = null;

    /**
     * Starts as true, so taps on the map are ignored until the first fetch of points ends in
     * either success or failure.
     */
    private boolean isCalibrationInProgress = true;
    /**
     * Replaced wholesale by each fetch, so any count or index taken from it is only valid until
     * the next 30-second refresh.
     */
    public ArrayList<CalibrationPoint> mCalibrationPoints;
    /**
     * Holds the readings returned by the last successful stop request, exposed through
     * getCalibrationResponse.
     */
    private ArrayList<RSSIDetails> mCalibrationResponse;
    /**
     * Written by several methods with different meanings: the fetch, the per-band counters, and
     * the stop and clear listeners. Its value depends on whichever of them ran last.
     */
    private int mCalibratedPointCount;
    /**
     * Created lazily in showCalibartionPopup and reused across calibrations; hideCompass drops the
     * reference if dismissing it throws.
     */
    private CompassDialog mCompassDialog;
    /**
     * Kept so that a new location alert can dismiss the previous one, and only one is ever on
     * screen.
     */
    private AlertDialog mGpsAlert;
    /**
     * Kept so that a new MAC randomisation alert can dismiss the previous one before showing.
     */
    private AlertDialog mMacRandomisationAlert;

    /**
     * Band tab buttons found in each new callout; the visible "activate" button marks the selected
     * band and drives the info button's choice of summary.
     */
    Button band1_activate_btn;
    Button band1_nonactivate_btn;
    Button band2_activate_btn;
    Button band2_nonactivate_btn;
    private Button info_btn;
    /**
     * Band of the stop request in progress, read by the stop success listener when it merges
     * calibrated_band.
     */
    private int cal_band = 0;

    private Timer timer = new Timer();

    private final Logger log = Logger.getLogger(CalibrationScreenFragment.class);
    /**
     * Runs the 8-second wait after association and the first 10-second wait after the receiver
     * finds no active network.
     */
    Handler connectionhandler = new Handler();
    /**
     * Runs the second 10-second wait, after the fallback to the previous network, which decides
     * whether to show the settings dialog.
     */
    Handler defaultConnectionhandler = new Handler();
    /**
     * A single receiver instance, registered in connectToSSID and unregistered through the
     * unregister handler or after a failed switch; registering it twice without an unregister in
     * between would leave it registered twice.
     */
    private WifiReceiver wifiReceiverObj = new WifiReceiver();

    /**
     * Network id that was active before connectToSSID switched networks; connectToDefault
     * re-enables it. It stays 0 until connectToSSID runs.
     */
    private int lastConnectedNetworkId;
    /**
     * Static, so it is shared by every instance and survives the fragment being rebuilt; onResume
     * only starts a switch when it is true.
     */
    public static boolean isSwitchingNetwork;
    /**
     * Guards the fallback so that connectToDefault runs at most once per switch attempt; onResume
     * and a completed switch reset it.
     */
    public static boolean isTryingToSwich;
    /**
     * Last clicked callout button; WifiReceiver replays it through onClick once the device has
     * joined SSIDtoConnect.
     */
    private View viewClicked;
    /**
     * SSID that connectToSSID last asked for, compared against the connected SSID in
     * connectionEstablished and shown in the failure message.
     */
    static String SSIDtoConnect;

    /**
     * Point whose callout is open; the fetch listener swaps this same object back into the
     * refreshed list so that band updates made through it show on the map.
     */
    private CalibrationPoint mCalibartionPoint;

    /**
     * Builds the view only once; later calls reuse the cached root view and the request list.
     * Either way, sendData is posted, so a fetch runs on the next loop pass and then repeats.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMapActivity = (MapActivity)getActivity();

        // mRequestList has to exist before init() or any fetch, because every request is added to
        // it so that cancelRequest can reach it.
        if(mRootView == null) {
            mRequestList = new Vector<>();
            mRootView = inflater.inflate(R.layout.calibration_screen_fragment, container, false);
            mMapPlan = (FloorPlan)mRootView.findViewById(R.id.mapView);
            mMapPlan.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
            init();
            String calibSettingsJson_band1 = getStringFromPref(mVenue.venue_id + "_" + mFloor.display_name + "_" + "2.4");
            String calibSettingsJson_band2 = getStringFromPref(mVenue.venue_id + "_" + mFloor.display_name + "_" + "5");
            String isEnableValue = getStringFromPref(mVenue.venue_id + "_" + mFloor.display_name + "isSettingsEnable");
            if (isEnableValue != null && isEnableValue.length() > 0) {
                try {
                    Boolean.parseBoolean(isEnableValue);
                } catch (NumberFormatException nfe) {
                }
            }
        } else if (mRootView.getParent() != null) {
            ((ViewGroup)mRootView.getParent()).removeView(mRootView);
        }
        // Posting instead of calling lets the view finish attaching before the first fetch;
        // sendData then keeps rescheduling itself every 30000 ms.
        reloadMapHandler.post(sendData);

        return mRootView;
    }

    /**
     * Starts a fetch and installs the tap handler, then assigns mFloorPlan; the fetch answers
     * asynchronously, so the assignment is in place before its success listener runs.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        log.error("Child onViewCreated-------------------");
        initCalibartionPoints();
        mFloorPlan = (FloorPlan)mMapPlan;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The switch flag is static, so a switch still pending when the user comes back, for
        // example from settings, is resumed here.
        if (isSwitchingNetwork) {
            isTryingToSwich = false;
            // SSIDs are stored in the "Cali" file under "<venue>_<floor>_<band>", and passwords
            // under "<venue>_<floor><band>pass", without the second underscore.
            String ssid_2_4GHZ = getStringFromPref(mVenue.venue_id + "_" + mFloor.display_name + "_" + "2.4");
            String ssid_5GHZ = getStringFromPref(mVenue.venue_id + "_" + mFloor.display_name + "_" + "5");
            // The 2.4 GHz SSID takes precedence; the 5 GHz SSID is used only when the first is
            // empty or "None", and with neither stored the user is sent to the settings screen.
            if (ssid_2_4GHZ.length() > 0 && !ssid_2_4GHZ.equalsIgnoreCase("none")) {
                connectToSSID(ssid_2_4GHZ, getStringFromPref(mVenue.venue_id + "_" + mFloor.display_name + "2.4" + "pass"));
            } else if (ssid_5GHZ.length() > 0 && !ssid_5GHZ.equalsIgnoreCase("none")) {
                connectToSSID(ssid_5GHZ, getStringFromPref(mVenue.venue_id + "_" + mFloor.display_name + "5" + "pass"));
            } else
                openCalibrationSettings();
        }
    }

    /**
     * Records visibility for populatePopUPValues, which refuses to fill a callout while the flag
     * is false; any open popup is closed in both directions.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {

        if (hidden) {
            mPopVisibility = false;
        } else {
            mPopVisibility = true;
        }
        dismissPopUP();
    }

    /**
     * Reloads the floor image through the base class and then fetches points again, which also
     * reinstalls the tap handler.
     */
    public void loadMap() {
        loadMapView();
        try {
            String calibSettingsJson_band1 = getStringFromPref(mVenue.venue_id + "_" + mFloor.display_name + "_" + "2.4");
            String calibSettingsJson_band2 = getStringFromPref(mVenue.venue_id + "_" + mFloor.display_name + "_" + "5");
            String isEnableValue = getStringFromPref(mVenue.venue_id + "_" + mFloor.display_name + "isSettingsEnable");
            if (isEnableValue != null && isEnableValue.length() > 0) {
                try {
                    Boolean.parseBoolean(isEnableValue);
                } catch (NumberFormatException nfe) {
                }
            }
        }
        catch (Exception e){

        }
        initCalibartionPoints();
    }

    /**
     * If dismissing throws, for example because the dialog was never shown, the reference is
     * dropped so showCalibartionPopup creates a fresh dialog.
     */
    public void hideCompass() {
        try {
            mCompassDialog.dismiss();
        } catch (Exception e) {
            mCompassDialog = null;
        }
    }

    /**
     * Initialises the list of calibration points for
     * marking it on map.
     */
    public void initCalibartionPoints() {
        log.error("initCalibratorPointssss--------------" + mVenue.venue_id);
        // Reset here and by getCalibrationPoints, and raised by the success listener for each
        // point calibrated on both bands.
        mCalibratedPointCount = 0;
        getCalibrationPoints(mVenue.venue_id, mRadioMap.name, mFloor.number);
        // The handler is replaced on every call, so repeated fetches never stack tap handlers.
        mMapPlan.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {

            @Override
            public void onSingleTapConfirmed(float posx, float posy) {
                // The tap is kept in fields because the permission callback may run later, after
                // the permission prompt.
                x = posx;
                y = posy;
                // Location permission is checked before every tap handling; if it is denied the
                // tap does nothing, and with "never ask again" a snackbar asks for it.
                MpermissionManager.getInstance().checkPermission(getActivity(), new MpermissionManager.PermissionType[]{MpermissionManager.PermissionType.ACCESS_COARSE_LOCATION,
                                MpermissionManager.PermissionType.ACCESS_FINE_LOCATION}, new MpermissionManager.PermissionCallback() {
                            @Override
                            public void permissionDeniedWithNeverAskAgain() {
                                MpermissionManager.getInstance().showSnakBarPermissionAlert("Please enable Location permission.");
                            }

                            @Override
                            public void permissionAllowed() {

                                // Permission callbacks may arrive off the UI thread, so the hit
                                // test and callout work are moved onto it.
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        // No points loaded yet, or a calibration running: the tap
                                        // only closes a popup.
                                        if(mCalibrationPoints == null || isCalibrationInProgress){
                                            dismissPopUP();
                                            return;
                                        }
                                        // A tap while a callout is open only closes it, so a
                                        // second tap is needed to open another.
                                        if (mPopUp != null && mPopUp.isShowing()) {
                                            dismissPopUP();
                                            return;
                                        }

                                        // The fragment may already be detached when the callback
                                        // runs; getResources would then fail.
                                        if(getActivity() != null && isAdded()){
                                            Bitmap mDotImage = BitmapFactory.decodeResource(getResources(), R.drawable.calibpoint_unfilled);
                                            int width = mDotImage.getWidth();
                                            int height = mDotImage.getHeight();

                                            // Get how much the image is scaled from the original
                                            ImageViewTouch.ScaleParams scaleParams = mMapPlan.mScaleParams;
                                            // left and top end as the box of the last point
                                            // tested, which is the hit point after the break.
                                            float left = 0;
                                            float top = 0;
                                            CalibrationPoint curPoint = null;
                                            boolean isFound = false;
                                            // The first point whose box contains the tap wins, in
                                            // list order, so overlapping markers resolve to the
                                            // earlier one.
                                            for(int i = 0; i < mCalibrationPoints.size(); i++) {
                                                curPoint = mCalibrationPoints.get(i);
                                                // Maps the point from image pixels to view pixels,
                                                // then centres the marker bitmap on it. Example: x
                                                // 100, xScale 2, xOffset 10, width 40 gives left
                                                // 190, so taps with x from 190 to 230 hit.
                                                left = (curPoint.x * scaleParams.xScale + scaleParams.xOffset) - (width / 2);
                                                top = (curPoint.y * scaleParams.yScale + scaleParams.yOffset) - (height / 2);
                                                if (x >= left && x <= left + width && y >= top && y <= top + height) {
                                                    isFound = true;
                                                    break;
                                                }
                                            }
                                            // A tap that misses every marker leaves the map as it
                                            // is.
                                            if(!isFound){
                                                return;
                                            }
                                            // The callout is anchored at the marker centre,
                                            // undoing the half-size offset used for the hit box.
                                            addCallout((int)(left + width / 2), (int)(top + height / 2), R.layout.calibration_point_click_menu);

                                            // Installed after addCallout, because calloutlistener
                                            // only attaches its touch handler when mCalloutView
                                            // exists.
                                            calloutlistener();
                                            // Must be set before populatePopUPValues, since the
                                            // button handlers and onClick read the selected point
                                            // from this field.
                                            mCalibartionPoint = curPoint;
                                            populatePopUPValues(mCalloutView, mCalibartionPoint);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void permissionDenied() {

                            }
                        });
            };
        });
    }
    /**
     * Last tap position in view pixels, written by the tap handler and read inside its permission
     * callback.
     */
    float x, y;

    /**
     * Returns 0 for a list that is null or empty, so callers need no null check before the first
     * fetch.
     */
    public int getTotalCalibrationPoints() {
        if (mCalibrationPoints != null && !mCalibrationPoints.isEmpty()) {
            return mCalibrationPoints.size();
        }
        return 0;
    }

    /**
     * Makes a touch anywhere on the map or the content frame close an open callout and consume
     * that touch; when no callout is showing, touches pass through to zoom and pan.
     */
    public void calloutlistener() {
        View.OnTouchListener listener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(mPopUp != null && mPopUp.isShowing()){
                    dismissPopUP();
                    return true;
                }
                return false;
            }
        };

        if(mCalloutView != null) {
            mMapPlan.setOnTouchListener(listener);
            mRootView.findViewById(R.id.content_frame_lay).setOnTouchListener(listener);
        }
    }

    /**
     * Each request is cancelled on itself and also withdrawn from the controller, then the list is
     * emptied so that later cancels do not repeat work.
     */
    @Override
    public void cancelRequest() {
        if(mRequestList != null) {
            for (Request request : mRequestList) {
                request.cancel();
                LBSController.getController().cancelRequest(request);
            }
            mRequestList.clear();
        }
    }

    /**
     * Fetches calibration points from server
     * @param venueId
     * @param radioMapname
     * @param floorNumber
     */
    public void getCalibrationPoints(String venueId, String radioMapname,
                                     String floorNumber) {
        // Builds "<server>/venues/<venue>/radio_maps/<map>/floors/<floor>/calibration_points" from
        // the base address held by the application.
        String url = String.format("%s/venues/%s/radio_maps/%s/floors/%s/calibration_points",
                LBSApplication.mServerInfo,venueId, Uri.encode(radioMapname), floorNumber);
        log.debug("getCalibrationPoints---- URL::  " + url);
        // The success listener adds one for each point whose band is 3.
        mCalibratedPointCount = 0;

        // Runs for every failed fetch, including the 30-second refreshes, so a lasting network
        // error shows an error each cycle.
        Response.ErrorListener onFailureListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(ControllerError error) {
                log.debug("getCalibrationPoints---- getCalibrationPoints::  " + error.getMessage());
                hideLoading();
                isCalibrationInProgress = false;
                // A 401 ends the session through appLogout instead of showing an error.
                if(error.statusCode == 401){
                    mMapActivity.appLogout();
                }else {

                    log.error("get calibration point---------");
                    // A message from the server is shown as a server error; no message is treated
                    // as a lost connection.
                    if (error.getMessage() != null) {
                        if (getActivity() != null) {
                            showError(error.getMessage(), getString(R.string.server_error));
                        }
                    } else {
                        showError(getString(R.string.internet_error), getString(R.string.nw_error_title));
                    }
                }
            }
        };

        // Takes the fresh list, keeps the selected point's object in it, counts points done on
        // both bands, and redraws the plan.
        Response.Listener<ArrayList<CalibrationPoint>> onSuccessListener = new Response.Listener<ArrayList<CalibrationPoint>>() {
            @Override
            public void onResponse(ArrayList<CalibrationPoint> calibrationPoints) {
                mCalibrationPoints = calibrationPoints;
                // Cleared before the loop, so taps work again even if the loop returns early on
                // cancel.
                isCalibrationInProgress = false;
                int sizeOfCalibPts = mCalibrationPoints.size();
                for(int i = 0;i<sizeOfCalibPts;i++){
                    // Once the fragment is cancelled the loop stops, and the markers and loading
                    // state are not touched.
                    if(mIsCancel) {
                        return;
                    }
                    CalibrationPoint calibPoint = mCalibrationPoints.get(i);
                    // When a callout is open, the fresh entry with the same name is replaced by
                    // the selected object after copying the server's band into it. The open
                    // callout and the list then share one object, so later band edits through
                    // mCalibartionPoint reach the map.
                    if(mCalibartionPoint != null) {
                        if (calibPoint.name.equals(mCalibartionPoint.name)) {
                            mCalibartionPoint.calibrated_band = mCalibrationPoints.get(i).calibrated_band;
                            mCalibrationPoints.remove(calibPoint);
                            mCalibrationPoints.add(i, mCalibartionPoint);
                        }
                    }
                    // Tested on the fresh entry, which holds the same band value that was copied
                    // into the selected point.
                    if(calibPoint.calibrated_band == 3){
                        mCalibratedPointCount++;
                    }
                }
                // The radio map's width and height are cast to int, so the plan scales point
                // coordinates against whole pixels.
                mFloorPlan.setCalibrationPoints(mCalibrationPoints, (int)mRadioMap.width, (int)mRadioMap.height);
                // The loading indicator stays up until the floor image has also loaded; the image
                // path hides it otherwise.
                if (isImageLoaded) {
                    hideLoading();

                }
                mMapPlan.invalidate();
            }
        };

        // Without an API key no request is sent and the session is ended instead.
        if (LBSApplication.getInstance().getApiKey() != null) {
            Request request = new CalibrationPointsRequest(Request.Method.GET, url,
                LBSApplication.getInstance().getApiKey(), onSuccessListener,
                onFailureListener,getActivity());
            request.setCacheEnabled(false);
            // Added to mRequestList after executing, so cancelRequest can stop this fetch.
            LBSController.getController().excuteRequest(request);
            mRequestList.add(request);
        } else {
            mMapActivity.appLogout();
        }
    }

    /**
     * populates popup with calibration point details
     * @param view
     * @param point
     */
    private void populatePopUPValues(View view, CalibrationPoint point) {
        // With the drawer open or the fragment hidden, the callout is left unfilled and the flag
        // is set back to true for the next attempt.
        if(mMapActivity.isDrawerOpen() || !mPopVisibility) {
            mPopVisibility = true;
            return;
        }
        //Calibration Point Info
        band1_activate_btn = (Button)view.findViewById(R.id.buttonband1_active);
        // The band tab buttons are kept in fields because the tab click handlers below toggle
        // them.
        band1_nonactivate_btn = (Button)view.findViewById(R.id.buttonband1_notactive);

        band2_activate_btn = (Button) view.findViewById(R.id.buttonband2_active);
        band2_nonactivate_btn = (Button) view.findViewById(R.id.buttonband2_notactive);

        info_btn = (Button) view.findViewById(R.id.infoButton);

        //Calibration Point name
        TextView nameView = (TextView) view.findViewById(R.id.pointName);

        //Coordinates
        TextView coordinates = (TextView) view.findViewById(R.id.pointCordinates);

        // The status text and button set are first chosen from the point alone, then overridden by
        // the band remembered from the last calibration.
        TextView calibrationStatus = (TextView) view.findViewById(R.id.pointStatus);
        nameView.setText(point.name);
        coordinates.setText(getString(R.string.coordinateX) + point.x + "    " + getString(R.string.coordinateY) + point.y);





        // Both start buttons and the redo and undo buttons send their clicks to onClick, which
        // dispatches on the view id.
        final Button btnCalibrate = (Button) view.findViewById(R.id.startCalibration_band1);
        btnCalibrate.setTypeface(LBSUtil.getRobotoMediumFont(getActivity()));
        btnCalibrate.setOnClickListener(this);

        final Button startCalib_band2 = (Button) view.findViewById(R.id.startCalibration_band2);
        startCalib_band2.setTypeface(LBSUtil.getRobotoMediumFont(getActivity()));
        startCalib_band2.setOnClickListener(this);


        //Redo Calibrations
        final LinearLayout lytCalibrated = (LinearLayout) view.findViewById(R.id.calibrated_band1);
        // Redo and undo for band 1 share one layout, shown only when the point already holds band
        // 1 data.
        Button redoCalibration = (Button) view.findViewById(R.id.redoCalibration_band1);
        redoCalibration.setTypeface(LBSUtil.getRobotoMediumFont(getActivity()));
        redoCalibration.setOnClickListener(this);

        Button undoCallibration = (Button) view.findViewById(R.id.undoCalibration_band1);
        undoCallibration.setTypeface(LBSUtil.getRobotoMediumFont(getActivity()));
        undoCallibration.setOnClickListener(this);


        final LinearLayout lytCalibrated_band2 = (LinearLayout) view.findViewById(R.id.calibrated_band2);
        Button redoCalibration_band2 = (Button) view.findViewById(R.id.redoCalibration_band2);
        redoCalibration_band2.setTypeface(LBSUtil.getRobotoMediumFont(getActivity()));
        redoCalibration_band2.setOnClickListener(this);

        Button undoCallibration_band2 = (Button) view.findViewById(R.id.undoCalibration_band2);
        undoCallibration_band2.setTypeface(LBSUtil.getRobotoMediumFont(getActivity()));
        undoCallibration_band2.setOnClickListener(this);

        // If point is calibrated Show Status as Calibrated and
        // "Re-Calibrate" Button else show "Calibrate" Button

        if(point.calibrated_band == 1){
            // Bands 1 and 3 both include band 1 data, so both show the calibrated layout for band
            // 1.
            calibrationStatus.setText(getString(R.string.calibrated_band1));
            btnCalibrate.setVisibility(View.GONE);
            lytCalibrated.setVisibility(View.VISIBLE);
        }else if(point.calibrated_band == 3){
            calibrationStatus.setText(getString(R.string.calibrated_band1));
            btnCalibrate.setVisibility(View.GONE);
            lytCalibrated.setVisibility(View.VISIBLE);
        }
        else {
            calibrationStatus.setText(getString(R.string.non_calibrated));
            btnCalibrate.setVisibility(View.VISIBLE);
            lytCalibrated.setVisibility(View.GONE);
        }

        // The band 2 controls start hidden; only the remembered band or the band 2 tab can show
        // them.
        startCalib_band2.setVisibility(View.GONE);
        lytCalibrated_band2.setVisibility(View.GONE);


        // "LBS_LAST_CALIBRATED" holds the band of the last start or clear, so the callout opens on
        // the band the user worked on last.
        SharedPreferences pref =  getActivity().getSharedPreferences("LBS_LAST_CALIBRATED", Context.MODE_PRIVATE);
        // -1 means nothing was stored yet; neither block below runs, and the tab buttons keep the
        // state the layout inflates them with.
        int calibratedBandInDB = pref.getInt("band", -1);

        // A stored band of 1 or 3 selects the band 1 tab.
        if(calibratedBandInDB == 1 || calibratedBandInDB == 3){

            band1_activate_btn.setVisibility(View.VISIBLE);
            band1_nonactivate_btn.setVisibility(View.GONE);
            band2_activate_btn.setVisibility(View.GONE);
            band2_nonactivate_btn.setVisibility(View.VISIBLE);

            startCalib_band2.setVisibility(View.GONE);
            lytCalibrated_band2.setVisibility(View.GONE);


            if(point.calibrated_band == 1 || point.calibrated_band == 3){
                calibrationStatus.setText(getString(R.string.calibrated_band1));
                btnCalibrate.setVisibility(View.GONE);
                lytCalibrated.setVisibility(View.VISIBLE);
            }else{
                calibrationStatus.setText(getString(R.string.non_calibrated));
                btnCalibrate.setVisibility(View.VISIBLE);
                lytCalibrated.setVisibility(View.GONE);
            }

        }
        // Runs after the band 1 block, so a stored band of 3 ends with the band 2 tab selected.
        if(calibratedBandInDB == 2 || calibratedBandInDB == 3){

            band1_activate_btn.setVisibility(View.GONE);
            band1_nonactivate_btn.setVisibility(View.VISIBLE);
            band2_activate_btn.setVisibility(View.VISIBLE);
            band2_nonactivate_btn.setVisibility(View.GONE);

            btnCalibrate.setVisibility(View.GONE);
            lytCalibrated.setVisibility(View.GONE);


            if(point.calibrated_band == 2 || point.calibrated_band == 3){
                calibrationStatus.setText(getString(R.string.calibrated_band2));
                startCalib_band2.setVisibility(View.GONE);
                lytCalibrated_band2.setVisibility(View.VISIBLE);
            }else{
                calibrationStatus.setText(getString(R.string.non_calibrated));
                startCalib_band2.setVisibility(View.VISIBLE);
                lytCalibrated_band2.setVisibility(View.GONE);
            }

        }

        // Switching to the band 1 tab hides every band 2 control and rebuilds the band 1 status
        // from the point's current band code.
        band1_nonactivate_btn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                band1_activate_btn.setVisibility(View.VISIBLE);
                band1_nonactivate_btn.setVisibility(View.GONE);
                band2_activate_btn.setVisibility(View.GONE);
                band2_nonactivate_btn.setVisibility(View.VISIBLE);

                startCalib_band2.setVisibility(View.GONE);
                lytCalibrated_band2.setVisibility(View.GONE);


                if(point.calibrated_band == 1 || point.calibrated_band == 3){
                    calibrationStatus.setText(getString(R.string.calibrated_band1));
                    btnCalibrate.setVisibility(View.GONE);
                    lytCalibrated.setVisibility(View.VISIBLE);
                }else{
                    calibrationStatus.setText(getString(R.string.non_calibrated));
                    btnCalibrate.setVisibility(View.VISIBLE);
                    lytCalibrated.setVisibility(View.GONE);
                }

            }
        });

        // Switching to the band 2 tab mirrors the band 1 handler: band 1 controls are hidden and
        // status comes from codes 2 or 3.
        band2_nonactivate_btn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                band1_activate_btn.setVisibility(View.GONE);
                band1_nonactivate_btn.setVisibility(View.VISIBLE);
                band2_activate_btn.setVisibility(View.VISIBLE);
                band2_nonactivate_btn.setVisibility(View.GONE);

                btnCalibrate.setVisibility(View.GONE);
                lytCalibrated.setVisibility(View.GONE);


                if(point.calibrated_band == 2 || point.calibrated_band == 3){
                    calibrationStatus.setText(getString(R.string.calibrated_band2));
                    startCalib_band2.setVisibility(View.GONE);
                    lytCalibrated_band2.setVisibility(View.VISIBLE);
                }else{
                    calibrationStatus.setText(getString(R.string.non_calibrated));
                    startCalib_band2.setVisibility(View.VISIBLE);
                    lytCalibrated_band2.setVisibility(View.GONE);
                }


            }
        });

        // Opens the summary for the selected tab, with 1 for band 1 and 2 for band 2; if neither
        // activate button is visible, nothing happens.
        info_btn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //2.4 ghz calibration summary clicked.

                if (band1_activate_btn.getVisibility() == View.VISIBLE ) {
                    showCalibrationSummary(point.name, 1);
                }
                else if (band2_activate_btn.getVisibility() == View.VISIBLE ) {
                    showCalibrationSummary(point.name, 2);
                }

            }
        });
    }

    /**
     * overriding the function of fragment for the calibration summary
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 is the summary activity, which stopped polling when it opened, so polling
        // restarts here. Code 2 is the location settings screen, and the band is read again.
        if (requestCode == 1) {
            reloadMapHandler.post(sendData);
        } else if (requestCode == 2) {
            wifi_channel_detection();
        }
    }

    /**
     * Stops the 30-second refresh without destroying the fragment.
     */
    public void stopCallback(){
        reloadMapHandler.removeCallbacks(sendData);
    }

    private void showCalibrationSummary(String point_name, int calibration_band) {

        // Polling is stopped while the summary is open, and onActivityResult restarts it with
        // request code 1.
        reloadMapHandler.removeCallbacks(sendData);

        Intent calibrationSummaryIntent = new Intent(mMapActivity, SummaryDialogActivity.class);
        calibrationSummaryIntent.putExtra("VenuID", mVenue.venue_id);
        calibrationSummaryIntent.putExtra("RadioMapName", mRadioMap.name);
        calibrationSummaryIntent.putExtra("FloorNumber", mFloor.number);
        calibrationSummaryIntent.putExtra("CalibrationPoint", point_name);
        calibrationSummaryIntent.putExtra("BandValue", calibration_band);
        // Started from the activity, so its result goes to the activity first rather than straight
        // to this fragment.
        getActivity().startActivityForResult(calibrationSummaryIntent, 1);
    }

    /**
     * Overriding functions of View.OnClickListener
     */
    @Override
    public void onClick(View v) {
        // The clicked view is stored before dispatch so WifiReceiver can replay it after a network
        // switch; every handled case below clears it again.
        int btnId = v.getId();
        viewClicked = v;
        // Any open callout is closed first, whichever button was pressed.
        if (mPopUp != null ) {
            if(mPopUp.isShowing() ){
                mPopUp.dismiss();
            }
        }
        // Without a selected point there is nothing to act on.
        if(mCalibartionPoint == null){
            return;
        }
        String jsonData_ = null;
        String jsonData_band1 = null;
        String jsonData_band2 = null;

        // The settings values are read on each click; the parsed flag does not take part in the
        // switch below.
        jsonData_ = getStringFromPref(mVenue.venue_id + "_" + mFloor.display_name + "isSettingsEnable");
        jsonData_band1 = getStringFromPref(mVenue.venue_id + "_" + mFloor.display_name + "_" + "2.4");
        jsonData_band2 = getStringFromPref(mVenue.venue_id + "_" + mFloor.display_name + "_" + "5");

        if(jsonData_ != null && jsonData_.length() > 0){
            try {
                Boolean.parseBoolean(jsonData_);
            } catch (NumberFormatException nfe) {
            }
        }

        // Each case checks the connected band first: band 1 actions need a 2.4 GHz connection (2),
        // band 2 actions need 5 GHz (5). A 0 means location is off and shows the location alert,
        // and any other value shows the wrong-network error.
        switch (btnId) {
            case R.id.startCalibration_band1:
                // Cleared so a later connection event does not replay this click.
                viewClicked = null;
                if (mMapActivity != null) {
                    RWAnalytics.onClick(mMapActivity, "Calibration Screen", "Calibration on 2.5 Ghz",
                            "Start Calibration", null);
                }

                // wifi_channel_detection runs a second time when the first result is not 2, so the
                // two checks read the scan list separately.
                if (wifi_channel_detection() == 2) {
                    startCalibration(mCalloutView, mCalibartionPoint, 1);
                } else if (wifi_channel_detection() == 0) {
                    showGPSDisabledAlertToUser();
                } else {
                    showError(getString(R.string.internet_error_band1), getString(R.string.nw_error_title));
                }
                break;


            //5G start calibration clicked.
            case R.id.startCalibration_band2:
                viewClicked = null;
                if (mMapActivity != null) {
                    RWAnalytics.onClick(mMapActivity, "Calibration Screen", "Calibration on 5 Ghz",
                            "Start Calibration", null);
                }

                if (wifi_channel_detection() == 5) {
                    startCalibration(mCalloutView, mCalibartionPoint, 2);
                } else if (wifi_channel_detection() == 0) {
                    //checking for the location settings
                    showGPSDisabledAlertToUser();
                } else {
                    showError(getString(R.string.internet_error_band2), getString(R.string.nw_error_title));
                }

                break;

            //2.4 ghz redo calibration clicked.
            case R.id.redoCalibration_band1:
                viewClicked = null;
                if (mMapActivity != null) {
                    RWAnalytics.onClick(mMapActivity, "Calibration Screen", "Redo Calibration on 2.5 Ghz",
                            "Redo", null);
                }

                // Redo uses the same band check as start, then sends a fresh start request for the
                // same point.
                if (wifi_channel_detection() == 2) {
                    redoCalibration(mCalloutView, mCalibartionPoint, 1);
                } else if (wifi_channel_detection() == 0) {
                    //checking for the location settings
                    showGPSDisabledAlertToUser();
                } else {
                    showError(getString(R.string.internet_error_band1), getString(R.string.nw_error_title));
                }

                break;

            //5G redo calibration clicked.
            case R.id.redoCalibration_band2:
                viewClicked = null;
                if (mMapActivity != null) {
                    RWAnalytics.onClick(mMapActivity, "Calibration Screen", "Redo Calibration on 5 Ghz",
                            "Redo", null);
                }

                // The band 2 redo needs a 5 GHz connection, the same as the band 2 start.
                if (wifi_channel_detection() == 5) {
                    redoCalibration(mCalloutView, mCalibartionPoint, 2);
                } else if (wifi_channel_detection() == 0) {
                    //checking for the location settings
                    showGPSDisabledAlertToUser();
                } else {
                    showError(getString(R.string.internet_error_band2), getString(R.string.nw_error_title));
                }

                break;

            //2.4 ghz undo calibration clicked.
            case R.id.undoCalibration_band1:
                viewClicked = null;
                if (mMapActivity != null) {
                    RWAnalytics.onClick(mMapActivity, "Calibration Screen", "Undo Calibration on 2.5 Ghz",
                            "Undo", null);
                }

                // Undo is gated on the band too, though clearCalibration itself sends no MAC
                // address.
                if (wifi_channel_detection() == 2) {
                    undoCalibration(mCalloutView, mCalibartionPoint, 1);
                } else if (wifi_channel_detection() == 0) {
                    //checking for the location settings
                    showGPSDisabledAlertToUser();
                } else {
                    showError(getString(R.string.internet_error_band1), getString(R.string.nw_error_title));
                }

                break;

            //5G undo calibration clicked.
            case R.id.undoCalibration_band2:
                viewClicked = null;
                if (mMapActivity != null) {
                    RWAnalytics.onClick(mMapActivity, "Calibration Screen", "Undo Calibration on 5 Ghz",
                            "Undo", null);
                }

                // The band 2 undo clears only band 2 data; a point with both bands keeps band 1.
                if (wifi_channel_detection() == 5) {
                    undoCalibration(mCalloutView, mCalibartionPoint, 2);
                } else if (wifi_channel_detection() == 0) {
                    //checking for the location settings
                    showGPSDisabledAlertToUser();
                } else {
                    showError(getString(R.string.internet_error_band2), getString(R.string.nw_error_title));
                }

                break;
        }
    }


    /**
     * Start Calibration
     * @param view
     * @param point
     */
    public void startCalibration(View view, CalibrationPoint point,int band) {
        // A stored true means the user picked "Don't show again", so the request goes out
        // directly; otherwise the MAC alert shows first and starts the calibration from either of
        // its buttons.
        if (getDialogStatus()) {
            isCalibrationInProgress = true;
            showLoading();
            startCalibration(mVenue.venue_id, mRadioMap.name, mFloor.number, point, band);
        } else {
            showMacRandomisationAlertToUser(point, band);
        }
    }

    /**
     * Cancel Calibration
     * @param
     */
    public void cancelCalibration() {
        // The compass dialog is only torn down when a calibration is actually running; state loss
        // is allowed because this can run after the activity saved its state.
        if (isCalibrationInProgress && mCompassDialog != null) {
            mCompassDialog.cancelCalibration();
            getActivity().getSupportFragmentManager().beginTransaction()
                    .remove(mCompassDialog)
                    .commitAllowingStateLoss();
            isCalibrationInProgress = false;
        }
        // Runs in every case, so a dialog left over from an earlier calibration is dismissed too.
        hideCompass();
        showSpinner(getString(R.string.connectivity_msg));
    }

    /**
     * mMapActivity is set here as well as in onCreateView, so callbacks that run before the view
     * exists can still use it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mMapActivity = (MapActivity) getActivity();
    }

    /**
     * Counts the points calibrated on the given band or on both bands.
     * @param calibratedBand
     * @return number of calibrated points
     */
    public int getPointsCalibratedOnBand(int calibratedBand) {
        // Overwrites the shared counter. A point counts when it holds the requested band or both.
        // Example: bands 1, 3, 2, 0 with argument 1 gives 2. mCalibrationPoints must already be
        // loaded.
        mCalibratedPointCount = 0;
        // Null entries are skipped.
        for (int j = 0; j < mCalibrationPoints.size(); j++) {
            if (mCalibrationPoints.get(j) != null) {
                if (calibratedBand == mCalibrationPoints.get(j).calibrated_band
                            || mCalibrationPoints.get(j).calibrated_band == 3) {
                    mCalibratedPointCount++;
                    }
                }
        }
        return mCalibratedPointCount;
    }

    /**
     * Counts only points with code 3 and also leaves the result in mCalibratedPointCount.
     */
    public int getBothPointsCalibratedOnBand() {
        mCalibratedPointCount = 0;
        for (int j = 0; j < mCalibrationPoints.size(); j++) {
            if (mCalibrationPoints.get(j) != null) {
                if (mCalibrationPoints.get(j).calibrated_band == 3) {
                    mCalibratedPointCount++;
                }
            }
        }
        return mCalibratedPointCount;
    }
    /**
     * Shows popup for calibration.
     * @param point
     */
    private void showCalibartionPopup(CalibrationPoint point, int band) {
        // The menu is closed so it does not cover the compass dialog.
        mMapActivity.closeMenu();
        // Reused across calibrations, so its setters must be called each time to replace the
        // previous point and band.
        if (mCompassDialog == null) {
            mCompassDialog = new CompassDialog();
        }

        // Same count as getPointsCalibratedOnBand for this band; the dialog shows it against the
        // total point count.
        mCalibratedPointCount = 0;

        for (int j = 0; j < mCalibrationPoints.size(); j++) {
            if (mCalibrationPoints.get(j) != null) {
                if (band == mCalibrationPoints.get(j).calibrated_band
                        || mCalibrationPoints.get(j).calibrated_band == 3) {
                    mCalibratedPointCount++;
                }
            }
        }

        // Every setter runs before the fragment is added, so the dialog has its point, band and
        // listener when it appears.
        mCompassDialog.setPointCalibrated(mCalibratedPointCount);
        mCompassDialog.setTotalPoints(mCalibrationPoints.size());
        mCompassDialog.setCalibrationPoint(point);
        mCompassDialog.setListener(CalibrationScreenFragment.this);
        // Not cancelable, so the only way out is through completion or cancelCalibration.
        mCompassDialog.setCancelable(false);
        mCompassDialog.setCalibrationBand(band);
        try {
            if (getActivity() != null) {
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

                // An earlier CompassDialog still attached is removed in the same transaction, so
                // at most one is present afterwards.
                CompassDialog existingFrag = checkCompassDialogFragmentExists();
                if (existingFrag != null) {
                    ft.remove(existingFrag);
                }

                // Added by tag and committed allowing state loss, because this runs from a network
                // callback whose timing cannot be controlled.
                ft.add(mCompassDialog, getString(R.string.calibration)).commitAllowingStateLoss();
                // The rotation message is formatted with a degree sign as its argument.
                String msg = String.format(getString(R.string.rotation_msg),
                        (char) 0x00B0);
                LBSUtil.displayToast(getActivity(), msg);
            }
        } catch (IllegalStateException e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the first CompassDialog among the activity's fragments, or null when there are none;
     * the activity must be attached.
     */
    private CompassDialog checkCompassDialogFragmentExists(){
        FragmentManager fm = getActivity().getSupportFragmentManager();
        List<Fragment> fragments = fm.getFragments();
        if (fragments == null || fragments.isEmpty()) return null;
        for (Fragment fragment : fragments) {
            if (fragment != null && fragment instanceof CompassDialog) {
                return (CompassDialog) fragment;
            }
        }
        return null;
    }


    /**
     * Reset the calibration point using
     * following paramaters
     * @param view
     * @param point
     */
    public void redoCalibration(View view, CalibrationPoint point, int band) {

        // Unlike the first start overload, this one leaves isCalibrationInProgress to the network
        // method, which sets it at once.
        if(getDialogStatus()){
            showLoading();
            startCalibration(mVenue.venue_id, mRadioMap.name, mFloor.number, point, band);
        }
        else {
            showMacRandomisationAlertToUser(point, band);
        }
    }

    //Discard the last calibration on a point
    public void undoCalibration(View view, CalibrationPoint point, int band) {
        // No MAC alert here: the clear request goes out straight away.
        clearCalibration(mVenue.venue_id, mRadioMap.name, mFloor.number, point, band);
    }

    /*stopCalibration method is used for stoppping the calibartion by using following parameters
    * @param venueId
    * @param radioMapName
    * @param floorNumber
    * @param calibrationPoint
    */
    public void stopCalibration(String venueId, String radioMapName,
                                String floorNumber, final CalibrationPoint calibrationPoint, final int band) {
        // Set again here because the compass dialog can call back after the flag was cleared
        // elsewhere.
        isCalibrationInProgress = true;
        // Stored in a field because the success listener reads cal_band rather than the band
        // parameter.
        cal_band = band;
        showLoading();
        // The MAC is resolved the same way for start, stop and clear: the Wi-Fi info first, then
        // the wlan0 interface, then an address saved in preferences that overrides both.
        WifiManager wm = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm.getConnectionInfo();
        String mac = info.getMacAddress();

        // Android returns this fixed address when the real Wi-Fi MAC is withheld from apps, so the
        // interface list is read instead.
        if (mac.equalsIgnoreCase("02:00:00:00:00:00")) {
            mac = getMacAddr();
        }
        // Colons are removed and letters uppercased. Example: "aa:bb:cc:dd:ee:ff" becomes
        // "AABBCCDDEEFF".
        if (mac != null) {
            mac = mac.replace(":", "").toUpperCase(Locale.getDefault());
        }
        if (getActivity() != null){
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // A non-empty "MAC_Address" preference takes precedence over any address the device
            // reports.
            String macValue = pref.getString("MAC_Address", "");
            if (macValue.length() != 0) {
                mac = macValue;
                mac = mac.replace(":", "").toUpperCase(Locale.getDefault());
            }
        }
        // Same path as the start request, ending in "stop_calibration", with the point addressed
        // by name.
        String url = String.format("%s/venues/%s/radio_maps/%s/floors/%s/calibration_points/%s/stop_calibration",
                 LBSApplication.mServerInfo, venueId, Uri.encode(radioMapName),
                floorNumber, calibrationPoint.name);
        log.debug("MapActivity url : ------ " + url);

        Response.ErrorListener onFailureListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(ControllerError error) {

                log.error("MapActivity onErrorResponse ---- onFailure 1--" + error.getMessage());
                isCalibrationInProgress= false;
                // After cancel, errors are logged but not shown; the flag is still cleared.
                if (!mIsCancel) {
                    // A 401 logs out without hiding the loading indicator, since the screen is
                    // being left.
                    if (error.statusCode == 401){
                        mMapActivity.appLogout();
                    }else {
                        hideLoading();
                        if (error.getMessage() != null) {
                            showError(error.getMessage(), getString(R.string.server_error));
                        } else {
                            showError(getString(R.string.internet_error), getString(R.string.nw_error_title));
                        }
                    }
                }
            }
        };

        // Merges the finished band into the point's code, shows the summary, then redraws the
        // plan.
        Response.Listener<ArrayList<RSSIDetails>> onSuccessListener = new Response.Listener<ArrayList<RSSIDetails>>() {
            @Override
            public void onResponse(ArrayList<RSSIDetails> rssiDetails) {
                log.debug("MapActivity response : ----------" + rssiDetails);
                // When cancelled, nothing runs, so the flag stays true and the loading indicator
                // stays up.
                if (!mIsCancel) {
                    // An empty list means the server kept no readings, so the band code stays as
                    // it was.
                    if (!rssiDetails.isEmpty()) {
                        // Merge rule: 0 takes the finished band; 1 plus band 2, or 2 plus band 1,
                        // becomes 3 and raises the both-bands count. Redoing a band the point
                        // already has leaves it unchanged.
                        if(calibrationPoint.calibrated_band == 0){
                            if(cal_band == 1){
                                calibrationPoint.calibrated_band = 1;

                            }else if(cal_band == 2){
                                calibrationPoint.calibrated_band = 2;
                            }
                        }else if(calibrationPoint.calibrated_band == 1){
                            if(cal_band == 2){
                                mCalibratedPointCount ++;
                                calibrationPoint.calibrated_band = 3;
                            }
                        }else if(calibrationPoint.calibrated_band == 2){
                            if(cal_band == 1){
                                mCalibratedPointCount ++;
                                calibrationPoint.calibrated_band = 3;
                            }
                        }

                        // The summary opens only for bands 1 and 2, and opening it also stops
                        // polling until it returns.
                        if (band == 1) {
                            LBSUtil.displayToast(getActivity(), getString(R.string.calibration_successful_band1));
                            showCalibrationSummary(calibrationPoint.name, band);
                        }else if (band ==2){
                            LBSUtil.displayToast(getActivity(), getString(R.string.calibration_successful_band2));
                            showCalibrationSummary(calibrationPoint.name, band);
                        }
                    } else {

                        LBSUtil.displayToast(getActivity(), getString(R.string.calibration_unsuccessful));
                    }
                    // The plan is redrawn even on an empty result, so markers always match the
                    // list.
                    hideLoading();
                    mFloorPlan.setCalibrationPoints(mCalibrationPoints, (int)mRadioMap.width, (int)mRadioMap.height);
                    mMapPlan.invalidate();
                    // Stored even when empty, so getCalibrationResponse reflects the last stop,
                    // whatever its result.
                    mCalibrationResponse = rssiDetails;
                    isCalibrationInProgress = false;

                }
            }
        };

        if (LBSApplication.getInstance().getApiKey() != null) {

            // Carries the resolved MAC and the band alongside the URL and API key.
            StopCalibrationRequest request = new StopCalibrationRequest(Request.Method.PATCH, mac, url,
                    LBSApplication.getInstance().getApiKey(), onSuccessListener,
                    onFailureListener, getActivity(),band);

            // Tracked in mRequestList so cancelRequest can stop it.
            LBSController.getController().excuteRequest(request);
            mRequestList.add(request);
        } else {
            mMapActivity.appLogout();
        }
    }

    /**
     * Returns null until the first stop response arrives.
     */
    public ArrayList<RSSIDetails> getCalibrationResponse() {
        return mCalibrationResponse;
    }

    /**
     * Returns whatever the last writer of mCalibratedPointCount left, so its meaning depends on
     * which path ran before the call.
     */
    public int getPointsCalibrated() {
        return mCalibratedPointCount;
    }

    /**
     * @return
     */
    public int getNoOfCalibrationPoints(){
        // Returns 0 before the first fetch, the same as getTotalCalibrationPoints.
        if(mCalibrationPoints != null) {
            return mCalibrationPoints.size();
        }else {
            return 0;
        }
    }

    /**
     * Clear the readings taken
     * for a calibration point.
     * @param venueId
     * @param radioMapName
     * @param floorNumber
     * @param calibrationPoint
     */
    public void clearCalibration(String venueId, String radioMapName, String floorNumber,
                                final CalibrationPoint calibrationPoint, final int band) {
        // The loading indicator is hidden by the success listener or by a non-401 failure that
        // arrives before cancel.
        showLoading();
        WifiManager wm = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm.getConnectionInfo();
        String mac = info.getMacAddress();

        // The MAC is resolved as in the start and stop requests, but the clear request is built
        // without it.
        if (mac.equalsIgnoreCase("02:00:00:00:00:00")) {
            mac = getMacAddr();
        }
        if (mac != null) {
            mac = mac.replace(":", "").toUpperCase(Locale.getDefault());
        }
        if (getActivity() != null){
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String macValue = pref.getString("MAC_Address", "");
            if (macValue.length() != 0) {
                mac = macValue;
                mac = mac.replace(":", "").toUpperCase(Locale.getDefault());
            }
        }
        // Same path as the start and stop requests, ending in "clear_calibration".
        String url = String.format("%s/venues/%s/radio_maps/%s/floors/%s/calibration_points/%s/clear_calibration",
                 LBSApplication.mServerInfo, venueId, Uri.encode(radioMapName),
                floorNumber, calibrationPoint.name);
        log.debug("Map Screen------:: " + url);

      Response.ErrorListener onFailureListener = new Response.ErrorListener() {
          @Override
          public void onErrorResponse(ControllerError error) {
              log.debug("Clear Clibartion-----" + error.getMessage());
              log.debug("Clear Clibartion----- onFailure---" + error.statusCode);
              // After cancel, failures are logged only.
              if(!mIsCancel) {
                  // Cleared even though this request never set it.
                  isCalibrationInProgress = false;
                  if (error.statusCode == 401){
                      mMapActivity.appLogout();
                  }else {
                      hideLoading();
                      if (error.getMessage() != null) {
                          showError(error.getMessage(), getString(R.string.server_error));
                      } else {
                          showError(getString(R.string.internet_error), getString(R.string.nw_error_title));
                      }
                  }
              }
          }
      };

        // Removes the cleared band from the point's code, remembers the band, and redraws.
        Response.Listener<String> onSuccessListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                log.debug("Clear Clibartion------ " + response);
                // Skipped entirely once the fragment is cancelled.
                if(!mIsCancel){
                    hideLoading();

                    // A point with one band goes back to 0, whichever band was cleared.
                    if(calibrationPoint.calibrated_band == 1){
                        calibrationPoint.calibrated_band = 0;
                    }else if(calibrationPoint.calibrated_band == 2){
                        calibrationPoint.calibrated_band = 0;
                    }else if(calibrationPoint.calibrated_band == 3){
                        // Undoing one band of a both-bands point keeps the other. Example:
                        // clearing band 1 on code 3 leaves 2 and lowers the count by one.
                        mCalibratedPointCount --;

                        if(band == 1){
                            calibrationPoint.calibrated_band = 2;
                        }else if(band == 2){
                            calibrationPoint.calibrated_band = 1;
                        }
                    }

                    // Stored like a start, so the next callout opens on the band that was just
                    // cleared.
                    SharedPreferences pref =  getActivity().getSharedPreferences("LBS_LAST_CALIBRATED", Context.MODE_PRIVATE);
                    // commit writes synchronously on the UI thread; the value has to be there
                    // before the next callout reads it.
                    pref.edit().putInt("band", band).commit();

                    mFloorPlan.setCalibrationPoints(mCalibrationPoints, (int)mRadioMap.width, (int)mRadioMap.height);
                    mMapPlan.invalidate();
                }
            }
        };

        // A missing API key logs out instead of sending.
        if (LBSApplication.getInstance().getApiKey() != null) {
            ClearCalibrationRequest request = new ClearCalibrationRequest(Request.Method.PATCH, url,
                    LBSApplication.getInstance().getApiKey(), onSuccessListener,
                    onFailureListener, getActivity(), band);
            LBSController.getController().excuteRequest(request);
            mRequestList.add(request);
        } else {
            mMapActivity.appLogout();
        }
    }

    /**
     * Reads the hardware address of the interface named "wlan0", formatted as lowercase,
     * colon-separated hex pairs.
     */
    public static String getMacAddr() {
        try {
            // Any exception while listing interfaces lands in the catch and yields the fixed
            // fallback address.
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                // Only the first interface named wlan0 matters; every other interface is skipped.
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                // A wlan0 without a hardware address gives an empty string rather than the
                // fallback.
                if (macBytes == null) {
                    return "";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    // Masks the signed byte into 0 to 255 so negative bytes format as two hex
                    // digits.
                    int unsignedByte = b & 0xFF;
                    // Single-digit values get a leading zero. Example: byte 0x0A becomes "0a", not
                    // "a".
                    if (Integer.toHexString(unsignedByte).length() == 1){
                        res1.append("0");
                    }
                    res1.append(Integer.toHexString(unsignedByte) + ":");
                }

                // Removes the colon left after the final pair.
                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }
        } catch (Exception ex) {
        }
        // No wlan0, or an exception, returns the same fixed address that callers compare against.
        return "02:00:00:00:00:00";
    }


    /*
    startCalibration method is used for starting the calibartion by using following parameters
   * @param venueId
   * @param radioMapName
   * @param floorNumber
   * @param calibrationPoint
   */
    public void startCalibration(String venueId, String radioMapName,
                                 String floorNumber, final CalibrationPoint calibrationPoint,
                                 final int band) {
        // Set before the request goes out; the failure listener clears it, while a success keeps
        // it set until the stop response.
        isCalibrationInProgress = true;
        WifiManager wm = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm.getConnectionInfo();
        String mac = info.getMacAddress();

        // Same MAC resolution as in stopCalibration: the Wi-Fi info first, then wlan0, then a
        // saved preference.
        if (mac.equalsIgnoreCase("02:00:00:00:00:00")) {
            mac = getMacAddr();
        }
        if (mac != null ) {
            mac = mac.replace(":", "").toUpperCase(Locale.getDefault());
        }
        // getActivity is used above without a check, so this test only guards the preference read.
        if (getActivity() != null){
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String macValue = pref.getString("MAC_Address", "");
            if (macValue.length() != 0) {
                mac = macValue;
                mac = mac.replace(":", "").toUpperCase(Locale.getDefault());
            }
        }

        // Path ends in "start_calibration"; the point is addressed by its name.
        String url = String.format("%s/venues/%s/radio_maps/%s/floors/%s/calibration_points/%s/start_calibration",
                 LBSApplication.mServerInfo, venueId, Uri.encode(radioMapName),
                floorNumber, calibrationPoint.name);
        log.debug("MapActivity url : ------ " + url);
        log.debug("MapActivity mac : ------  " + mac);

        // A failed start clears the flag so taps work again.
        Response.ErrorListener onFailureListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(ControllerError error) {
                log.error("MapActivity error : -----" + error.getMessage());
                // After cancel, nothing is shown and the flag stays set.
                if (!mIsCancel) {
                    hideLoading();
                    isCalibrationInProgress = false;
                    if(error.statusCode == 401){
                        mMapActivity.appLogout();
                    }else  if (error.getMessage() !=null) {
                        showError(error.getMessage(), getString(R.string.server_error));
                    }
                    else {
                        showError(getString(R.string.internet_error), getString(R.string.nw_error_title));
                    }
                }
            }
        };

        // On success the band is remembered and the compass dialog opens to take the reading.
        Response.Listener<String> onSuccessListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                log.debug("MapActivity startCal response : ------ " + response);
                if (!mIsCancel) {
                    hideLoading();

                    // Saved so that the next callout opens on this band's tab.
                    SharedPreferences pref =  getActivity().getSharedPreferences("LBS_LAST_CALIBRATED", Context.MODE_PRIVATE);
                    pref.edit().putInt("band", band).commit();

                    // The dialog later calls onCalibartionDone, which sends the stop request.
                    showCalibartionPopup(calibrationPoint, band);
                }
            }
        };

        // Without an API key the user is logged out and no calibration starts.
        if (LBSApplication.getInstance().getApiKey() != null) {
            StartCalibrationRequest request = new StartCalibrationRequest(Request.Method.PATCH, mac, url,
                    LBSApplication.getInstance().getApiKey(), onSuccessListener,
                    onFailureListener, getActivity(), band);
            LBSController.getController().excuteRequest(request);
            mRequestList.add(request);
        } else {
            mMapActivity.appLogout();
        }
    }

    /**
     * Checked before starting any new action so that two calibrations never overlap.
     */
    public boolean isCalibrationInProgress() {
        return isCalibrationInProgress;
    }

    /**
     * Called by the compass dialog when the reading is done, and forwards straight to the stop
     * request for that point and band.
     */
    @Override
    public void onCalibartionDone(CalibrationPoint point, int calibrationBand) {
        stopCalibration(mVenue.venue_id, mRadioMap.name, mFloor.number, point, calibrationBand);
    }

    /**
     * Returns 2 for a 2.4 GHz connection, 5 for 5 GHz, -1 when the band is unknown, and 0 when the
     * code requires location and it is off.
     */
    public int wifi_channel_detection(){
        int deviceChannel = 0;
        // From API 28 on, a disabled GPS provider returns 0 without reading scan results, and
        // callers show the location alert for it.
        if (Build.VERSION.SDK_INT >= 28){
            LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
                deviceChannel = getWifiBand();
        }
        else {
            deviceChannel = getWifiBand();
        }
        return deviceChannel;
    }


    /**
     * Finds the connected network in the last scan results by SSID and maps that entry's frequency
     * to a band code; if Wi-Fi is not connected or the SSID is not found, it returns -1.
     */
    public int getWifiBand() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // The Wi-Fi network must be connected; a merely available network gives -1.
        if (networkInfo.isConnected()) {
            final WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
            // Uses cached scan results, so a network added since the last scan is not found.
            final List<ScanResult> results = wifiManager.getScanResults();
            String ssid = null;
            android.net.wifi.WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // The platform returns the SSID in quotes; they are stripped so it can be compared
            // with the raw scan SSIDs.
            if (wifiInfo != null && !TextUtils.isEmpty(wifiInfo.getSSID())) {
                ssid = wifiInfo.getSSID().replace("\"","");
            }
            // The first scan entry with the same SSID wins, so when one SSID is on both bands the
            // result depends on scan order.
            for (int i = 0; i < results.size(); i++) {
                String scan_ssid = "\"" + results.get(i).SSID + "\"";
                // Wrapping the scan SSID in quotes and then removing them leaves the raw SSID, so
                // this is a plain equality check.
                if (ssid.equals(scan_ssid.replace("\"",""))) {

                    return convertFrequencyToBand(results.get(i).frequency);
                }
            }

        }
        // Not connected to Wi-Fi or the network was not found in the scan results
        return -1;
    }

    /**
     * Maps a frequency in MHz to a band code rather than a channel number. Example: 2437 gives 2,
     * 5180 gives 5, and 5900 gives -1.
     */
    public static int convertFrequencyToBand(int freq) {
        // The 2.4 GHz Wi-Fi range runs from 2412 to 2484 MHz inclusive.
        if (freq >= 2412 && freq <= 2484) {
            return 2;
        } else if (freq >= 5170 && freq <= 5825) {
            return 5;
        } else {
            // Frequencies outside both ranges, such as 6 GHz ones, give -1, which callers report
            // as the wrong network.
            return -1;
        }
    }

    /**
     * Asks the user to open the location settings, which are needed
     * to read the Wi-Fi band before calibrating.
     */
    private void showGPSDisabledAlertToUser(){
        // Not cancelable by tapping outside; the user must choose either settings or cancel.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setMessage("Location permission is required to calibrate. Do you want to go to Settings page to enable location permission for the SPoT app?")
                .setCancelable(false)
                .setPositiveButton("Go to Settings",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                // Started from the fragment with code 2, so onActivityResult here
                                // reads the band again on return.
                                startActivityForResult(callGPSSettingIntent, 2);
                            }
                        });
        alertDialogBuilder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int id){
                        dialog.cancel();
                    }
                });
        // Any earlier alert is dismissed before the new one is created, so alerts do not stack.
        if(mGpsAlert != null){
            mGpsAlert.dismiss();
        }
        mGpsAlert = alertDialogBuilder.create();
        mGpsAlert.show();
    }

    /**
     * Both buttons start the calibration; they differ only in whether this alert shows before the
     * next start.
     */
    private void showMacRandomisationAlertToUser(final CalibrationPoint point, final int band){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setMessage("Please turn off randomized mac option in network settings otherwise Calibration will fail.")
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                // Stores false, so the next start shows this alert again.
                                storeDialogStatus(false);
                                dialog.cancel();
                                isCalibrationInProgress = true;
                                showLoading();
                                startCalibration(mVenue.venue_id, mRadioMap.name, mFloor.number, point, band);
                            }
                        });
        alertDialogBuilder.setNegativeButton("Don't show again",
                new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int id){
                        // Stores true, which getDialogStatus reports, so later starts skip this
                        // alert.
                        storeDialogStatus(true);
                        dialog.cancel();
                        isCalibrationInProgress = true;
                        showLoading();
                        startCalibration(mVenue.venue_id, mRadioMap.name, mFloor.number, point, band);
                    }
                });
        // Any earlier MAC alert is dismissed so only one shows.
        if(mMacRandomisationAlert != null){
            mMacRandomisationAlert.dismiss();
        }
        mMacRandomisationAlert = alertDialogBuilder.create();
        mMacRandomisationAlert.show();
    }

    /**
     * Saves the flag in "macAlertPrefFile"; true means later starts skip the alert, and apply
     * writes it in the background.
     */
    private void storeDialogStatus(boolean isShow){
        SharedPreferences pref = getActivity().getSharedPreferences("macAlertPrefFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("alertVisibilityKey", isShow);
        editor.apply();
    }

    /**
     * Returns false when nothing was saved yet, so the alert shows on a first start.
     */
    private boolean getDialogStatus(){
        SharedPreferences prefs = getActivity().getSharedPreferences("macAlertPrefFile", Context.MODE_PRIVATE);
        return prefs.getBoolean("alertVisibilityKey", false);
    }

    @Override
    public void onDestroy() {
        // Stops the 30-second loop; otherwise sendData would keep posting itself after the
        // fragment is gone.
        reloadMapHandler.removeCallbacks(sendData);
        // The pending network checks would reach a detached fragment.
        connectionhandler.removeCallbacksAndMessages(null);
        defaultConnectionhandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    Handler reloadMapHandler = new Handler();
    /**
     * Fetches points and reschedules itself. If getCalibrationPoints throws, the catch skips the
     * repost and polling stops until sendData is posted again.
     */
    private final Runnable sendData = new Runnable() {
        public void run() {
            try {
                getCalibrationPoints(mVenue.venue_id, mRadioMap.name, mFloor.number);
                // Reposting inside run keeps a single chain going; every extra post starts another
                // chain.
                reloadMapHandler.postDelayed(this, 30000); // refresh calibration points every 30 seconds
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Watches supplicant state changes while connectToSSID switches networks, and decides whether
     * to replay the pending click, report a failed switch, or fall back.
     */
    public class WifiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Requires the fragment to be attached; getActivity is used without a check.
            WifiManager wm = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
            SupplicantState state = wm.getConnectionInfo().getSupplicantState();

            Log.e("", "supplicant state: " + state);
            // Only a completed association is acted on; every other state is logged and ignored.
            if (state.equals(SupplicantState.COMPLETED)) {
                Log.e("", "wifi enabled and connected");
                final Handler handler = connectionhandler;
                final Runnable delayedConnection = new Runnable() {
                    @Override
                    public void run() {
                        connectionEstablished(context, intent);
                        hideLoading();
                    }
                };

                // The unregister message is queued, so the receiver is removed and
                // isSwitchingNetwork cleared only after this onReceive returns.
                unregister.sendMessage(new Message());
                // added because Samsung s6 and s7 was taking longer
                // time to connect to SSID
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // With an active network the connection is handled at once; otherwise the check
                // waits 8000 ms with the loading indicator shown.
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null) {
                    Log.e("", "No wait is required");
                    connectionEstablished(context, intent);
                } else {
                    Log.e("", "Adding 10 second delay for Samsung s6 and s7");
                    // The delayed run hides the loading indicator after checking the connection.
                    handler.postDelayed(delayedConnection, 8000);
                    showLoading();

                }
            }
        }

        /**
         * Checks the active network after association: on the requested SSID the stored click is
         * replayed; on another Wi-Fi SSID the user is told to forget the network; with no network
         * at all a timed fallback starts.
         */
        public void connectionEstablished(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            Log.e("", "Inside connectionEstablished" + networkInfo);
            if (networkInfo != null) {
                // An active network that is not Wi-Fi falls through without any action.
                if (networkInfo.getType() == (ConnectivityManager.TYPE_WIFI)) {
                    // Matches SSIDtoConnect, ignoring quotes and case.
                    if (chkConnectedToSameSSID(SSIDtoConnect)) {
                        // With no pending click, a successful switch leaves the flags and the
                        // receiver as they are.
                        if (viewClicked != null) {
                            isTryingToSwich = false;
                            isSwitchingNetwork = false;
                            // Replays the original button press, now that the required network is
                            // connected.
                            onClick(viewClicked);
                            unregister.sendMessage(new Message());
                        }
                    } else {
                        // The switch is over; both flags are cleared so onResume does not retry
                        // it.
                        isSwitchingNetwork = false;
                        isTryingToSwich = false;
                        WifiManager wm = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
                        WifiInfo info = wm.getConnectionInfo();
                        String ssid_ = info.getSSID();
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                        AlertDialog alert;
                        // Inflated into the activity's dialog root, so a missing root leaves the
                        // dialog unparented.
                        View dialog = LayoutInflater.from(getActivity()).inflate(R.layout.calibration_setting_dialog_layout,
                                (ViewGroup)getActivity().findViewById(R.id.dialog_layout_root));
                        if (dialog != null) {
                            Button btn = (Button) dialog.findViewById(R.id.okButton);
                            btn.setText("OK");
                            TextView title = (TextView) dialog.findViewById(R.id.title);
                            title.setText("Could not switch to the selected network. Please go to Device Settings and choose to \"Forget\" network " + SSIDtoConnect + " and try again.");
                            alertDialogBuilder.setView(dialog);
                            alert = alertDialogBuilder.create();
                            alert.show();
                            alert.setCancelable(false);

                            btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alert.dismiss();
                                }
                            });
                        }
                        // The receiver may already be unregistered; the exception from a second
                        // unregister is only logged.
                        try {
                            getActivity().unregisterReceiver(wifiReceiverObj);
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                Log.e("WifiReceiver", "Don't have Wifi Connection");

                // After 10 s with no network, one fallback to the earlier network is tried, then a
                // further 10 s later the result is checked.
                connectionhandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs only while no fallback has started yet for this switch; the queued
                        // unregister has already cleared isSwitchingNetwork.
                        if (!isTryingToSwich) {
                            isTryingToSwich = true;
                            // Reconnects to lastConnectedNetworkId, recorded in connectToSSID
                            // before switching.
                            connectToDefault();

                            defaultConnectionhandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                                    // A pending switch, or a device still off Wi-Fi, sets the flag
                                    // back and shows a dialog whose OK opens calibration settings.
                                    if (isSwitchingNetwork || (networkInfo == null || networkInfo.getType() != ConnectivityManager.TYPE_WIFI)) {
                                        isSwitchingNetwork = true;
                                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                                        AlertDialog alert;

                                        View dialog = LayoutInflater.from(getActivity()).inflate(R.layout.calibration_setting_dialog_layout,
                                                (ViewGroup)getActivity().findViewById(R.id.dialog_layout_root));

                                        if (dialog != null) {
                                            Button btn = (Button) dialog.findViewById(R.id.okButton);
                                            TextView title = (TextView) dialog.findViewById(R.id.title);
                                            title.setText(R.string.change_calibration_setting_msg);
                                            alertDialogBuilder.setView(dialog);
                                            alert = alertDialogBuilder.create();
                                            alert.show();
                                            alert.setCancelable(false);

                                            // OK closes the dialog and opens the settings screen
                                            // so the user can change the stored networks.
                                            btn.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    alert.dismiss();
                                                    openCalibrationSettings();
                                                }
                                            });
                                        }
                                    }
                                }
                            }, 10000);
                        }
                    }
                }, 10000);
            }
        }
    }

    /**
     * Handler on the UI thread that unregisters wifiReceiverObj and clears isSwitchingNetwork; an
     * exception, such as unregistering twice, is swallowed, and the flag then stays as it was.
     */
    final Handler unregister = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                WifiManager wm = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wm.getConnectionInfo();
                String ssid_ = info.getSSID();
                getActivity().unregisterReceiver(wifiReceiverObj);
                // Reached only when the unregister succeeded.
                isSwitchingNetwork = false;
            } catch (Exception e) {

            }
        }
    };

    /**
     * Joins the given WPA-PSK network once location permission is granted; WifiReceiver then
     * watches the result.
     */
    private void connectToSSID(String ssid, String pwd) {

        MpermissionManager.getInstance().checkPermission(getActivity(), new MpermissionManager.PermissionType[]{MpermissionManager.PermissionType.ACCESS_COARSE_LOCATION,
                        MpermissionManager.PermissionType.ACCESS_FINE_LOCATION}, new MpermissionManager.PermissionCallback() {
            @Override
            public void permissionDeniedWithNeverAskAgain() {
                MpermissionManager.getInstance().showSnakBarPermissionAlert("Please enable Location permission.");
            }

            @Override
            public void permissionAllowed() {
                // Wi-Fi and receiver calls are made on the UI thread after the permission
                // callback.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Log.e("", "Register callback");
                        // Registered before connecting so that the state changes caused by this
                        // switch are not missed.
                        getActivity().registerReceiver(wifiReceiverObj, new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
                        // Kept statically for connectionEstablished and the failure message.
                        SSIDtoConnect = ssid;
                        // SSID and key are wrapped in quotes, as WifiConfiguration expects for
                        // text values.
                        WifiConfiguration conf = new WifiConfiguration();
                        conf.SSID = String.format("\"%s\"", ssid);
                        conf.preSharedKey = String.format("\"%s\"", pwd);
                        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                        WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
                        // Recorded before the switch so that connectToDefault can return to this
                        // network.
                        lastConnectedNetworkId = wifiManager.getConnectionInfo().getNetworkId();
                        List<WifiConfiguration> listofNetworks = wifiManager.getConfiguredNetworks();
                        for (WifiConfiguration config : listofNetworks) {
                            // Any saved entry with the same SSID is removed first, so the new
                            // password is the one used.
                            if (config.SSID != null && config.SSID.replace("\"", "").equals(ssid)) {
                                forgetOldNetwork(config.networkId);
                            }
                        }
                        int networkId = wifiManager.addNetwork(conf);
                        // addNetwork returns -1 on failure; a second try leaves out the key
                        // management setting.
                        if (networkId == -1) {
                            conf = new WifiConfiguration();
                            conf.SSID = String.format("\"%s\"", ssid);
                            conf.preSharedKey = String.format("\"%s\"", pwd);
                            networkId = wifiManager.addNetwork(conf);
                        }
                        if (networkId!=-1) {
                            Log.e("", "Connect network id " + networkId);
                            // Disconnecting first, then enabling with the flag set to true, makes
                            // the device try this network now.
                            wifiManager.disconnect();
                            wifiManager.enableNetwork(networkId, true);
                            wifiManager.reconnect();
                        } else {
                            // Both attempts failed; no state change will come for this switch.
                            getActivity().unregisterReceiver(wifiReceiverObj);
                            LBSUtil.displayToast(getActivity(), "Unable to switch the network");
                        }
                    }
                });
            }

            @Override
            public void permissionDenied() {

            }
        });
    }

    /**
     * Removes a saved network, saves the configuration, then reconnects so the device re-chooses;
     * -1 is ignored.
     */
    void forgetOldNetwork(int oldNetId) {
        WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && oldNetId != -1) {
            Log.i("", "Disconnect to AP with network id " + oldNetId);
            boolean remove = wifiManager.removeNetwork(oldNetId);
            Log.e("", "removeNetwork: " + remove);
            // saveConfiguration persists the removal before reconnecting.
            wifiManager.saveConfiguration();
            wifiManager.disconnect();
            wifiManager.reconnect();
        }
    }

    /**
     * Opens the settings screen for this venue and floor, keyed the same way the SSID preferences
     * are.
     */
    public void openCalibrationSettings() {
        Intent settings = new Intent(mMapActivity,
                CalibrationSettingsActivity.class);
        settings.putExtra("floor", mFloor.display_name);
        settings.putExtra("venue", mVenue.venue_id);
        getActivity().startActivity(settings);
    }

    /**
     * Reads from the "Cali" file and returns an empty string for a missing key, so callers test
     * length rather than null.
     */
    private String getStringFromPref(String key) {
        return getActivity().getSharedPreferences("Cali", Context.MODE_PRIVATE).getString(key, "");
    }
    /**
     * Compares quote-free SSIDs without regard to case. Example: connected "\"Lab\"" and argument
     * "lab" gives true; a null connected SSID gives false.
     */
    boolean chkConnectedToSameSSID(String ssid) {
        boolean isSame = false;
        // Quotes added here are stripped again below, so only the quote-free comparison counts.
        ssid = "\"" + ssid + "\"";
        WifiManager wm = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm.getConnectionInfo();
        String connectedSSID = info.getSSID();
        if (connectedSSID != null) {
            ssid = ssid.replace("\"", "");
            connectedSSID = connectedSSID.replace("\"", "");
            isSame = connectedSSID.equalsIgnoreCase(ssid);
        }
        return isSame;
    }
    /**
     * Re-enables the network recorded before the last switch; before any switch that id is 0.
     */
    void connectToDefault() {
        WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        wifiManager.disconnect();
        wifiManager.enableNetwork(lastConnectedNetworkId, true);
        wifiManager.reconnect();
    }

    /**
     * Forwards the result to MpermissionManager so that pending callbacks, such as the tap and the
     * network switch, can run.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        MpermissionManager.getInstance().onRequestPermissionResultCallback(requestCode, permissions, grantResults);
    }
}
