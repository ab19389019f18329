/*
 * Draws a progress ring as a thick orange arc that starts at the top and sweeps clockwise by the
 * progress fraction of a full turn. onMeasure fixes the ring radius and the offset that places its
 * centre by gravity, and onDraw translates the canvas to that centre before drawing. When enabled,
 * a filled disc sits behind the arc and a dashed gray ring is drawn over it. Progress of 1 or more
 * gives a full ring.
 */
package com.cydebex.spot.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PathEffect;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.cydebex.spot.R;

/**
 * This class represents circular progress bar.
 * 
 */
public class CircularProgressBar extends View {
	/**
	 * Progress changes smaller than this are ignored and cause no redraw.
	 */
	private static final double EPSILON = 1e-07;

	/**
	 * Stays true for the whole constructor, so setProgress there stores the value without
	 * invalidating.
	 */
	private boolean mIsInitializing = true;
	private Paint mLinePaint=new Paint();
	private PathEffect effect;
	
	/**
	 * Arc stroke width; half of it, 17 by integer division, is added to the radius to size the
	 * background disc.
	 */
	private int mCircleStrokeWidth = 35;
	private float mTranslationOffsetX;
	private float mTranslationOffsetY;
	private float mRadius;
	private final RectF mCircleBounds = new RectF();
    private final RectF mCircleInnerBounds = new RectF();
	private float mProgress = 0.3f;
	private int mProgressColor;
	private Paint mProgressColorPaint;
	private Paint mCircularBgPaint=new Paint();
	private boolean mIsCircularBgPaintEnable=false;

	private int mHorizontalInset = 0;
	private int mVerticalInset = 0;
	/**
	 * Set when progress goes above 1; the arc is then drawn as a full circle and the background
	 * disc is skipped.
	 */
	private boolean mOverrdraw = false;

	private final int mGravity;

