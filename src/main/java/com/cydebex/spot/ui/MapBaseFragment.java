/*
 * Hosts a zoomable floor-plan image and a centred callout popup for map screens, with subclasses
 * for locating and calibration. init copies the venue, floor and radio map from the activity
 * intent and then calls loadMapView. loadMapView loads the floor image and picks the next step by
 * subclass. addCallout shows the popup and scrolls the map by one pixel per step on a background
 * thread, posting each scroll to mHandler. Dismissing the popup scrolls the map back to where it
 * was. The venue, floor and radio map are static, so every instance of this class and its
 * subclasses shares them.
 */
package com.cydebex.spot.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cydebex.spot.LBSApplication;
import com.cydebex.spot.R;
import com.cydebex.spot.controller.LBSController;
import com.cydebex.spot.lib.imagezoom.ImageLoadListener;
import com.cydebex.spot.lib.imagezoom.ImageViewTouch;
import com.cydebex.spot.request.Request;
import com.cydebex.spot.response.Floor;
import com.cydebex.spot.response.RadioMap;
import com.cydebex.spot.response.Venue;

import java.util.Vector;

import org.apache.log4j.Logger;

public class MapBaseFragment extends Fragment 
{
	protected MapActivity mMapActivity;

	/**
	 * When set, stops the scroll-back animation loop in animateToOriginalPosition.
	 */
	protected boolean mIsCancel;

	private int mFragmentType;
	// For the type of fragment( calibration, Locator) and saved in the outstate  
	public void setType(int type)
	{
		mFragmentType = type;
	}

