/*
 * Keeps the latest accelerometer and magnetic readings, and on every event from either sensor
 * builds a rotation matrix from both and derives a heading from 0 to 360 degrees. It adds the
 * signed change since the previous heading to a running total, then updates the arrow, the heading
 * text and the remaining-turn text from those values. start() registers both sensors and ties
 * stop() to the arrow's detachment, so no separate call is needed when the dialog goes away.
 */
package com.cydebex.spot.ui;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

/**
 * Compass of the calibration dialog: the magnetic and acceleration sensors give the heading, the
 * arrow turns to north, and the texts show the heading and how much of the full turn the user
 * still has to make. It listens from start() until the arrow leaves the screen with its dialog.
 */
public class Compass implements SensorEventListener {

    private static final String[] POINTS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    private final SensorManager mSensorManager;
    private final ImageView mArrow;
    private final TextView mRotation;
    private final TextView mDegrees;
    private float[] mGravity;
    private float[] mGeomagnetic;
    /**
     * NaN means no heading has been seen yet, so the first reading only sets a baseline and adds
     * nothing to mTurned.
     */
    private float mLastHeading = Float.NaN;
    /**
     * Signed net rotation; turning one way and then back cancels out, so only a true full turn in
     * one direction reaches 360.
     */
    private float mTurned;

    public Compass(Context context, ImageView arrow, TextView rotation, TextView degrees) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mArrow = arrow;
        mRotation = rotation;
        mDegrees = degrees;
    }

    public void start() {
        mSensorManager.registerListener(this,
                mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);
        mSensorManager.registerListener(this,
                mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                SensorManager.SENSOR_DELAY_UI);
        mArrow.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                stop();
            }
        });
    }

    public void stop() {
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // The event's array is copied so later events cannot change the stored reading.
            mGravity = event.values.clone();
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            mGeomagnetic = event.values.clone();
        }
        float[] r = new float[9];
        // Nothing is shown until both sensors have reported; getRotationMatrix also returns false
        // in free fall, when no orientation can be derived.
        if (mGravity == null || mGeomagnetic == null
                || !SensorManager.getRotationMatrix(r, null, mGravity, mGeomagnetic)) {
            return;
        }
        float[] orientation = new float[3];
        SensorManager.getOrientation(r, orientation);
        // Azimuth arrives in radians from -pi to pi; adding 360 before the modulo maps, for
        // example, -90 to 270.
        float heading = ((float) Math.toDegrees(orientation[0]) + 360) % 360;
        if (!Float.isNaN(mLastHeading)) {
            // The shorter way round between two readings, so 350 to 10 counts as 20 degrees.
            mTurned += ((heading - mLastHeading + 540) % 360) - 180;
        }
        mLastHeading = heading;
        // Negative, so the arrow turns against the device and keeps pointing north.
        mArrow.setRotation(-heading);
        // Headings from 359.5 round to 360, which % 360 shows as 0; likewise 350 / 45 = 7.78
        // rounds to 8, and % 8 maps it back to N.
        mDegrees.setText(String.format(Locale.US, "%d\u00B0 %s", Math.round(heading) % 360,
                POINTS[Math.round(heading / 45) % 8]));
        // Counts down from 360 using the absolute net turn, so either direction works; clamped at
        // 0, e.g. a net turn of 370 gives 0 and "Full turn done".
        int left = Math.max(0, 360 - Math.round(Math.abs(mTurned)));
        mRotation.setText(left > 0
                ? String.format(Locale.US, "Turn %d\u00B0 more", left) : "Full turn done");
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
