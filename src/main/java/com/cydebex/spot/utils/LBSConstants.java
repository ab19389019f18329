/*
 * Groups app-wide constants into nested interfaces: preference and intent-extra keys, file names
 * and pool settings, server URL templates for String.format, and analytics labels, plus a helper
 * that picks the storage root for the log file. Fields of an interface are implicitly public,
 * static and final, so any class can read them by name, and those set to literals are compile-time
 * constants.
 */
package com.cydebex.spot.utils;

import android.os.Build;
import android.os.Environment;

import java.io.File;

/**
 * 
 * Contains all the constants used throughout the Spot Calibrator application
 * 
 * */
public interface LBSConstants {

	/*
	 * String constants
	 */
	public static interface Parameters {

		/**
		 * LOG_DIR and LOG_FILE_NAME feed LOGGER_FILE_PATH below, so renaming either moves the log
		 * file.
		 */
		public String	LOG_DIR						= "LBS_Log";
		public String	LOG_FILE_NAME				= "log.txt";
		public String	APP_CRASH_TIME				= "App_Crash_Time";
		public String	RADIO_GRP_BANDWIDTH			= "Radio_Grp_Bandwidth";
		public String	SUPPORT_EMAIL				= "Support_email";
		public String	USER_KEY					= "User_Name";
		/**
		 * Not a compile-time constant: it is computed once, when Parameters is first initialized,
		 * by calling Directory.getRootDirectory; on API 30 and later this is the Documents
		 * directory followed by LBS_Log/log.txt, otherwise the external storage root followed by
		 * the same.
		 */
		public String	LOGGER_FILE_PATH			= Directory.getRootDirectory() + File.separator + LOG_DIR + File.separator + LOG_FILE_NAME;
		public String	CALIBRATION_POINTS_FILE_NAME= "calibration_points.json";
		public String	REPORT_FILE_NAME 			= "report.json";	
		public String	YES_NO_DIALOG_TITLE 		= "LBS Calibrator";
		public String	VENUE_LIST_SIZE 			= "venue_list_size";
		public String	RADIO_MAP_SIZE 				= "radio_map_size";
		public String	REPORT_TIME 				= "Report_Time";
		public String	SERVER_INFO 				= "Server_Info";
		public String	REMEMBER_ME 				= "Remember_me";
		public String	LOGIN_TYPE 					= "login_type";
		public String	LOGIN_TYPE_DEMO 			= "demo";
		public String	LBS_PREFRENCE_SETTINGS 		= "LBS_Calibartion_Settings";
		public String	LBS_PREFRENCE				= "LBS_Calibartion_App";
		public String	FORGOT_PWD_LINK 			= "<a href='https://us.locator-server.example/accounts/forgot_password'>";
		public String	EMAIL_ID 					= "support-team@locator-server.example";
		public String	EMAIL_SUBJECT 				= "Calibration Report";
		public String	EMAIL_CONTENT 				= "";
		public String	DEFAULT_CACHE_DIR 			= "LBS";
		public String 	BAND 						= "band";
		public String 	MAC 						= "mac";
		/**
		 * BASIC keeps its trailing space so credentials can be appended straight after it, and
		 * AUTHORIZATION is the matching HTTP header name.
		 */
		public String 	BASIC 						= "Basic ";
		public String 	API_KEY 					= "api_key";
		public String 	AUTHORIZATION 				= "Authorization";
		
		/*
		 * IntentExtra String Constants
		 */
		public String	INTENT_EXTRA_CALIBRATION_POINTS = "calibration_points";
		/**
		 * Intent extra keys: sender and receiver must use the same constant, since reading under a
		 * mismatched key gives back the default value.
		 */
		public String	INTENT_EXTRA_FLOOR 			= "Floor";
		public String	INTENT_EXTRA_FINISH 		= "isFinish";
		public String	INTENT_EXTRA_LIST_CLICK 	= "isListClick";
		public String	INTENT_EXTRA_OM 			= "om";
		public String	INTENT_EXTRA_REGISTER_WIFI 	= "register_wifi";
		public String	INTENT_EXTRA_POINTS_CALIBRATED = "points_calibrated";
		public String	INTENT_EXTRA_TEST		= "test";
		public String	INTENT_EXTRA_FLORR_NAME		= "floor_name";
		public String	INTENT_EXTRA_VENUE_ID		= "venue_id";
		public String	INTENT_EXTRA_VENUE_NAME		= "venue_name";
		public String	INTENT_EXTRA_VENUE_LIST_SIZE= "venue_size";
		public String	INTENT_EXTRA_RADIO_MAP		= "RadioMap";
		public String	INTENT_EXTRA_RADIO_MAP_LIST_SIZE	= "RadioMap_size";
		public String	INTENT_EXTRA_DIALOG_TITLE	= "dialog_title";
		public String	INTENT_EXTRA_DIALOG_MESSAGE	= "dialog_message";
		public String	INTENT_EXTRA_DIALOG_FIRST_BTN	= "first";
		public String	INTENT_EXTRA_DIALOG_SECOND_BTN	= "second";
		public String	INTENT_EXTRA_VENUE			= "venue";
		public String	INTENT_EXTRA_TOTAL_FLOORS	= "total_floors";
		public String	INTENT_EXTRA_TOTAL_POINTS	= "total_points";
		
