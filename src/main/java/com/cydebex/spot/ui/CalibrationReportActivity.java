/*
 * Hosts the calibration report fragment under a report title. On back it tells the caller to
 * re-register its WiFi receiver. openymlLink hands a report URL to whatever app can view it, after
 * lowercasing an upper-case scheme.
 */
package com.cydebex.spot.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.cydebex.spot.R;

/************Showing Calibration report fragment************/
public class CalibrationReportActivity extends BaseActivity {

	/** The Constant CALIBRATION_REPORT_FRAGMENT_TAG. */
	public static final String CALIBRATION_REPORT_FRAGMENT_TAG = "CalibrationReportActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calibration_report);

		/** The calibration report fragment. */
		CalibrationReportFragment calibrationReportFragment = new CalibrationReportFragment();
		// replace, not add, so a fragment restored after recreation is swapped for a fresh one
		// instead of stacked. The tag lets it be found later with findFragmentByTag.
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		fragmentTransaction.replace(R.id.container, calibrationReportFragment,
				CALIBRATION_REPORT_FRAGMENT_TAG);
		fragmentTransaction.commit();
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.calibrate_report);
	}

	/**
	 * On back pressed.
	 */
	@Override
	public void onBackPressed() {
		// When the caller launched this screen with request code 1, BaseActivity.onActivityResult
		// re-registers its WiFi receiver on seeing this extra.
		setResult(Activity.RESULT_OK,
				new Intent().putExtra("register_wifi", true));
		finish();
	}

	/**
	 * Open yml link with browser.
	 * 
	 * @param ymlLink
	 *            to open
	 */
	public void openymlLink(String ymlLink) {
		// A null link does nothing.
		if (ymlLink != null) {
			Uri strUrlCalibrationReport = Uri.parse(ymlLink.replace("HTTPS",
					"https").replace("HTTP", "http"));

			Intent browserIntent = new Intent(Intent.ACTION_VIEW,
					strUrlCalibrationReport);
			// If no installed app can handle the URI, the stack trace is printed and nothing
			// opens.
			try {
				startActivity(browserIntent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}

		}
	}

}
