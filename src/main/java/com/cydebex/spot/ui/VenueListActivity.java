/*
 * Lists the venues fetched from the server and opens a radio-map screen for the one the user taps.
 * getVenueList downloads and sorts the list, and getVenueDetails then fills in details for rows
 * whose locality is still null. Detail requests start from onResume, after each list load and
 * whenever scrolling stops. Every request is kept in mRequestList so cancelRequest can drop it,
 * and mIsCancel makes late responses and a pending launch do nothing. Dialogs from BaseActivity
 * handle logout, exit and reload, and onSecondClick uses isLogoutProcess to tell a logout prompt
 * from an empty-list prompt.
 */
package com.cydebex.spot.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cydebex.spot.LBSApplication;
import com.cydebex.spot.R;
import com.cydebex.spot.analytics.RWAnalytics;
import com.cydebex.spot.controller.ControllerError;
import com.cydebex.spot.controller.LBSController;
import com.cydebex.spot.http.ConnectionManager;
import com.cydebex.spot.request.Request;
import com.cydebex.spot.request.VenueListRequest;
import com.cydebex.spot.request.VenueRequest;
import com.cydebex.spot.response.Response;
import com.cydebex.spot.response.Venue;
import com.cydebex.spot.ui.adapter.VenueAdapter;
import com.cydebex.spot.utils.LBSUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * This activity shows the list of available Venues
 */
public class VenueListActivity extends BaseActivity {

    private final Logger log = Logger.getLogger(VenueListActivity.class);

    private ListView mListView;

    private Venue mVenue;
    /**
     * Static scratch index, set from indexOf when a detail response arrives and put back to -1
     * straight after the replacement.
     */
    public static int currentUpdated = -1;

    private ArrayList<Venue> mVenueList;
    /**
     * When true, detail responses are ignored and launchRadioMap does not start the next screen;
     * onBackPressed and onDestroy set it, while onResume, an item click and each list load clear
     * it.
     */
    private boolean mIsCancel;
    /**
     * Updated on every onScroll so the idle handler knows which rows to load details for.
     */
    private int mFirstVisibleItem;
    private int mVisibleItemCount;
    /**
     * Holds list and detail requests so cancelRequest can cancel them; it is set to null in
     * onDestroy, and cancelRequest checks for that.
     */
    private Vector<Request<?>> mRequestList;
    /**
     * When true, detail responses update the list data but do not refresh the adapter.
     */
    private boolean isHelpShown= false;
    /**
     * Tells onSecondClick whether the dialog just shown was the logout prompt (just dismiss) or
     * the empty-list prompt (reload).
     */
    Boolean isLogoutProcess = false;

