/*
 * Draws located positions as icons over a zoomable floor-plan image. A setter hands over a point
 * list, the floor to show and the mode; onDraw then maps each point's image coordinates to view
 * coordinates through mScaleParams and centers an icon there, skipping points of other floors.
 * Test points are drawn only while LocatorScreenFragment.isTestStarted is true. In tracking mode
 * each point keeps its own icon and a dashed path joins them; otherwise the live list is cut to
 * one point.
 */
package com.cydebex.spot.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.AttributeSet;

import com.cydebex.spot.R;
import com.cydebex.spot.lib.imagezoom.ImageViewTouch;
import com.cydebex.spot.response.LocatorPoint;
import com.cydebex.spot.ui.LocatorScreenFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;

public class LocatorFloorPlan extends ImageViewTouch {
	private Path path;
	private Paint paint;
	private ArrayList<LocatorPoint> mLocatorPoints;
	private ArrayList<LocatorPoint> mLocatorPointsTest;
	private String floor_numb;
	private Bitmap pointLocated;
	private Bitmap locatedPointIcon;
	private Bitmap testpointLocated;
	private boolean trackLocFlag;

	public LocatorFloorPlan(Context context) {
		this(context, null);
	}

	public LocatorFloorPlan(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * trackLocFlag starts false, so before any setter runs the single-point branch applies; the
	 * default icon is decoded once here and reused by every non-tracking draw.
	 */
	public LocatorFloorPlan(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		trackLocFlag = false;
		locatedPointIcon = BitmapFactory.decodeResource(getResources(),R.drawable.locatedpoint);
	}

	@Override
	public void clear() {
		super.clear();
		// Until filterLocatorPoints replaces it, this is the caller's own list object, so the
		// caller's list is emptied too.
		if (mLocatorPoints != null) {
			mLocatorPoints.clear();
		}
		invalidate();
	}

	/**
	 * Keeps the list by reference and makes the Paint that the tracking path needs; nothing is
	 * invalidated here, so the points show on the next draw.
	 */
	public void setLocatorPoints(ArrayList<LocatorPoint> locatorPoints,
			int imageWidth, int imageHeight, String floorNumber,boolean trackLocationFlag,String strMacAddress) {

		this.mLocatorPoints = locatorPoints;

		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		this.floor_numb = floorNumber;
		this.trackLocFlag = trackLocationFlag;
		paint = new Paint();

	}
	
	/**
	 * Shares floor_numb, trackLocFlag and the image size with setLocatorPoints, so whichever
	 * setter ran last decides them for both lists.
	 */
	public void setLocatorPointTest(ArrayList<LocatorPoint> locatorPoints,
			int imageWidth, int imageHeight, String floorNumber,boolean trackLocationFlag,String strMacAddress) {

		this.mLocatorPointsTest = locatorPoints;

		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		this.floor_numb = floorNumber;
		this.trackLocFlag = trackLocationFlag;
		paint = new Paint();

	}
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		UpdateScaleParams();
		float x;
		float y;
		float dX = 0;
		float dY = 0;

		if(LocatorScreenFragment.isTestStarted){
			if (mLocatorPointsTest != null) {
				// Walks from last to first, so index 0 is drawn last and sits on top where icons
				// overlap.
				for (int i = mLocatorPointsTest.size() - 1; i >= 0; i--) {
					testpointLocated = BitmapFactory.decodeResource(getResources(),R.drawable.locatorgreen);
					if (mLocatorPointsTest.get(i).floor_number.equals(floor_numb)) {

						x = mLocatorPointsTest.get(i).x;
						y = mLocatorPointsTest.get(i).y;
						// E.g. x 100 with xScale 0.5 and xOffset 20 gives 70; a 30-pixel-wide icon
						// then shifts left by 15 to 55, which centers it on the point.
						dX = x * mScaleParams.xScale + mScaleParams.xOffset;
						dY = y * mScaleParams.yScale + mScaleParams.yOffset;

						if (testpointLocated != null) {
							dX -= testpointLocated.getWidth() / 2;
							dY -= testpointLocated.getHeight() / 2;
							
							canvas.drawBitmap(testpointLocated, dX, dY, null);
						}
						
					}
				}
			}
		}

		// Outside tracking this runs on every draw and replaces mLocatorPoints with at most one
		// entry. A track keeps all its points, so its path joins them.
		if (!trackLocFlag)
			filterLocatorPoints();

		if (mLocatorPoints != null) {

			if (trackLocFlag) {
				for (int i = mLocatorPoints.size() - 1; i >= 0; i--) {

					pointLocated =BitmapFactory.decodeResource(getResources(),mLocatorPoints.get(i).iconLocator);
					if (mLocatorPoints.get(i).floor_number
							.equals(floor_numb)) {

						x = mLocatorPoints.get(i).x;
						y = mLocatorPoints.get(i).y;
						dX = x * mScaleParams.xScale + mScaleParams.xOffset;
						dY = y * mScaleParams.yScale + mScaleParams.yOffset;

						if (pointLocated != null) {
							dX -= pointLocated.getWidth() / 2;
							dY -= pointLocated.getHeight() / 2;
							canvas.drawBitmap(pointLocated, dX, dY, null);
						}
					}
				}
			} else {
				for (int i = mLocatorPoints.size() - 1; i >= 0; i--) {

					pointLocated =locatedPointIcon;
					if (mLocatorPoints.get(i).floor_number
							.equals(floor_numb)) {
						x = mLocatorPoints.get(i).x;
						y = mLocatorPoints.get(i).y;
						dX = x * mScaleParams.xScale + mScaleParams.xOffset;
						dY = y * mScaleParams.yScale + mScaleParams.yOffset;

						if (pointLocated != null) {
							dX -= pointLocated.getWidth() / 2;
							dY -= pointLocated.getHeight() / 2;
							canvas.drawBitmap(pointLocated, dX, dY, null);
						}
					}
				}
			}

			if (trackLocFlag) {
				// Rebuilt on each draw so paths from earlier frames never pile up; dashes are 3
				// units drawn and 7 skipped, with a phase of 50.
				path = new Path();

				paint.setColor(getResources().getColor(R.color.blue_line));
				paint.setStrokeWidth(6);
				DashPathEffect dp = new DashPathEffect(new float[] { 3, 7 }, 50);
				paint.setPathEffect(dp);
				paint.setStyle(Paint.Style.STROKE);
				boolean isStartPointLoc = true;
				// Joins points in list order and, unlike the icons, ignores floor_number; a point
				// with x or y equal to 0 is skipped, and the first kept point opens the path with
				// moveTo.
				for (int i = 0; i < mLocatorPoints.size(); i++) {
					LocatorPoint locPtObject = mLocatorPoints.get(i);
					x = locPtObject.x;
					y = locPtObject.y;
					if (x != 0 && y != 0) {
						float l_X = 0;
						float l_Y = 0;
						l_X = x * mScaleParams.xScale + mScaleParams.xOffset;
						l_Y = y * mScaleParams.yScale + mScaleParams.yOffset;
						if (isStartPointLoc) {
							path.moveTo(l_X, l_Y);
							isStartPointLoc = false;
						} else {
							path.lineTo(l_X, l_Y);
						}
					}
				}
				canvas.drawPath(path, paint);
			}
		}

	}

	/**
	 * Keeps only the first locator point, keyed by this device's MAC address
	 * 
	 * */
	private void filterLocatorPoints() {
		String mac=null;
		if (getContext() != null) {
			WifiManager wifiMan = (WifiManager) getContext().getSystemService(
					Context.WIFI_SERVICE);
			WifiInfo wifiInf = wifiMan.getConnectionInfo();
			mac = wifiInf.getMacAddress();
		}
		// mac stays null when there is no context, and HashMap accepts a null key, so a point is
		// still kept.
		if(mac!=null){
			mac=mac.replace(":", "").toUpperCase(Locale.getDefault());
		}
		if (mLocatorPoints != null && mLocatorPoints.size() > 0) {
			HashMap<String, LocatorPoint> filteredList = new HashMap<String, LocatorPoint>();
			
			// The map is empty on the first pass, so the loop stores the first point and breaks;
			// three points become a one-element list holding the first.
			for (LocatorPoint locPoint : mLocatorPoints) {
				if (!filteredList.containsKey(mac)) {
					filteredList.put(mac, locPoint);
					break;
				}
			}
			
			Collection<LocatorPoint> c = filteredList.values();

			mLocatorPoints = new ArrayList<LocatorPoint>(c);
		}
	}

}
