/*
 * Fills the about screen with the app version taken from AppInfo, and opens the open source
 * notices screen when the image is tapped. The action bar title and WiFi handling come from
 * BaseActivity.
 */
package com.cydebex.spot.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydebex.spot.R;
import com.cydebex.spot.beans.AppInfo;

/**
 * Shows the information about the application.
 */
public class AboutActivity extends BaseActivity {

	private ImageView imgView;
	private TextView build_number;
	private AppInfo appInfo;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		imgView = (ImageView) findViewById(R.id.imageView1);
		build_number = (TextView) findViewById(R.id.build_number);
		// appInfo is assigned only here. A new activity instance therefore always builds a fresh
		// AppInfo from this context in onCreate.
		if(appInfo == null)
		{
			appInfo = new AppInfo(this);
		}
		build_number.setText(appInfo.app_version);
		imgView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AboutActivity.this, ActivityOpenSource.class);
				// Request code 0 is not the code 1 that BaseActivity.onActivityResult acts on, so
				// any result from the notices screen is ignored here.
				startActivityForResult(intent, 0);
			}
		});
	}

	/**
	 * The empty override keeps a WiFi drop from raising BaseActivity's progress spinner on this
	 * screen.
	 */
	@Override
	public void onChangeWiFiConnection(boolean isConnected) {
	}
	
	@Override
	protected String getActivityTitle() {
		return getString(R.string.about);
	}

}