		/*
		 * Request codes
		 * */
		public int		REQUEST_CODE 				= 12;
		
		/**
		 * Timeouts and thread pool parameters
		 * */
		public int		SPINNER_DURATION 	= 30000;
		public int		CONNECTION_TIMEOUT 	= 30000;
		/**
		 * If these build a ThreadPoolExecutor, MAX_POOL_SIZE must stay at or above CORE_POOL_SIZE,
		 * or its constructor throws IllegalArgumentException.
		 */
		public int		CORE_POOL_SIZE 		= 10;
		public int		MAX_POOL_SIZE 		= 12;
		public int		KEEP_ALIVE_TIME 	= 10;

	}

	/**
	 * URL OF the Server
	 * */
	public static interface WebServerDtails {
		public String	SERVER_URL_US		= "https://us.locator-server.example";
		public String	SERVER_URL_EU		= "https://eu.locator-server.example";
		public String	SERVER_URL_SIG		= "https://sg.locator-server.example";
		/**
		 * SERVICE_LOGIN and SERVER_URL1 hold no placeholder, so they are appended to a base as
		 * they are.
		 */
		public String	SERVICE_LOGIN 		= "/api_keys";
		/**
		 * Templates for String.format fill their %s slots left to right, so SERVICE_VENUE takes
		 * the base and then the venue id; passing fewer arguments than slots throws
		 * MissingFormatArgumentException, while extra arguments are ignored.
		 */
		public String	SERVICE_VENUES 		= "%s/venues";
		public String	SERVICE_VENUE 		= "%s/venues/%s";
		public String	SERVER_URL1			= "/api/v1";
		/**
		 * SERVICE_FLOORS and SERVICE_GET_RADIO_MAPS take the base, venue id and radio map id;
		 * SERVICE_RADIO_MAPS stops after the venue id.
		 */
		public String	SERVICE_FLOORS			= "%s/venues/%s/radio_maps/%s/floors";
		public String	SERVICE_RADIO_MAPS		= "%s/venues/%s/radio_maps";
		public String	SERVICE_GET_RADIO_MAPS		= "%s/venues/%s/radio_maps/%s";
		/**
		 * The four placeholders take the base URL, then the venue, radio map and floor ids, in that
		 * order; the start, stop and clear calibration paths below add the point id as a fifth.
		 */
		public String	SERVICE_CALIBRATION_POINTS		= "%s/venues/%s/radio_maps/%s/floors/%s/calibration_points";
		/**
		 * The location templates take only the base and venue id; BY_DATE below has the same two
		 * slots.
		 */
		public String	SERVICE_LASTKNOWN_LOCATIONS		= "%s/venues/%s/locations/last_known";
		public String	SERVICE_LOCATOR_POINTS		= "%s/venues/%s/locations";
		public String	SERVICE_START_CALIBRATION		= "%s/venues/%s/radio_maps/%s/floors/%s/calibration_points/%s/start_calibration";
		public String	SERVICE_STOP_CALIBRATION		= "%s/venues/%s/radio_maps/%s/floors/%s/calibration_points/%s/stop_calibration";
		public String	SERVICE_CLEAR_CALIBRATION		= "%s/venues/%s/radio_maps/%s/floors/%s/calibration_points/%s/clear_calibration";
		/**
		 * MACS begins with ? and SECONDS_AGO with &, so MACS must be appended first, e.g. the
		 * formatted last_known path, then ?macs= and the address list, then &seconds_ago=60.
		 */
		public String	MACS	= "?macs=";
		public String	SECONDS_AGO	= "&seconds_ago=";
		public String	BY_DATE	= "%s/venues/%s/locations/by_date";

	}

