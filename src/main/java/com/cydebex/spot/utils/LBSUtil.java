package com.cydebex.spot.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cydebex.spot.R;

public class LBSUtil {
	
	/**
	 * The fonts are cached in static fields, so each asset is loaded only once per process.
	 */
	private static Typeface mRobotoCondLight, mRobotoCondMedium, mRobotoRegular, mRobotoLight ,mRobotoMedium;

	/*
	 * for setting text font default roboto regular
	 */
	public static Typeface getRobotoRegularFont(Context c){
		if(mRobotoRegular==null)
			mRobotoRegular = Typeface.createFromAsset(c.getAssets(),"fonts/Roboto-Regular.ttf");
		return	mRobotoRegular;
	}
	
	/*
	 * for setting text font roboto condensed light 
	 */
	public static Typeface getRobotoCondLightFont(Context c){
		
		if(mRobotoCondLight==null)
			mRobotoCondLight = Typeface.createFromAsset(c.getAssets(),"fonts/RobotoCondensed-Light.ttf");
		
		return	mRobotoCondLight;
	}
	
	public static Typeface getRobotoCondMediumFont(Context c){
		
		if(mRobotoCondMedium==null)
			mRobotoCondMedium = Typeface.createFromAsset(c.getAssets(),"fonts/RobotoCondensed-Regular.ttf");
		
		return	mRobotoCondMedium;
	}
	
	public static Typeface getRobotoMediumFont(Context c){
		
		if(mRobotoMedium==null)
			mRobotoMedium = Typeface.createFromAsset(c.getAssets(),"fonts/Roboto-Medium.ttf");
		
		return	mRobotoMedium;
	}


	public static Typeface getRobotoLightFont(Context c) {
		if(mRobotoLight==null)
			mRobotoLight = Typeface.createFromAsset(c.getAssets(),"fonts/Roboto-Light.ttf");
		
		return	mRobotoLight;
	}

	
	/**
	 * Displays Toast of req message.
	 * 
	 * @param message
	 *            -> Body of the toast.
	 * */
	public static void displayToast(final Activity activity,String message) {
		LayoutInflater inflater = LayoutInflater.from(activity);
		// If the activity has no toast_layout_root view, the layout is inflated with no parent.
		View layout = inflater.inflate(R.layout.custom_toast,(ViewGroup) activity.findViewById(R.id.toast_layout_root));
		TextView text = (TextView) layout.findViewById(R.id.custom_tost_text);
		text.setText(message);
		Toast toast = new Toast(activity);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}

	/**
	 * Checks if its a valid email address
	 * 
	 * @param target
	 * return true if the input is a valid email address
	 * */
	public static boolean isValidatorEmail(String target) {
	      // This throws on a null target.
	      return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

	/**
	 * check if Wi-Fi is connected in the android device
	 * 
	 * @param context
	 * return true if Wi-Fi is connected
	 * */
	public static boolean isWiFINetworkAvailable(Context mContext) {
		ConnectivityManager connectivity =(ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// If the device has no Wi-Fi network type, getNetworkInfo can return null, and the next
		// line then throws.
		NetworkInfo wifiInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiInfo.isConnected()) {
			return true;
		}
		return false;
	}
}
