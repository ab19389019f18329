/*
 * A DialogFragment that builds one of four dialog layouts, chosen by an int id kept in its
 * arguments. The getDialog factories pack the title, message, optional button labels and id into a
 * Bundle. onCreateDialog reads them back, creates a Dialog with no title bar and with fullscreen
 * flags, and inflates the layout for that id. Button clicks go to the DialogEventListener given
 * through setListener or taken from the activity in onCreate. When there is no listener, clicks do
 * nothing, and no button dismisses the dialog itself.
 */
package com.cydebex.spot.ui.components;

import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.cydebex.spot.R;
import com.cydebex.spot.ui.BaseActivity;
import com.cydebex.spot.ui.DialogEventListener;
import com.cydebex.spot.utils.LBSUtil;

public class CustomDialog extends DialogFragment {
	/**
	 * Created in onCreateDialog before any view builder runs; the builders set its window
	 * background, so they depend on that order.
	 */
	private Dialog mDialog;
	private DialogEventListener mListener;
	
	

	public static CustomDialog getDialog(int id, String title, String msg) {
		CustomDialog dialog = new CustomDialog();
		
		Bundle bundle = new Bundle();
		
		// A null title or message leaves its key out, so Bundle.getString later returns null for
		// it.
		if (title != null) {
			bundle.putString("dialog_title", title);
		}
		
		if (msg != null) {
			bundle.putString("dialog_message", msg);
		}
		
		// The id alone picks the layout in onCreateDialog; a negative id yields no dialog.
		bundle.putInt("id", id);
		dialog.setArguments(bundle);
		
		
		return dialog;
	}

	/**
	 * The two button labels are read back only for the TWO_BTN_DIALOG id; for other ids they are
	 * ignored.
	 */
	public static CustomDialog getDialog(int id, String title, String msg, String frist_lable, String second_lable) {
		CustomDialog dialog = new CustomDialog();
		
		Bundle bundle = new Bundle();
		
		if (title != null) {
			bundle.putString("dialog_title", title);
		}
		
		if (msg != null) {
			bundle.putString("dialog_message", msg);
		}
		if (frist_lable != null) {
			bundle.putString("first", frist_lable);
		}
		if (second_lable != null) {
			bundle.putString("second", second_lable);
		}
		
		bundle.putInt("id", id);
		dialog.setArguments(bundle);
		
		
		return dialog;
	}
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A dialog recreated by the framework has lost its listener; it answers to its activity.
		if (mListener == null && getActivity() instanceof DialogEventListener) {
			mListener = (DialogEventListener) getActivity();
		}
	}	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		
		// These empty defaults survive only when there are no arguments; a key missing from
		// existing arguments gives null instead.
		String title = "";
		String msg = "";	
		
		int id = -1;
		if (args !=null) {
			title = args.getString("dialog_title");
			msg = args.getString("dialog_message");
			
			id = args.getInt("id");
		}
		
		View view = null;	

		// Without arguments the id stays -1, so this returns before any Dialog is created.
		if (id < 0) return null;
		
		mDialog = new Dialog(getActivity());
		// requestFeature has to come before setContentView, which is why the content is set only
		// at the end.
		mDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		
		// An id matching none of the BaseActivity constants leaves view null, and the method then
		// returns null.
		switch(id) {
			case BaseActivity.YES_NO_DIALOG:
				view = getYesNoDialog(title, msg);
				break;
			case BaseActivity.PROGRESS_DIALOG:
				view = getProgressDialog(msg);
				break;
			case BaseActivity.ERROR_DIALOG:
				view = getErrorDialog(title, msg);
				break;
			case BaseActivity.TWO_BTN_DIALOG:
				// args cannot be null here, because a null Bundle keeps id at -1 and returns
				// above.
				String first = args.getString("first");
				String second = args.getString("second");
				view = getTwobuttonTextDialog(title,msg,first,second);
				break;
			default:
				break;				
		}

		// mDialog is returned only if a layout was built for the id.
		if (view != null) {
			mDialog.setContentView(view);
			return mDialog;
		} else return null;
	}
	
	private View getYesNoDialog(String title, String msg) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.yes_no_dialog, null);
		
		// Gradient running from the first colour to the second, top to bottom, with 6 px corners
		// and a 2 px border; the error dialog and the two-button dialog use the same background.
		GradientDrawable drawable = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
						0xE6888888, 0xFF000000 });
		drawable.setCornerRadius(6);
		drawable.setStroke(2, 0xDD000000);
		
		// Back press and outside touches no longer close the dialog, so the listener has to
		// dismiss it.
		setCancelable(false);
		
		mDialog.getWindow().setBackgroundDrawable(drawable);
		
		TextView titleTV = (TextView) view.findViewById(R.id.title);
		titleTV.setText(title);
		titleTV.setTypeface(LBSUtil.getRobotoCondMediumFont(getActivity()));
		
		TextView msgTV = (TextView) view.findViewById(R.id.msg);
		msgTV.setText(msg);
		msgTV.setTypeface(LBSUtil.getRobotoRegularFont(getActivity()));
		
		Button yesBtn = (Button) view.findViewById(R.id.yes);
		yesBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener !=null) {
					mListener.onYesClick();
				}
				
			}
		});
		
		Button noBtn = (Button) view.findViewById(R.id.no);
		noBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener !=null) {
					mListener.onNoClick();
				}				
			}
		});
		
		return view;
	}
	
