/*
 * Replaces the stock list preference dialog with a custom layout. The layout holds a list of
 * server names from the Spot_Server_List array and a cancel button. The stored value of the
 * preference marks which row is selected. The builder's title and buttons are cleared, so the only
 * way to close the dialog here is the cancel button, through onClick.
 */
package com.cydebex.spot.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.cydebex.spot.R;
import com.cydebex.spot.ui.adapter.CustomListPreferenceAdapter;

public class ServerListPreference extends ListPreference implements View.OnClickListener{
	
	private Context context;
	private Button cancelButton;
	private ListView listView;
	
	public ServerListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// With no stored value, "US" is looked up, as in SettingsActivity; findIndexOfValue gives -1
		// when the value is not among the entry values.
		final int selectedItemIndex = findIndexOfValue(getSharedPreferences().getString(getKey(), "US"));
		// The context is cast to Activity to find the root view, so this preference only works
		// when it is created with an Activity context.
		View view = LayoutInflater.from(context).inflate(R.layout.custom_list_preference, (ViewGroup)((Activity)context).findViewById(R.id.dialog_layout_root));
		
		if(view != null) {
			listView = (ListView) view.findViewById(R.id.serverPreferenceList);
			cancelButton= (Button) view.findViewById(R.id.cancel);
		}
		
		if(cancelButton != null) {
			cancelButton.setOnClickListener(this);
		}
		
		// The adapter gets this preference as a listener, so row events can reach it.
		CustomListPreferenceAdapter adapter = new CustomListPreferenceAdapter(getContext(), R.layout.list_preference_row, 
				context.getResources().getStringArray(R.array.Spot_Server_List), selectedItemIndex, this);

		if(listView != null) {
			listView.setAdapter(adapter);
		}
		
		if(builder != null) {
			builder.setTitle(null);
			builder.setView(view);
			// Setting both buttons to null removes the default OK and Cancel buttons.
			builder.setPositiveButton(null, null);
			builder.setNegativeButton(null, null);
		}
	}
	

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.cancel:
			// The dialog is cancelled, not dismissed, so the preference closes without saving a
			// value.
			if(getDialog() != null) {
				getDialog().cancel();
			}
			break;
		default:
			break;
		}
	}

}
