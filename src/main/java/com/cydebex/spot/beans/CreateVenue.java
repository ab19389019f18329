/*
 * Mutable holder for a venue name, a floor name and a bitmap image; ParcelableCreateVenue writes
 * it out and rebuilds it field by field.
 */
package com.cydebex.spot.beans;

import android.graphics.Bitmap;

public class CreateVenue {
	
	private String VenueName;
	private String FloorName;
	private Bitmap imageBitmap;
	
	public String getVenueName() {
		return VenueName;
	}
	public void setVenueName(String venueName) {
		VenueName = venueName;
	}
	public String getFloorName() {
		return FloorName;
	}
	public void setFloorName(String floorName) {
		FloorName = floorName;
	}
	public Bitmap getImageBitmap() {
		return imageBitmap;
	}
	public void setImageBitmap(Bitmap imageBitmap) {
		this.imageBitmap = imageBitmap;
	}
}
