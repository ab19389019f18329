/*
 * Shows a full-screen dialog with a live compass and a 30 second countdown while one calibration
 * point is measured. The setters for band, listener, point and point counts must run before the
 * dialog is created, since onCreateDialog reads them into the views. A Timer ticks once a second
 * on its own thread and posts each tick to the UI thread, which advances the ring, shows the
 * seconds left and, at zero, cancels the timer, removes the fragment and, when listener and point
 * are both set, reports the point and band. cancelCalibration and onDismiss stop the timer early.
 */
package com.cydebex.spot.ui.components;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.cydebex.spot.R;
import com.cydebex.spot.response.CalibrationPoint;
import com.cydebex.spot.ui.Compass;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This class represents a pop up compass with a countdown while a calibration point is measured.
 * 
 */
public class CompassDialog extends DialogFragment {

	
    private int band;
    private Dialog mDialog;
    private Compass compass;
    private Timer mTimer;
    /**
     * Held so cancelCalibration, onDismiss and the final tick can cancel the current task.
     */
    private TimerTask mTimerTask;
    
    private TextView mTimeLeft;
	/**
	 * Seconds still to show; each tick displays and then decrements it, so the ticks show 30 down
	 * to 0.
	 */
	private int mCount=30;
    private TextView mTime_left_progress;
    private CircularProgressBar mCircularProgressBar;
    private CalibrationProgressListener mListener;
    private int mPointCalibrated;
    private int mTotalCalibrationPointsCount;
    private CalibrationPoint mPoint;
   
    /**
     * This method initializes TimerTask.
     * 
     * @return the mTimerTask
     */
    private TimerTask getTimerTask() {
		return mTimerTask = new TimerTask() {
			
			@Override
			public void run() {
				// getActivity is null once the fragment is detached, and the tick then does
				// nothing.
				final FragmentActivity activity = getActivity();
				if(activity != null) {
					activity.runOnUiThread(new Runnable() {
					
						@Override
						public void run() {
							// An exception thrown during a tick is caught here so it does not
							// escape on the UI thread.
							try{
								float progress=mCircularProgressBar.getProgress();
								// Adding 0.033 per tick gives about 0.99 after 30 ticks; the 31st
								// tick, at zero, passes 1, and the bar then draws a full ring.
								mCircularProgressBar.setProgress(progress+0.033f);
								mTime_left_progress.setText(String.format(getString(R.string.sec), mCount));
								
								if(mCount==0){
									
									mTimerTask.cancel();
									mTimer.cancel();
									getFragmentManager().beginTransaction()
											.remove(CompassDialog.this).commitAllowingStateLoss();
									
									if(mListener!=null){
										// Set to 31 so the decrement below leaves 30.
										mCount=31;
										//Calling back to fragment class. 
										//To know the progress completed.
										if(mPoint!=null)
											mListener.onCalibartionDone(mPoint,band);
									}
								}
								mCount--;
							}catch(Exception e){
								
							}
							
						}
					});
				}
			}
		};
	}
  
    /**
     * This method is the method to cancel the calibration.
     */
    public void cancelCalibration(){
		if(mTimerTask!=null)
			mTimerTask.cancel();
		if(mTimer!=null)
			mTimer.cancel();
	}
    
    /**
     * Sets the calibration band.
     */
    public void setCalibrationBand(int band){
    	this.band=band;
    }
    
    /**
     * This method set the listener to this class. Call back to fragment when all the progress is complete.
     * 
     * @param mListener
     */
    public void setListener(CalibrationProgressListener mListener){
    	this.mListener=mListener;
    }
    
    /**
     * This method sets the number of calibrated points.
     * 
     * @param mPointCalibrated
     */
    public void setPointCalibrated(int mPointCalibrated){
    	this.mPointCalibrated=mPointCalibrated;
    }
    