/**
 * Reuses the yes/no layout but relabels both buttons and routes them to onFirstClick and
 * onSecondClick instead.
 */
private View getTwobuttonTextDialog(String title, String msg,String first, String second) {
	View view = getActivity().getLayoutInflater().inflate(R.layout.yes_no_dialog, null);
	
	GradientDrawable drawable = new GradientDrawable(
			GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
					0xE6888888, 0xFF000000 });
	drawable.setCornerRadius(6);
	drawable.setStroke(2, 0xDD000000);
	
	setCancelable(false);
	
	mDialog.getWindow().setBackgroundDrawable(drawable);
	
	TextView titleTV = (TextView) view.findViewById(R.id.title);
	titleTV.setText(title);
	titleTV.setTypeface(LBSUtil.getRobotoCondMediumFont(getActivity()));
	
	TextView msgTV = (TextView) view.findViewById(R.id.msg);
	msgTV.setText(msg);
	msgTV.setTypeface(LBSUtil.getRobotoRegularFont(getActivity()));
	
	Button yesBtn = (Button) view.findViewById(R.id.yes);
	yesBtn.setText(first);
	yesBtn.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (mListener !=null) {
				mListener.onFirstClick();
			}
			
		}
	});
	
	Button noBtn = (Button) view.findViewById(R.id.no);
	noBtn.setText(second);
	noBtn.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (mListener !=null) {
				mListener.onSecondClick();
			}				
		}
	});
	
	return view;
}
	
	
	
	/**
	 * A listener set here lives only on this instance; after recreation, onCreate falls back to
	 * the activity.
	 */
	public void setListener(DialogEventListener listener) {
		this.mListener = listener;
	}
	
	/**
	 * Uses the calibrator_dialog layout with a single ok_btn that reports onOkClick.
	 */
	private View getErrorDialog(String title, String msg) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.calibrator_dialog, null);
		
		GradientDrawable drawable = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
						0xE6888888, 0xFF000000 });
		drawable.setCornerRadius(6);
		drawable.setStroke(2, 0xDD000000);
		
		setCancelable(false);
		
		mDialog.getWindow().setBackgroundDrawable(drawable);
		
		TextView titleTV = (TextView) view.findViewById(R.id.title);
		titleTV.setText(title);
		titleTV.setTypeface(LBSUtil.getRobotoCondMediumFont(getActivity()));
		
		TextView msgTV = (TextView) view.findViewById(R.id.msg);
		msgTV.setText(msg);
		msgTV.setTypeface(LBSUtil.getRobotoRegularFont(getActivity()));
		
		Button button = (Button) view.findViewById(R.id.ok_btn);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener !=null) {
					mListener.onOkClick();
				}
				
			}
		});
		
		return view;
	}
	
	/**
	 * Unlike the other variants, this one sets no window background and has no buttons, so the
	 * caller must dismiss it.
	 */
	private View getProgressDialog(String msg) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.progress_dialog, null);
		
		TextView msgTV = (TextView) view.findViewById(R.id.messageTV);
		// A null message keeps whatever text the layout defines.
		if (msg !=null) {
			msgTV.setText(msg);
		}
		
		msgTV.setTypeface(LBSUtil.getRobotoRegularFont(getActivity()));
		
		setCancelable(false);
		return view;
	}
	
}
