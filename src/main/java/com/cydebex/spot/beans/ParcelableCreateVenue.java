/*
 * Wraps a CreateVenue so it can travel in a Parcel. writeToParcel writes the floor name, the venue
 * name and then the bitmap, and the private Parcel constructor, reached through CREATOR, reads
 * them back into a new CreateVenue.
 */
package com.cydebex.spot.beans;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableCreateVenue implements Parcelable {

	private CreateVenue createvenue;

	public CreateVenue getcreatevenue() {
		return createvenue;
	}

	public static final Parcelable.Creator<ParcelableCreateVenue> CREATOR = new Parcelable.Creator<ParcelableCreateVenue>() {
		public ParcelableCreateVenue createFromParcel(Parcel in) {
			return new ParcelableCreateVenue(in);
		}

		public ParcelableCreateVenue[] newArray(int size) {
			return new ParcelableCreateVenue[size];
		}
	};

	public ParcelableCreateVenue(CreateVenue p) {
		createvenue = p;
	}

	// de-parcel object
	private ParcelableCreateVenue(Parcel in) {
		createvenue = new CreateVenue();
		createvenue.setFloorName(in.readString());
		createvenue.setVenueName(in.readString());
		// The reads must follow the same order as writeToParcel; swapping the two strings would
		// swap the floor and venue names.
		createvenue.setImageBitmap(in.readParcelable(Bitmap.class
				.getClassLoader()));

	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(createvenue.getFloorName());
		dest.writeString(createvenue.getVenueName());
		dest.writeParcelable(createvenue.getImageBitmap(), Parcelable.PARCELABLE_WRITE_RETURN_VALUE);

	}

}
