/*
 * Carries a zone map's name, display name and zone image URL between Android components as a
 * Parcelable.
 */
package com.cydebex.spot.response;

import android.os.Parcel;
import android.os.Parcelable;

public class ZoneMap implements Parcelable {
	
	public String name;
	public String display_name;
	public String zones_image_url;
	
	/**
	 * constructor
	 */
	public ZoneMap(){
		
	}
	
	/**
	 * Reads the three strings in the order writeToParcel writes them, so the two methods must
	 * always change together.
	 */
	public ZoneMap(Parcel in){
		this.name = in.readString();
		this.display_name = in.readString();
		this.zones_image_url = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.name);
		dest.writeString(this.display_name);
		dest.writeString(this.zones_image_url);
	}
	
	public static final Parcelable.Creator<ZoneMap> CREATOR = new Parcelable.Creator<ZoneMap>() {
		public ZoneMap createFromParcel(Parcel in) {
			return new ZoneMap(in);
		}

		public ZoneMap[] newArray(int size) {
			return new ZoneMap[size];
		}
	};
}
