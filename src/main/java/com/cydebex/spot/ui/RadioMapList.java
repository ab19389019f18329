/*
 * Shows the radio maps of one venue, passed in the launching intent, and opens the map screen for
 * the one the user taps. onCreate either fetches the list from the server through getRadioMap or
 * restores it from saved state. A tap calls getRadioMapDetails, whose response hands the first
 * floor to launchMap. All requests in flight are kept in mRequestList so that back, reload and
 * destroy can cancel them. mIsCancel makes late callbacks do nothing, and mIsPause with
 * mPendingIntent holds a map launch back until the activity is resumed.
 */
package com.cydebex.spot.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cydebex.spot.LBSApplication;
import com.cydebex.spot.R;
import com.cydebex.spot.analytics.RWAnalytics;
import com.cydebex.spot.controller.ControllerError;
import com.cydebex.spot.controller.LBSController;
import com.cydebex.spot.http.WiFiChangeListener;
import com.cydebex.spot.request.RadioMapListRequest;
import com.cydebex.spot.request.RadioMapRequest;
import com.cydebex.spot.request.Request;
import com.cydebex.spot.response.Floor;
import com.cydebex.spot.response.RadioMap;
import com.cydebex.spot.response.Response;
import com.cydebex.spot.response.Venue;
import com.cydebex.spot.ui.adapter.RadioMapAdapter;
import com.cydebex.spot.utils.LBSUtil;

import java.util.ArrayList;
import java.util.Vector;

import org.apache.log4j.Logger;

public class RadioMapList extends BaseActivity implements WiFiChangeListener {

	private final Logger log = Logger.getLogger(RadioMapList.class);

