/*
 * Receives true when Wi-Fi becomes connected and false when it disconnects.
 */
package com.cydebex.spot.http;

public interface WiFiChangeListener {

	void onChangeWiFiConnection(boolean status);

}