    /**
     * Fetches the venue list on a fresh start, or after a recreation before the list had arrived.
     * Otherwise it restores the list saved in onSaveInstanceState and skips the network call.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mIsCancel = false;
        mRequestList = new Vector<Request<?>>();

        setContentView(R.layout.activity_venue_list);


        TextView selectVenueListTV = (TextView) findViewById(R.id.selectVenueListTV);
        selectVenueListTV.setTypeface(LBSUtil.getRobotoRegularFont(getApplicationContext()));
        // Sets the stored MAC-alert visibility flag to false each time this screen is created.
        resetMacDialogStatus();

        mListView = (ListView) findViewById(R.id.venueListView);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // Loads details only when scrolling stops and a list exists, so no detail requests
                // are sent during a fling.
                if (mVenueList != null && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // The bound is inclusive, so one row past the visible block is also checked.
                    // getItem may return null, which the null check below skips.
                    for (int i = mFirstVisibleItem; i <= mFirstVisibleItem + mVisibleItemCount; i++) {
                        Venue venue = ((VenueAdapter)mListView.getAdapter()).getItem(i);
                        if (LBSUtil.isWiFINetworkAvailable(getApplicationContext()) && venue != null) {
                            if (venue.locality == null) {
                                getVenueDetails(venue);
                            }
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                mFirstVisibleItem = firstVisibleItem;
                mVisibleItemCount = visibleItemCount;
            }
        });


        // On the first launch the help screen opens once, then the flag is written synchronously
        // with commit so it does not open again.
        SharedPreferences getPrefs = getSharedPreferences("LBS_First_App", Context.MODE_PRIVATE);
        Boolean firstRun = getPrefs.getBoolean("firstrun", true);
        if (firstRun) {
            Intent intent = new Intent(this, HelpActivity.class);
            startActivity(intent);
            getPrefs.edit().putBoolean("firstrun", false).commit();
        }

        final VenueAdapter adapter = new VenueAdapter(this);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {

                // Cancels pending requests first, then clears mIsCancel so launchRadioMap still
                // starts. Disabling the list blocks a second tap until onResume or an error turns
                // it back on.
                cancelRequest();
                mIsCancel = false;
                mListView.setEnabled(false);
                mVenue = adapter.getItem(position);
                if (VenueListActivity.this != null)
                {
                    RWAnalytics.onClick(VenueListActivity.this,"Venues Screen","Venue Clicked",null,null);
                }
                launchRadioMap(mVenue);
            }
        });

        // A restored list hides the spinner at once because no request is pending.
        if (savedInstanceState == null || savedInstanceState.getParcelableArrayList("venue_list") == null) {
            getVenueList();
        } else {
            mVenueList  = savedInstanceState.getParcelableArrayList("venue_list");
            findViewById(R.id.progressBar1).setVisibility(View.GONE);
            adapter.setVenueList(mVenueList);
        }

    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.venue);
    }


    @Override
    protected void onPause() {
        // The active flag is cleared only when pausing without finishing; launchRadioMap reads it
        // to decide whether to move the task to the back.
        if (!isFinishing()){
            ((LBSApplication) getApplication()).setAppActiveFlag(false);
        }
        super.onPause();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu
        getMenuInflater().inflate(R.menu.activity_main_actions, menu);
        menu.add(Menu.NONE, R.id.create_venue, Menu.NONE, R.string.create_venue);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle actions depending on the selected item
        switch (item.getItemId()) {
            // Resets isHelpShown before opening help, so detail responses refresh the adapter
            // again.
            case R.id.help:
                isHelpShown = false;
                RWAnalytics.onClick(this,"help","help clicked","help",null);
                Intent intent = new Intent(this, HelpActivity.class);
                startActivity(intent);
                break;
            case R.id.exit:
                showExitAppMsg(getString(R.string.exit_app_msg));
                RWAnalytics.onClick(VenueListActivity.this,"Venues Screen","Exit from Venues","Exit Application",null);
                break;

            case R.id.reload:
                RWAnalytics.onClick(this,"Venues Screen","Venues Reloaded","Reload",null);

                getVenueList();
                break;

            // The floor plan of a new venue is picked from the device's images.
            case R.id.create_venue:
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 2);
                break;

            // Queued connections are dropped before logging out so no queued call runs after
            // logout.
            case R.id.logout:
                RWAnalytics.onClick(VenueListActivity.this,"Venues Screen","Logout from Venues","Logout",null);

                ConnectionManager.getInstance().emptyQueue();
                appLogout();
                break;
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2 && resultCode == RESULT_OK && data != null) {
            startActivity(new Intent(this, CalibratorActivity.class)
                    .putExtra("imageUri", data.getData()));
        }
    }

    @Override
    public void onBackPressed() {
        final View progressBar = findViewById(R.id.progressBar1);
        // While a load is shown over an existing list, Back only cancels it: its requests are
        // cancelled, late detail responses are ignored and the list works again. Otherwise it asks
        // to log out, with Yes/No buttons and isLogoutProcess set so "No" only dismisses.
        if (progressBar.getVisibility() == View.VISIBLE && mVenueList != null) {
            mIsCancel = true;
            cancelRequest();
            mListView.setEnabled(true);
            progressBar.setVisibility(View.INVISIBLE);
        } else {
            isLogoutProcess = true;
            firstBtnText = "Yes";
            secondBtnText = "No";
            showDialog(TWO_BTN_DIALOG, getString(R.string.yes_no_dialog_logout_title), getString(R.string.logout_app_msg));
        }
    }

    /**
     * Error and exit dialogs are not shown when the launching intent has the boolean extra "test"
     * set to true.
     */
    private void showError(final String msg, final String title) {
        if (getIntent() == null || !getIntent().getBooleanExtra("test", false)) {
            showDialog(ERROR_DIALOG, title, msg);
        }
    }

    private void showExitAppMsg(String msg) {
        if (getIntent() == null || !getIntent().getBooleanExtra("test", false)) {
            showDialog(YES_NO_DIALOG, getString(R.string.yes_no_dialog_title), msg);
        }
    }

    @Override
    protected void onDestroy() {

        // mIsCancel is set before cancelling so any callback still arriving is ignored. Only the
        // stored copy of the API key is then blanked; requests use the key held in memory.
        mIsCancel = true;
        cancelRequest();
        mRequestList = null;
        LBSApplication.getInstance().clearApiKey();
        super.onDestroy();

    }

