/*
 * Hosts two map screens, a calibration fragment and a locator fragment, inside a drawer layout
 * whose left drawer lists the radio map's floors and shows venue details. onCreate restores or
 * creates the fragments, and init then reads the venue, floor and radio map from the launching
 * intent and wires the drawer. Floor picks, back presses and menu actions are routed to whichever
 * fragment mVisibleFragment points at, while currentFragment (0 calibrator, 1 locator) is saved
 * across recreation to pick that fragment again. Venue thumbnail and detail requests are kept in
 * mRequestList so cancelRequest can cancel them on pause or exit, and mIsCancel blocks late image
 * callbacks. The locator test state is read from static flags of LocatorScreenFragment to send
 * back presses, icon taps and menu titles to endTestPressed.
 */
package com.cydebex.spot.ui;

import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.cydebex.spot.LBSApplication;
import com.cydebex.spot.R;
import com.cydebex.spot.analytics.RWAnalytics;
import com.cydebex.spot.controller.ControllerError;
import com.cydebex.spot.controller.LBSController;
import com.cydebex.spot.request.ImageRequest;
import com.cydebex.spot.request.Request;
import com.cydebex.spot.request.VenueRequest;
import com.cydebex.spot.response.Floor;
import com.cydebex.spot.response.RadioMap;
import com.cydebex.spot.response.Response;
import com.cydebex.spot.response.Venue;
import com.cydebex.spot.ui.adapter.FloorListAdapter;
import com.cydebex.spot.utils.LBSUtil;
import com.cydebex.spot.utils.MpermissionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Drawerlayout with floors and navigation drawer. and some common methods for
 * both calibration and locator screens.
 */
public class MapActivity extends BaseActivity {
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private LinearLayout floorlist;
    /**
     * Floor currently chosen; it starts as the intent's "Floor" extra, is replaced by drawer picks
     * and is handed to a fragment on every screen switch and to the report.
     */
    public Floor mFloor;
    private Venue mVenue;
    /**
     * Floors of the radio map that back the drawer list; its size is sent to the report as
     * total_floors.
     */
    private ArrayList<Floor> mFloorList;

    /**
     * Set once the screen is leaving (back exit or destroy); the thumbnail success listener checks
     * it and drops bitmaps that arrive afterwards.
     */
    private boolean mIsCancel;
    /**
     * Zoom level the back button returns to; a back press zooms out only when the map's scale
     * exceeds this by more than 0.1.
     */
    private float mDefaultScale = 1.0f;
    /**
     * Requests issued by this activity itself, kept so cancelRequest can cancel each of them; a
     * Vector is used, so adds and iteration are synchronized per call.
     */
    private Vector<Request<?>> mRequestList;
    private CalibrationScreenFragment mCalibratorFragment;
    private LocatorScreenFragment mLocatorFragment;
    /**
     * Menu last seen in onPrepareOptionsMenu; it stays null until the menu has been prepared once,
     * so closeMenu does nothing before then.
     */
    private Menu mMenu;
    /**
     * Fragment that floor picks, back presses and menu items act on; it is kept in step with
     * currentFragment on every switch.
     */
    private MapBaseFragment mVisibleFragment;
    /**
     * 0 means calibration screen, 1 means locator screen; it is stored under "current_fragment" in
     * onSaveInstanceState and read back in onCreate.
     */
    private int currentFragment = 0;
    private RadioMap mRadioMap;
    /**
     * Venue and radio map list sizes from the launching intent, only passed on unchanged to the
     * report activity.
     */
    private int mVenueListSize = 0;
    private int mRadioListSize = 0;
    /**
     * Cleared on create and set when WiFi drops while the calibration screen is current.
     */
    private boolean reloadMap = false;
    private String yml_link;

