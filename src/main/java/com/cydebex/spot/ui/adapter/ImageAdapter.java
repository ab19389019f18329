/*
 * Supplies a ViewPager with six fixed help images, one ImageView per page, created in
 * instantiateItem and removed in destroyItem. The returned ImageView itself is the page key, which
 * is why isViewFromObject compares by identity.
 */
package com.cydebex.spot.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.cydebex.spot.R;

public class ImageAdapter extends PagerAdapter {


	private int[] GalImages = new int[] { R.drawable.help_pic1,
			R.drawable.help_pic2, R.drawable.help_pic3, R.drawable.help_pic4,R.drawable.help_pic5,R.drawable.help_pic6};

	Context context;

	public ImageAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return GalImages.length;
	}
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == ((View) object);
	}
	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		ImageView mImageView = new ImageView(context);  
		
		mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);  
		mImageView.setImageResource(GalImages[position]);  
		if(container!=null){
		// The view is both added and returned, so destroyItem later receives this same object to
		// remove.
		container.addView(mImageView, 0);  
		}  
        return mImageView;  
			}
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if(container!=null && object!=null){
			container.removeView((ImageView) object);
		}
		
	}
	
	
}
