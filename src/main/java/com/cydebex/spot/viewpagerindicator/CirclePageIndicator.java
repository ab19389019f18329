/*
 * Draws the pager's page count as a centred row of circles sized from the view's height, with the
 * current page filled. setViewPager registers this view with the pager and reads the starting
 * page; afterwards each page-change event updates state where needed and is then passed on to the
 * optional listener.
 */
package com.cydebex.spot.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * One dot per page of a ViewPager, the current one filled. It takes the pager's page-change
 * events and hands each on to the listener set with setOnPageChangeListener.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

	private final Paint mStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private int mCurrentPage;

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mStroke.setStyle(Paint.Style.STROKE);
		mStroke.setColor(0xFFFFFFFF);
		mFill.setColor(0xFFFFFFFF);
	}

	public void setViewPager(ViewPager viewPager) {
		mViewPager = viewPager;
		mViewPager.addOnPageChangeListener(this);
		mCurrentPage = viewPager.getCurrentItem();
		invalidate();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// With no pager or adapter, nothing is drawn.
		int count = mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
		// A quarter of the height, so each dot's diameter is half the view height.
		float radius = getHeight() / 4f;
		// Dots are 2 radii wide with centres 6 radii apart, so n dots span ((n-1)*6+2) radii; e.g.
		// width 200, height 20 and 3 dots give radius 5, span 70, and centres at 70, 100 and 130.
		float left = (getWidth() - ((count - 1) * 6 + 2) * radius) / 2 + radius;
		for (int i = 0; i < count; i++) {
			float x = left + i * radius * 6;
			canvas.drawCircle(x, getHeight() / 2f, radius, i == mCurrentPage ? mFill : mStroke);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Only a selection changes the filled dot and redraws; scroll events are passed on without
		// a redraw.
		mCurrentPage = position;
		invalidate();
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}
}
