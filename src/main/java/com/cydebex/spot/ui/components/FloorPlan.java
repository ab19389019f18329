/*
 * Draws calibration markers over the zoomable image, choosing a bitmap for each point from its
 * calibrated_band and centring that bitmap on the point's view position. The four marker bitmaps
 * are decoded once for each view, when the field initialisers run. setCalibrationPoints stores the
 * list and the image size but does not redraw. clear empties that same list and calls invalidate.
 */
package com.cydebex.spot.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.cydebex.spot.R;
import com.cydebex.spot.lib.imagezoom.ImageViewTouch;
import com.cydebex.spot.response.CalibrationPoint;

import java.util.ArrayList;

public class FloorPlan extends ImageViewTouch {
	
	private ArrayList<CalibrationPoint> mCalibrationPoints;
	/**
	 * A field, not a local, so it keeps the bitmap picked for earlier points and earlier draws.
	 */
	private Bitmap pointCalibrated;
	/**
	 * Field initialisers run after the superclass constructor returns, so getResources is already
	 * usable here.
	 */
	private Bitmap pointNonCalibrated = BitmapFactory.decodeResource(
			getResources(), R.drawable.calibpoint_unfilled);
	private Bitmap pointCalibratedBand1 = BitmapFactory.decodeResource(
			getResources(), R.drawable.point_calibrated_band_1);
	private Bitmap pointCalibratedBand2 = BitmapFactory.decodeResource(
			getResources(), R.drawable.point_calibrated_band_2);
	private Bitmap pointCalibratedBand3 = BitmapFactory.decodeResource(
			getResources(), R.drawable.point_calibrated_both_band);
	
	public FloorPlan(final Context context) {
        this(context, null);
    }

    public FloorPlan(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloorPlan(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }
    
	@Override
	public void clear() {
		super.clear();
		
		if (mCalibrationPoints !=null) {
			// The stored reference is the caller's list, so this empties the caller's list as
			// well.
			mCalibrationPoints.clear();
		}
		
		invalidate();
	}
    
	/**
	 * Set calibration points for floor plan
	 */
	public void setCalibrationPoints(ArrayList<CalibrationPoint> points, int imageWidth, int imageHeight) {
		// The list is kept by reference, not copied; call invalidate to show new points at once.
		mCalibrationPoints = points;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
	}
	
	@Override
	public void onDraw(final Canvas canvas) {
            super.onDraw(canvas);
            
            
            UpdateScaleParams();
            
            if (mCalibrationPoints !=null) {
	            int size = mCalibrationPoints.size();
	            
	            for (int i=0;i <size;i++){
	            	CalibrationPoint cp = mCalibrationPoints.get(i);
	            	// calibrated_band: 0 = not calibrated, 1 = band 1, 2 = band 2, 3 = both bands
	            	if (cp.calibrated_band == 1) {
	            		pointCalibrated = pointCalibratedBand1;
	            	} else if (cp.calibrated_band == 2) {
	            		pointCalibrated = pointCalibratedBand2;
	            	} else if (cp.calibrated_band == 3) {
	            		pointCalibrated = pointCalibratedBand3;
	            	} 
	                  
	            	float x = cp.x;
	    	        float y = cp.y;
	    	        
	    	        // Example: x=200, xScale=0.5 and xOffset=10 give 110; a 30 px wide bitmap then
	    	        // moves left by 15 to 95, centring it. Odd sizes round down through integer
	    	        // division.
	    	        float left = (x*mScaleParams.xScale + mScaleParams.xOffset);
	    	        float top = (y*mScaleParams.yScale + mScaleParams.yOffset);
	                  
	                // Band 0 gets the unfilled marker; any other value draws whatever
	                // pointCalibrated currently holds.
	                if (cp.calibrated_band != 0) {
	                	if (pointCalibrated !=null) {
		                	left -= pointCalibrated.getWidth()/2;
		            		top -= pointCalibrated.getHeight()/2;
		    	        	
	                		canvas.drawBitmap(pointCalibrated, left, top, null);
	                	}
	                } else {
	                	if (pointNonCalibrated !=null) {
		                	left -= pointNonCalibrated.getWidth()/2;
		                	top -= pointNonCalibrated.getHeight()/2;
		                	
		                	canvas.drawBitmap(pointNonCalibrated, left, top, null);
	                	}
		            }
	    	          
	            }
            }
		
	}
	
}