    private final Logger log = Logger.getLogger(MapActivity.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reloadMap = false;
        setContentView(R.layout.activity_drawer);
        // Missing extras give 0, which is what the report then receives.
        mVenueListSize = getIntent().getIntExtra("venue_size", 0);
        mRadioListSize = getIntent().getIntExtra("RadioMap_size", 0);

        // After a recreation the fragment manager already holds the re-attached fragments; picking
        // them up here stops fresh instances from being stacked over them.
        List<Fragment> fragList = getSupportFragmentManager().getFragments();
        FragmentTransaction fragTransaction = getSupportFragmentManager()
                .beginTransaction();
        if (fragList != null) {
            for (Fragment frag : fragList) {
                if (frag instanceof LocatorScreenFragment) {
                    mLocatorFragment = (LocatorScreenFragment) frag;
                } else if (frag instanceof CalibrationScreenFragment) {
                    mCalibratorFragment = (CalibrationScreenFragment) frag;
                }
            }
        }

        // The screen shown before a recreation is restored from the saved state.
        if (savedInstanceState != null) {
            // Without saved state currentFragment keeps its initial 0, so a fresh start always
            // opens on calibration.
            currentFragment = savedInstanceState.getInt("current_fragment", 0);
        }

        // Only the calibration screen is added on creation, unless a restored locator is shown.
        // The locator screen is built lazily on the first switch from the menu.
        if (mCalibratorFragment == null) {
            mCalibratorFragment = new CalibrationScreenFragment();
            if (currentFragment == 0) {
                fragTransaction.replace(R.id.container, mCalibratorFragment);
            }
        }
        // Type 0 marks the calibrator; the locator is given type 1 when it is first built in the
        // switch handler.
        mCalibratorFragment.setType(0);

        // If currentFragment is 1 but no locator fragment was restored, mVisibleFragment stays
        // null here.
        if (currentFragment == 0) {
            mVisibleFragment = mCalibratorFragment;
        } else if (currentFragment == 1) {
            mVisibleFragment = mLocatorFragment;
        }

        // On a restore with both fragments found, the transaction holds no operation and commits
        // with no change.
        fragTransaction.commit();
        // Created before init runs, because init issues requests that are added to this list.
        mRequestList = new Vector<Request<?>>();
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Shows the end-test dialog only if the static test flag is still set from an earlier
        // screen; otherwise it does nothing.
        endTestPressed();
        floorlist = (LinearLayout) findViewById(R.id.floorsList);
        // Consume touches so they don't reach the views underneath
        floorlist.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                return true;
            }
        });

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
                GravityCompat.START);
        // The floor drawer starts open so a floor can be picked straight away.
        mDrawerLayout.openDrawer(Gravity.LEFT);
        // The venue icon lives in the action bar's custom view; with no action bar the icon tap is
        // never wired.
        ActionBar bar = getActionBar();
        if (bar != null) {
            ImageView mVenueIcon = (ImageView) bar.getCustomView()
                    .findViewById(R.id.icon);
            mVenueIcon.setVisibility(View.VISIBLE);

            mVenueIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // While a locator test runs, the icon asks to end the test instead of moving
                    // the drawer.
                    if ((mVisibleFragment instanceof LocatorScreenFragment)
                            && LocatorScreenFragment.isTestStarted) {

                        endTestPressed();
                    } else {

                        // The drawer is not opened while calibration is in progress; a calibrator
                        // not yet shown (the locator was restored) runs none. Any other tap closes
                        // it.
                        if (!mDrawerLayout.isDrawerOpen(Gravity.LEFT)
                                && (mCalibratorFragment.getFloorPlan() == null || !mCalibratorFragment
                                .isCalibrationInProgress())) {
                            mDrawerLayout.openDrawer(Gravity.LEFT);
                            closeMenu();
                        } else {
                            mDrawerLayout.closeDrawer(Gravity.LEFT);
                        }

                        // Any popup showing on the map is dismissed whether the drawer opened or
                        // closed.
                        if (mVisibleFragment != null) {
                            mVisibleFragment.dismissPopUP();
                        }
                    }
                }
            });
        }
        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
                mDrawerLayout, /* DrawerLayout object */
                R.drawable.menu_icon, /* nav drawer image to replace 'Up' caret */
                R.string.drawer_open, /* "open drawer" description for accessibility */
                R.string.drawer_close /* "close drawer" description for accessibility */
        );
        // Registering the toggle as listener keeps the home icon in step when the drawer is
        // dragged open or shut.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // init needs both the inflated views and mRequestList, so it runs last.
        init();

    }

    /**
     * Both helpers act only on the left drawer, the one holding the floor list.
     */
    public void closeDrawer() {
        mDrawerLayout.closeDrawer(Gravity.LEFT);
    }

    public boolean isDrawerOpen() {

        return mDrawerLayout.isDrawerOpen(Gravity.LEFT);
    }

    private void OnDrawerOpenListener() {

    }

    /**
     * Cancels in-flight work: only one fragment is told, the locator when it exists and the
     * calibrator otherwise; then every request this activity queued is cancelled both locally and
     * in the controller. Clearing the list makes a repeat call cancel nothing twice.
     */
    private void cancelRequest() {
        if (mLocatorFragment != null) {
            mLocatorFragment.cancelRequest();
        } else if (mCalibratorFragment != null) {
            mCalibratorFragment.cancelRequest();
        }

        if (mRequestList != null) {
            for (Request<?> request : mRequestList) {
                request.cancel();
                LBSController.getController().cancelRequest(request);
            }
            mRequestList.clear();
        }
    }

    /**
     * Does nothing until a menu has been prepared once.
     */
    public void closeMenu() {
        if (mMenu != null) {
            mMenu.close();
        }
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.map_view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the app active on every resume, but only when the application object is an
        // LBSApplication.
        if (getApplication() instanceof LBSApplication) {
            ((LBSApplication) getApplication()).setAppActiveFlag(true);
        }
    }

    /**
     * Fills the drawer from the launching intent; the "RadioMap" extra is required, since its
     * floors are read directly, while venue and floor may be absent.
     */
    private void init() {
        mIsCancel = false;
        mVenue = getIntent().getParcelableExtra("venue");
        mFloor = getIntent().getParcelableExtra("Floor");
        mRadioMap = getIntent().getParcelableExtra("RadioMap");

        ListView list = (ListView) findViewById(R.id.floorList_view);
        // The adapter shares this list, so floor positions in the drawer match indexes here.
        mFloorList = mRadioMap.floors;

        final FloorListAdapter adapter = new FloorListAdapter(
                getApplicationContext(), mFloorList);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long arg3) {
                // Example: tapping the third row takes adapter item 2; the drawer closes in any
                // case, and only a non-null floor is highlighted and loaded into the visible
                // fragment.
                mFloor = adapter.getItem(position);
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                if (mFloor != null) {
                    adapter.setSelectedItemIndex(position);
                    if (mVisibleFragment instanceof CalibrationScreenFragment) {
                        // The floor number goes to analytics as the event value.
                        RWAnalytics.onClick(MapActivity.this,
                                "Calibration Screen", "Floor Changed", "Floors",
                                Long.valueOf(mFloor.number));
                        // setFloorPlan comes before loadMap so the reload uses the newly picked
                        // floor.
                        mCalibratorFragment.setFloorPlan(mFloor);
                        mCalibratorFragment.loadMap();
                    } else if (mVisibleFragment instanceof LocatorScreenFragment) {
                        RWAnalytics.onClick(MapActivity.this,
                                "Locator Screen", "Floor Changed", "Floors",
                                Long.valueOf(mFloor.number));
                        mLocatorFragment.setFloorPlan(mFloor);
                        mLocatorFragment.loadMap();
                    }

                }
            }
        });

        // The intent's venue is shown at once; the server response later refills the same views.
        if (mVenue != null) {
            fillVenueDetails(mVenue);
        }

        // We show the venue data. Load related details from the server
        if (mVenue != null && mVenue.locality != null) {
            getVenueDetails(mVenue);
        }

        RelativeLayout mVenueDetailsPopup = (RelativeLayout) findViewById(R.id.venueDetialsLay);

        // Consume touches so they don't reach the views underneath
        mVenueDetailsPopup.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                return true;
            }
        });

        // Tapping the venue map returns to the caller with isListClick set and closes this screen.
        ImageView mVenueMap = (ImageView) findViewById(R.id.venue_map);

        mVenueMap.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra("isListClick", true));
                finish();

            }
        });

    }

    /**
     * Back works in stages: a showing popup is dismissed first; else a zoomed-in map is zoomed to
     * mDefaultScale over 500 ms; else a running locator test asks to end; only then are requests
     * and map loading cancelled and the activity finishes with register_wifi set. Example: scale
     * 1.3 against 1.0 differs by 0.3 and zooms; scale 1.05 differs by 0.05 and falls through.
     */
    @Override
    public void onBackPressed() {
        double scallevel = 0;

        if (mVisibleFragment instanceof CalibrationScreenFragment) {
            // A calibrator with no floor plan counts as scale 0, so back never zooms on it.
            if (mCalibratorFragment.getFloorPlan() == null) {
                scallevel = 0;
            } else {
                scallevel = mCalibratorFragment.getFloorPlan().getScale();
            }

        } else {
            scallevel = mLocatorFragment.getFloorPlan().getScale();
        }
        log.error("scale  " + scallevel);
        log.error("mDefaultScale  " + mDefaultScale);
        if (mVisibleFragment.getPopUpWindow() != null
                && mVisibleFragment.getPopUpWindow().isShowing()) {
            mVisibleFragment.dismissPopUP();

        } else {

            if ((scallevel - mDefaultScale) > 0.1f) {

                mVisibleFragment.zoomTo(mDefaultScale, 500);
            } else {
                if ((mVisibleFragment instanceof LocatorScreenFragment)
                        && LocatorScreenFragment.isTestStarted) {
                    endTestPressed();
                } else {
                    // Set before cancelling so a thumbnail that still arrives is not drawn.
                    mIsCancel = true;
                    cancelRequest();
                    mVisibleFragment.cancelMapLoading();
                    setResult(RESULT_OK,
                            new Intent().putExtra("register_wifi", true));
                    finish();
                }
            }
        }
    }

    /**
     * On the locator screen the info and test items show and report and raw data hide; on the
     * calibration screen it is the other way round.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.map_activity_actions, menu);

        if (mVisibleFragment instanceof LocatorScreenFragment) {
            menu.findItem(R.id.showLocatorInfo).setVisible(true);
            menu.findItem(R.id.start_locator_test).setVisible(true);
            menu.findItem(R.id.report).setVisible(false);
            menu.findItem(R.id.rawcalibrationdata).setVisible(false);

            if (((LocatorScreenFragment) mVisibleFragment).locatorInfo.getVisibility() == View.VISIBLE) {
                // Items are picked by position 3 and 4 of the inflated menu, so reordering the
                // menu resource changes which items get these titles.
                menu.getItem(3).setTitle(getString(R.string.hide_locator_info));
            } else {
                menu.getItem(3).setTitle(getString(R.string.show_locator_info));
            }
            if (LocatorScreenFragment.isTestStarted) {
                menu.getItem(4).setTitle(getString(R.string.stop_locator_test));
            } else {
                menu.getItem(4)
                        .setTitle(getString(R.string.start_locator_test));
            }

        } else {
            menu.findItem(R.id.showLocatorInfo).setVisible(false);
            menu.findItem(R.id.start_locator_test).setVisible(false);
            menu.findItem(R.id.report).setVisible(true);
            menu.findItem(R.id.rawcalibrationdata).setVisible(true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs each time the menu is about to show; after the first time it closes the drawer, and any
     * map popup is dismissed before the menu appears.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (mMenu != null) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        }
        mMenu = menu;
        if (mVisibleFragment != null) {
            mVisibleFragment.dismissPopUP();
        }

        if (mVisibleFragment instanceof LocatorScreenFragment) {
            menu.findItem(R.id.showLocatorInfo).setVisible(true);
            menu.findItem(R.id.start_locator_test).setVisible(true);
            menu.findItem(R.id.report).setVisible(false);
            menu.findItem(R.id.rawcalibrationdata).setVisible(false);

            if (((LocatorScreenFragment) mVisibleFragment).locatorInfo.getVisibility() == View.VISIBLE) {
                menu.getItem(3).setTitle(getString(R.string.hide_locator_info));
            } else {
                menu.getItem(3).setTitle(getString(R.string.show_locator_info));
            }
            // Unlike onCreateOptionsMenu, this also disables item 3 while a test runs and enables
            // it again once the test is over.
            if (LocatorScreenFragment.isTestStarted) {
                menu.getItem(3).setEnabled(false);
                menu.getItem(4).setTitle(getString(R.string.stop_locator_test));
            } else {
                menu.getItem(3).setEnabled(true);
                menu.getItem(4)
                        .setTitle(getString(R.string.start_locator_test));
            }
        } else {
            menu.findItem(R.id.showLocatorInfo).setVisible(false);
            menu.findItem(R.id.start_locator_test).setVisible(false);
            menu.findItem(R.id.report).setVisible(true);
            menu.findItem(R.id.rawcalibrationdata).setVisible(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The action bar home/up action should open or close the drawer.
        // ActionBarDrawerToggle will take care of this.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;

        }
        // Handle action buttons
        switch (item.getItemId()) {
            // Reload re-fetches the map of whichever screen is showing.
            case R.id.reload:
                if (mVisibleFragment instanceof CalibrationScreenFragment) {
                    RWAnalytics.onClick(MapActivity.this, "Calibration Screen",
                            "Calibration Reloaded", "Reload", null);
                    mCalibratorFragment.loadMap();
                } else {
                    RWAnalytics.onClick(MapActivity.this, "Locator Screen",
                            "Locator Reloaded", "Reload", null);
                    mLocatorFragment.loadMap();
                }
                break;
            case R.id.switch_locator:
                // Switching is refused while calibration is in progress; a calibrator not yet shown
                // (the locator was restored) runs none. A showing popup is dismissed first, and a
                // second tap is needed to actually switch.
                mVisibleFragment.setPopVisibilityFlag(false);
                if ((mCalibratorFragment != null) && (mCalibratorFragment.getFloorPlan() == null
                        || !(mCalibratorFragment.isCalibrationInProgress()))) {
                    if (mVisibleFragment.isPopUpShowing()) {
                        mVisibleFragment.dismissPopUP();
                    } else {
                        // A new locator gets no loadMap call here, while a reused one reloads at
                        // once; both are then given the current floor, venue and radio map.
                        FragmentTransaction fragTransaction = getSupportFragmentManager()
                                .beginTransaction();
                        if (mVisibleFragment instanceof CalibrationScreenFragment) {
                            if (mLocatorFragment == null) {
                                mLocatorFragment = new LocatorScreenFragment();
                                mLocatorFragment.setType(1);
                                RWAnalytics
                                        .onClick(MapActivity.this,
                                                "Calibration Screen",
                                                "Toggle to Locator Screen",
                                                "Toggle", null);
                            } else {

                                RWAnalytics
                                        .onClick(MapActivity.this,
                                                "Calibration Screen",
                                                "Toggle to Locator Screen",
                                                "Toggle", null);
                                mLocatorFragment.loadMap();
                                mVisibleFragment.dismissPopUP();
                            }
                            fragTransaction.replace(R.id.container,
                                    mLocatorFragment);
                            // Updating currentFragment here is what lets a recreation restore the
                            // locator screen.
                            currentFragment = 1;
                            item.setIcon(R.drawable.locator_switch);
                            mVisibleFragment = mLocatorFragment;
                            mLocatorFragment.setFloorPlan(mFloor);
                            mLocatorFragment.setVenue(mVenue);
                            mLocatorFragment.setRadioMap(mRadioMap);

                        } else {
                            if (mVisibleFragment instanceof LocatorScreenFragment) {
                                // Leaving the locator stops tracking, its timers and its requests
                                // first.
                                mLocatorFragment.setStartTrackingflag(false);
                                mLocatorFragment.cancelTimers();
                                mLocatorFragment.resetControlTrackingTimerFlags();
                                mLocatorFragment.cancelRequest();

                                RWAnalytics.onClick(MapActivity.this,
                                        "Locator Screen",
                                        "Toggle to Calibrator Screen", "Toggle",
                                        null);
                                // With a test running, the switch is abandoned after asking to end
                                // the test, and the transaction begun above is never committed.
                                if (LocatorScreenFragment.isTestStarted) {
                                    endTestPressed();
                                    return true;
                                }

                                fragTransaction.replace(R.id.container,
                                        mCalibratorFragment);
                                currentFragment = 0;
                                mCalibratorFragment.setFloorPlan(mFloor);
                                // A calibrator not yet shown (the locator was restored) loads its
                                // map when its view is created.
                                if (mCalibratorFragment.getFloorPlan() != null)
                                    mCalibratorFragment.loadMap();
                                item.setIcon(R.drawable.calibrator_switch);
                            }
                            // mVisibleFragment moves to the calibrator even when the visible
                            // fragment was not the locator.
                            mVisibleFragment = mCalibratorFragment;
                        }
                        fragTransaction.commit();
                    }
                }
                break;
            case R.id.start_locator_test:
                if (mVisibleFragment instanceof LocatorScreenFragment) {
                    // Storage permission is checked first; the item's title, set by the menu
                    // callbacks, then decides the action.
                    MpermissionManager.getInstance().checkPermission(this, new MpermissionManager.PermissionType[]{
                                    MpermissionManager.PermissionType.STORAGE},
                            new MpermissionManager.PermissionCallback() {
                                @Override
                                public void permissionAllowed() {

                                    if (item.getTitle()
                                            .toString()
                                            .equalsIgnoreCase(
                                                    getString(R.string.start_locator_test))) {

                                        RWAnalytics.onClick(MapActivity.this,
                                                "Locator test",
                                                "Locator test Clicked",
                                                "Locator test", null);
                                        // The drawer is locked closed for the whole test;
                                        // onFirstClick unlocks it when the test is ended.
                                        mDrawerLayout
                                                .setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                                        mLocatorFragment.startLocatorTest();
                                    } else {

                                        endTestPressed();
                                    }

                                }

                                // A plain denial leaves the test unstarted with no message.
                                @Override
                                public void permissionDenied() {

                                }

                                @Override
                                public void permissionDeniedWithNeverAskAgain() {

                                    MpermissionManager.getInstance().showSnakBarPermissionAlert("Please enable Storage permission.");


                                }
                            });


                }
                break;
            case R.id.report:
                // The report needs phone-state and storage permission and is refused with a toast
                // while calibration is in progress.
                if (!(mCalibratorFragment.isCalibrationInProgress())) {
                    RWAnalytics.onClick(MapActivity.this, "Map Screen",
                            "Clicked Generate Report", "Generate Report", null);
                    MpermissionManager.getInstance().checkPermission(this, new MpermissionManager.PermissionType[]{MpermissionManager.PermissionType.PHONE_STATE, MpermissionManager.PermissionType.STORAGE},
                            new MpermissionManager.PermissionCallback() {
                                @Override
                                public void permissionAllowed() {

                                    showReport();
                                }

                                @Override
                                public void permissionDenied() {

                                }

                                @Override
                                public void permissionDeniedWithNeverAskAgain() {
                                    MpermissionManager.getInstance().showSnakBarPermissionAlert("Please enable Phone and storage permissions.");


                                }
                            });
                } else {
                    LBSUtil.displayToast(this, "Fetching data...");
                }
                // This runs whatever the permission outcome.
                if (mVisibleFragment instanceof LocatorScreenFragment) {
                    mLocatorFragment.cancelRequest();
                }
                break;

            case R.id.help:
                RWAnalytics.onClick(MapActivity.this, "help", "help clicked",
                        "help", null);
                Intent helpIntent = new Intent(this, HelpActivity.class);
                startActivity(helpIntent);
                break;

            case R.id.showLocatorInfo:
                if (mVisibleFragment instanceof LocatorScreenFragment) {
                    RWAnalytics.onClick(MapActivity.this, "Locator info",
                            "Locator info clicked", "Locator info", null);
                    mLocatorFragment.displayLocatorInfo();
                }
                break;

            // Raw calibration data opens the venue's calibration file, only from the calibration
            // screen.
            case R.id.rawcalibrationdata:

                if (mVisibleFragment instanceof CalibrationScreenFragment) {
                    openymlLink();
                }
                break;

            default:
                break;
        }
        // Every item, including unknown ids, counts as handled.
        return true;
    }

    /**
     * Dialogs are suppressed when the launching intent has "test" set to true.
     */
    private void showalertDialog(String message) {
        if (getIntent() == null
                || !getIntent().getBooleanExtra("test", false)) {
            showDialog(YES_NO_DIALOG, "SPOT", message);
        }
    }

    /**
     * Stops the calibrator's callbacks and packs its counts (points on band 1 and band 2, points
     * on both, totals and the calibration points) with venue, floor and radio map names. The WiFi
     * receiver is unregistered before launch with request code 1, and onActivityResult registers
     * it again for that code.
     */
    private void showReport() {
        mCalibratorFragment.stopCallback();
        Intent intent = new Intent(MapActivity.this,
                CalibrationReportActivity.class);
        intent.putExtra("venue_name", mVenue.name);
        intent.putExtra("points_calibrated",
                mCalibratorFragment.getPointsCalibrated());

         intent.putExtra("lowband", mCalibratorFragment.getPointsCalibratedOnBand(1));
         intent.putExtra("highband", mCalibratorFragment.getPointsCalibratedOnBand(2));
         intent.putExtra("bothband", mCalibratorFragment.getBothPointsCalibratedOnBand());
         intent.putExtra("totalPoint", mCalibratorFragment.getTotalCalibrationPoints());

        intent.putExtra("total_points",
                mCalibratorFragment.getNoOfCalibrationPoints());
        intent.putExtra("total_floors", mFloorList.size());
        intent.putParcelableArrayListExtra("calibration_points", mCalibratorFragment.mCalibrationPoints);
        intent.putExtra("floor_name", mFloor.display_name);
        intent.putExtra("RadioMap", mRadioMap.name);
        intent.putExtra("venue_id", mVenue.venue_id);
        intent.putExtra("venue_size", mVenueListSize);
        intent.putExtra("RadioMap_size", mRadioListSize);
        unRegisterWiFiBroadcast();
        startActivityForResult(intent, 1);
    }

    @Override
    public void onDestroy() {
        // Both fragments' floor-plan loads are cancelled, and mIsCancel stops late image
        // callbacks from updating views of a destroyed activity.
        mCalibratorFragment.cancelMapLoading();
        if (mLocatorFragment != null)
            mLocatorFragment.cancelMapLoading();
        mIsCancel = true;

        // Empties the saved_images folder under this package's directory on external storage:
        // files are deleted directly and sub-folders through deleteDirectory, then the folder
        // itself is removed.
        String sd = Environment.getExternalStorageDirectory().toString();

        String destinationFolder = sd + "/Android/data/"
                + this.getApplicationContext().getPackageName()
                + "/saved_images";
        File dir = new File(destinationFolder);

        if (dir.exists()) {
            File[] listOfFiles = dir.listFiles();
            if (listOfFiles != null && listOfFiles.length > 0) {
                for (int i = 0; i < listOfFiles.length; i++) {
                    if (listOfFiles[i].isDirectory()) {
                        deleteDirectory(listOfFiles[i]);
                    } else {
                        listOfFiles[i].delete();
                    }

                }
            }
        }

        // When the folder never existed this delete just returns false, which is ignored.
        dir.delete();

        super.onDestroy();
    }

    /**
     * Depth-first delete: children go before their parent, since File.delete removes only empty
     * directories. Example: for a/b/c.png, the call on a recurses into b, deletes c.png, then b,
     * then a. A file argument that isn't a directory is left untouched.
     */
    public void deleteDirectory(File file) {

        if (file.isDirectory()) {
            String filesToDelete[] = file.list();
            if (filesToDelete != null && filesToDelete.length > 0) {
                for (int ii = 0; ii < filesToDelete.length; ii++) {
                    File childDir = new File(file, filesToDelete[ii]);

                    if (childDir.isDirectory()) {
                        deleteDirectory(childDir);
                        childDir.delete();

                    } else {
                        childDir.delete();
                    }

                }
            }
            file.delete();
        }

    }

    /**
     * Shows the application error to the user
     *
     * @param errorMsg  the error message
     * @param errorCode the error code
     */
    public void showError(final String errorMsg, final String errorCode) {
        // As with other dialogs here, errors are not shown when the intent's "test" extra is true.
        if (getIntent() == null
                || !getIntent().getBooleanExtra("test", false)) {
            showDialog(ERROR_DIALOG, errorCode, errorMsg);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // The passed title is ignored; the action bar always shows the map view title.
        getActionBar().setTitle(getString(R.string.map_view));
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarding lets the toggle refresh its icon after a rotation or similar change.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Sets the venue name in the Roboto regular font, and starts the thumbnail download only when
     * the venue has a thumbnail URL.
     */
    private void fillVenueDetails(final Venue venue) {
        TextView locationName = (TextView) findViewById(R.id.venueName);
        locationName.setText(venue.name);
        locationName.setTypeface(LBSUtil
                .getRobotoRegularFont(getApplicationContext()));

        ImageView venueMpa = (ImageView) findViewById(R.id.venue_map);

        if (venue.exterior_thumbnail_url != null) {

            getImageBitmap(venue, venueMpa);
        }
    }

    /**
     * The thumbnail request needs the API key; without one the user is logged out instead.
     * Failures are only logged, and the request is recorded so cancelRequest can stop it.
     */
    private void getImageBitmap(Venue venue, final ImageView venueMpa) {
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(ControllerError error) {
                log.error("getImageBitmap:: " + error.getMessage());
            }
        };

        Response.Listener<android.graphics.Bitmap> successListener = new Response.Listener<android.graphics.Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                if ((response != null) && !mIsCancel) {
                    venueMpa.setImageBitmap(response);
                }
            }
        };

        if (LBSApplication.getInstance().getApiKey() != null) {
            ImageRequest request = new ImageRequest(0,
                    venue.exterior_thumbnail_url, LBSApplication.getInstance()
                    .getApiKey(), successListener, errorListener,
                    venueMpa.getContext());
            LBSController.getController().excuteRequest(request);
            mRequestList.add(request);
        } else {
            appLogout();
        }
    }

    /**
     * The URL joins the server info and venue id; for example server "S" and id "42" give
     * "S/venues/42". The loading indicator is hidden whether the request succeeds or fails.
     */
    private void getVenueDetails(Venue venue) {
        String url = String.format("%s/venues/%s",
                LBSApplication.mServerInfo, venue.venue_id);
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(ControllerError error) {
                findViewById(R.id.loading).setVisibility(View.GONE);
                log.error("getVenueDetails::  " + error.getMessage());
            }
        };

        Response.Listener<Venue> successListener = new Response.Listener<Venue>() {
            @Override
            public void onResponse(Venue venue) {
                findViewById(R.id.loading).setVisibility(View.GONE);
                // The server's venue replaces the shown name and may start another thumbnail
                // download.
                fillVenueDetails(venue);
            }
        };

        if (LBSApplication.getInstance().getApiKey() != null) {
            VenueRequest request = new VenueRequest(0, url,
                    LBSApplication.getInstance().getApiKey(),
                    successListener, errorListener, getApplicationContext());
            LBSController.getController().excuteRequest(request);
            mRequestList.add(request);
        } else {
            appLogout();
        }
    }

    @Override
    protected void onPause() {
        // All pending requests are dropped on every pause; nothing in onResume sends them again.
        cancelRequest();
        super.onPause();
    }

    @Override
    public void onChangeWiFiConnection(boolean isWiFiConnected) {
        // Losing WiFi on the calibration screen cancels calibration and sets reloadMap, while on
        // the locator it shows a spinner with the connectivity message. Reconnecting removes the
        // spinner either way.
        if (!isWiFiConnected) {
            if (currentFragment == 0) {
                reloadMap = true;
                mCalibratorFragment.cancelCalibration();
            } else {
                mLocatorFragment
                        .showSpinner(getString(R.string.connectivity_msg));
            }
        } else {
            removeSpinner();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("current_fragment", currentFragment);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode,
                                 final Intent data) {
        // Request code 1 is the report screen, whose launch unregistered the WiFi receiver.
        if (requestCode == 1) {
            registerWiFiBroadcast();
        }
        // The result then goes on to whichever screen is visible.
        if (mVisibleFragment instanceof CalibrationScreenFragment) {
            mCalibratorFragment.onActivityResult(requestCode, resultCode, data);
        } else if (mVisibleFragment instanceof LocatorScreenFragment) {
            mLocatorFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Uses the collecting-data message when test data is being gathered and the plain one
     * otherwise; with no test running it shows nothing.
     */
    public void endTestPressed() {
        if (LocatorScreenFragment.isTestStarted) {
            if (LocatorScreenFragment.isColectingTestData) {
                this.showEndTestDialog("End test",
                        getString(R.string.end_test_stop_msg_while_collecting));
            } else {

                this.showEndTestDialog("End test", getString(R.string.end_test_stop_msg));
            }
        }

    }

    private void showEndTestDialog(String title, String message) {
        // Button labels are stored in static BaseActivity fields before the two-button dialog is
        // shown; its first button calls onFirstClick.
        BaseActivity.firstBtnText = "Ok";
        BaseActivity.secondBtnText = "Cancel";
        showDialog(TWO_BTN_DIALOG, title, message);

    }

    @Override
    public void onFirstClick() {
        super.onFirstClick();
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        if (mLocatorFragment != null) {
            mLocatorFragment.endTest();
        }

    }

    /**
     * The server base comes from the "server" preference: empty or "us" in any case maps to the US
     * host, "singapore" and "europe" to their own hosts, and any other value to the "CustomServer"
     * preference.
     */
    private void openymlLink() {

        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(this);

        String serverInfo = "";
        String server = pref.getString("server", "").toString();
        if(server != null && !(server.equalsIgnoreCase("us")) && server.length() !=0){
            if(server.equalsIgnoreCase("singapore")){
                serverInfo = "https://sg-sys.lbs-server.example";
            }else if(server.equalsIgnoreCase("europe")){
                serverInfo = "https://eu-sys.lbs-server.example";
            }else{
                serverInfo = pref.getString("CustomServer", "").toString();
            }
        } else{
            serverInfo = "https://us-sys.lbs-server.example";
        }

        // The radio map name is URL-encoded, so "Main Hall" becomes "Main%20Hall".
        yml_link = serverInfo + "/venues/"+mVenue.venue_id+"/radio_maps/"+Uri.encode(mRadioMap.name)+"/files/venue_calibration.yml";

        if(yml_link!=null) {

            // When the link starts with upper-case HTTPS, as a custom server value may give, every
            // HTTPS in it is replaced by lower-case https.
            if(yml_link.startsWith("HTTPS")){
                if(yml_link.startsWith("HTTPS"))
                yml_link =  yml_link.replace("HTTPS","https");
            else if(yml_link.startsWith("HTTP"))
                yml_link =  yml_link.replace("HTTP","http");
            }
        }
        // The file opens in whatever app handles the link; with none installed the error is only
        // printed.
        Intent intent = new Intent(Intent.ACTION_VIEW
                   , Uri.parse(yml_link));

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passing results on lets the manager run the callback given to checkPermission.
        MpermissionManager.getInstance().onRequestPermissionResultCallback(requestCode,permissions,grantResults);
    }
}
