/*
 * Feeds an expandable list whose groups are Floor objects and whose children are the display names
 * in each floor's zone_maps. The list is held as ArrayList<?> and each element is cast to Floor
 * when bound, so it must hold only Floor objects. The context-only constructor leaves the list
 * null, giving zero groups until setFloorList supplies a list and triggers a redraw. getGroup and
 * getChild return null, all ids are 0, ids are not stable and children cannot be selected, so rows
 * act only as labels.
 */
package com.cydebex.spot.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.cydebex.spot.R;
import com.cydebex.spot.response.Floor;
import com.cydebex.spot.response.ZoneMap;
import com.cydebex.spot.utils.LBSUtil;

import java.util.ArrayList;

public class ExpandableListAdapter extends BaseExpandableListAdapter {
	private ArrayList<?> mFloorList;
	private Context myContext;

	public ExpandableListAdapter(Context context) {
		super();
		this.myContext = context;
	}

	public ExpandableListAdapter(Context context, ArrayList<?> floorList) {
		super();
		this.myContext = context;
		this.mFloorList = floorList;
	}

	public void setFloorList(ArrayList<Floor> floorlist) {
		this.mFloorList = floorlist;
		notifyDataSetChanged();
	}

	@Override
	public View getChildView(final int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The inflater comes from the context's system service; a row is inflated only when no
			// recycled view is offered.
			LayoutInflater infalInflater = (LayoutInflater) myContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(
					R.layout.floor_list_child_item_layout, null);
		}
		TextView textView = (TextView) convertView
				.findViewById(R.id.floorContentTextView);
		textView.setText(((Floor) mFloorList.get(groupPosition)).zone_maps
				.get(childPosition).display_name);
		textView.setTypeface(LBSUtil.getRobotoRegularFont(myContext));
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int count = 0;
		// A floor with null zone_maps reports zero children, so getChildView is never asked for
		// its rows.
		ArrayList<ZoneMap> mZonemaplist = ((Floor) mFloorList.get(groupPosition)).zone_maps;
		if (mZonemaplist != null) {
			count = mZonemaplist.size();
		}
		return count;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public int getGroupCount() {
		if (mFloorList != null) {
			return mFloorList.size();
		}
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) myContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.floor_list_item_layout,
					null);
		}
		TextView textView = (TextView) convertView
				.findViewById(R.id.floorHeaderTextView);
		textView.setText(((Floor) mFloorList.get(groupPosition)).display_name);
		textView.setTypeface(LBSUtil.getRobotoRegularFont(myContext));
		// Expanded headers get the fixed color RGB(234, 118, 0) and collapsed ones get white;
		// because both cases set a color, a recycled header never keeps the wrong one.
		if (isExpanded) {
			textView.setTextColor(Color.rgb(234, 118, 0));

		} else {
			textView.setTextColor(Color.WHITE);
		}
		return convertView;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

}
