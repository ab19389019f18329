/*
 * Displays the open source notices layout under its own action bar title.
 */
package com.cydebex.spot.ui;

import android.os.Bundle;

import com.cydebex.spot.R;

public class ActivityOpenSource extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_open_source_notice);
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.open_source_notices);
	}
	
	/**
	 * The empty override means losing WiFi shows no progress spinner on this screen.
	 */
	@Override
	public void onChangeWiFiConnection(boolean isConnected) {

	}

}