	// To store mFragmentType of fragment in the outstate
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Saved under the key "type", so a restored instance can read back which kind of map
		// screen it was.
		outState.putInt("type", mFragmentType);
		super.onSaveInstanceState(outState);
	}

	protected void init()
	{	
		// Clears any earlier cancel so a later scroll-back animation can run again.
		mIsCancel = false;

		// Each value is replaced only when its extra is present, so values set earlier through the
		// setters or by another instance survive an intent without that extra.
		if (this.getActivity().getIntent().getParcelableExtra("venue") != null)
		{
			mVenue = this.getActivity().getIntent().getParcelableExtra("venue");
		}
		if (this.getActivity().getIntent().getParcelableExtra("Floor") != null)
		{
			mFloor = this.getActivity().getIntent().getParcelableExtra("Floor");
		}
		if (this.getActivity().getIntent().getParcelableExtra("RadioMap") != null)
		{
			mRadioMap = this.getActivity().getIntent().getParcelableExtra("RadioMap");
		}
		
		loadMapView();
	}
	

	protected void setFloorPlan(Floor floor)
	{
		mFloor = floor;
	}

	protected static Venue mVenue;
	protected static Floor mFloor;
	protected static RadioMap mRadioMap;
	/**
	 * Requests in this list are cancelled and the list is emptied whenever loadMapView starts a
	 * new map.
	 */
	protected Vector<Request<?>> mRequestList;
	protected ImageView mClose_button;
	protected View mCalloutView;
	protected LinearLayout unableTolocate;
	protected LinearLayout cross_layout;
	protected View mRootView;
	protected ImageViewTouch mMapPlan;
	protected PopupWindow mPopUp;
	/**
	 * While false, addCallout does nothing; setPopVisibilityFlag changes it.
	 */
	protected boolean mPopVisibility = true;
	private float mDefaultScale = 1.0f;

	/**
	 * Bound to the looper of the thread that constructs the fragment; the animation threads post
	 * every scroll to it.
	 */
	final Handler mHandler = new Handler();
	private final Logger log = Logger.getLogger(MapBaseFragment.class
			.getName());
	/**
	 * Set after the image load callback whether or not loading succeeded.
	 */
	protected boolean isImageLoaded = false;

	protected void setRadioMap(RadioMap radioMap) {
		mRadioMap = radioMap;
	}
	
	protected void setVenue(Venue venue) {
		mVenue = venue;
	}
	

	public boolean isPopUpShowing() {
		return (mPopUp == null) ? false : mPopUp.isShowing();
	}

	public void loadMapView() {
		if (mMapPlan != null) {
			mMapPlan.cancelMapLoading();
			mMapPlan.clear();
		}

		// Cancels the requests of any previous map before the new one starts, so their results
		// don't arrive for the new floor.
		cancelRequest();
		showLoading();

		// Zoom range runs from mDefaultScale (1.0) up to 10.
		mMapPlan.setMaxScale(10);
		mMapPlan.setMinScale(mDefaultScale);

		mMapPlan.loadMap(mFloor.map_image_url, null , LBSApplication.getInstance().getApiKey(),
				new ImageLoadListener() {
					@Override
					public void onImageLoaded(boolean status) {
						if (status == false) {
							showError("Unable to load Map",
									getString(R.string.server_error));
						}
						// The image counts as loaded even after a failure, and the loading
						// indicator is hidden in both cases.
						isImageLoaded = true;
						hideLoading();
						// Locator screens keep the indicator showing. A calibration screen that
						// already holds points leaves it hidden. One with null points requests
						// them by venue id, radio map name and floor number. One with an empty
						// list only shows the indicator.
						if(MapBaseFragment.this instanceof LocatorScreenFragment)
						{
							showLoading();
						}
						else if(MapBaseFragment.this instanceof CalibrationScreenFragment 
								&& ((((CalibrationScreenFragment)MapBaseFragment.this).mCalibrationPoints != null) 
										&& (((CalibrationScreenFragment)MapBaseFragment.this).mCalibrationPoints.size() > 0)))
						{
							
						}
						else if(MapBaseFragment.this instanceof CalibrationScreenFragment 
								&& ((CalibrationScreenFragment)MapBaseFragment.this).mCalibrationPoints == null)
						{
							((CalibrationScreenFragment)MapBaseFragment.this).getCalibrationPoints(mVenue.venue_id, mRadioMap.name, mFloor.number);
							showLoading();
						}
						else if(MapBaseFragment.this instanceof CalibrationScreenFragment)
						{
							showLoading();
						}
					}
				});

		mMapPlan.setId(20);
		mMapPlan.setBackgroundColor(Color.WHITE);
		mMapPlan.zoomTo(1f, 500f);
		log.error("MapActivity----  mFloor.map_image_url:: "
				+ mFloor.map_image_url);
		// mRootView must already be inflated with a floor_name view before this runs.
		TextView floor_name = (TextView) mRootView
				.findViewById(R.id.floor_name);
		floor_name.setText(mFloor.display_name);
	}

	public void cancelRequest() {

		if (mRequestList != null) {

			// Each request is cancelled both on itself and through the shared controller.
			for (Request<?> r : mRequestList) {
				r.cancel();
				LBSController.getController().cancelRequest(r);
			}

			mRequestList.clear();
		}
	}

	protected void showLoading() {
		// Posted to the UI thread so it can be called from background callbacks; it does nothing
		// once the fragment is detached.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mRootView.findViewById(R.id.progressBar1).setVisibility(
							ProgressBar.VISIBLE);
				}
			});
		}
	}

	protected void hideLoading() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mRootView.findViewById(R.id.progressBar1).setVisibility(
							ProgressBar.INVISIBLE);
				}
			});
		}
	}

	/**
	 * Suppressed when the intent has the boolean extra "test" set to true. The second argument is
	 * passed to showDialog before the first.
	 */
	protected void showError(final String message, final String message2) {
		if (getActivity().getIntent() == null
				|| getActivity().getIntent().getBooleanExtra("test", false) == false) {
			mMapActivity.showDialog(BaseActivity.ERROR_DIALOG, message2, message);
		}
	}

	protected void showSpinner(final String message) {
		if (getActivity().getIntent() == null
				|| getActivity().getIntent().getBooleanExtra("test", false) == false) {
			// While a network switch is in progress, the progress dialog names the SSID being
			// connected to.
			if(CalibrationScreenFragment.isSwitchingNetwork){
				mMapActivity.showDialog(BaseActivity.PROGRESS_DIALOG, null, "Connecting to SSID : "+CalibrationScreenFragment.SSIDtoConnect);
			}else{
				mMapActivity.showDialog(BaseActivity.PROGRESS_DIALOG, null, null );
				
			}
		}
	}

	protected void addCallout(int point_x, int point_y, int layout) {

		// Only one callout exists at a time: any open popup is dismissed first, and the menu and
		// drawer are closed.
		if (!mMapActivity.isDrawerOpen() && mPopVisibility) {
			mMapActivity.closeMenu();
			dismissPopUP();
			mMapActivity.closeDrawer();

			int[] loc = new int[2];
			mMapPlan.getLocationOnScreen(loc);
			// The map's top edge on screen; it is added to point_y so both values are in screen
			// coordinates.
			int locY = loc[1];
			LayoutInflater layoutInflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			mCalloutView = layoutInflater.inflate(layout, null);
			// Measured with unspecified specs to get the layout's natural size, which becomes the
			// popup size.
			mCalloutView.measure(View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
					.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			int popupWidth = mCalloutView.getMeasuredWidth();
			int popupHeight = mCalloutView.getMeasuredHeight();

			DisplayMetrics displayMetrics = getActivity().getResources()
					.getDisplayMetrics();
			// Converts dpi to a scale factor relative to 160 dpi; for example, 480 dpi gives 3.0
			// and 240 dpi gives 1.5.
			final float densityScale = displayMetrics.densityDpi / 160f;

			if (densityScale == 1.5) {
				// The popup is created focusable, which stops the parent touch handler from
				// dismissing it until animateFloor finishes.
				mPopUp = new PopupWindow(mCalloutView, popupWidth,
						popupHeight + 46, true);
			} else {
				mPopUp = new PopupWindow(mCalloutView, popupWidth, popupHeight,
						true);
				DisplayMetrics metrics = new DisplayMetrics();
				getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
				int height = metrics.heightPixels;
				int widhth = metrics.widthPixels;
				
				if((densityScale == 3.f) && (widhth == 1080) && (height == 1920) ){
					mPopUp = new PopupWindow(mCalloutView, popupWidth, popupHeight+105, true);
				}
				
				
			}
			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int height = metrics.heightPixels;
			int widhth = metrics.widthPixels;
			// Shown only when the intent has no "test" string extra. It is centred horizontally,
			// with its top at half the screen height; for example, a width of 1080 and a popup
			// width of 600 give an x of 240.
			if (getActivity().getIntent().getStringExtra("test") == null) {
				mPopUp.setAnimationStyle(R.style.PopupWindowAnimation);
				mPopUp.showAtLocation(mMapPlan, Gravity.TOP | Gravity.LEFT,
						(widhth - popupWidth) / 2, height / 2);
			}

			// Distance from the screen centre to the tapped point; for example, a width of 1080
			// and a point_x of 300 give 240, so the map scrolls by about -240 to bring the point
			// under the popup.
			int pixel_x = (widhth / 2) - point_x;
			int pixel_y = (height / 2) - (point_y + locY);
			// The scroll position before the callout, which the map scrolls back to on dismiss.
			final int scrollX = mMapPlan.getScrollX();
			final int scrollY = mMapPlan.getScrollY();

			mPopUp.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					// Dismissing the popup starts the scroll back to the position saved before the
					// callout.
					if (mPopUp != null) {
						animateToOriginalPosition(scrollX, scrollY);
					}
				}
			});

			// Consumes every touch on the callout views. Only a touch on the parent view dismisses
			// the popup, and only once it is no longer focusable.
			View.OnTouchListener touchListener = new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					switch (v.getId()) {
					case R.id.parent:

						if (!mPopUp.isFocusable()) {
							mPopUp.dismiss();
						}
						break;

					default:
						break;
					}
					return true;
				}
			};
			mCalloutView.findViewById(R.id.parent).setOnTouchListener(
					touchListener);
			mCalloutView.findViewById(R.id.popup_box).setOnTouchListener(
					touchListener);
			mCalloutView.findViewById(R.id.nub)
					.setOnTouchListener(touchListener);

			// Scroll offsets tuned per screen density and size
			if (densityScale == 3.0) {

				if (popupHeight == 903)
				{
					animateFloor(-pixel_x + 3, -pixel_y + 175);
				} else if (height == 2076) {
					animateFloor(-pixel_x + 3, -pixel_y + 0);

				} else if (height == 1776) {
					animateFloor(-pixel_x + 3, -pixel_y + 90);

				} else {
					animateFloor(-pixel_x + 3, -pixel_y + 112);
				}
				
			}
			else if (densityScale == 1.5) {
				animateFloor(-pixel_x + 1, -pixel_y + 160);
			} else if (densityScale == 2.0) {
				animateFloor(-pixel_x + 2, -pixel_y + 160);

			}
			else if (densityScale == 2.625) {
				animateFloor(-pixel_x + 2, -pixel_y + 0);

			}
			else if (densityScale == 2.875) {
				animateFloor(-pixel_x + 2, -pixel_y + 40);

			}
			else if (densityScale == 3.5) {
				animateFloor(-pixel_x + 2, -pixel_y + 0);
			
			}
			else {
				animateFloor(-pixel_x + 2, -pixel_y + 0);

			}
			
			
			
			

			mCalloutView.setId(1);
		}

	}

	private void animateFloor(final int pixel_x, final int pixel_y) {

		// Runs on a background thread and posts each scroll to mHandler. Both counters rise one
		// pixel per step from the current scroll until they reach the absolute target, with each
		// scroll signed like its target. For example, toX -240 from scroll 0 posts -0 through
		// -239.
		new Thread() {
			public void run() {
				final int toX = pixel_x;
				final int toY = pixel_y;
				final int pixel = 1;
				int y = mMapPlan.getScrollY();
				int x = mMapPlan.getScrollX();

				while ((y < Math.abs(toY) || x < Math.abs(toX))) {

					// Stops early if the popup has been dismissed or cleared.
					if (mPopUp == null || mPopUp.isShowing() == false) {
						break;
					}
					final int value_x = x;
					final int value_y = y;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							int xx = toX < 0 ? -value_x : value_x;
							int yy = toY < 0 ? -value_y : value_y;
							mMapPlan.scrollTo(xx, yy);

						}
					});

					if (y < Math.abs(toY)) {
						y = y + pixel;
					}
					if (x < Math.abs(toX)) {
						x = x + pixel;
					}

					try {
						// Sleeps 600,000 nanoseconds (0.6 ms) between steps.
						Thread.sleep(0, 600000);
					} catch (InterruptedException e) {

					}
				}

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Making the popup unfocusable lets a touch on its parent view dismiss it.
						mPopUp.setFocusable(false);
						mPopUp.update();

					}
				});

			};
		}.start();

	}

	private void animateToOriginalPosition(final int scrollX, final int scrollY) {

		new Thread() {
			public void run() {
				final int toX = scrollX;
				final int toY = scrollY;
				final int pixel = 1;
				int y = mMapPlan.getScrollY();
				int x = mMapPlan.getScrollX();

				// Moves each axis one pixel per step toward the saved scroll and stops when both
				// match or mIsCancel is set; for example, from (-239, 99) back to (0, 0) takes 239
				// steps.
				while ((y != toY || x != toX) && !mIsCancel) {
					if (y < toY) {
						y = y + pixel;
					} else if (y > toY) {
						y = y - pixel;
					}

					if (x < toX) {
						x = x + pixel;
					} else if (x > toX) {
						x = x - pixel;
					}

					final int value_x = x;
					final int value_y = y;

					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mMapPlan.scrollTo(value_x, value_y);

						}
					});

					try {
						Thread.sleep(0, 600000);
					} catch (InterruptedException e) {

					}
				}
			};
		}.start();
	}

	public void setPopVisibilityFlag(boolean mPopVisibility) {
		this.mPopVisibility = mPopVisibility;
	}

	public void dismissPopUP() {
		if (mPopUp != null && getActivity() != null) {
			// Dismisses on the UI thread, which also triggers the dismiss listener and its scroll
			// back.
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mPopUp.dismiss();

				}
			});

		}
	}

	public PopupWindow getPopUpWindow() {
		return mPopUp;
	}

	public ImageViewTouch getFloorPlan() {
		return mMapPlan;
	}

	public void zoomTo(float scale, int animationMillis) {
		// Does nothing until the map view exists.
		if (mMapPlan != null) {
			mMapPlan.zoomTo(scale, animationMillis);
		}
	}

	public void cancelMapLoading() {
		if (mMapPlan != null) {
			mMapPlan.cancelMapLoading();
		}
	}

}
