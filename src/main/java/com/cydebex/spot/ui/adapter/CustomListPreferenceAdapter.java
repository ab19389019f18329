/*
 * Draws the server chooser rows for a ServerListPreference dialog, one radio row for each entry of
 * the R.array.Spot_Server_List string array, with the row at index checked. The row count and
 * labels come from that array, not from the objects handed to the ArrayAdapter constructor. A tap
 * on a row makes it the new index, redraws the checks, stores that server string in the preference
 * and cancels its dialog. The context is cast to SettingsActivity both here and when rows are
 * inflated.
 */
package com.cydebex.spot.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cydebex.spot.R;
import com.cydebex.spot.ui.ServerListPreference;
import com.cydebex.spot.ui.SettingsActivity;

public class CustomListPreferenceAdapter extends ArrayAdapter<CharSequence> implements View.OnClickListener{
	private String[] serverList;
	private int index = 0;
	private ServerListPreference serverListPreference;
	private Context context;
	
	class ViewHolder {
		TextView nameTV;
		RadioButton checked;
	}
	
	public CustomListPreferenceAdapter(Context context, int textViewResourceId,
			CharSequence[] objects, int index, ServerListPreference serverListPreference) {
		super(context, textViewResourceId, objects);
		this.index = index;
		this.context = context;
		if(context!=null){
			SettingsActivity settingsActivity = (SettingsActivity) context;
			if(settingsActivity.getResources()!=null){
				this.serverList = (settingsActivity.getResources().getStringArray(R.array.Spot_Server_List));
			}
		}
		this.serverListPreference = serverListPreference;
	}

	@Override
	public int getCount() {
		return (serverList == null) ? 0 : serverList.length;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder = null;
		if (convertView == null) {
			convertView = ((SettingsActivity) context).getLayoutInflater().inflate(
					R.layout.list_preference_row, parent, false);
			mViewHolder = new ViewHolder();
			mViewHolder.nameTV = (TextView) convertView.findViewById(R.id.serverName);
			mViewHolder.checked = (RadioButton) convertView.findViewById(R.id.radioButton);
			convertView.setTag(mViewHolder);
		}else{
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		if(convertView!=null){
			// Each bind writes the current position into the row's id, which onClick reads back as
			// the chosen index, so a recycled row carries its new position.
			convertView.setId(position);
			convertView.setOnClickListener(this);
		}
		if(mViewHolder!=null){
			if(mViewHolder.nameTV!=null && serverList!=null && serverList.length > position){
				mViewHolder.nameTV.setText(serverList[position]);
			}
			if(mViewHolder.checked!=null){
				if(position == index) {
					mViewHolder.checked.setChecked(true);
				} else {
					mViewHolder.checked.setChecked(false);
				}
				// With the button not clickable, a tap on it reaches the row's listener instead of
				// toggling the button on its own.
				mViewHolder.checked.setClickable(false);
			}
		}
		
		return convertView;
	}

	@Override
	public void onClick(View clickedView) {
        index = clickedView.getId();
		
		// The redraw comes first, so the radio marks move to the tapped row even when the
		// preference or its dialog is missing.
		this.notifyDataSetChanged();
		if(serverListPreference!=null){
			if(serverList!=null && serverList.length>index){
				serverListPreference.setValue(serverList[index]);
			}
			
			if(serverListPreference.getDialog()!=null){
				serverListPreference.getDialog().cancel();
			}
		}
		
	}
}
