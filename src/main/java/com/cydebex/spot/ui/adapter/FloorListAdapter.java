/*
 * Lists Floor objects by display name and marks one selected position with a color and a visible
 * tick image. setFloorList and setSelectedItemIndex each store their value and call
 * notifyDataSetChanged, so the list redraws at once. The context-only constructor leaves the list
 * null, giving a count of 0 until setFloorList is called.
 */
package com.cydebex.spot.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydebex.spot.R;
import com.cydebex.spot.response.Floor;
import com.cydebex.spot.utils.LBSUtil;

import java.util.ArrayList;

public class FloorListAdapter extends BaseAdapter {
	private ArrayList<Floor> mFloorList;
	private Context mContext;
	/**
	 * Starts at 0, so the first floor shows as selected before setSelectedItemIndex is ever
	 * called; an index outside the list highlights no row.
	 */
	private int mPosSelected;

	public FloorListAdapter(Context con) {
		super();
		this.mContext = con;
	}

	public FloorListAdapter(Context con, ArrayList<Floor> floorlist) {
		super();
		this.mContext = con;
		this.mFloorList = floorlist;
	}

	public void setFloorList(ArrayList<Floor> floorlist) {
		this.mFloorList = floorlist;
		notifyDataSetChanged();
	}
	class ViewHolder {
		TextView nameTV;
		ImageView tick;
	}

	@Override
	public int getCount() {
		if (mFloorList != null) {
			return mFloorList.size();
		} else
			return 0;
	}

	@Override
	public Floor getItem(int position) {
		// Positions that are out of range, including -1, return null instead of throwing.
		if (mFloorList != null && position != -1 && position < mFloorList.size()) {
			return mFloorList.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public void setSelectedItemIndex(int index) {
		mPosSelected = index;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder itemHolder = null;
		if (convertView == null) {
			LayoutInflater infalInflater = LayoutInflater.from(mContext);
			convertView = infalInflater.inflate(R.layout.floor_list_item_layout, null);
			itemHolder = new ViewHolder();
			itemHolder.nameTV = (TextView) convertView.findViewById(R.id.floorHeaderTextView);
			itemHolder.tick = (ImageView) convertView.findViewById(R.id.tick);
			convertView.setTag(itemHolder);
			convertView.setId(position);
		} else {
			itemHolder = (ViewHolder) convertView.getTag();
		}
		// getCount bounds the positions asked for, so the list is present whenever a row is drawn.
		Floor floor = mFloorList.get(position);
		itemHolder.nameTV.setText(floor.display_name);
		
		if (position == mPosSelected) {
			itemHolder.nameTV.setTextColor(convertView.getResources().getColor(R.color.aricent_orange));
			itemHolder.tick.setVisibility(View.VISIBLE);
		} else {
			itemHolder.nameTV.setTextColor(convertView.getResources().getColor(R.color.white));
			// INVISIBLE rather than GONE keeps the tick's space, so the row layout does not shift
			// when the selection moves.
			itemHolder.tick.setVisibility(View.INVISIBLE);
		} 
		itemHolder.nameTV.setTypeface(LBSUtil.getRobotoRegularFont(mContext));
		return convertView;
	}

}