    /**
     * This method set count of Total points to calibrate.
     * 
     * @param mTotalCalibrationPointsCount
     */
    public void setTotalPoints(int mTotalCalibrationPointsCount){
    	this.mTotalCalibrationPointsCount = mTotalCalibrationPointsCount;
    }
    /**
     * This method set the calibrated point into this POJO.
     * 
     * @param mPoint
     */
    public void setCalibrationPoint(CalibrationPoint mPoint){
    	this.mPoint=mPoint;
    }
    
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		
		mDialog = new Dialog(getActivity());
		mDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mDialog.setContentView(R.layout.progress_calibration);
		mDialog.getWindow().setBackgroundDrawable(
		           new ColorDrawable(android.graphics.Color.TRANSPARENT));
		
		ImageView arrow = (ImageView) mDialog.findViewById(R.id.main_image_arrow);
		TextView degrees = (TextView) mDialog.findViewById(R.id.degree_north);
		TextView rotation = (TextView) mDialog.findViewById(R.id.roration_left);
		
		compass=new Compass(getActivity(),arrow,rotation,degrees);
		compass.start();
		mTimeLeft=(TextView) mDialog.findViewById(R.id.time_left);
		TextView frequency=(TextView) mDialog.findViewById(R.id.frequency);
		
		// Band 1 shows 2.4GHz and band 2 shows 5GHz; any other value leaves the layout's text.
		if(band==1)
			frequency.setText("2.4GHz");
		else if(band==2)
			frequency.setText("5GHz");
		
		TextView FoundPoints=(TextView) mDialog.findViewById(R.id.points_left);
		
		// Two-digit padding: 3 of 12 calibrated points show as "03 of 12 pts".
		FoundPoints.setText(String.format("%02d of %02d pts", mPointCalibrated, mTotalCalibrationPointsCount));
		// Reset so a dialog created again restarts the countdown at 30.
		mCount=30;
		
		if(mPoint!=null)
		   if(mPoint.name.length()!=0)	
			 mTimeLeft.setText(mPoint.name);	
		mTime_left_progress=(TextView) mDialog.findViewById(R.id.time_left_progress);
		mCircularProgressBar = (CircularProgressBar)mDialog.findViewById(R.id.circularProgressBar);
		mCircularProgressBar.setProgressColor(getActivity().getResources().getColor(R.color.mycolor));
		//Resize the progress circle on these devices to match the compass image.
		if(Build.MODEL.equalsIgnoreCase("Nexus 4")){
			// Converts dp to pixels with the display density; at density 2, 185 dp becomes 370 px.
			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,185,
					   getResources().getDisplayMetrics());
			ViewGroup.LayoutParams params=mCircularProgressBar.getLayoutParams();
			params.width=px;
			params.height=px;
		}
		else if(Build.MODEL.equalsIgnoreCase("Nexus 5")){
			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,180,getResources().getDisplayMetrics());
			ViewGroup.LayoutParams params=mCircularProgressBar.getLayoutParams();
			params.width=px;
			params.height=px;
		}
		
		// Starts the ring empty and turns on the dark background disc and dashed ring before the
		// timer starts.
		mCircularProgressBar.setProgress(0f);
		mCircularProgressBar.circularBackgroundEnable(true);
		mCircularProgressBar.setCircularBgPaintColor(Color.parseColor("#302f2e"));
		mTimer=new Timer();
		// A new Timer is made each time because a cancelled Timer cannot schedule again; the first
		// tick comes after 1 ms, then one every 1000 ms.
		mTimer.schedule(getTimerTask(), 1, 1000);//Update every 1 sec
		
		ProgressBar mProgress=(ProgressBar)mDialog.findViewById(R.id.progressbar_Horizontal);
		// The bar shows calibrated points against the total.
		mProgress.setMax(mTotalCalibrationPointsCount);
		mProgress.setProgress(mPointCalibrated);
         
       return mDialog;
	}

    @Override
    public void onDismiss(DialogInterface dialog) {
    	
    	// Stops the ticks so none runs after the dialog has gone.
    	if(mTimerTask!=null)
   		  mTimerTask.cancel();
   		if(mTimer!=null)
   		  mTimer.cancel();
   		super.onDismiss(dialog);
    }
	
	
}