    /**
     * Cancel all pending requests
     */
    private void cancelRequest() {
        // Each request is cancelled both on itself and through LBSController, then the list is
        // cleared and the connection queue emptied. If the list changes while being walked, the
        // exception is swallowed and emptyQueue is skipped for that call.
        try {
            if (mRequestList != null) {
                for (Request request : mRequestList) {
                    request.cancel();
                    LBSController.getController().cancelRequest(request);
                }
                mRequestList.clear();
            }
            ConnectionManager.getInstance().emptyQueue();
        } catch (ConcurrentModificationException e) {
        }
    }

    @Override
    protected void onResume() {
        // Turns the list back on after returning from the radio-map screen and requests any
        // missing venue details.
        mIsCancel = false;
        mListView.setEnabled(true);

        ((LBSApplication) getApplication()).setAppActiveFlag(true);
        reloadVennueDetail();
        super.onResume();

    }

    private void resetMacDialogStatus() {
        SharedPreferences appPrefs = getSharedPreferences("macAlertPrefFile", Context.MODE_PRIVATE);
        appPrefs.edit().putBoolean("alertVisibilityKey", false).commit();
    }

    private void launchRadioMap(final Venue venue) {
        final Intent intent = new Intent(this, RadioMapList.class);
        intent.putExtra("venue", venue);
        // The venue count is added only when a list has loaded.
        if (mVenueList != null && !mVenueList.isEmpty()) {
            intent.putExtra("venue_size", mVenueList.size());
        }
        // If mIsCancel is set, the Wi-Fi receiver stays registered and the next screen is not
        // opened.
        if (!mIsCancel) {
            unRegisterWiFiBroadcast();
            startActivityForResult(intent,1);
        }

        // If the app went inactive while this ran, the whole task moves to the back instead of
        // staying in front.
        if (getApplication() instanceof LBSApplication &&
                !((LBSApplication) getApplication()).getAppActiveFlag()) {
            moveTaskToBack(true);
        }
    }

    /**
     * fetch the venue list detail
     */
    private void getVenueList() {

        // Drops older requests and empties the shown list before asking again, so the reload and
        // the first load start from the same state.
        cancelRequest();
        mIsCancel = false;
        ListView listView = (ListView) findViewById(R.id.venueListView);
        final VenueAdapter adapter = (VenueAdapter) listView.getAdapter();
        if (mVenueList != null) {
            mVenueList.clear();
            adapter.setVenueList(mVenueList);
        }

        findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);

