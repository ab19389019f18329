/*
 * Represents a located device by MAC, timestamp, floor and x/y position, plus an icon id, a click
 * flag and a bitmap that are not written to the Parcel.
 */
package com.cydebex.spot.response;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class LocatorPoint implements Parcelable {
	public String mac;
	public String timestamp;
	public String floor_number;
	public float x;
	public float y;
	public int iconLocator;
	public boolean clickedPoint = false;
	public boolean located_inside;
	public Bitmap pointLocated = null;

	public LocatorPoint() {
		x = 0.0f;
		y = 0.0f;
	}

	public LocatorPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Restores only mac, timestamp, floor_number, x, y and located_inside, in write order;
	 * iconLocator becomes 0, clickedPoint false and pointLocated null on the receiving side.
	 */
	public LocatorPoint(Parcel parcel) {
		mac = parcel.readString();
		timestamp = parcel.readString();
		floor_number = parcel.readString();
		x = parcel.readFloat();
		y = parcel.readFloat();
		// The boolean crosses the parcel as a byte, and any nonzero byte reads as true, matching
		// the 1 or 0 written below.
		located_inside = parcel.readByte() != 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mac);
		dest.writeString(timestamp);
		dest.writeString(floor_number);
		dest.writeFloat(x);
		dest.writeFloat(y);
		dest.writeByte((byte) (located_inside ? 0x01 : 0x00));
	}

	public static final Parcelable.Creator<LocatorPoint> CREATOR = new Creator<LocatorPoint>() {

		@Override
		public LocatorPoint createFromParcel(Parcel source) {
			return new LocatorPoint(source);
		}

		@Override
		public LocatorPoint[] newArray(int size) {
			return new LocatorPoint[size];
		}
	};
}
