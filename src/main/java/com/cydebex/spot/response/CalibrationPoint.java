/*
 * Holds a named map point with x/y coordinates and a calibrated band, and carries them between
 * Android components as a Parcelable.
 */
package com.cydebex.spot.response;

import android.os.Parcel;
import android.os.Parcelable;

public class CalibrationPoint implements Parcelable{
	public String name;
	public float x;
	public float y;
	public int calibrated_band;

	public CalibrationPoint() {
		x = 0.0f;
		y = 0.0f;
	}

	public CalibrationPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public CalibrationPoint(Parcel parcel) {
		name = parcel.readString();
		x = parcel.readFloat();
		y = parcel.readFloat();
		// Fields must be read in the order writeToParcel writes them: name, x, y, band.
		calibrated_band = parcel.readByte();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeFloat(x);
		dest.writeFloat(y);
		// The band is narrowed to one byte, so only values -128 to 127 come back unchanged, e.g. 2
		// stays 2 but 300 returns as 44.
		dest.writeByte((byte) calibrated_band);
	}

	public static final  Parcelable.Creator<CalibrationPoint> CREATOR = new Creator<CalibrationPoint>() {

		@Override
		public CalibrationPoint createFromParcel(Parcel source) {
			return new CalibrationPoint(source);
		}

		@Override
		public CalibrationPoint[] newArray(int size) {
			return new CalibrationPoint[size];
		}
	};
}
