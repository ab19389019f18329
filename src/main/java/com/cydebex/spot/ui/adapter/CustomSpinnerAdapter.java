/*
 * Builds spinner rows from two parallel string lists. The SSID-band list sets the count and fills
 * the first line. The entry at the same position in the authentication list fills the second line
 * after "Secured with ". Both the closed spinner and its dropdown go through getCustomView, so
 * they look alike. The authentication list must be at least as long as the SSID-band list, or
 * binding a later row throws.
 */
package com.cydebex.spot.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cydebex.spot.R;

import java.util.ArrayList;

/**
 * Spinner adapter showing each SSID band with its authentication type
 *
 */
public class CustomSpinnerAdapter extends ArrayAdapter<String> {

	private ArrayList<String> mSSIDsBand;
	private ArrayList<String> mAuthtype;
	private LayoutInflater mInflater;

	static class ViewHolder {
		TextView text1;
		TextView text2;
	}

	public CustomSpinnerAdapter(Context context, int resource,
			ArrayList<String> ssidsBand, ArrayList<String> authtype) {
		super(context, resource);
		mSSIDsBand = ssidsBand;
		mAuthtype = authtype;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		if (mSSIDsBand != null) {
			return mSSIDsBand.size();
		} else {
			return 0;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView,
			ViewGroup parent) {
		return getCustomView(position, convertView, parent);
	}

	public View getCustomView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.spinner_text_layout,
					parent, false);
			holder.text1 = (TextView) convertView
					.findViewById(R.id.spinnerText1);
			holder.text2 = (TextView) convertView
					.findViewById(R.id.spinnerText2);
			// The holder is stored under a keyed tag. Android requires such keys to be resource
			// ids, so the layout id serves as the key.
			convertView.setTag(R.layout.spinner_text_layout, holder);
		} else {
			holder = (ViewHolder) convertView
					.getTag(R.layout.spinner_text_layout);
		}
		holder.text1.setText(mSSIDsBand.get(position).toString());
		holder.text2.setText("Secured with "
				+ mAuthtype.get(position).toString());

		return convertView;
	}

}
