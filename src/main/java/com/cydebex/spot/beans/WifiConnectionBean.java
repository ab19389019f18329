/*
 * Public-field holder for one Wi-Fi entry: names, SSID, strength text, description and an integer
 * level.
 */
package com.cydebex.spot.beans;

public class WifiConnectionBean {

	public String connectionName;
	public String signalStrength;
	public String ssid;
	public String description;
	public int level;

}
