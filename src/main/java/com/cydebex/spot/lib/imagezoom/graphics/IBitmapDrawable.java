/*
 * Declares one accessor for obtaining a Bitmap from an implementing object.
 */
package com.cydebex.spot.lib.imagezoom.graphics;

import android.graphics.Bitmap;

public interface IBitmapDrawable {
	public Bitmap getBitmap();
}
