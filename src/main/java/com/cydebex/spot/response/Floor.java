/*
 * Describes one floor: its number, display name, two image URLs and a list of ZoneMap entries, all
 * written to and read from a Parcel in the same order.
 */
package com.cydebex.spot.response;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Floor implements Parcelable{
	public String number;
	public String display_name;
	public String map_image_url;
	public String inside_image_url;
	public ArrayList<ZoneMap> zone_maps = new ArrayList<ZoneMap>();
	
	public Floor() {
		
	}
	
	public Floor(Parcel parcel) {
		number = parcel.readString();
		display_name = parcel.readString();
		map_image_url = parcel.readString();
		inside_image_url = parcel.readString();
		// readArrayList builds a new list and uses ZoneMap's class loader to rebuild each entry,
		// replacing the empty list set at declaration.
		zone_maps = parcel.readArrayList(ZoneMap.class.getClassLoader());
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(number);
		dest.writeString(display_name);
		dest.writeString(map_image_url);
		dest.writeString(inside_image_url);
		dest.writeList(zone_maps);
	}

	public static final Parcelable.Creator<Floor> CREATOR = new Creator<Floor>() {

		@Override
		public Floor createFromParcel(Parcel source) {
			return new Floor(source);
		}

		@Override
		public Floor[] newArray(int size) {
			return new Floor[size];
		}
	};
}
