/*
 * Lists signal readings for each access point from a list of RSSIDetails, each row showing the
 * point name, the RSSI and its minimum and maximum as strings. The list is set only through the
 * constructor. The context-only constructor leaves it null, so getCount is 0 and no row is drawn.
 * getItemId returns 0 for every position.
 */
package com.cydebex.spot.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cydebex.spot.R;
import com.cydebex.spot.response.RSSIDetails;

import java.util.ArrayList;

public class CalibrationPointAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<RSSIDetails> mData;

	class ViewHolder {
		TextView point_name;
		TextView rssi;
		TextView max_rssi;
		TextView min_rssi;
	}

	public CalibrationPointAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		mData = null;
	}

	public CalibrationPointAdapter(Context context,
			ArrayList<RSSIDetails> mData) {
		mInflater = LayoutInflater.from(context);
		this.mData = mData;
	}

	@Override
	public int getCount() {
		if (mData != null) {
			return mData.size();
		}
		return 0;
	}

	@Override
	public RSSIDetails getItem(int position) {
		if (mData != null) {
			return mData.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A null list gives a count of 0, so the list view asks for no positions and this lookup
		// is reached only when a list is present.
		RSSIDetails rssidetails = mData.get(position);
		ViewHolder mViewHolder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.calibartion_om_item, null);
			mViewHolder = new ViewHolder();
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}

		mViewHolder.point_name = (TextView) convertView
				.findViewById(R.id.point_name);
		// The R.string.point text is the format pattern and the access point name is its only
		// argument; the pattern is resolved through the row's context on each bind.
		mViewHolder.point_name.setText(String.format(
				convertView.getContext().getString(R.string.point),
				rssidetails.access_point_name));

		mViewHolder.rssi = (TextView) convertView.findViewById(R.id.rssi);
		mViewHolder.rssi.setText(String.valueOf(rssidetails.rssi));

		mViewHolder.min_rssi = (TextView) convertView
				.findViewById(R.id.min_rssi);
		mViewHolder.min_rssi.setText(String.valueOf(rssidetails.min));

		mViewHolder.max_rssi = (TextView) convertView
				.findViewById(R.id.max_rssi);
		mViewHolder.max_rssi.setText(String.valueOf(rssidetails.max));

		return convertView;
	}
}
