/*
 * Shows a window sized to the display that lists the OMModule entries of one calibration point for
 * one of two bands. onCreate reads the venue, radio map, floor, point and starting band from the
 * intent and wires the band buttons. onResume disables the buttons, shows the progress bar and,
 * once coarse location permission is granted, calls summaryCalibration, which sends a GET through
 * LBSController. The success listener stores both bands' lists and shows the requested band; the
 * band buttons then switch the list between those stored lists without a new request. Every
 * onResume repeats the permission check and, when permitted, the request.
 */
package com.cydebex.spot.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydebex.spot.LBSApplication;
import com.cydebex.spot.R;
import com.cydebex.spot.controller.ControllerError;
import com.cydebex.spot.controller.LBSController;
import com.cydebex.spot.request.CalibrationSummaryRequest;
import com.cydebex.spot.request.Request;
import com.cydebex.spot.response.CalibrationPoint;
import com.cydebex.spot.response.OMModule;
import com.cydebex.spot.response.Response;
import com.cydebex.spot.response.Summary;
import com.cydebex.spot.ui.adapter.CalibrationSummaryAdapter;
import com.cydebex.spot.utils.MpermissionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class SummaryDialogActivity extends Activity{
    /**
     * Request parameters read from the intent in onCreate; floor and pointName are also written to
     * the header when a response or an error arrives.
     */
    private String venue_id;
    private String radioMapName;
    private String floor;
    private String pointName;
    private CalibrationPoint point;
    private ProgressBar progressbar;
    /**
     * Each band has an active and a not-active button, with one of each pair visible. Only the
     * not-active buttons have click listeners, so tapping the other band is what switches.
     */
    private Button band1_activate_btn;
    private Button band1_nonactivate_btn;
    private Button band2_activate_btn;
    private Button band2_nonactivate_btn;
    private ImageView mCrossImage;
    private TextView floorValue;
    private TextView cpPoints;
    private ListView listView;
    private Context mContext;
    /**
     * 1 or 2, defaulting to 1 when the intent has no "BandValue". The band buttons update it, and
     * the request sent by the next onResume uses it.
     */
    private int bandValue;
    /**
     * Set only by a successful response; until then both stay null, so a band tap after a failed
     * request shows the not-available text.
     */
    private ArrayList<OMModule> arraylist_band1;
    private ArrayList<OMModule> arraylist_band2;
    private TextView dataNotAvailable;
    private LinearLayout headerLayout;

    @SuppressLint("SourceLockedOrientationActivity")
    protected void onCreate(Bundle savedInstanceState) {
        // The portrait lock is requested only below Android O.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to be called before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.info);
        mContext =this;
        progressbar =(ProgressBar)findViewById(R.id.progressBar1);
        band1_activate_btn =(Button)findViewById(R.id.buttonband1_active);
        band1_nonactivate_btn =(Button)findViewById(R.id.buttonband1_notactive);
        band2_activate_btn =(Button)findViewById(R.id.buttonband2_active);
        band2_nonactivate_btn =(Button)findViewById(R.id.buttonband2_notactive);
        floorValue =(TextView)findViewById(R.id.floorvalue);
        cpPoints =(TextView)findViewById(R.id.cpValue);
        listView =(ListView)findViewById(R.id.summarylist);
        mCrossImage =(ImageView)findViewById(R.id.crosscalibration);
        dataNotAvailable =(TextView)findViewById(R.id.dataNotAvailable);
        headerLayout =(LinearLayout) findViewById(R.id.headerview);

        // The window is the display size less 80 px in width and 200 px in height, e.g. 1080×1920
        // gives 1000×1720.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int MARGIN_SIDE = 80;
        int MARGIN_TOP = 200;
        int width = size.x - MARGIN_SIDE;
        int height = size.y - MARGIN_TOP;
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.height = height;
        params.width = width;
        getWindow().setAttributes(params);
        Intent intent = getIntent();
        venue_id = intent.getStringExtra("VenuID");
        radioMapName = intent.getStringExtra("RadioMapName");
        floor = intent.getStringExtra("FloorNumber");
        pointName = intent.getStringExtra("CalibrationPoint");
        //Set 1 for 2.4 GHZ band
        bandValue = intent.getIntExtra("BandValue",1);
        // A band value other than 1 or 2 leaves the buttons as the layout defines them.
        if(bandValue ==1) {
            band1_activate_btn.setVisibility(View.VISIBLE);
            band1_nonactivate_btn.setVisibility(View.GONE);
            band2_activate_btn.setVisibility(View.GONE);
            band2_nonactivate_btn.setVisibility(View.VISIBLE);
        }
        else {
            if(bandValue ==2) {
                band1_activate_btn.setVisibility(View.GONE);
                band1_nonactivate_btn.setVisibility(View.VISIBLE);
                band2_activate_btn.setVisibility(View.VISIBLE);
                band2_nonactivate_btn.setVisibility(View.GONE);
            }
        }
        /**
         *  Band 1 ButtonClick: Update the summary info
         */
        band1_nonactivate_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bandValue =1;
                band1_activate_btn.setVisibility(View.VISIBLE);
                band1_nonactivate_btn.setVisibility(View.GONE);
                band2_activate_btn.setVisibility(View.GONE);
                band2_nonactivate_btn.setVisibility(View.VISIBLE);
                // No adapter exists yet if the starting band had no data or the request failed, so
                // one is made here; later taps swap the list through setomModuleList.
                if(listView.getAdapter()==null){
                    CalibrationSummaryAdapter adapter = new CalibrationSummaryAdapter(arraylist_band1,mContext);
                    listView.setAdapter(adapter);

                    dataNotAvailable.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    if (arraylist_band1 !=null && arraylist_band1.size()>0)
                        headerLayout.setVisibility(View.VISIBLE);
                }
                else{
                    CalibrationSummaryAdapter adapter = (CalibrationSummaryAdapter)listView.getAdapter();
                    adapter.setomModuleList(arraylist_band1);
                    dataNotAvailable.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    if (arraylist_band1 !=null && arraylist_band1.size()>0)
                        headerLayout.setVisibility(View.VISIBLE);
                }

                // An empty or null list overrides the visibility set above and shows the
                // not-available text.
                if(arraylist_band1 !=null &&arraylist_band1.size()==0) {
                    dataNotAvailable.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    headerLayout.setVisibility(View.GONE);
                }


                if(arraylist_band1 ==null) {
                    dataNotAvailable.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    headerLayout.setVisibility(View.GONE);
                }
            }
        });

        /**
         *  Band 2 ButtonClick: Update list view of summary info
         */
        band2_nonactivate_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bandValue =2;
                band1_activate_btn.setVisibility(View.GONE);
                band1_nonactivate_btn.setVisibility(View.VISIBLE);
                band2_activate_btn.setVisibility(View.VISIBLE);
                band2_nonactivate_btn.setVisibility(View.GONE);
                // Same as the band 1 handler, using the band 2 list.
                if(listView.getAdapter()==null){
                    CalibrationSummaryAdapter adapter = new CalibrationSummaryAdapter(arraylist_band2,mContext);
                    listView.setAdapter(adapter);
                    dataNotAvailable.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    if (arraylist_band2 !=null && arraylist_band2.size()>0)
                        headerLayout.setVisibility(View.VISIBLE);
                }
                else{
                    CalibrationSummaryAdapter adapter = (CalibrationSummaryAdapter)listView.getAdapter();
                    adapter.setomModuleList(arraylist_band2);
                    dataNotAvailable.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    if (arraylist_band2 !=null && arraylist_band2.size()>0)
                        headerLayout.setVisibility(View.VISIBLE);
                }
                // An empty or null list overrides the visibility set above.
                if(arraylist_band2 !=null &&arraylist_band2.size()==0) {
                    dataNotAvailable.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    headerLayout.setVisibility(View.GONE);
                }
                if(arraylist_band2 ==null){
                    dataNotAvailable.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    headerLayout.setVisibility(View.GONE);
                }

            }
        });
        /**
         * Close the Summary popup window
         */
        mCrossImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();
            }
        });

    }


    @Override
    protected void onResume() {

        super.onResume();
        // The buttons stay disabled until a listener re-enables them, so the band can't be
        // switched while the lists are still unset.
        progressbar.setVisibility(View.VISIBLE);
        band1_activate_btn.setEnabled(false);
        band1_nonactivate_btn.setEnabled(false);
        band2_activate_btn.setEnabled(false);
        band2_nonactivate_btn.setEnabled(false);
        MpermissionManager.getInstance().checkPermission(SummaryDialogActivity.this, new MpermissionManager.PermissionType[]{MpermissionManager.PermissionType.ACCESS_COARSE_LOCATION}, new MpermissionManager.PermissionCallback() {
            @Override
            public void permissionAllowed() {
                //Update summary of calibration
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // bandValue is read when this runs, so a band chosen before the activity
                        // was paused is the one requested.
                        summaryCalibration(venue_id,radioMapName,floor,pointName,bandValue);
                    }
                });
            }

            // A plain denial sends no request, so the progress bar stays visible and the buttons
            // stay disabled.
            @Override
            public void permissionDenied() {
            }

            @Override
            public void permissionDeniedWithNeverAskAgain() {
                MpermissionManager.getInstance().showSnakBarPermissionAlert("Please enable Location permission.");            }
        });
    }

    /**
     * Enable all the band button clicks once the connection result is success or failure
     * Update summary info for each band basis,particulat calibration point
     * @param venue_id : Id of specific venue
     * @param radioMapName : Name of radio map
     * @param floor : Value of that floor
     * @param calibrationPointName : CP name for that measurement
     * @param band : Value of band( 1 : 2.4Ghz ; 2 : 5 Ghz)
     */
    public void summaryCalibration(String venue_id,String radioMapName,String floor,String calibrationPointName,int band){

        WifiManager wifiManager = (WifiManager)this.getSystemService(Context.WIFI_SERVICE);
        // The MAC is sent with its colons stripped and uppercased, e.g. "aa:bb:cc:dd:ee:ff"
        // becomes "AABBCCDDEEFF"; a null address stays null.
        String macAddr = wifiManager.getConnectionInfo().getMacAddress();
        if (macAddr!=null)
            macAddr=macAddr.replace(":", "").toUpperCase(Locale.getDefault());
        // The radio map name is URI-encoded ("Main Hall" becomes "Main%20Hall"); the venue, the
        // floor and the point name appended next are inserted as they are.
        String baseurl = String.format("%s/venues/%s/radio_maps/%s/floors/%s/calibration_points",LBSApplication.mServerInfo,venue_id,Uri.encode(radioMapName),floor);
        String fullurl=baseurl.concat("/"+calibrationPointName);
        Response.ErrorListener errlistener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(ControllerError error) {
                // For status 401 nothing is updated here, so the progress bar stays visible and
                // the buttons stay disabled.
                if (error.statusCode != 401) {
                    band1_activate_btn.setEnabled(true);
                    band1_nonactivate_btn.setEnabled(true);
                    band2_activate_btn.setEnabled(true);
                    band2_nonactivate_btn.setEnabled(true);
                    floorValue.setText(floor);
                    cpPoints.setText(pointName);
                    progressbar.setVisibility(View.GONE);
                    dataNotAvailable.setVisibility(View.VISIBLE);
                    if(listView!=null)
                        listView.setVisibility(View.GONE);
                    headerLayout.setVisibility(View.GONE);
                    error.getMessage();
                }
            }

        };
        Response.Listener<Summary> successlistener = new Response.Listener<Summary>() {
            @Override
            public void onResponse(Summary response) {
                progressbar.setVisibility(View.GONE);
                floorValue.setText(floor);
                cpPoints.setText(pointName);
                // A null response only hides the progress bar and re-enables the buttons; the
                // stored lists keep their earlier values.
                if (response !=null) {

                    // oms[0] is taken as band 1 and oms[1] as band 2, so the response needs at
                    // least two entries.
                    OMModule[] oms_band1 = response.oms[0].om;
                    OMModule[] oms_band2 = response.oms[1].om;
                    // These copies are kept for later band switches; the list handed to the
                    // adapter below is a separate copy.
                    arraylist_band1 = new ArrayList<OMModule>(Arrays.asList(oms_band1));
                    arraylist_band2 = new ArrayList<OMModule>(Arrays.asList(oms_band2));


                    ArrayList<OMModule> omModules = null;
                    // band is the value passed when the request was made, not the current
                    // bandValue.
                    if (band == 1) {
                        omModules = new ArrayList<OMModule>(Arrays.asList(oms_band1));
                        band1_activate_btn.setVisibility(View.VISIBLE);
                        band1_nonactivate_btn.setVisibility(View.GONE);
                        band2_activate_btn.setVisibility(View.GONE);
                        band2_nonactivate_btn.setVisibility(View.VISIBLE);
                    } else if (band == 2) {
                        band1_activate_btn.setVisibility(View.GONE);
                        band1_nonactivate_btn.setVisibility(View.VISIBLE);
                        band2_activate_btn.setVisibility(View.VISIBLE);
                        band2_nonactivate_btn.setVisibility(View.GONE);
                        omModules = new ArrayList<OMModule>(Arrays.asList(oms_band2));
                    }

                    // With no entries the not-available text is shown and the list is given no new
                    // adapter.
                    if (omModules == null || omModules.size() == 0) {
                        dataNotAvailable.setVisibility(View.VISIBLE);
                        headerLayout.setVisibility(View.GONE);
                    } else {
                        CalibrationSummaryAdapter adapter = new CalibrationSummaryAdapter(omModules, mContext);
                        listView.setAdapter(adapter);
                        // An earlier failed request may have hidden the list and header.
                        dataNotAvailable.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        headerLayout.setVisibility(View.VISIBLE);
                    }

                }
                // Re-enabled whether or not the response was null.
                band1_activate_btn.setEnabled(true);
                band1_nonactivate_btn.setEnabled(true);
                band2_activate_btn.setEnabled(true);
                band2_nonactivate_btn.setEnabled(true);

            }
        };
        // With no API key no request is sent, and the progress bar and disabled buttons stay as
        // onResume set them.
        String apiKey = LBSApplication.getInstance().getApiKey();
        if (apiKey !=null) {
            CalibrationSummaryRequest request = new CalibrationSummaryRequest(
                    Request.Method.GET, macAddr, fullurl, LBSApplication.getInstance().getApiKey(), successlistener, errlistener, SummaryDialogActivity.this, band);
            LBSController controller = LBSController.getController();
            controller.excuteRequest(request);
        }
    }

}
