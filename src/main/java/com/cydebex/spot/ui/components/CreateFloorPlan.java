/*
 * Draws calibration points over the zoomable image that ImageViewTouch shows. On each draw the
 * parent draws the image first, then UpdateScaleParams runs, and each point's image coordinates
 * are mapped to view coordinates as x*xScale+xOffset and y*yScale+yOffset. Each point is drawn as
 * a black disc with a smaller orange disc on top. In line mode the first two points also get text
 * labels showing their view coordinates and are joined by a line. setCalibrationPoints supplies
 * the points and the image size.
 */
package com.cydebex.spot.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.cydebex.spot.R;
import com.cydebex.spot.lib.imagezoom.ImageViewTouch;
import com.cydebex.spot.response.CalibrationPoint;

public class CreateFloorPlan extends ImageViewTouch {
	
	Paint paint;
    public Matrix imageMatrix;
	public CalibrationPoint[] mCalibrationPoints;
	/**
	 * The public paints are reconfigured at the start of every onDraw, so settings changed from
	 * outside between draws are overwritten.
	 */
	public Paint cpPaint = new Paint();
	public Paint cpPaint2= new Paint();
	public Paint linePaint = new Paint();
	public Paint txtPaint = new Paint();
	/**
	 * Only as many points as there are labels here get text, so at most two.
	 */
	private String[] pointsTxt = {"Point A","Point B"};
	/**
	 * When true, onDraw labels the first two points from pointsTxt and joins points 0 and 1, so the
	 * array must then hold at least two points.
	 */
	private boolean isLine =  false;
	
	public boolean isLine() {
		return isLine;
	}

	public void setLine(boolean isLine) {
		this.isLine = isLine;
	}

	public CreateFloorPlan(final Context context) {
        super(context);
        paint = new Paint();
        paint.setColor(Color.BLACK);
        
    }

    public CreateFloorPlan(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CreateFloorPlan(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint();
   }
	
	/**
	 * Set calibration points for floor plan
	 */
	public void setCalibrationPoints(CalibrationPoint[] points, int imageWidth, int imageHeight) {
		// The caller's array itself is kept, so changes to its elements show on the next draw;
		// nothing here calls invalidate.
		mCalibrationPoints = points;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		// The same array is also placed in the inherited calibrationPoints field, so both
		// references see the same points.
		calibrationPoints = mCalibrationPoints;
	}
	
	@Override
	public void onDraw(final Canvas canvas) {
            // The parent draws the image first so that the markers below paint over it.
            super.onDraw(canvas);
            
            // Runs before any mScaleParams read, so every point in this frame uses the same
            // mapping.
            UpdateScaleParams();
            
            linePaint.setColor(getResources().getColor(R.color.aricent_orange));
            linePaint.setFakeBoldText(true);
            linePaint.setStrokeWidth(3);
            
            cpPaint.setColor(getResources().getColor(R.color.aricent_orange));
            cpPaint2.setColor(Color.BLACK);
            cpPaint2.setStrokeWidth(1);
            
            txtPaint.setColor(Color.BLACK);
            txtPaint.setStrokeWidth(10);
            txtPaint.setTextSize(19);
            
            
            if (mCalibrationPoints !=null) {
            	 
	            for (int i=0;i <mCalibrationPoints.length;i++){
	            	
	            	  float x = mCalibrationPoints[i].x;
	    	          float y = mCalibrationPoints[i].y;
	                  
	    	          // Example: x=100, xScale=0.5, xOffset=20 gives centre 70; the outer radius
	    	          // 15*0.5=7.5 and inner radius 5 leave a black ring. Both radii use xScale
	    	          // only.
	    	          canvas.drawCircle((x*mScaleParams.xScale + mScaleParams.xOffset), 
	    	                  (y*mScaleParams.yScale + mScaleParams.yOffset), 15*mScaleParams.xScale, cpPaint2);
	    	          
	    	          canvas.drawCircle((x*mScaleParams.xScale + mScaleParams.xOffset), 
	    	                  (y*mScaleParams.yScale + mScaleParams.yOffset), 10*mScaleParams.xScale, cpPaint);
	    	          
	    	          if (isLine && i < pointsTxt.length) {
	    	          // The label shows the view coordinates truncated to int and sits 25 px right
	    	          // of and below the point's centre.
	    	          canvas.drawText(pointsTxt[i] + " ( x"+ ((int)(x*mScaleParams.xScale + mScaleParams.xOffset))+"'" + 
	    	        		  ",y"+ ((int)(y*mScaleParams.yScale + mScaleParams.yOffset)) +"')",
	    	        		  x*mScaleParams.xScale + mScaleParams.xOffset +25,
	    	        		  y*mScaleParams.yScale + mScaleParams.yOffset+25,txtPaint);
	    	          
	    	           }
	            }
	           
	           // Drawn after the loop, so the line lies on top of the markers; it uses the same
	           // mapping and so meets their centres.
	           if (isLine) {
	            	  
	        		Float stX =  (mCalibrationPoints[0].x*mScaleParams.xScale + mScaleParams.xOffset);
	        		Float stY =  (mCalibrationPoints[0].y*mScaleParams.yScale + mScaleParams.yOffset);
	        		Float edX = (mCalibrationPoints[1].x*mScaleParams.xScale + mScaleParams.xOffset);
	        		Float edY =  (mCalibrationPoints[1].y*mScaleParams.yScale + mScaleParams.yOffset);
	        		 canvas.drawLine( stX, stY, edX, edY, linePaint);
	        	  
	          }
            }
        }
	
}
