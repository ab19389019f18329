/*
 * Lets the user choose, for one venue and floor, a 2.4 GHz and a 5 GHz network from a single Wi-Fi
 * scan, and stores each SSID and password in the private "Cali" preferences. onCreate starts the
 * scan through wifiScan, restores the on/off switch and wires the switch and Done button. The scan
 * receiver later fills both spinners, restores saved choices and enables Done. Every stored key is
 * the venue and floor extras plus a suffix, so reads and writes must build keys the same way. The
 * receiver unregisters after its first broadcast, so only one scan's results are ever listed.
 */
package com.cydebex.spot.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import com.cydebex.spot.R;
import com.cydebex.spot.analytics.RWAnalytics;
import com.cydebex.spot.ui.adapter.CustomSpinnerAdapter;
import com.cydebex.spot.utils.LBSUtil;

import java.util.ArrayList;
import java.util.List;

public class CalibrationSettingsActivity extends BaseActivity {

	private WifiManager wifi;
	/**
	 * Filled by the scan receiver: resultsb1 holds 5 GHz results (shown in lp_Band1) and resultsb2
	 * holds 2.4 GHz results (shown in lp_Band2).
	 */
	private List<ScanResult> resultsb1;
	private List<ScanResult> resultsb2;
	private Spinner lp_Band1;
	private Spinner lp_Band2;
	private Button btn_Done;
	private String venue_id = "";
	private String floor_id = "";
	/**
	 * ssid2 and ssid5 stay empty until the first spinner callback for their band. That emptiness
	 * is what tells the callback to restore the saved password instead of clearing it.
	 */
	private String ssid2 = "";
	private String pass2 = "";
	private String ssid5 = "";
	private String pass5 = "";
	private EditText et_2ghzPass;
	private EditText et_5ghzPass;
	private Switch settings_on_off;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calibration_settings);
		wifiScan();
		lp_Band1 = (Spinner) findViewById(R.id.ssid5ghz);
		lp_Band2 = (Spinner) findViewById(R.id.ssid2ghz);
		btn_Done = (Button) findViewById(R.id.btn_done);
		et_2ghzPass = (EditText) findViewById(R.id.pass2ghz);
		et_5ghzPass = (EditText) findViewById(R.id.pass5ghz);
		// Done stays disabled until the scan receiver has filled the spinners, so nothing can be
		// saved before a network list exists.
		btn_Done.setEnabled(false);
		settings_on_off = (Switch) findViewById(R.id.on_Off_switch);
		et_2ghzPass.setText("");
		et_5ghzPass.setText("");
		venue_id = getIntent().getStringExtra("venue");
		floor_id = getIntent().getStringExtra("floor");
		// With venue "v1" and floor "f2" this reads key "v1_f2isSettingsEnable". A missing key
		// comes back as "" from getStringFromPref.
		String switch_status = getStringFromPref(venue_id + "_" + floor_id
				+ "isSettingsEnable");
		if (switch_status != null && switch_status.length() > 0) {
			if (Boolean.parseBoolean(switch_status)) {
				et_2ghzPass.setEnabled(true);
				et_5ghzPass.setEnabled(true);
				lp_Band1.setEnabled(true);
				lp_Band2.setEnabled(true);
				settings_on_off.setChecked(true);
			} else {
				settings_on_off.setChecked(false);
				et_2ghzPass.setEnabled(false);
				et_5ghzPass.setEnabled(false);
				lp_Band1.setEnabled(false);
				lp_Band2.setEnabled(false);
			}
		} else {
			// With no saved state the switch starts checked, and the fields keep whatever enabled
			// state the layout gives them.
			settings_on_off.setChecked(true);
		}

		settings_on_off
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (!isChecked) {
							et_2ghzPass.setEnabled(false);
							et_5ghzPass.setEnabled(false);
							lp_Band1.setEnabled(false);
							lp_Band2.setEnabled(false);
						} else {
							et_2ghzPass.setEnabled(true);
							et_5ghzPass.setEnabled(true);
							lp_Band1.setEnabled(true);
							lp_Band2.setEnabled(true);
						}
						// Stored as the string "true" or "false", which onCreate reads back with
						// Boolean.parseBoolean.
						saveToPrefs(venue_id + "_" + floor_id
								+ "isSettingsEnable", "" + isChecked);
					}
				});

		btn_Done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RWAnalytics.onClick(CalibrationSettingsActivity.this, "Calibration Settings",
						"Calibration Settings Done Clicked", "Calibration Settings", null);
				// Passwords are read from the fields at click time, while ssid2 and ssid5 were
				// already set by the spinner callbacks. If no callback has run, empty SSIDs are
				// saved.
				pass2 = et_2ghzPass.getText().toString();
				pass5 = et_5ghzPass.getText().toString();
				// For venue "v1" and floor "f2" the keys are "v1_f2_2.4", "v1_f2" + "2.4pass",
				// "v1_f2_5" and "v1_f2" + "5pass". The receiver and spinner callbacks read these
				// same strings.
				saveToPrefs(venue_id + "_" + floor_id + "_2.4", ssid2);
				saveToPrefs(venue_id + "_" + floor_id + "2.4pass", pass2);
				saveToPrefs(venue_id + "_" + floor_id + "_5", ssid5);
				saveToPrefs(venue_id + "_" + floor_id + "5pass", pass5);
				finish();
			}
		});
	}

	void wifiScan() {
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				List<ScanResult> allScanResult = wifi.getScanResults();
				resultsb1 = new ArrayList<ScanResult>();
				resultsb2 = new ArrayList<ScanResult>();
				for (int i = 0; i < allScanResult.size(); i++) {
					// Sorts results by frequency in MHz: 2412–2484 covers the 2.4 GHz channels and
					// 5170–5825 the 5 GHz channels. Anything else, and any blank SSID, is dropped.
					if (allScanResult.get(i).frequency >= 2412
							&& allScanResult.get(i).frequency <= 2484
							&& !allScanResult.get(i).SSID.trim()
									.equalsIgnoreCase("")
							&& allScanResult.get(i).SSID != null) {
						resultsb2.add(allScanResult.get(i));
					} else if (allScanResult.get(i).frequency >= 5170
							&& allScanResult.get(i).frequency <= 5825
							&& !allScanResult.get(i).SSID.trim()
									.equalsIgnoreCase("")
							&& allScanResult.get(i).SSID != null) {
						resultsb1.add(allScanResult.get(i));
					}
				}

				// Each SSID list is kept parallel to its auth-type list, and both start with
				// "None". A spinner position therefore indexes both lists, and position 0 means no
				// network.
				final ArrayList<String> SSIDsBand1 = new ArrayList<String>();
				final ArrayList<String> SSIDsBand2 = new ArrayList<String>();
				final ArrayList<String> authType2_4GHz = new ArrayList<String>();
				final ArrayList<String> authType5GHz = new ArrayList<String>();
				authType2_4GHz.add("None");
				authType5GHz.add("None");
				SSIDsBand1.add("None");
				SSIDsBand2.add("None");
				// Duplicates are skipped by trimmed SSID, so when several access points share a
				// name, the first one's security type is the one shown.
				for (int i = 0; i < resultsb1.size(); i++) {
					if (resultsb1.get(i).SSID.trim().length() > 0
							&& !SSIDsBand1
									.contains(resultsb1.get(i).SSID.trim())) {
						SSIDsBand1.add(resultsb1.get(i).SSID.trim());
						authType5GHz.add(wifiSecurityKey(resultsb1.get(i).capabilities.trim()));

					}
				}
				for (int i = 0; i < resultsb2.size(); i++) {
					if (resultsb2.get(i).SSID.trim().length() > 0
							&& !SSIDsBand2
									.contains(resultsb2.get(i).SSID.trim())) {
						SSIDsBand2.add(resultsb2.get(i).SSID.trim());
						authType2_4GHz.add(wifiSecurityKey(resultsb2.get(i).capabilities.trim()));
					}
				}
				lp_Band1.setAdapter(new CustomSpinnerAdapter(
						CalibrationSettingsActivity.this,
						R.layout.spinner_text_layout, SSIDsBand1,authType5GHz));
				lp_Band2.setAdapter(new CustomSpinnerAdapter(
						CalibrationSettingsActivity.this,
						R.layout.spinner_text_layout, SSIDsBand2,authType2_4GHz));

				String ssid2GHz = getStringFromPref(venue_id + "_" + floor_id
						+ "_2.4");
				String ssid5GHz = getStringFromPref(venue_id + "_" + floor_id
						+ "_5");
				// A saved SSID is reselected only if it appears in this scan. Otherwise the
				// spinner stays on position 0, "None".
				if (SSIDsBand2.contains(ssid2GHz))
					lp_Band2.setSelection(SSIDsBand2.indexOf(ssid2GHz));
				if (SSIDsBand1.contains(ssid5GHz))
					lp_Band1.setSelection(SSIDsBand1.indexOf(ssid5GHz));
				btn_Done.setEnabled(true);
				lp_Band1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							final int position, long arg3) {
						hideKeyboard();
						// The password field is disabled when the chosen entry's auth type is
						// "None", or while the switch has the settings off. "None" covers both the
						// placeholder row and open networks mapped from "[ESS]".
						if(authType5GHz.get(position).equals("None") || !settings_on_off.isChecked())
							et_5ghzPass.setEnabled(false);
						else
							et_5ghzPass.setEnabled(true);
						// On the first callback the saved password is restored into the field.
						// Every later change of network clears it, since the old password would
						// belong to another SSID. After the first call, ssid5 is never empty,
						// because even position 0 stores "None".
						if (ssid5.equalsIgnoreCase("")) {
							et_5ghzPass.setText(getStringFromPref(venue_id
									+ "_" + floor_id + "5pass"));
							ssid5 = SSIDsBand1.get(position);
						} else {
							ssid5 = SSIDsBand1.get(position);
							et_5ghzPass.setText("");
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});

				lp_Band2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							final int position, long arg3) {
						hideKeyboard();
						if(authType2_4GHz.get(position).equals("None") || !settings_on_off.isChecked())
							et_2ghzPass.setEnabled(false);
						else
							et_2ghzPass.setEnabled(true);
						if (ssid2.equalsIgnoreCase("")) {
							et_2ghzPass.setText(getStringFromPref(venue_id
									+ "_" + floor_id + "2.4pass"));
							ssid2 = SSIDsBand2.get(position);
						} else {
							ssid2 = SSIDsBand2.get(position);
							et_2ghzPass.setText("");
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {

					}
				});
				// Unregistering goes through the handler, so the receiver is removed after this
				// broadcast has been handled and later scan broadcasts are never processed.
				unregister.sendMessage(new Message());
			}
		};
		wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// The scan is requested before Wi-Fi is switched on if needed, and the receiver is
		// registered last. Results reach the spinners only if SCAN_RESULTS_AVAILABLE_ACTION
		// arrives after registration.
		wifi.startScan();
		if (!wifi.isWifiEnabled()) {
			LBSUtil.displayToast(CalibrationSettingsActivity.this,
					"wifi is disabled..making it enabled");
			wifi.setWifiEnabled(true);
		}
		registerReceiver(receiver, new IntentFilter(
				WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
	}

	BroadcastReceiver receiver;

	/**
	 * Runs on the thread that created the activity and removes the single scan receiver when the
	 * receiver posts its message.
	 */
	final Handler unregister = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			unregisterReceiver(receiver);
			receiver = null;
		}
	};

	@Override
	protected void onDestroy() {
		// Leaving before any scan result arrived leaves the receiver registered.
		if (receiver != null) {
			unregister.removeMessages(0);
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

	private void hideKeyboard() {

		// Check if no view has focus:
		View view = this.getCurrentFocus();
		if (view != null) {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(view.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/**
	 * Maps a ScanResult capabilities string to a short label. Example:
	 * "[WPA-PSK-CCMP][WPA2-PSK-CCMP][ESS]" contains "WPA2", and with "WPA2" removed it still
	 * contains "WPA", so it becomes "WPA/WPA2". "[WPA2-EAP-CCMP][ESS]" becomes "802.1x" because
	 * EAP is checked first. Strings that match nothing are returned unchanged.
	 */
	public String wifiSecurityKey(String securityKey) {
		if (securityKey == null)
			return securityKey;
		
		if (securityKey.equals("[ESS]")) {
			securityKey = "None";
		} else if (securityKey.contains("EAP")) {
			securityKey = "802.1x";
		} else if (securityKey.contains("WPA2")) {
			// Removing "WPA2" first is needed because "WPA2" itself contains "WPA". Only a
			// separate WPA entry can then match.
			if (securityKey.replace("WPA2", "").contains("WPA"))
				securityKey = "WPA/WPA2";
			else
				securityKey = "WPA2";
		} else if (securityKey.contains("WPA")) {
			securityKey = "WPA";
		} else if (securityKey.contains("WEP")) {
			securityKey = "WEP";
		}

		return securityKey;
	}


	private void saveToPrefs(String key, String value) {
		SharedPreferences globalVal = this.getSharedPreferences("Cali", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = globalVal.edit();
		editor.putString(key, value);
		// commit writes synchronously, so the values are stored before the Done handler calls
		// finish.
		editor.commit();
	}

	private String getStringFromPref(String key) {
		SharedPreferences globalVal = this.getSharedPreferences("Cali", Context.MODE_PRIVATE);
		// Returns "" for a missing key, which the callers treat as "nothing saved".
		return globalVal.getString(key, "");
	}

	@Override
	public void onChangeWiFiConnection(boolean isConnected) {
		
	}

	@Override
	protected String getActivityTitle() {
		return "Calibration Settings";
	}
}