        final Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(ControllerError error) {
                log.debug("VenueListActivity Status Code--- "+error.statusCode);
                log.debug("VenueListActivity Status Code--- "+error.getCause());
                mListView.setEnabled(true);
                // A 401 logs out. Any other error hides the spinner and shows the server message,
                // or a generic network error when there is none.
                if (error.statusCode == 401) {
                    appLogout();
                } else {
                    findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);
                    if (error.getMessage() != null) {
                        showError(error.getMessage(), getString(R.string.server_error));
                    } else {
                        showError(getString(R.string.internet_error), getString(R.string.nw_error_title));
                    }
                }


            }
        };

        final Response.Listener<ArrayList<Venue>> listener = new Response.Listener<ArrayList<Venue>>() {
            @Override
            public void onResponse(ArrayList<Venue> list) {
                findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);
                if (list != null) {
                    // An empty list offers Logout or Reload under dialog id TWO_BTN_DIALOG.
                    // onFirstClick always logs out, and onSecondClick reloads because
                    // isLogoutProcess is false here.
                    if (list.isEmpty()) {
                        firstBtnText = "Logout";
                        secondBtnText = "Reload";
                        showDialog(TWO_BTN_DIALOG, getString(R.string.error), getString(R.string.unable_tofetch_venue));

                    } else {
                        try {
                            // Sorts by name ignoring case; null entries and null names sort
                            // first.
                            Collections.sort(list, new Comparator<Venue>() {
                                @Override
                                public int compare(Venue lhs, Venue rhs) {
                                    String l = lhs == null ? null : lhs.name;
                                    String r = rhs == null ? null : rhs.name;
                                    if (l != null && r != null) {

                                        return l.compareToIgnoreCase(r);
                                    } else {
                                        return (l == null ? 0 : 1) - (r == null ? 0 : 1);
                                    }

                                }
                            });
                        } catch (NullPointerException e) {
                            log.error("exception :: "+ e);
                        }
                        // The fetched list becomes the shared list that detail responses update in
                        // place, and the visible rows' details are then requested.
                        mVenueList = list;
                        adapter.setVenueList(mVenueList);
                        reloadVennueDetail();
                    }
                }
            }
        };

        String url = String.format("%s/venues", LBSApplication.mServerInfo);
        log.error("url :: "+ url);
        // Without an API key no request is sent and the user is logged out. Caching is turned off
        // so every reload asks the server.
        if (LBSApplication.getInstance().getApiKey() != null) {
            final Request<ArrayList<Venue>> request = new VenueListRequest(0, url,
                    LBSApplication.getInstance().getApiKey(), listener, errorListener, getApplicationContext());
            request.setCacheEnabled(false);
            LBSController.getController().excuteRequest(request);
            mRequestList.add(request);

        } else {
            appLogout();
        }
    }

    private void reloadVennueDetail() {
        // Walks the seven positions from the first visible one. Rows whose locality is already set
        // are skipped.
        for (int i = mListView.getFirstVisiblePosition(); i <= mListView.getFirstVisiblePosition() + 6; i++) {
            VenueAdapter adapter = (VenueAdapter)mListView.getAdapter();
            if (adapter != null) {
                Venue venue = adapter.getItem(i);
                if (LBSUtil.isWiFINetworkAvailable(getApplicationContext()) && venue != null) {
                    if (venue.locality == null) {
                        getVenueDetails(venue);
                    }
                }
            }
        }
    }

    /**
     * Fetch the details of a venue, such as its locality
     */
    private void getVenueDetails(final Venue venue) {
        // Requests one venue by venue_id. The error path re-enables the list but leaves the
        // spinner as it is, unlike the list request.
        String url = String.format("%s/venues/%s", LBSApplication.mServerInfo, venue.venue_id);
        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(ControllerError error) {
                log.debug("VenueListActivity------ getVenueDetails "+ error.getMessage());
                mListView.setEnabled(true);
                if (error.statusCode == 401) {
                    appLogout();
                } else {
                    if (error.getMessage() != null) {
                        showError(error.getMessage(), getString(R.string.server_error));
                    } else {
                        showError(getString(R.string.internet_error), getString(R.string.nw_error_title));
                    }
                }
            }
        };

        final Response.Listener<Venue> listener = new Response.Listener<Venue>() {
            @Override
            public void onResponse(Venue response) {

                // Ignored after a cancel, so a late response cannot overwrite the list or hide the
                // spinner.
                if (!mIsCancel) {

                    // The spinner is hidden only when the response is for the last venue in the
                    // list, which treats that as the end of loading.
                    final Venue lastVenue = mVenueList.get(mVenueList.size() - 1);
                    if (lastVenue.venue_id.equalsIgnoreCase(response.venue_id)) {
                        mListView.setEnabled(true);
                        findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);

                    }

                    // Finds the requested venue in the current list and replaces it with the
                    // detailed one. If the list was replaced in the meantime, indexOf gives -1 and
                    // the response is dropped.
                    currentUpdated = mVenueList.indexOf(venue);
                    if (currentUpdated != -1) {
                        mVenueList.set(currentUpdated, response);
                        currentUpdated = -1;


                        if(!isHelpShown)
                        ((VenueAdapter)((ListView)findViewById(R.id.venueListView)).getAdapter()).notifyDataSetChanged();
                    }
                }
            }
        };

        if (LBSApplication.getInstance().getApiKey() != null) {
            final Request<Venue> request = new VenueRequest(0, url,
                    LBSApplication.getInstance().getApiKey(), listener, errorListener, getApplicationContext());
            LBSController.getController().excuteRequest(request);
            mRequestList.add(request);
        } else {
            appLogout();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the current list, which may be null, so onCreate can restore it without a network
        // call.
        outState.putParcelableArrayList("venue_list", mVenueList);
    }

    /**
     * Handles the first button of the shared dialog id, which in the shown dialogs is always a
     * logout ("Yes" or "Logout"): it empties the queue and logs out.
     */
    @Override
    public void onFirstClick() {
        super.onFirstClick();

        ConnectionManager.getInstance().emptyQueue();
        isLogoutProcess = false;
        appLogout();
    }

    /**
     * For the logout prompt, the second button ("No") only resets the flag. For the empty-list
     * prompt it is "Reload" and fetches the list again.
     */
    @Override
    public void onSecondClick() {
        super.onSecondClick();
        if (isLogoutProcess) {
            isLogoutProcess = false;
        } else {
            isLogoutProcess = false;
            getVenueList();
        }
    }
}
