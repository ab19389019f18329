/*
 * One shared instance maps each PermissionType to Android permission names, checks which are not
 * yet granted and requests only those. The callback and a weak reference to the activity are kept
 * from checkPermission until onRequestPermissionResultCallback, so the activity must pass its
 * permission result on. A second check made before the answer arrives replaces the waiting
 * callback, and showSnakBarPermissionAlert uses the activity of the last check.
 */
package com.cydebex.spot.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks Android for the runtime permissions behind each PermissionType and answers through a
 * PermissionCallback. The activity hands the system's answer back through
 * onRequestPermissionResultCallback.
 */
public class MpermissionManager {

	public enum PermissionType {
		STORAGE, PHONE_STATE, ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION
	}

	public interface PermissionCallback {
		void permissionAllowed();

		void permissionDenied();

		void permissionDeniedWithNeverAskAgain();
	}

	/**
	 * Marks this manager's requests, so results of other requests reach no callback.
	 */
	private static final int REQUEST_CODE = 7301;
	private static MpermissionManager instance;
	/**
	 * Weak, so a closed activity can be collected while a request waits; it starts empty, so get()
	 * returns null before any check.
	 */
	private WeakReference<Activity> mActivity = new WeakReference<Activity>(null);
	private PermissionCallback mCallback;

	public static synchronized MpermissionManager getInstance() {
		if (instance == null) {
			instance = new MpermissionManager();
		}
		return instance;
	}

	/**
	 * External storage needs no grant from API 33 on, where the platform never grants
	 * WRITE_EXTERNAL_STORAGE and the app writes its own files without it.
	 */
	private static String[] permissionsOf(PermissionType type) {
		switch (type) {
		case STORAGE:
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? new String[0]
					: new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
		case PHONE_STATE:
			return new String[] { Manifest.permission.READ_PHONE_STATE };
		case ACCESS_COARSE_LOCATION:
			return new String[] { Manifest.permission.ACCESS_COARSE_LOCATION };
		default:
			return new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
		}
	}

	public void checkPermission(Activity activity, PermissionType[] types, PermissionCallback callback) {
		mActivity = new WeakReference<Activity>(activity);
		List<String> missing = new ArrayList<String>();
		for (PermissionType type : types) {
			for (String permission : permissionsOf(type)) {
				// Only permissions not yet granted are gathered; when none are missing, the
				// callback hears at once and no request is made.
				if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
					missing.add(permission);
				}
			}
		}
		if (missing.isEmpty()) {
			// Drops a callback left from an earlier check, so a late result for it cannot arrive.
			mCallback = null;
			callback.permissionAllowed();
		} else {
			mCallback = callback;
			ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
		}
	}

	/**
	 * A denial that Android will no longer ask about (no rationale to show) is told apart from a
	 * plain one.
	 */
	public void onRequestPermissionResultCallback(int requestCode, String[] permissions, int[] grantResults) {
		PermissionCallback callback = mCallback;
		if (requestCode != REQUEST_CODE || callback == null) {
			return;
		}
		// Cleared before calling out, so each request answers at most once.
		mCallback = null;
		Activity activity = mActivity.get();
		// An empty result, which Android gives when the request is interrupted, counts as a plain
		// denial.
		boolean denied = grantResults.length == 0;
		// Without the activity no rationale can be checked, so any denial is reported as plain.
		boolean canAskAgain = activity == null;
		for (int i = 0; i < grantResults.length; i++) {
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				denied = true;
				// One denied permission that still shows a rationale makes the whole answer plain;
				// for example, fine location blocked but coarse still askable gives
				// permissionDenied.
				canAskAgain |= activity != null
						&& ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i]);
			}
		}
		if (!denied) {
			callback.permissionAllowed();
		} else if (canAskAgain || grantResults.length == 0) {
			callback.permissionDenied();
		} else {
			callback.permissionDeniedWithNeverAskAgain();
		}
	}

	public void showSnakBarPermissionAlert(String message) {
		Activity activity = mActivity.get();
		// Nothing is shown once the activity is gone or finishing.
		if (activity != null && !activity.isFinishing()) {
			LBSUtil.displayToast(activity, message);
		}
	}
}
