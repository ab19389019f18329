/*
 * Pairs a calibration point name with its RSSIDetails and carries both across a Parcel, nesting
 * RSSIDetails through its own Parcelable code.
 */
package com.cydebex.spot.response;

import android.os.Parcel;
import android.os.Parcelable;

public class CalibrationPointMetric implements Parcelable {
	public String name;
	public RSSIDetails rssiDetails;

	public CalibrationPointMetric() {

	}

	public CalibrationPointMetric(Parcel parcel) {
		name = parcel.readString();
		// RSSIDetails' class loader is needed to find its CREATOR; a null rssiDetails written by
		// writeParcelable reads back as null.
		rssiDetails = parcel.readParcelable(RSSIDetails.class
				.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeParcelable(rssiDetails, flags);
	}

	public static final Parcelable.Creator<CalibrationPointMetric> CREATOR = new Creator<CalibrationPointMetric>() {

		@Override
		public CalibrationPointMetric createFromParcel(Parcel source) {
			return new CalibrationPointMetric(source);
		}

		@Override
		public CalibrationPointMetric[] newArray(int size) {
			return new CalibrationPointMetric[size];
		}
	};
}
