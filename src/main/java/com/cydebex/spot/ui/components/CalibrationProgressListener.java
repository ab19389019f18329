package com.cydebex.spot.ui.components;

import com.cydebex.spot.response.CalibrationPoint;

/**
 * This is an interface for callback.
 * 
 */
public interface CalibrationProgressListener {
	/**
	 * Called with the measured point and the band value that was set on the dialog.
	 */
	void onCalibartionDone(CalibrationPoint mPoint,int band);
}
