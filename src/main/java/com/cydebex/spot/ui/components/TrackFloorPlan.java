/*
 * Draws tracked points as icons over a zoomable floor-plan image. setTrackingPoints stores the
 * points, image size and floor and decodes the icon set; onDraw maps each point on that floor from
 * image to view coordinates through mScaleParams and centers its icon there.
 */
package com.cydebex.spot.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.cydebex.spot.R;
import com.cydebex.spot.lib.imagezoom.ImageViewTouch;
import com.cydebex.spot.response.LocatorPoint;

import java.util.ArrayList;

public class TrackFloorPlan extends ImageViewTouch {
	private ArrayList<LocatorPoint> mtrackPoints;
	private String floor_numb;
	private Bitmap[] pointTracked;
	
	/**
	 * Both scale setters pass their value unchanged to ImageViewTouch.
	 */
	public void setMaxScale(float maxScale ) {
		super.setMaxScale(maxScale);
	}
	
	public void setMinScale(float minScale ) {
		super.setMinScale(minScale);
	}
	
	public TrackFloorPlan(Context context) {
		this(context, null);
	}

	public TrackFloorPlan(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TrackFloorPlan(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void clear() {
		super.clear();
		if (mtrackPoints != null) {
			mtrackPoints.clear();
		}
		invalidate();
	}

	/**
	 * The icons are decoded again on every call; the list is kept by reference and nothing is
	 * invalidated here, so changes show on the next draw.
	 */
	public void setTrackingPoints(ArrayList<LocatorPoint> trackPoints,
			int imageWidth, int imageHeight, String floorNumber) {

		// Four icons, one per position; points past index 3 take the last one.
		pointTracked = new Bitmap[4];
		pointTracked[0] = BitmapFactory.decodeResource(getResources(),R.drawable.locatedpoint);
		pointTracked[1] = BitmapFactory.decodeResource(getResources(),R.drawable.calibpoint_filed);
		pointTracked[2] = BitmapFactory.decodeResource(getResources(),R.drawable.calibpoint_unfilled);
		pointTracked[3] = BitmapFactory.decodeResource(getResources(),R.drawable.calibrator_switch);

		this.mtrackPoints = trackPoints;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		this.floor_numb = floorNumber;

	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		UpdateScaleParams();
		float x, y;
		float dX = 0;
		float dY = 0;

		if (mtrackPoints != null) {

			// Icon choice uses the index in the whole list, not among same-floor points, so if
			// point 0 is on another floor the first visible point shows icon 1. Later points are
			// drawn over earlier ones.
			for (int i = 0; i < mtrackPoints.size(); i++) {

				if (mtrackPoints.get(i).floor_number.equals(floor_numb)) {

					x = mtrackPoints.get(i).x;
					y = mtrackPoints.get(i).y;
					dX = x * mScaleParams.xScale + mScaleParams.xOffset;
					dY = y * mScaleParams.yScale + mScaleParams.yOffset;

					if (pointTracked != null) {
						// Points past index 3 take the last icon.
						Bitmap icon = pointTracked[Math.min(i, pointTracked.length - 1)];
						// Centers the icon on the point, e.g. a 40 by 40 icon shifts 20 left and
						// 20 up.
						dX -= icon.getWidth() / 2;
						dY -= icon.getHeight() / 2;
						canvas.drawBitmap(icon, dX, dY, null);
					}
				}
			}
		}
	}
}
