/*
 * Shows a floor plan image and records each tap on it as a calibration point in image coordinates,
 * then redraws the plan with every point collected so far. onCreate builds the CreateFloorPlan
 * view, loads a bitmap from a file path extra when one is given, and makes that view the content.
 * onResume attaches the touch handler. Points build up in calibrationPoints for the life of the
 * activity and are never cleared.
 */
package com.cydebex.spot.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.cydebex.spot.R;
import com.cydebex.spot.response.CalibrationPoint;
import com.cydebex.spot.ui.components.CreateFloorPlan;

import java.util.ArrayList;

public class CalibrationMarkActivity extends Activity {
	
	private CreateFloorPlan mFloorPlan;
	RelativeLayout map;
	ArrayList<CalibrationPoint> calibrationPoints = new ArrayList<>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calibration_mark);
		map = (RelativeLayout) findViewById(R.id.map2);
		mFloorPlan = new CreateFloorPlan(getApplicationContext());
		// The PNG file named by the intent is decoded into the floor plan image; without the
		// extra, the plan shows no image.
		if (getIntent().hasExtra("bitmap")) {
			Bitmap bitmap = BitmapFactory.decodeFile(getIntent().getStringExtra("bitmap"));
			mFloorPlan.setImageBitmap(bitmap);
		}

		// The floor plan view becomes the whole content, replacing the layout set above.
		setContentView(mFloorPlan);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set again on each resume, replacing the previous listener. The point list is a field, so
		// points survive pauses.
		mFloorPlan.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					// The tap is kept in image coordinates, in the units the view maps points from.
					mFloorPlan.setCalibrationPoints(mFloorPlan.mCalibrationPoints,
							mFloorPlan.getWidth(), mFloorPlan.getHeight());
					// The coordinate conversion below reads mScaleParams after this call.
					mFloorPlan.UpdateScaleParams();
					// Example: a tap at x 250 with xOffset 50 and xScale 2 gives (250 - 50) / 2 =
					// 100. The cast then truncates any fraction.
					int x = (int) ((event.getX() - mFloorPlan.mScaleParams.xOffset) / mFloorPlan.mScaleParams.xScale);
					int y = (int) ((event.getY() - mFloorPlan.mScaleParams.yOffset) / mFloorPlan.mScaleParams.yScale);
					calibrationPoints.add(new CalibrationPoint(x, y));
					CalibrationPoint[] points;
					// The view receives a new array holding every collected point, in tap order,
					// not just the newest one.
					points = calibrationPoints.toArray(new CalibrationPoint[calibrationPoints.size()]);
					mFloorPlan.setCalibrationPoints(points, mFloorPlan.getWidth(), mFloorPlan.getHeight());
					mFloorPlan.invalidate();
				}
				// Only move events are reported as consumed. Down and all other events return
				// false and fall through to the view's own touch handling.
				if(event.getAction() == MotionEvent.ACTION_MOVE) {
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the calibration_mark menu. Returning true makes it show.
		getMenuInflater().inflate(R.menu.calibration_mark, menu);
		return true;
	}

}