	/*
	 * Analytics Strings
	 */
	public static interface Analytics {
		public String	LOGIN_VIEW 				= "LoginView";
		public String	VENUES_VIEW 			= "Venues Screen";
		public String	SETTINGS_VIEW 			= "Settings Screen";
		public String	RADIO_MAPS_VIEW 		= "Radio Maps Screen";
		public String	CALIBRATION_SCREEN 		= "Calibration Screen";
		public String	LOCATOR_SCREEN 			= "Locator Screen";
		public String	MAP_SCREEN 				= "Map Screen";

		/**
		 * BUTTON_PRESS and the strings after it describe user actions, while those above it name
		 * screens.
		 */
		public String	BUTTON_PRESS 			= "ButtonPress";
		public String	LOGIN_BUTTON_CLICKED 	= "Login button clicked";
		public String	SEND_CALIBRATION_REPORT = "Send Calibration Report";
		public String	START_CALIBRATION 		= "Start Calibration";
		public String	FLOORS 					= "Floors";
		public String	RELOAD 					= "Reload";
		public String	UPDATE 					= "Update";
		public String	EXIT_APPLICATION 		= "Exit Application";
		public String	HELP 					= "help";
		public String	HELP_CLICKED 			= "help clicked";
		public String	LOGOUT 					= "Logout";
		public String	VENUES_EXIT 			= "Exit from Venues";
		public String	VENUES_LOGOUT 			= "Logout from Venues";
		public String	RADIO_MAPS_EXIT 		= "Exit from Radio Maps";
		public String	RADIO_MAPS_LOGOUT 		= "Logout from Radio Maps";
		public String	MAPS_EXIT 				= "Exit from Maps";
		public String	MAPS_LOGOUT 			= "Logout from Maps";
		public String	RADIO_MAP_CLICKED 		= "Radio Map Clicked";
		public String	FLOOR_CHANGED 			= "Floor Changed";
		public String	DISPLAY_CALIBRATOR 		= "Toggle to Calibrator Screen";
		public String	DISPLAY_LOCATOR 		= "Toggle to Locator Screen";
		public String	CALIBRATION_ON_2_5 		= "Calibration on 2.5 Ghz";
		public String	REDO_CALIBRATION_ON_2_5 = "Redo Calibration on 2.5 Ghz";
		public String	CALIBRATION_ON_5 		= "Calibration on 5 Ghz";
		public String	REDO_CALIBRATION_ON_5 	= "Redo Calibration on 5 Ghz";
		public String	UNDO_CALIBRATION_ON_2_5 = "Undo Calibration on 2.5 Ghz";
		public String	UNDO_CALIBRATION_ON_5 	= "Undo Calibration on 5 Ghz";
		public String	LOCATOR_TEST 			= "Locator test";
		public String	LOCATOR_INFO 			= "Locator info";
		public String	GENERATE_REPORT 		= "Generate Report";
		public String	RADIO_MAP 				= "Radio Map";
		public String	REDO 					= "Redo";
		public String	UNDO 					= "Undo";
		public String	LOCATOR_TEST_CLICKED 	= "Locator test Clicked";
		public String	LOCATOR_INFO_CLICKED 	= "Locator info clicked";
		public String	GENERATE_REPORT_CLICKED = "Clicked Generate Report";
		public String	SEND_DEBUG_REPORT 		= "Send Debug Report";
		public String	UPDATED_SETTINGS 		= "Settings updated";
		public String	VENUE_CLICKED 			= "Venue Clicked";
		public String	RADIO_MAPS_RELOADED 	= "Radio Maps Reloaded";
		public String	VENUES_RELOADED 		= "Venues Reloaded";
		public String	CALIBRATION_RELOADED 	= "Calibration Reloaded";
		public String	LOCATOR_RELOADED 		= "Locator Reloaded";
		public String	CALIBRATION_SETTINGS 	= "Calibration Settings";
		public String	CALIBRATION_SETTINGS_OPEN 	= "Calibration Settings";
		public String	CALIBRATION_SETTINGS_DONE 	= "Calibration Settings Done Clicked";
		
	}

	/*
	 * Directory to store log and report files
	 */
	public static class Directory {
		/**
		 * Package-private: a method with no modifier inside this nested class is visible only
		 * within com.cydebex.spot.utils. The SDK check picks the public Documents directory from
		 * API 30 (VERSION_CODES.R) on, and the external storage root before that; both branches
		 * return absolute paths, so callers can join further parts with File.separator.
		 */
		static String getRootDirectory() {
			String rootDirectory="";
			if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
				rootDirectory= Environment.getExternalStoragePublicDirectory(
				         Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
			}else{
				rootDirectory=Environment.getExternalStorageDirectory().getAbsolutePath();
			}
		
			return rootDirectory;
		}
	}

}
