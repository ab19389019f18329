/*
 * Callbacks a dialog calls when its OK, first, second, yes or no button is pressed.
 */
package com.cydebex.spot.ui;

public interface DialogEventListener {

    public void onOkClick();
	
	public void onFirstClick();

	public void onSecondClick();

	public void onYesClick();

	public void onNoClick();
}
