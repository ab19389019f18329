/*
 * Signal readings for one access point that cross a Parcel and are also parsed from the
 * stop-calibration reply.
 */
package com.cydebex.spot.response;

import android.os.Parcel;
import android.os.Parcelable;

public class RSSIDetails implements Parcelable{
	public String access_point_name;
	public int sample;
	public double rssi;
	public int min;
	public int max;

	public RSSIDetails() {
		
	}

	public RSSIDetails(Parcel parcel) {
		// Read order must mirror writeToParcel, which writes the name last rather than in
		// declaration order.
		sample = parcel.readInt();
		rssi = parcel.readDouble();
		min = parcel.readInt();
		max = parcel.readInt();
		access_point_name = parcel.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(sample);
		dest.writeDouble(rssi);
		dest.writeInt(min);
		dest.writeInt(max);
		dest.writeString(access_point_name);
	}

	public static final Parcelable.Creator<RSSIDetails> CREATOR = new Creator<RSSIDetails>() {

		@Override
		public RSSIDetails createFromParcel(Parcel source) {
			return new RSSIDetails(source);
		}

		@Override
		public RSSIDetails[] newArray(int size) {
			return new RSSIDetails[size];
		}
	};
}
