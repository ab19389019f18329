/*
 * Collects a snapshot of device and app facts when it is constructed. These are the app version
 * from the package manager, the radio and build values, the battery level, the locale country, the
 * secure Android ID and the kernel version. It also records two times kept in shared preferences,
 * the current date, the Wi-Fi RSSI and the telephony software version. The constructor calls
 * loadData once, so the fields describe the moment of construction and are never refreshed.
 */
package com.cydebex.spot.beans;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;

import java.util.Date;

public class AppInfo {

	public String app_version;
	public String software_version;
	public String baseband_version;
	public int battery_use;
	public String country_code;
	public String device_model_number;
	public String device_uid;
	public String kernel_version;
	public String last_report_time;
	public String app_crash_time;
	public String oem_version;
	public int os_version;
	public String report_date;
	public int signal_strength;
	/**
	 * Kept so loadData and the two helpers can reach system services, resources and preferences.
	 */
	private Context mContext;

	public AppInfo(Context mContext) {
		this.mContext = mContext;
		loadData();
	}

	private void loadData() {
		PackageManager pm = mContext.getPackageManager();
		PackageInfo info = null;
		try {
			info = pm.getPackageInfo(mContext.getPackageName(), 0);
			app_version = info.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		baseband_version = android.os.Build.getRadioVersion();

		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Registering a null receiver returns the last sticky battery broadcast without
		// subscribing, so nothing needs unregistering; battery_use keeps the raw EXTRA_LEVEL
		// value, or -1 if it is absent, and is not scaled by EXTRA_SCALE.
		Intent batteryStatus = mContext.registerReceiver(null, ifilter);
		battery_use = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

		country_code = mContext.getResources().getConfiguration().locale
				.getCountry();
		device_model_number = android.os.Build.MODEL;
		device_uid = Secure.getString(mContext.getContentResolver(),
				Secure.ANDROID_ID);
		kernel_version = System.getProperty("os.version");

		SharedPreferences preferences = mContext.getSharedPreferences(
				"LBS_Calibartion_App", Context.MODE_PRIVATE);
		// Missing keys give empty strings rather than null for both stored times.
		last_report_time = preferences.getString("Report_Time", "");
		app_crash_time = preferences.getString("App_Crash_Time", "");
		oem_version = android.os.Build.VERSION.RELEASE;
		os_version = Build.VERSION.SDK_INT;

		report_date = new Date().toString();
		signal_strength = getSignalStrength();
		software_version = getSWVersion();

	}

	private int getSignalStrength() {
		WifiManager wifiManager = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		// The RSSI of the current Wi-Fi connection, in dBm.
		return wifiManager.getConnectionInfo().getRssi();
	}

	private String getSWVersion() {
		TelephonyManager manager = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		return manager.getDeviceSoftwareVersion();
	}
}
