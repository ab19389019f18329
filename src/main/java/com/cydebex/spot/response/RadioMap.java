/*
 * Describes a radio map with name, production value, start and end timestamps, size, scale and its
 * floors, passed through a Parcel with nested Floor entries. Maps sort by the calendar day at the
 * start of start_timestamp.
 */
package com.cydebex.spot.response;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class RadioMap implements Parcelable,Comparable<RadioMap>{
	public String name;
	public String production;
	public String start_timestamp;
	public String end_timestamp;
	public float width;
	public float height;
	public float scale;
	public ArrayList<Floor> floors = new ArrayList<Floor>();
	
	public RadioMap() {
		
	}
	
	public RadioMap(Parcel parcel) {
		name = parcel.readString();
		production = parcel.readString();
		start_timestamp = parcel.readString();
		end_timestamp = parcel.readString();
		width = parcel.readFloat();
		height = parcel.readFloat();
		scale = parcel.readFloat();
		// Floor's class loader rebuilds each nested Floor from the list written by writeList.
		floors = parcel.readArrayList(Floor.class.getClassLoader());
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(production);
		dest.writeString(start_timestamp);
		dest.writeString(end_timestamp);
		dest.writeFloat(width);
		dest.writeFloat(height);
		dest.writeFloat(scale);
		dest.writeList(floors);
	}
	
	public static final Parcelable.Creator<RadioMap> CREATOR = new Creator<RadioMap>() {

		@Override
		public RadioMap createFromParcel(Parcel source) {
			return new RadioMap(source);
		}

		@Override
		public RadioMap[] newArray(int size) {
			return new RadioMap[size];
		}
	};

	@Override
	public int compareTo(RadioMap another) {
		// If either timestamp is null the maps compare equal, whatever the other holds.
		if(start_timestamp != null && another.start_timestamp != null){
			// parse reads only the leading yyyy-MM-dd part, so any time of day after it is ignored
			// and two maps from the same day compare equal.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());
			Date radioMap = null;
			Date anotherRadioMap = null;
			// Both parses share one try, so if the first fails the second is skipped and both
			// times stay 0, giving equality; if only the second fails, that map counts as 0 and
			// sorts before any day after the epoch.
			try {
				radioMap = sdf.parse(start_timestamp);
				anotherRadioMap = sdf.parse(another.start_timestamp);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			long timeStampRadioMap = 0;
			long timeStampAnotherRadioMap = 0;
			
			if(radioMap != null){
				timeStampRadioMap = radioMap.getTime();
			}
			
			if(anotherRadioMap != null){
				timeStampAnotherRadioMap = anotherRadioMap.getTime();
			}

			return Long.compare(timeStampRadioMap, timeStampAnotherRadioMap);
		}else{
			return 0;
		}

	}
}
