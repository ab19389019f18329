/*
 * Gives the app's activities a shared base: an action bar title from getActivityTitle, analytics
 * calls on start and stop, and a WiFi receiver that lives from onCreate to onDestroy. WiFi changes
 * arrive in onChangeWiFiConnection, which raises or removes a progress spinner. Every dialog goes
 * through showDialog as a fragment tagged with its id's decimal string, and the click callbacks
 * find and remove it by that tag. Finishing is chained through results: an isFinish extra returned
 * for request code 1 makes the caller finish as well, so the stack unwinds one screen at a time.
 */
package com.cydebex.spot.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.cydebex.spot.R;
import com.cydebex.spot.analytics.RWAnalytics;
import com.cydebex.spot.http.ConnectionManager;
import com.cydebex.spot.http.WiFiChangeListener;
import com.cydebex.spot.http.WifiChangeReceiver;
import com.cydebex.spot.ui.components.CustomDialog;
import com.cydebex.spot.utils.LBSUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * @file BaseActivity.java 
 * Contains the BaseActivity class, the common base of the app's
 * activities.
 */
public class BaseActivity extends FragmentActivity implements
		DialogEventListener, WiFiChangeListener {

	private final Logger log = Logger.getLogger(VenueListActivity.class);

	protected WifiChangeReceiver mBroadcastReceiver;
	/**
	 * These ids select the dialog type in showDialog, and their string forms are the fragment tags
	 * that every lookup in this class uses.
	 */
	public static final int PROGRESS_DIALOG = 1627777881;
	public static final int ERROR_DIALOG = 1627777882;
	public static final int YES_NO_DIALOG = 1627777883;
	public static final int TWO_BTN_DIALOG = 1627777884;
	private Timer mTimer;
	/**
	 * Static and shared by all activities: set both before calling showDialog(TWO_BTN_DIALOG,
	 * ...), which reads them at that moment.
	 */
	public static String firstBtnText = "";
	public static String secondBtnText = "";

	/**
	 * Each activity reports its start and stop to RWAnalytics through these hooks, so subclasses
	 * that override them must call super.
	 */
	protected void onStart() {
		super.onStart();
		RWAnalytics.onStart(this);
	}

	protected void onStop() {
		super.onStop();
		RWAnalytics.onStop(this);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and released in onDestroy, so the receiver stays active for the
		// activity's whole life, not only while it is visible.
		registerWiFiBroadcast();

		/*
		 * show the action bar at custom view, visible title only
		 */
		ActionBar actionBar = getActionBar();
		// getActionBar can return null, for example under a theme without an action bar. In that
		// case no title is shown.
		if (actionBar != null) {
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			LayoutInflater inflater = LayoutInflater.from(this);
			View customView = inflater.inflate(R.layout.custom_action_bar,
					null);
			actionBar.setCustomView(customView);
			actionBar.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.action_bar_bg));
			TextView title = (TextView) customView.findViewById(R.id.title);
			title.setTypeface(LBSUtil.getRobotoRegularFont(getApplicationContext()));
			// Subclasses supply the title by overriding getActivityTitle.
			title.setText(getActivityTitle());
		}
	}

	/**
	 * This method used to launch login screen again.
	 */
	public void appLogout() {
		Intent intent = new Intent(this, LoginActivity.class);
		// CLEAR_TOP finishes any activities above an existing LoginActivity in the task instead of
		// stacking a second one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		// A caller that started this screen with request code 1 sees isFinish and finishes too.
		setResult(Activity.RESULT_OK,
				new Intent().putExtra("isFinish", true));
		finish();
	}

	protected String getActivityTitle() {
		return "";
	}

	protected void onDestroy() {
		unRegisterWiFiBroadcast();
		super.onDestroy();
	}

	@Override
	public void onOkClick() {
		// Removes only the error dialog. commitAllowingStateLoss lets the removal go through even
		// after the activity state has been saved.
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag(
				String.valueOf(ERROR_DIALOG));
		if (prev != null) {
			transaction.remove(prev);
			transaction.commitAllowingStateLoss();
		}
	}

	@Override
	public void onYesClick() {
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag(
				String.valueOf(YES_NO_DIALOG));
		if (prev != null) {
			transaction.remove(prev);
			transaction.commitAllowingStateLoss();
		}
		// Once the dialog is gone, confirming also returns isFinish, empties the ConnectionManager
		// queue and finishes, so a caller that used request code 1 closes as well.
		setResult(Activity.RESULT_OK,
				new Intent().putExtra("isFinish", true));
		ConnectionManager.getInstance().emptyQueue();
		finish();
	}

	@Override
	public void onNoClick() {
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag(
				String.valueOf(YES_NO_DIALOG));
		if (prev != null) {
			transaction.remove(prev);
			transaction.commitAllowingStateLoss();

		}
	}

	/**
	 * The method shows all the dialog implemented in our app. All the dialogs
	 * we show in our app are shown through this dialog fragment.
	 * 
	 * @param id
	 *            the id corresponding to a special type of dialog
	 * @param title
	 *            the title to show in the dialog
	 * @param message
	 *            the message to show in dialog
	 */
	protected void showDialog(int id, String title, String message) {
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();

		// While the progress spinner is showing, every showDialog call is dropped, including
		// further spinner requests. Call removeSpinner before showing any other dialog.
		if (getSupportFragmentManager().findFragmentByTag(
				String.valueOf(PROGRESS_DIALOG)) != null) {
			return;
		}

		Bundle bundle = new Bundle();
		if (title != null) {
			bundle.putString("dialog_title", title);
		}
		if (message != null) {
			bundle.putString("dialog_message", message);
		}
		CustomDialog dialog = null;
		// PROGRESS_DIALOG is the only type created without this activity as its listener. Only
		// TWO_BTN_DIALOG reads the static button texts.
		switch (id) {
		case PROGRESS_DIALOG:
			dialog = CustomDialog.getDialog(id, title,
					message);
			break;
		case ERROR_DIALOG:
			dialog = CustomDialog.getDialog(id,
					title, message);
			dialog.setListener(this);
			break;
		case YES_NO_DIALOG:
			dialog = CustomDialog.getDialog(id,
					title, message);
			dialog.setListener(this);
			break;
		case TWO_BTN_DIALOG:
			dialog = CustomDialog.getDialog(id, title,
					message, firstBtnText, secondBtnText);
			dialog.setListener(this);
			break;
		default:
			break;
		}
		// An error, yes/no or progress dialog first clears any error or yes/no dialog, and is
		// skipped if a fragment with its own tag still exists, so each one shows at most once.
		if (dialog != null && id != TWO_BTN_DIALOG) {
			removeAllDialog();
			Fragment prev = getSupportFragmentManager().findFragmentByTag(
					String.valueOf(id));
			if (prev == null) {
				transaction.add(dialog, String.valueOf(id)).commitAllowingStateLoss();
				getSupportFragmentManager().executePendingTransactions();
			}
		} else {
			// A two-button dialog is added without these checks, alongside any dialogs already on
			// screen.
			transaction.add(dialog, String.valueOf(id)).commitAllowingStateLoss();
			getFragmentManager().executePendingTransactions();
		}
	}

	/**
	 * If no spinner fragment is found, this only clears the timer.
	 */
	protected void removeSpinner() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag(
				String.valueOf(PROGRESS_DIALOG));
		if (prev != null) {
			transaction.remove(prev);
			transaction.commitAllowingStateLoss();
			// Applying the removal at once means a showDialog call right after this no longer
			// finds the spinner tag and is not dropped.
			getSupportFragmentManager().executePendingTransactions();
		}
	}

	/**
	 * Removes the error and yes/no dialogs, but leaves the spinner and any two-button dialog in
	 * place.
	 */
	protected void removeAllDialog() {
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag(
				String.valueOf(ERROR_DIALOG));
		if (prev != null) {
			transaction.remove(prev);
			transaction.commitAllowingStateLoss();
			getSupportFragmentManager().executePendingTransactions();
		}

		prev = getSupportFragmentManager().findFragmentByTag(
				String.valueOf(YES_NO_DIALOG));
		if (prev != null) {
			transaction.remove(prev);
			transaction.commitAllowingStateLoss();
			getSupportFragmentManager().executePendingTransactions();
		}
	}

	private void startTimmer() {
		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimer = new Timer();
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				if (mTimer != null) {
					mTimer.cancel();
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

					}
				});
			}
		};
		mTimer.schedule(timerTask, 30 * 1000);
	}

	private void launchLoginScreen() {
		setResult(Activity.RESULT_OK,
				new Intent().putExtra("isFinish", true));
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}

	/**
	 * This callback is called when WiFi is changed.
	 */
	@Override
	public void onChangeWiFiConnection(boolean isConnected) {
		// Example: a disconnect while CalibrationScreenFragment.isSwitchingNetwork is false shows
		// the spinner. A disconnect during a network switch, or any connected event, removes the
		// spinner instead.
		if (!isConnected && !CalibrationScreenFragment.isSwitchingNetwork) {
			showDialog(PROGRESS_DIALOG, null, null);
		} else {
			removeSpinner();
		}
	}

	protected void unRegisterWiFiBroadcast() {
		if (mBroadcastReceiver != null) {
			// The listener is cleared first, so the receiver keeps no reference to this activity
			// after it is unregistered.
			mBroadcastReceiver.registerListener(null);
			unregisterReceiver(mBroadcastReceiver);
			mBroadcastReceiver = null;
		}
	}

	protected void registerWiFiBroadcast() {
		// Dropping any earlier receiver first keeps one registration per activity, even when this
		// is called again from onActivityResult.
		unRegisterWiFiBroadcast();
		mBroadcastReceiver = new WifiChangeReceiver();
		mBroadcastReceiver.registerListener(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		registerReceiver(mBroadcastReceiver, intentFilter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1 is handled. isFinish passes the finish up one more level;
		// isListClick finishes this screen and asks its own caller to re-register WiFi;
		// register_wifi alone re-registers WiFi here. The flags are checked in that order, and the
		// first true one wins.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			if (null != data) {
				boolean is_finish = data.getBooleanExtra("isFinish",
						false);
				boolean is_list_click = data.getBooleanExtra(
						"isListClick", false);
				boolean register_wifi = data.getBooleanExtra(
						"register_wifi", false);
				if (is_finish) {
					setResult(RESULT_OK,
							new Intent().putExtra("isFinish", true));
					finish();
				} else if (is_list_click) {
					setResult(RESULT_OK,
							new Intent().putExtra("register_wifi",
									true));
					finish();
				} else if (register_wifi) {
					// registerWiFiBroadcast drops a receiver still registered from onCreate before
					// it registers the new one.
					registerWiFiBroadcast();
				}
			}
		}
	}

	/**
	 * Both buttons of the two-button dialog only dismiss it here.
	 */
	@Override
	public void onFirstClick() {
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag(
				String.valueOf(TWO_BTN_DIALOG));
		if (prev != null) {
			transaction.remove(prev);
			transaction.commitAllowingStateLoss();
		}
	}

	@Override
	public void onSecondClick() {
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag(
				String.valueOf(TWO_BTN_DIALOG));
		if (prev != null) {
			transaction.remove(prev);
			transaction.commitAllowingStateLoss();
		}
	}

}
