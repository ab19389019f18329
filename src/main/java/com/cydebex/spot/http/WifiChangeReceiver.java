/*
 * Listens for Wi-Fi network state broadcasts and tells one registered listener whether Wi-Fi has
 * just connected or disconnected.
 */
package com.cydebex.spot.http;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiManager;

import org.apache.log4j.Logger;

public class WifiChangeReceiver extends BroadcastReceiver {
	private final Logger log = Logger.getLogger(WifiChangeReceiver.class);
	private WiFiChangeListener mListener;

	@Override
	public void onReceive(Context context, Intent intent) {

		log.debug("intent.getAction()::  " + intent.getAction());
		if (intent.getAction().equals(
				WifiManager.NETWORK_STATE_CHANGED_ACTION)) {

			NetworkInfo info = intent
					.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			// Other states, such as connecting, are ignored, and with no listener registered the
			// broadcast is only logged.
			if (info.getDetailedState().equals(DetailedState.DISCONNECTED)) {
				if (mListener != null)
					mListener.onChangeWiFiConnection(false);
			} else if (info.getDetailedState().equals(DetailedState.CONNECTED)) {
				if (mListener != null)
					mListener.onChangeWiFiConnection(true);
			}
		}
	}

	/**
	 * Replaces any earlier listener; only one is kept at a time.
	 */
	public void registerListener(WiFiChangeListener listener) {
		this.mListener = listener;
	}
}
