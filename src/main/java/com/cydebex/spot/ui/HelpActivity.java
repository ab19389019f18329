/*
 * Full-screen help viewer that pages through ImageAdapter's images in a ViewPager, with a circle
 * indicator, a page counter, previous and next arrows, and a close button. onCreate wires
 * everything once. The page-change listener hides or shows the arrows and rewrites the counter.
 * The arrows move the pager by one page from its current item through getItem.
 */
package com.cydebex.spot.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.cydebex.spot.R;
import com.cydebex.spot.ui.adapter.ImageAdapter;
import com.cydebex.spot.viewpagerindicator.CirclePageIndicator;

public class HelpActivity extends Activity
{	
	private ViewPager.OnPageChangeListener listener;
	private CirclePageIndicator mIndicator2;
	private TextView mCountTextview;
	private ImageView imgView;
	private ImageView previmgView;
	private ImageView nextimgView;
	private ViewPager viewPager;
	
	@Override
    protected void onCreate(final Bundle savedInstanceState)
	{
		// Portrait is forced only below API level 26. Newer devices keep whatever orientation the
		// activity otherwise gets.
		if(Build.VERSION.SDK_INT < 26){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);			
		}
		super.onCreate(savedInstanceState);
		boolean isTitle = false;
		// Android requires requestWindowFeature before setContentView, and the custom title layout
		// can only be installed after it. If the feature is refused, the default title stays.
		isTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.help);
		if(isTitle)
		{
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.helptitlebar);
		}
		viewPager = (ViewPager) findViewById(R.id.view_pager);
		imgView = (ImageView)findViewById(R.id.cross);
		previmgView = (ImageView)findViewById(R.id.leftarrow);
		nextimgView = (ImageView)findViewById(R.id.rightarrow);
		mCountTextview = (TextView)findViewById(R.id.currentpage);
		ImageAdapter adapter = new ImageAdapter(this);
		viewPager.setAdapter(adapter);
		mIndicator2 = (CirclePageIndicator)findViewById(R.id.indicator);
		mIndicator2.setActivated(true);
		mIndicator2.setViewPager(viewPager);
		// Only onPageScrolled does work, so arrow visibility and the counter are refreshed on
		// every scroll callback, not just when a page settles.
		listener = new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Pages are shown to the user as 1..6
				position = position + 1;
				if(position == 1){
					previmgView.setVisibility(View.INVISIBLE);
				}else if(position == 6){
					nextimgView.setVisibility(View.INVISIBLE);
				}else{
					nextimgView.setVisibility(View.VISIBLE);
					previmgView.setVisibility(View.VISIBLE);
				}
				mCountTextview.setText(position+"\\6");
			}

			@Override
			public void onPageSelected(int position) {
			}
			
		};
		// Page callbacks are handed to the indicator, which setViewPager bound to the pager,
		// rather than being added to the pager directly.
		mIndicator2.setOnPageChangeListener(listener);
		imgView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view){
				HelpActivity.this.finish();
			}
		});
		
		previmgView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view){
				// Moving to getItem(-1) on the first page asks for item -1. No bounds check
				// happens here.
				viewPager.setCurrentItem(getItem(-1), true);
			}
		});
		
		nextimgView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view){
				viewPager.setCurrentItem(getItem(+1), true);
			}
		});
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
	/**
	 * Returns the current pager index shifted by i. For example, current item 2 and i = +1 gives
	 * 3.
	 */
	private int getItem(int i) {

		return viewPager.getCurrentItem() + i;
	}
	

}