	private ListView mListView;
	/**
	 * Every request started here is added to this list and only removed by cancelRequest; it is a
	 * Vector, so its methods are synchronized.
	 */
	private Vector<Request<?>> mRequestList;
	/**
	 * Set by back, the first dialog button and onDestroy, and cleared again on each item tap and
	 * each list load; while true, the listeners ignore responses and errors.
	 */
	private boolean mIsCancel;
	private Venue mVenue;
	private boolean mIsPause = false;
	/**
	 * A map launch that came in while paused; onResume starts it and then clears it.
	 */
	private Intent mPendingIntent;
	private int mVenueListSize;
	private ArrayList<RadioMap> mRadioMapList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_radio_map);

		mRequestList = new Vector<Request<?>>();
		mIsPause = false;

		((TextView) findViewById(R.id.selectRadioMapListTV))
				.setTypeface(LBSUtil.getRobotoRegularFont(getApplicationContext()));

		mListView = (ListView) findViewById(R.id.radipMapFloorListView);
		final RadioMapAdapter adapter = new RadioMapAdapter(this);
		mListView.setAdapter(adapter);
		mVenue = (Venue) getIntent().getExtras().getParcelable("venue");
		mVenueListSize = getIntent().getIntExtra("venue_size", 0);
		// A fresh start, or a recreation before the list had arrived, loads from the network;
		// otherwise the saved list is shown at once and no request is sent.
		if (savedInstanceState == null
				|| savedInstanceState.getParcelableArrayList("radiomap_list") == null) {
			getRadioMap(mVenue);
		} else {
			mRadioMapList = savedInstanceState
					.getParcelableArrayList("radiomap_list");
			findViewById(R.id.progressBar1).setVisibility(View.GONE);
			adapter.setRadioMapList(mRadioMapList);
		}

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mIsCancel = false;
				// The list stays disabled so a second tap cannot start another details request;
				// the details error path, an empty floor list or onResume with the progress bar
				// hidden enables it again.
				mListView.setEnabled(false);

				RadioMap radioMap = adapter.getItem(position);
				if (radioMap != null && mVenue != null) {
					RWAnalytics.onClick(RadioMapList.this,
							"Radio Maps Screen",
							"Radio Map Clicked",
							"Radio Map", null);
					getRadioMapDetails(mVenue, radioMap);
				}
			}
		});

	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.radio_map);
	}

	private void cancelRequest() {
		// Cancel to make sure all request is done.
		if (mRequestList != null) {
			// Each request is cancelled both on itself and in the controller, and then the list is
			// emptied so it never holds finished requests.
			for (Request<?> r : mRequestList) {
				r.cancel();
				LBSController.getController().cancelRequest(r);
			}
			mRequestList.clear();
		}
	}

	@Override
	public void onBackPressed() {
		View loadingProgress = findViewById(R.id.progressBar1);
		// A visible progress bar with a list already loaded means a details request is running, so
		// back only stops that request and stays on this screen; otherwise the screen closes and
		// asks the caller to register WiFi again.
		if ((loadingProgress.getVisibility() == View.VISIBLE)
				&& mRadioMapList != null) {
			mIsCancel = true;
			mListView.setEnabled(true);
			loadingProgress.setVisibility(View.INVISIBLE);
			cancelRequest();
		} else {
			mIsCancel = true;
			setResult(
					RESULT_OK,
					new Intent().putExtra("register_wifi",
							true));
			finish();
		}
	}

	@Override
	protected void onPause() {
		log.debug("Radio Map :: " + isFinishing());
		// mIsPause is set only when the activity is not finishing, so launchMap can defer its
		// intent until the activity comes back.
		if (!isFinishing() && (getApplication() instanceof LBSApplication)) {
			((LBSApplication) getApplication()).setAppActiveFlag(false);
			mIsPause = true;
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (getApplication() instanceof LBSApplication) {
			((LBSApplication) getApplication()).setAppActiveFlag(true);
		}
		View loadingProgress = findViewById(R.id.progressBar1);
		if (loadingProgress.getVisibility() != View.VISIBLE) {
			mListView.setEnabled(true);
		}
		// Starts a map launch that arrived during the pause; in every case the pending intent and
		// the pause flag are reset afterwards.
		if (mIsPause && mPendingIntent != null) {
			startActivityForResult(mPendingIntent, 1);
		}
		mPendingIntent = null;
		mIsPause = false;
	}

	@Override
	protected void onDestroy() {
		mIsCancel = true;
		cancelRequest();
		mRadioMapList = null;
		super.onDestroy();
	}

	private void getRadioMap(final Venue venue) {
		View loadingProgress = findViewById(R.id.progressBar1);
		loadingProgress.setVisibility(View.VISIBLE);
		// Runs for the first load and for every reload: older requests are cancelled and the
		// adapter and list are emptied before the new request is sent.
		mListView.setEnabled(true);
		// Cancel to make sure all request is done.
		cancelRequest();
		mIsCancel = false;
		final RadioMapAdapter adapter = (RadioMapAdapter) mListView.getAdapter();

		if (mRadioMapList != null) {
			mRadioMapList.clear();
		}
		mRadioMapList = null;
		adapter.setRadioMapList(null);
		adapter.notifyDataSetChanged();
		String url = null;
		// The URL is built only when the venue and its id are present; otherwise it stays null.
		if (venue != null && venue.venue_id != null) {
			url = String.format("%s/venues/%s/radio_maps",
					LBSApplication.mServerInfo, venue.venue_id);
		}

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(ControllerError error) {
				log.debug("RadioMapList--------getRadioMapDetails"
						+ error.getMessage());
				if (!mIsCancel) {
					mListView.setEnabled(true);
					// A 401 status ends the session through appLogout instead of showing an error
					// dialog.
					if (error.statusCode == 401) {
						appLogout();
					} else {
						View loadingProgress = findViewById(R.id.progressBar1);
						loadingProgress.setVisibility(View.INVISIBLE);
						// An error with a message is reported as a server error, and one without a
						// message as a network error.
						if (error.getMessage() != null) {
							showError(error.getMessage(),
									getString(R.string.server_error));
						} else {
							showError(getString(R.string.internet_error),
									getString(R.string.nw_error_title));
						}
					}
				}
			}
		};

		Response.Listener<ArrayList<RadioMap>> responseListener = new Response.Listener<ArrayList<RadioMap>>() {
			@SuppressWarnings("synthetic-access")
			@Override
			public void onResponse(ArrayList<RadioMap> response) {
				// The result is stored even when cancelled, so onBackPressed and launchMap see a
				// list afterwards.
				mRadioMapList = response;
				// An empty result, or one that arrives after a cancel, shows the error dialog with
				// Back and Reload labels instead of filling the list.
				if (!mIsCancel && response.size() != 0) {
					adapter.setRadioMapList(response);
					adapter.notifyDataSetChanged();
					View loadingProgress = findViewById(R.id.progressBar1);
					loadingProgress.setVisibility(View.INVISIBLE);
				} else {
					firstBtnText = "Back";
					secondBtnText = "Reload";
					RadioMapList.this.showDialog(TWO_BTN_DIALOG,
							getString(R.string.error),
							getString(R.string.unable_tofetch_radiomaps));
					findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);
				}
			}
		};
		// Without an API key no request is sent and the user is logged out.
		if (LBSApplication.getInstance().getApiKey() != null) {
			Request<ArrayList<RadioMap>> request = new RadioMapListRequest(
					0, url, LBSApplication.getInstance().getApiKey(),
					responseListener, errorListener, getApplicationContext());
			request.setCacheEnabled(false);
			LBSController.getController().excuteRequest(request);
			mRequestList.add(request);
		} else {
			appLogout();
		}

	}

	private void getRadioMapDetails(final Venue venue, RadioMap radioMap) {
		View loadingProgress = findViewById(R.id.progressBar1);
		loadingProgress.setVisibility(View.VISIBLE);
		// The radio map name is encoded as one path segment.
		final String url = String.format("%s/venues/%s/radio_maps/%s",
				LBSApplication.mServerInfo, venue.venue_id, Uri.encode(radioMap.name));

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(ControllerError error) {
				log.debug("RadioMapList--------getRadioMapDetails"
						+ error.getMessage());
				if (!mIsCancel) {
					mListView.setEnabled(true);
					if (error.statusCode == 401) {
						appLogout();
					} else {
						View loadingProgress = findViewById(R.id.progressBar1);
						loadingProgress.setVisibility(View.INVISIBLE);
						if (error.getMessage() != null) {
							showError(error.getMessage(), getString(R.string.server_error));
						} else {
							showError(getString(R.string.internet_error),
									getString(R.string.nw_error_title));
						}
					}
				}

			}
		};

		Response.Listener<RadioMap> responseListener = new Response.Listener<RadioMap>() {
			@Override
			public void onResponse(RadioMap response) {
				if (!mIsCancel) {
					// Only the first floor of the radio map is opened; a map with no floors shows
					// a data error and enables the list again.
					if (!response.floors.isEmpty()) {
						Floor floor = response.floors.get(0);
						launchMap(venue, response, floor);
						View loadingProgress = findViewById(R.id.progressBar1);
						loadingProgress.setVisibility(View.INVISIBLE);
					} else {
						View loadingProgress = findViewById(R.id.progressBar1);
						loadingProgress.setVisibility(View.INVISIBLE);
						mListView.setEnabled(true);
						showError(getString(R.string.problem_inloading_map),
								getString(R.string.data_error_title));
					}
				}
			}
		};
		if (LBSApplication.getInstance().getApiKey() != null) {
			Request<RadioMap> request = new RadioMapRequest(0, url,
					LBSApplication.getInstance().getApiKey(), responseListener,
					errorListener, getApplicationContext());
			request.setCacheEnabled(false);
			LBSController.getController().excuteRequest(request);
			mRequestList.add(request);
		} else {
			appLogout();
		}

	}

	private void launchMap(Venue venue, RadioMap radioMap, Floor floor) {
		mPendingIntent = new Intent(RadioMapList.this, MapActivity.class);
		mPendingIntent.putExtra("venue", venue);
		mPendingIntent.putExtra("RadioMap", radioMap);
		mPendingIntent.putExtra("Floor", floor);
		mPendingIntent.putExtra("venue_size", mVenueListSize);
		// RadioMap_size is added only when the list is non-empty, so the receiver must handle it
		// missing.
		if (mRadioMapList != null && !mRadioMapList.isEmpty()) {
			mPendingIntent.putExtra("RadioMap_size",
					mRadioMapList.size());
		}
		// When paused, the intent stays in mPendingIntent and onResume starts it with the same
		// request code 1.
		if (!mIsPause) {
			startActivityForResult(mPendingIntent, 1);
			mPendingIntent = null;
		}
		// WiFi broadcasts are unregistered when a map opens, unless a cancel came first; leaving
		// through back returns register_wifi so the caller can register them again.
		if (!mIsCancel) {
			unRegisterWiFiBroadcast();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main_actions, menu);
		// The shared menu layout is reused with logout and exit hidden, so only reload and help
		// remain.
		menu.findItem(R.id.logout).setVisible(false);
		menu.findItem(R.id.exit).setVisible(false);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.reload: {
			RWAnalytics.onClick(this,
					"Radio Maps Screen",
					"Radio Maps Reloaded",
					"Reload", null);
			getRadioMap(mVenue);
			break;
		}
		case R.id.help: {
			RWAnalytics.onClick(this, "help",
					"help clicked",
					"help", null);
			startActivity(new Intent(this, HelpActivity.class));
			break;
		}
		default:
			break;
		}
		// Returns true for every item, including ids not handled here.
		return true;
	}

	private void showError(String message, String title) {
		// A launching intent with the test extra set to true suppresses every error dialog.
		if (getIntent() == null
				|| !getIntent().getBooleanExtra("test",
						false)) {
			RadioMapList.this.showDialog(ERROR_DIALOG, title, message);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The list is saved so that onCreate can show it again without a network call; it may be
		// null if no response has arrived.
		outState.putParcelableArrayList("radiomap_list",
				mRadioMapList);
	}

	@Override
	protected void onRestart() {
		// Dialogs left open are removed before the activity becomes visible again.
		removeAllDialog();
		super.onRestart();
	}

	@Override
	public void onFirstClick() {
		// Same two branches as onBackPressed: stop a running details request, or close with the
		// register_wifi result.
		super.onFirstClick();

		View loadingProgress = findViewById(R.id.progressBar1);
		if ((loadingProgress.getVisibility() == View.VISIBLE)
				&& mRadioMapList != null) {
			mIsCancel = true;
			mListView.setEnabled(true);
			loadingProgress.setVisibility(View.INVISIBLE);
			cancelRequest();
		} else {
			mIsCancel = true;
			setResult(
					RESULT_OK,
					new Intent().putExtra("register_wifi",
							true));
			finish();
		}
	}

	@Override
	public void onSecondClick() {
		super.onSecondClick();
		// Loads the whole radio map list again.
		getRadioMap(mVenue);
	}

}
