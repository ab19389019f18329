/*
 * Public-field holder for one calibration report: device fields like those of AppInfo, sometimes
 * under other names such as device_UID, plus user and floor names, venue and radio map sizes,
 * calibrated, non-calibrated and total point counts, and a link string.
 */
package com.cydebex.spot.beans;

public class CalibrationReport {
	public String app_version;
	public String software_version;
	public String baseband_version;
	public int battery_use;
	public String country_code;
	public String device_model_number;
	public String device_UID;
	public String kernel_version;
	public String last_report_time;
	public String application_CrashDateTime;
	public String oem_version;
	public int os_version;
	public String report_date_time;
	public int signal_strength;
	public String user_name;
	public String floor_name;
	public int venue_list_size;
	public int radio_map_size;
	public int points_calibrated;
	public int points_non_calibrated;
	public int tot_calibration_points;
	public String yml_link;
}