	public CircularProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float[] intervals = new float[] { 5.0f, 20.0f };
		effect= new DashPathEffect(intervals,0);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CircularProgressBar, defStyle, 0);

      
        setProgressColor(ta.getColor(R.styleable.CircularProgressBar_progress_color, Color.CYAN));
        setProgress(ta.getFloat(R.styleable.CircularProgressBar_progress, 0f));

        mGravity = ta.getInt(R.styleable.CircularProgressBar_android_gravity, Gravity.CENTER);

        ta.recycle();
        updateProgressColor();
        mIsInitializing = false;
	}

	public CircularProgressBar(Context context) {
		this(context, null);
	}

	public CircularProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.circularProgressBarStyle);
	}

	
	public void circularBackgroundEnable(boolean enable){
		mIsCircularBgPaintEnable=enable;
		
	}
	
	public void setCircularBgPaintColor(int color){
		
		mCircularBgPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
		mCircularBgPaint.setColor(color);
		mCircularBgPaint.setStyle(Style.FILL_AND_STROKE);
		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.translate(mTranslationOffsetX, mTranslationOffsetY);
		float progressRotation = getCurrentRotation();

		if(!mOverrdraw)
		{
			float radious= (float)(mRadius+(mCircleStrokeWidth/2));
			if(mIsCircularBgPaintEnable){
		   		canvas.drawCircle(0, 0, radious, mCircularBgPaint);
		   	}
		}

		// Angle 270 is the top of the circle; progress 0.25 sweeps 90 degrees, ending at the right
		// side.
		canvas.drawArc(mCircleBounds, 270, mOverrdraw ? 360 : progressRotation, false, mProgressColorPaint);
		
		if(mIsCircularBgPaintEnable){
			float radious= (float)(mRadius+(mCircleStrokeWidth/2));
			//Circular Line Paint
			mLinePaint.setStyle(Style.STROKE);
			mLinePaint.setStrokeWidth(15.0f);
			mLinePaint.setColor(Color.GRAY);
			mLinePaint.setPathEffect(effect);
			// The dashed ring sits 15 inside the disc edge: with radius 170 the disc has radius
			// 187 and the ring 172.
			canvas.drawCircle(0, 0, radious-15.0f, mLinePaint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = getDefaultSize(getSuggestedMinimumHeight(),
                heightMeasureSpec);
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // Example: a 400 by 600 view gives min 400, radius 170 and arc bounds of plus or minus
        // 170; computeInsets(0, 200) with centre gravity yields a vertical inset of 100, so the
        // centre lands at (200, 300), the middle of the view.
        int min = Math.min(width, height);
        // Both sides keep their measured values; the insets below centre the circle in them.
        setMeasuredDimension(width, height);
		float halfWidth = min * 0.5f;
		float halfHeight = min * 0.5f;
		mRadius = halfWidth - 30f;
		mCircleBounds.set(-mRadius, -mRadius, mRadius, mRadius);
		
		float radious=(float)(mRadius+(mCircleStrokeWidth/2)+5f);
		
		mCircleInnerBounds.set(-radious,-radious,radious, radious);
	
		computeInsets(width - min, height - min);
		mTranslationOffsetX = halfWidth + mHorizontalInset;
		mTranslationOffsetY = halfHeight + mVerticalInset;
	}

	private void computeInsets(int dx, int dy) {
		// Gravity values other than left, right, top and bottom, including the centre default,
		// centre the circle in the spare space.
		int absoluteGravity = mGravity;
		switch (absoluteGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
		case Gravity.LEFT:
			mHorizontalInset = 0;
			break;
		case Gravity.RIGHT:
			mHorizontalInset = dx;
			break;
		case Gravity.CENTER_HORIZONTAL:
		default:
			mHorizontalInset = dx / 2;
			break;
		}
		switch (absoluteGravity & Gravity.VERTICAL_GRAVITY_MASK) {
		case Gravity.TOP:
			mVerticalInset = 0;
			break;
		case Gravity.BOTTOM:
			mVerticalInset = dy;
			break;
		case Gravity.CENTER_VERTICAL:
		default:
			mVerticalInset = dy / 2;
			break;
		}
	}

	private float getCurrentRotation() {
		return mProgress * 360.0f;
	}

	private void updateProgressColor() {
		mProgressColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		int orange = Color.argb(255, 234, 118, 0);
		mProgressColorPaint.setAntiAlias(true);
		// ADD mode sums the arc's colour with what lies beneath it. The colour is the fixed orange
		// set here; mProgressColor is only returned by getProgressColor.
		mProgressColorPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
		mProgressColorPaint.setColor(orange);
		
		mProgressColorPaint.setStyle(Style.STROKE);
		mProgressColorPaint.setStrokeWidth(mCircleStrokeWidth);

		invalidate();
	}

	/**
	 * @return the progress
	 */
	public float getProgress() {
		return mProgress;
	}

	/**
	 * @return the progress color
	 */
	public int getProgressColor() {
		return mProgressColor;
	}


	/**
	 * @param progress
	 *            the progress to set
	 */
	public void setProgress(float progress) {
		if (Math.abs(mProgress - progress) < EPSILON) {
			return;
		}
		// Exactly 1 draws a full arc the normal way; above 1 sets overdraw and keeps the fraction,
		// so 1.5 stores 0.5 but still shows a full ring; values from 0 up to below 1 are stored
		// unchanged.
		if (progress == 1.0f) {
			mOverrdraw = false;
			mProgress = 1.0f;
		} else if (progress >= 1.0f) {
			mOverrdraw = true;
			mProgress = progress % 1.0f;
		} else {
			mOverrdraw = false;
			mProgress = progress % 1.0f;
		}
		if (!mIsInitializing) {
			invalidate();
		}
	}

	/**
	 * Stores the progress color and rebuilds the progress paint.
	 */
	public void setProgressColor(int color) {
		mProgressColor = color;
		updateProgressColor();
	}

}
