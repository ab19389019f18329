/*
 * Shows a calibration summary for one venue and floor, built from the launching activity's intent
 * extras, and lets the user email it with attached files. initLayout fills a list header with the
 * venue and point counts, fills the list with device and app details, and builds the radio map
 * file link. On first start a Worker task empties the LBS cache folder and deletes the logger
 * file. The send button instead runs a Worker that writes calibration_points.json and report.json
 * there, turns them and any logger file into FileProvider content URIs, and passes them to
 * openEmail on the main thread. One lazily made AppInfo feeds the list, the JSON report and the
 * email body.
 */
package com.cydebex.spot.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.cydebex.spot.LBSApplication;
import com.cydebex.spot.R;
import com.cydebex.spot.analytics.RWAnalytics;
import com.cydebex.spot.beans.AppInfo;
import com.cydebex.spot.beans.CalibrationReport;
import com.cydebex.spot.beans.CalibrationReportItem;
import com.cydebex.spot.ui.adapter.CalibrationDetailAdapter;
import com.cydebex.spot.utils.LBSConstants;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class CalibrationReportFragment extends Fragment{
		
	/**
	 * Root view, also used by the Worker's onPostExecute to hide the progress bar after the task
	 * ends.
	 */
	private View mView;
	private Button mEmailButton;
	private Button mExitAppButton;
	/**
	 * Band counts from the intent; both_points_calibrated counts points done on both bands, so it
	 * is subtracted once when the total is formed.
	 */
	private int low_points_calibrated;
	private int high_points_calibrated;
	private int both_points_calibrated;
	private int total_points;
	/**
	 * Derived in initLayout as low plus high minus both, and used in the email body and the JSON
	 * report.
	 */
	private int total_points_calibrated;	
	/**
	 * Created on first use by whichever of the list, report or email code runs first, then shared
	 * by all three.
	 */
	private AppInfo appInfo;
	private String Floor_Name;
	private String user_name;
	/**
	 * Link to the venue_calibration.yml file of the radio map on the chosen regional server, built
	 * in initLayout.
	 */
	private String yml_link;
	private String mVenueName; 
	private String mVenueId;
	private String radio_map; 
	/**
	 * Current task; besides running work, a non-null value tells onStart that the clearing task
	 * has already been started.
	 */
	private Worker mWorker;
	/**
	 * Venue list size passed in the launching intent
	 */
	private int mVenueListSize = 0;
	
	/**
	 * Radio map list size passed in the launching intent
	 */
	private int mRadioListSize = 0;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.calibration_report_fragment, null);
		mEmailButton = (Button)mView.findViewById(R.id.btn_send_report);
		mExitAppButton = (Button)mView.findViewById(R.id.btn_exit_app);
		// The progress bar is shown before the task starts and hidden again in onPostExecute,
		// which then opens the mail chooser.
		mEmailButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(getActivity() != null) {
					RWAnalytics.onClick(getActivity(), "Map Screen", "Send Calibration Report", "Send Debug Report", null);
				}
				mView.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
				updateReportTime();
				// Replacing mWorker keeps onStart from clearing again on return from the chooser,
				// and lets onDestroy cancel this send task.
				mWorker = new Worker(false);
				mWorker.execute((Void)null);
			}
		});

		mExitAppButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Ends the host activity with RESULT_OK and a result intent whose register_wifi
				// extra is true.
				getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("register_wifi", true));
				getActivity().finish();
				
			}
		});
		initLayout();
		return mView;
	}

	private void initLayout(){
		LayoutInflater inflator = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The header is a separate layout placed above the detail rows as the list's header view.
		ViewGroup header = (ViewGroup) inflator.inflate(
				R.layout.calibartion_report_header, null);
		Intent in = getActivity().getIntent();
		if(in != null){
			mVenueName = in.getStringExtra("venue_name");			
			((TextView)header.findViewById(R.id.venue)).setText(mVenueName);
			
			low_points_calibrated = in.getIntExtra("lowband", 0);
			((TextView)header.findViewById(R.id.points_completed)).setText(String.valueOf(low_points_calibrated));
			high_points_calibrated = in.getIntExtra("highband", 0);
			both_points_calibrated = in.getIntExtra("bothband", 0);
			// Counts each point once even when done on both bands, for example low 10, high 8,
			// both 5 gives 10 + 8 - 5 = 13.
			total_points_calibrated = low_points_calibrated + high_points_calibrated - both_points_calibrated;
			total_points = in.getIntExtra("totalPoint", 0);
			((TextView)header.findViewById(R.id.total_points)).setText(String.valueOf(total_points));
			if(in.getExtras() != null){
			Floor_Name = in.getStringExtra("floor_name");
			((TextView)header.findViewById(R.id.floors_left)).setText(Floor_Name);
			}
			
			Application app = getActivity().getApplication();
			if(app instanceof LBSApplication){
				user_name = ((LBSApplication) app)
						.getUserName();
			}
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			String url = "https://us-sys.locsvc.example";
			String region =  "us";
			 // A non-empty server value other than "us" picks the host: singapore or europe map to
			 // their fixed hosts, and any other value uses the CustomServer preference; otherwise
			 // the default US host stays.
			 if(prefs.getString("server", "").toString() !=null && !prefs.getString("server", "").toString().equalsIgnoreCase(region) && prefs.getString("server", "").toString().length() != 0){
				 region =  prefs.getString("server", "").toString();
				if(region.equalsIgnoreCase("singapore")){
						url="https://sg-sys.locsvc.example";
				}else if(region.equalsIgnoreCase("europe")){
			 		url="https://eu-sys.locsvc.example";
				}else{
					url=prefs.getString("CustomServer", "").toString();
				}
			 }
			
			if(in.getExtras() != null){
				radio_map = in.getStringExtra("RadioMap");
				mVenueId  = in.getStringExtra("venue_id");
				}
			// Uri.encode escapes the radio map name for the path, so a name such as "Floor 1"
			// becomes "Floor%201".
			yml_link = url+"/venues/"+mVenueId+"/radio_maps/"+Uri.encode(radio_map)+"/files/venue_calibration.yml";
			ListView mListview  = (ListView)mView.findViewById(R.id.list);
			// The header is added before the adapter, which older ListView versions require for
			// header views to show.
			mListview.addHeaderView(header);
			mListview.setAdapter(new CalibrationDetailAdapter(getCalibrationReportItems(), getActivity()));
			
			// These sizes only go into the JSON report, not the list or email text.
			mVenueListSize = in.getIntExtra("venue_size", 0);
			mRadioListSize = in.getIntExtra("RadioMap_size", 0);
			
			}
		}
	
	private void openEmail(final ArrayList<Uri> uri){

        // ACTION_SEND_MULTIPLE is used so the list of several attachment URIs can be sent in one
        // intent.
        final Intent intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        intent.setType("text/plain");

        // Recipient is the application's support address when the app is an LBSApplication,
        // otherwise a fixed fallback address.
        final String email = getActivity().getApplication() instanceof LBSApplication ? ((LBSApplication) getActivity().getApplication()).getSupportMail() : "ops-support@locsvc.example";
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                "Calibration Report");
        String user = null;
        final Application app = getActivity().getApplication();
		if (app instanceof LBSApplication) {
			user = ((LBSApplication) app).getUserName();
		}
		if(appInfo == null)
			appInfo = new AppInfo(getActivity());
        final StringBuilder text = new StringBuilder();
        text.append("Venue Name: ").append(mVenueName);
        text.append("\nApp Version: ").append(appInfo.app_version);
        text.append("\nBaseband Version: ").append(appInfo.baseband_version);
        text.append("\nDevice Model Number: ").append(appInfo.device_model_number);
        text.append("\nDevice UID: ").append(appInfo.device_uid);
        text.append("\nFloor Name: ").append(Floor_Name);
        text.append("\nKernel Version: ").append(appInfo.kernel_version);
        text.append("\nLast Report Sending Time: ").append(appInfo.last_report_time);
        text.append("\nApplication Crash Date Time: ").append(appInfo.app_crash_time);
        text.append("\nPoints Calibrated: ").append(total_points_calibrated);
        text.append("\nTotal Calibration points: ").append(total_points);
        // Example: 20 total points with 13 calibrated gives 7 non-calibrated.
        text.append("\nPoints Non Calibrated: ").append((total_points - total_points_calibrated));
        text.append("\nReport Date Time: ").append(appInfo.report_date);
        text.append("\nSoftware Version: ").append(appInfo.software_version);
        text.append("\nUser Name: ").append(user);
        text.append("\nYML link: ").append(yml_link);
        text.append("\n");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, text.toString());
		// Holds the report and calibration file URIs, plus the logger file when it existed.
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uri);
		// Shows a chooser so the user picks the mail app; the request code is 1.
		startActivityForResult(Intent.createChooser(intent, "Choose application"), 1);
	}
	  private ArrayList<Uri> getUriList(File f){
		ArrayList<Uri> uriList = new ArrayList<Uri>();
		String[] list = f.list();
		if(list != null && list.length != 0){
			for(int i = 0 ; i< list.length ;i++){
				uriList.add(Uri.parse(list[i]));
			}
		}
		return uriList;
	}
	private void createCalibartionPointsFile(File f, Activity activity)
	{
		// Points come from the host activity's intent; if the extra is absent, Gson writes the
		// literal "null".
		ArrayList<Parcelable> points = activity.getIntent().getParcelableArrayListExtra("calibration_points");
		Gson gson = new Gson();
		String json = gson.toJson(points);
		// The writer is closed by try-with-resources; an IOException is only printed, and the send
		// still goes ahead with whatever file state results.
		try (FileWriter writer = new FileWriter(f)) {
			writer.write(json);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	private void createReportFile(File f){
		Gson gson = new Gson();
		String json = gson.toJson(getReport());
		try (FileWriter writer = new FileWriter(f)) {
			writer.write(json);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	private void updateReportTime() {
		// Saves the send time as Date.toString text under Report_Time in the app-private
		// LBS_Calibartion_App preferences.
		SharedPreferences prefs  = getActivity().getSharedPreferences("LBS_Calibartion_App", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		String time = new Date().toString();
		Log.e("", "Report Time:: "+time);
		editor.putString("Report_Time", time);
		editor.commit();

	}
	
	/**
	 * Runs file work off the main thread; the constructor flag picks clearing mode or
	 * build-and-send mode.
	 */
	private class Worker extends AsyncTask<Void , Void, ArrayList<Uri>>{

		/**
		 * true to only clear the old files, false to build and send a report
		 */
		private boolean mIsDeleteFile = false;

		/**
		 * Taken when the task is made; the fragment may be detached while the task runs.
		 */
		private final Activity mActivity = getActivity();
		
		public Worker(boolean isDelete){
			mIsDeleteFile = isDelete;
		}
		@Override
		protected ArrayList<Uri> doInBackground(Void... params) {
			// Both modes first delete every file in the LBS folder under the external cache, so
			// old output never gets attached; File.delete does not remove non-empty subfolders.
			String lbs = mActivity.getExternalCacheDir()+ File.separator+"LBS";
			File jsonFolder = new File(lbs);
			if (jsonFolder.exists()) {
				File[] list = jsonFolder.listFiles();
				if (list != null) {
					for (File f : list) {
						if (f.exists()) {
							f.delete();
						}
					}
				}

			}
			// mkdir creates only the LBS folder itself, so the external cache directory must
			// already exist.
			if (!jsonFolder.exists()) {
				jsonFolder.mkdir();
			}
		ArrayList<Uri> uri = null;
		File loggerFile = new File(LBSConstants.Parameters.LOGGER_FILE_PATH);
		// Clearing mode also removes the logger file and leaves uri null.
		if(mIsDeleteFile){
			if(loggerFile.exists()){
				loggerFile.delete();
			}
		}else{
		File cal_points = new File(lbs, "calibration_points.json");
		createCalibartionPointsFile(cal_points, mActivity);
		File report_file = new File(lbs, "report.json");
		createReportFile(report_file);
		uri = new ArrayList<Uri>();
		// The files and the log are shared through the FileProvider authority, which lets the
		// chosen mail app read them without direct file access. The authority must match the
		// provider declared for this app.
		Uri report_path = FileProvider.getUriForFile(mActivity, "com.cydebex.spot.provider", report_file);
		Uri cal_path = FileProvider.getUriForFile(mActivity, "com.cydebex.spot.provider", cal_points);
		uri.add(report_path);	
		uri.add(cal_path);
		// Attachments are ordered report, calibration points, then the log only when the log file
		// exists.
		if (loggerFile.exists()){
			uri.add(FileProvider.getUriForFile(mActivity, "com.cydebex.spot.provider", loggerFile));
		}
	    }
		return uri;

		}

		@Override
		protected void onPostExecute(ArrayList<Uri> uri) {
			// Both modes hide the progress bar; only send mode has a URI list to mail.
			mView.findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);
			if(!mIsDeleteFile){
				openEmail(uri);
			}
			
		}
		
	}
	
	/**
	 * Rows appear in this order under the header; the app version comes from a string resource
	 * rather than from AppInfo.
	 */
	private ArrayList<CalibrationReportItem> getCalibrationReportItems(){
		if(appInfo == null)
			appInfo = new AppInfo(getActivity());
		ArrayList<CalibrationReportItem> reportList = new ArrayList<CalibrationReportItem>();
		reportList.add(new CalibrationReportItem(getString(R.string.app_version), getResources().getString(R.string.build_version_number)));
		reportList.add(new CalibrationReportItem(getString(R.string.baseband_version), appInfo.baseband_version));
		reportList.add(new CalibrationReportItem(getString(R.string.device_model_number), appInfo.device_model_number));
		reportList.add(new CalibrationReportItem(getString(R.string.device_uid), appInfo.device_uid));
		reportList.add(new CalibrationReportItem(getString(R.string.kernel_version), String.valueOf(appInfo.kernel_version)));
		Log.e("","appInfo.last_report_time::  "+appInfo.last_report_time);
		reportList.add(new CalibrationReportItem(getString(R.string.last_report_time), appInfo.last_report_time));
		reportList.add(new CalibrationReportItem(getString(R.string.application_crash_time), appInfo.app_crash_time));
		reportList.add(new CalibrationReportItem(getString(R.string.report_date_time), String.valueOf(appInfo.report_date)));
		reportList.add(new CalibrationReportItem(getString(R.string.software_version), String.valueOf(appInfo.software_version)));
		reportList.add(new CalibrationReportItem(getString(R.string.user_name), user_name));
		reportList.add(new CalibrationReportItem(getString(R.string.yml_link), yml_link));
		return reportList;
	}
	/**
	 * Copies AppInfo fields and this fragment's counts and link into the object that
	 * createReportFile writes as JSON.
	 */
	private CalibrationReport getReport(){
		CalibrationReport report = new CalibrationReport();
		if(appInfo == null)
			appInfo = new AppInfo(getActivity());
		report.baseband_version = appInfo.baseband_version;
		report.battery_use = appInfo.battery_use;
		report.country_code = appInfo.country_code;
		report.device_model_number =  appInfo.device_model_number;
		report.device_UID = appInfo.device_uid;
		report.floor_name = Floor_Name;
		report.kernel_version = appInfo.kernel_version;
		report.last_report_time = appInfo.last_report_time;
		report.application_CrashDateTime = appInfo.app_crash_time;
		report.oem_version = appInfo.oem_version;
		report.os_version = appInfo.os_version;
		report.points_calibrated = total_points_calibrated;
		report.tot_calibration_points = total_points;
		report.points_non_calibrated = (total_points - total_points_calibrated);
		// Stamped at build time, so it can differ from the appInfo.report_date shown in the list
		// and email.
		report.report_date_time = (new Date()).toString();
		report.signal_strength = appInfo.signal_strength;
		report.software_version = appInfo.software_version;
		report.tot_calibration_points = total_points;
		report.user_name = user_name;
		report.yml_link = yml_link;
		report.radio_map_size = mRadioListSize;
		report.venue_list_size = mVenueListSize; 
		return report;
	}

	/**
	 * Clearing runs on the first start only, so coming back from the mail chooser keeps the files
	 * that were just shared.
	 */
	@Override
	public void onStart() {
		if(mWorker == null) {
			mWorker= new Worker(true);
			mWorker.execute((Void)null);
		}
	
		super.onStart();
	}

	@Override
	public void onDestroy() {
		// cancel(true) may interrupt a running background step, and a cancelled AsyncTask skips
		// onPostExecute, so no chooser opens for a destroyed fragment.
		if(mWorker != null) {
			mWorker.cancel(true);
		}
		super.onDestroy();
	}
}
