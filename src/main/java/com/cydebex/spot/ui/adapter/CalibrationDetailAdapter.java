/*
 * Shows calibration report entries as name/value rows, one for each CalibrationReportItem, in the
 * order of the list given to the constructor. A value ending in ".yml" is drawn as a link span
 * over the whole text, and a tap passes that text to CalibrationReportActivity.openymlLink, so the
 * context passed in must be that activity. A null list gives zero rows and a null item, and every
 * row reports id 0.
 */
package com.cydebex.spot.ui.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cydebex.spot.R;
import com.cydebex.spot.beans.CalibrationReportItem;
import com.cydebex.spot.ui.CalibrationReportActivity;

import java.util.ArrayList;

public class CalibrationDetailAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<CalibrationReportItem> mItems;
	/**
	 * The click handler casts this to CalibrationReportActivity; getView reads it only for ".yml"
	 * values.
	 */
	private Context mContext;

	class ViewHolder {
		TextView name;
		TextView value;
	}

	public CalibrationDetailAdapter(
			ArrayList<CalibrationReportItem> calibrationReportItems,
			Context context) {
		mInflater = LayoutInflater.from(context);
		this.mItems = calibrationReportItems;
		mContext = context;
	}

	@Override
	public int getCount() {
		if (mItems != null) {
			return mItems.size();
		}

		return 0;
	}

	@Override
	public CalibrationReportItem getItem(int position) {
		if (mItems != null) {
			return mItems.get(position);
		}

		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView , ViewGroup parent) {
		CalibrationReportItem mitem = mItems.get(position);
		ViewHolder mViewHolder = null;
		if (convertView==null) {
			convertView = mInflater.inflate(R.layout.calibartion_detail_report, null);
			mViewHolder = new ViewHolder();
			// The holder is stored as the view's tag, so a recycled row hands the same holder back
			// in the else branch.
			convertView.setTag(mViewHolder);
		}else{
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		mViewHolder.name = (TextView) convertView.findViewById(R.id.name);
		mViewHolder.name.setText(mitem.name);
		mViewHolder.value = (TextView) convertView.findViewById(R.id.value);
		// A null value, such as the baseband version of a device without one, is shown as
		// "null"; only values ending exactly in ".yml" get a link.
		if(mitem.value != null && mitem.value.endsWith(".yml")){
			final SpannableString ymlstring= new SpannableString(
				    String.valueOf(mitem.value));
				// The span covers the whole value, for example 0 to 7 for "cal.yml", and
				// EXCLUSIVE_EXCLUSIVE keeps text inserted at either end outside the link.
				ymlstring.setSpan(new URLSpan(mitem.value), 0, mitem.value.length(),
				    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				mViewHolder.value.setText(ymlstring);
				// A recycled row that once showed a .yml value loses this handler for plain values.
				mViewHolder.value.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View clickedView) {
						((CalibrationReportActivity) mContext).openymlLink(ymlstring.toString());
					}
				});
		}else{
			mViewHolder.value.setText(String.valueOf(mitem.value));
			mViewHolder.value.setOnClickListener(null);
		}
		
		
		return convertView;
	}
}
