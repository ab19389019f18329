/*
 * Shows a floor-plan image from the "imageUri" extra with two draggable calibration points, then
 * passes a PNG snapshot of the drawn view to CreateVenueActivity through a file. The points are
 * handed to the view only after a 500 ms delay in onResume. Until then the touch listener ignores
 * input. A touch-down in image coordinates selects the point within 30 units, and each later move
 * replaces that point and redraws it.
 */
package com.cydebex.spot.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.cydebex.spot.R;
import com.cydebex.spot.response.CalibrationPoint;
import com.cydebex.spot.response.Floor;
import com.cydebex.spot.response.RadioMap;
import com.cydebex.spot.response.Venue;
import com.cydebex.spot.ui.components.CreateFloorPlan;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class CalibratorActivity extends Activity {

	private final Logger log = Logger.getLogger(VenueListActivity.class);
	/**
	 * Index of the point being dragged, kept across touch events. -1 means none is selected.
	 */
	private int mSelectedIndex = -1;
	private CreateFloorPlan mFloorPlan;
	CalibrationPoint[] calibrationPoints = new CalibrationPoint[2];
	/**
	 * Stays null until the delayed runnable runs, then refers to the same array as
	 * calibrationPoints, so drags change both.
	 */
	private CalibrationPoint mCalibrationPoints[];
	public Floor mFloor;
	Bitmap bitmap;
	Button btndone;
	RelativeLayout map;
	ArrayList<Venue> mVenueList;
	ArrayList<RadioMap> mRadioMapList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri uri = getIntent().getParcelableExtra("imageUri");
		
		setContentView(R.layout.activity_calibrator);
		btndone = (Button) findViewById(R.id.done);
		map = (RelativeLayout) findViewById(R.id.canvas_map);
		mFloorPlan = new CreateFloorPlan(getApplicationContext());
		mFloorPlan.setImageURI(uri);
		mFloorPlan.setLine(true);
		RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		map.addView(mFloorPlan, mLayoutParams);
		// Starting positions in image coordinates, 200 units apart on the same x.
		calibrationPoints[0] = new CalibrationPoint(200.0F, 300.0F);
		calibrationPoints[1] = new CalibrationPoint(200.0F, 100.0F);
		
		btndone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The drawing cache captures the view with its points and line. The PNG goes to a
				// file whose path travels in the intent as "bitmap", since a full-screen image can
				// exceed what an intent may carry; 100 is the quality hint.
				mFloorPlan.setDrawingCacheEnabled(true);
				bitmap = mFloorPlan.getDrawingCache();
				Intent intent = new Intent(CalibratorActivity.this,CreateVenueActivity.class);
				File png = new File(getCacheDir(), "floor_plan.png");
				try (FileOutputStream out = new FileOutputStream(png)) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
				intent.putExtra("bitmap", png.getPath());
				startActivity(intent);
				
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Points are set after a delay, so the view's width and height are read once it has had
		// time to lay out.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mCalibrationPoints = calibrationPoints;
				mFloorPlan.setCalibrationPoints(calibrationPoints,
						mFloorPlan.getWidth(), mFloorPlan.getHeight());
				mFloorPlan.invalidate();
			}
		}, 500);
		mFloorPlan.setOnTouchListener(new View.OnTouchListener() {
			int X, Y;
			int eventX, eventY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Points are only set once the delayed runnable above has run
				if (mCalibrationPoints == null)
					return false;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Converts screen coordinates to image coordinates. With xOffset 50 and xScale
					// 2, a touch at x 450 gives X = 200, which falls within 30 of point 0.
					X = (int) ((event.getX() - mFloorPlan.mScaleParams.xOffset) / mFloorPlan.mScaleParams.xScale);
					Y = (int) ((event.getY() - mFloorPlan.mScaleParams.yOffset) / mFloorPlan.mScaleParams.yScale);
					log.debug("X" + X + " "+ X);
					log.debug("Y" + Y + " "+ Y);

					// Point 0 is tested first, so if both boxes contain the touch, point 0 is
					// picked.
					if ((X >= mCalibrationPoints[0].x - 30 &&
							X <= mCalibrationPoints[0].x + 30) &&
							(Y >= mCalibrationPoints[0].y - 30 &&
							Y <= mCalibrationPoints[0].y + 30)) {
						mSelectedIndex = 0;
					} else if ((X >= mCalibrationPoints[1].x - 30 &&
							X <= mCalibrationPoints[1].x + 30) &&
							(Y >= mCalibrationPoints[1].y - 30 &&
							Y <= mCalibrationPoints[1].y + 30)) {
						mSelectedIndex = 1;
					} else
						mSelectedIndex = -1;
					log.debug("Action down X1 & Y1 "+eventX+" "+eventY);
				}
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					if (mSelectedIndex != -1) {
						eventX = (int) ((event.getX() - mFloorPlan.mScaleParams.xOffset) / mFloorPlan.mScaleParams.xScale);
						eventY = (int) ((event.getY() - mFloorPlan.mScaleParams.yOffset) / mFloorPlan.mScaleParams.yScale);
						log.debug("Action MoveX1 & Y1 "+eventX+" "+eventY);
						// The moved point is kept in image coordinates, as on touch-down.
						mCalibrationPoints[mSelectedIndex] = new CalibrationPoint(eventX,
								eventY);
						mFloorPlan.setCalibrationPoints(mCalibrationPoints,
								mFloorPlan.getWidth(),
								mFloorPlan.getHeight());
						mFloorPlan.invalidate();
					}
				}
				// Returning false leaves the event to the view's own touch handling as well.
				return false;
			}
		});
	}
}
