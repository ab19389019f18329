/*
 * Shows one summary row for each OMModule: access point name, RSSI to one decimal, sample count,
 * minimum and maximum, all five in one color chosen by signal band. The adapter owns its own
 * ArrayList, filled from the constructor argument or from setomModuleList and sorted with
 * OMModule.sortDesccRssi each time. setomModuleList replaces the contents in place and calls
 * notifyDataSetChanged so the list view redraws. A position past the end gives a null item, and
 * its row is returned without being rebound.
 */
package com.cydebex.spot.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cydebex.spot.R;
import com.cydebex.spot.response.OMModule;

import java.util.ArrayList;
import java.util.Collections;

public class CalibrationSummaryAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private Context mContext;

	class ViewHolder {
		TextView apname, rssi, samples, min, max;
	}

	/**
	 * Never null after construction, because a null argument becomes an empty list;
	 * setomModuleList relies on this when it calls clear.
	 */
	private ArrayList<OMModule> mItems;
	public CalibrationSummaryAdapter(ArrayList<OMModule> list, Context context) {

		mInflater = LayoutInflater.from(context);
		final ArrayList<OMModule> readings;
		if (list == null) {
			readings = new ArrayList<OMModule>();
		} else {
			readings = list;
		}
		// Copying into a new ArrayList means the sort reorders only this adapter's list, not the
		// caller's.
		this.mItems = new ArrayList<OMModule>(readings);
		if(mItems!=null){
			Collections.sort(mItems, new OMModule.sortDesccRssi());
		}
		mContext = context;
	}

	public void setomModuleList(ArrayList<OMModule> omModuleList){
		// Clearing first means a null argument leaves the adapter empty rather than keeping the
		// old rows.
		mItems.clear();
		if(omModuleList!=null){
			mItems.addAll(omModuleList);
			Collections.sort(mItems, new OMModule.sortDesccRssi());
		}
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		if (mItems != null) {
			return mItems.size();
		}

		return 0;
	}

	@Override
	public OMModule getItem(int position) {

		if (mItems != null && position < mItems.size()) {
			return mItems.get(position);
		}

		return null;
	}

	@Override
	public long getItemId(int position) {

		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		OMModule mItem = null;
		if(mItems.size()>position){
			mItem = mItems.get(position);
		}
		
		ViewHolder mViewHolder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.summarylist_items, null);
			mViewHolder = new ViewHolder();
			// The five views are looked up once at inflation and cached in the holder, so
			// rebinding a recycled row needs no findViewById calls.
			mViewHolder.apname = (TextView) convertView.findViewById(R.id.name);
			mViewHolder.rssi = (TextView) convertView.findViewById(R.id.rssi);
			mViewHolder.samples = (TextView) convertView
					.findViewById(R.id.sample);
			mViewHolder.min = (TextView) convertView.findViewById(R.id.min);
			mViewHolder.max = (TextView) convertView.findViewById(R.id.max);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		if(mViewHolder!=null && mItem!=null){
			mViewHolder.apname.setText(mItem.access_point_name);
			// %.1f needs a floating-point value and rounds to one decimal with the default
			// locale's separator; for example, -67.46 becomes "-67.5".
			mViewHolder.rssi.setText(String.format("%.1f", mItem.rssi));
			mViewHolder.samples.setText(String.valueOf(mItem.samples));
			mViewHolder.min.setText(String.valueOf(mItem.min));
			mViewHolder.max.setText(String.valueOf(mItem.max));
			// above -75 is excellent, -75 to -85 is good, -85 and below is poor
			if(mItem.rssi > -75) {
				mViewHolder.apname.setTextColor(mContext.getResources().getColor(R.color.apple_green));
				mViewHolder.rssi.setTextColor(mContext.getResources().getColor(R.color.apple_green));
				mViewHolder.samples.setTextColor(mContext.getResources().getColor(R.color.apple_green));
				mViewHolder.min.setTextColor(mContext.getResources().getColor(R.color.apple_green));
				mViewHolder.max.setTextColor(mContext.getResources().getColor(R.color.apple_green));
			}else if(mItem.rssi <= -75 && mItem.rssi > -85) {
				mViewHolder.apname.setTextColor(mContext.getResources().getColor(R.color.aricent_orange));
				mViewHolder.rssi.setTextColor(mContext.getResources().getColor(R.color.aricent_orange));
				mViewHolder.samples.setTextColor(mContext.getResources().getColor(R.color.aricent_orange));
				mViewHolder.min.setTextColor(mContext.getResources().getColor(R.color.aricent_orange));
				mViewHolder.max.setTextColor(mContext.getResources().getColor(R.color.aricent_orange));
			}else {
				mViewHolder.apname.setTextColor(mContext.getResources().getColor(R.color.red));
				mViewHolder.rssi.setTextColor(mContext.getResources().getColor(R.color.red));
				mViewHolder.samples.setTextColor(mContext.getResources().getColor(R.color.red));
				mViewHolder.min.setTextColor(mContext.getResources().getColor(R.color.red));
				mViewHolder.max.setTextColor(mContext.getResources().getColor(R.color.red));
			}
		}
		
		return convertView;
	}

}
