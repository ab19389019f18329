/*
 * Holds one venue's identity, address, coordinates and time zone as public fields and moves it
 * between Android components through a Parcel. The Parcel constructor reads the fields in exactly
 * the order writeToParcel writes them, and CREATOR rebuilds each Venue through that constructor.
 */
package com.cydebex.spot.response;

import android.os.Parcel;
import android.os.Parcelable;

public class Venue implements Parcelable {

	public String venue_id;
	public String name;
	public String exterior_thumbnail_url;
	public String street_address;
	public String locality;
	public String region;
	public String postal_code;
	public String country_name;
	/**
	 * Starts as a one-element array; the Parcel constructor replaces it with whatever array
	 * writeToParcel wrote, which may have any length.
	 */
	public double[] coordinates = new double[1];
	public String time_zone_id;

	public Venue() {
	}

	/**
	 * Parcel values carry no field names. Adding, removing or reordering a field here without the
	 * same change in writeToParcel shifts every later value into the wrong field.
	 */
	public Venue(Parcel in) {
		this.venue_id = in.readString();
		this.name = in.readString();
		this.exterior_thumbnail_url = in.readString();
		this.street_address = in.readString();
		this.locality = in.readString();
		this.region = in.readString();
		this.postal_code = in.readString();
		this.country_name = in.readString();
		this.coordinates = in.createDoubleArray();

		this.time_zone_id = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.venue_id);
		dest.writeString(this.name);
		dest.writeString(this.exterior_thumbnail_url);
		dest.writeString(this.street_address);
		dest.writeString(this.locality);
		dest.writeString(this.region);
		dest.writeString(this.postal_code);
		dest.writeString(this.country_name);
		// Writes the array's length ahead of its values, so createDoubleArray restores an array of
		// the same size.
		dest.writeDoubleArray(this.coordinates);
		dest.writeString(this.time_zone_id);
	}

	public static final Parcelable.Creator<Venue> CREATOR = new Parcelable.Creator<Venue>() {
		public Venue createFromParcel(Parcel in) {
			return new Venue(in);
		}

		public Venue[] newArray(int size) {
			return new Venue[size];
		}
	};
}
