/*
 * Fits a bitmap inside a target box while keeping its aspect ratio, and can rotate it as well; the
 * three-argument overload passes a rotation of zero. Bitmaps already smaller than the box are
 * never enlarged.
 */
package com.cydebex.spot.lib.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BitmapUtils {

	public static Bitmap resizeBitmap(Bitmap bitmap, int dstWidth, int dstHeight) throws OutOfMemoryError {
		return resizeBitmap(bitmap, dstWidth, dstHeight, 0);
	}

	public static Bitmap resizeBitmap(Bitmap bitmap, int dstWidth, int dstHeight, int degree) throws OutOfMemoryError {
		int bmpWidth = bitmap.getWidth();
		int bmpHeight = bitmap.getHeight();
		boolean needsResize = false;
		
		// For a quarter turn the box is swapped so that the rotated result fits it. For example,
		// 2000x1000 into 800x600 at 90 degrees is first fitted to 600x800, which gives 600x300,
		// and that rotates to 300x600.
		if ((degree == 90) || (degree == 270)) {
			int tmp = dstWidth;
			dstWidth =  dstHeight;
			dstHeight = tmp;
		}

		if ((bmpWidth > dstWidth) || (bmpHeight > dstHeight)) {
			if ((float)dstWidth/bmpWidth < (float)dstHeight/bmpHeight) {
				// Resize bitmap with width
				dstHeight = (int)((float) bmpHeight * ((float)dstWidth/(float)bmpWidth));
			} else {
				// Resize bitmap with height
				dstWidth = (int)((float)bmpWidth * ((float)dstHeight/(float)bmpHeight));
			}
			needsResize = true;
		} else {
			dstWidth = bmpWidth;
			dstHeight = bmpHeight;
		}

		// With nothing to scale or rotate, the caller gets back the same instance, not a copy.
		if (!needsResize && (degree == 0)) return bitmap;

		Bitmap resizedBitmap = null;

		if (degree == 0) {
			resizedBitmap = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, true);
		} else {
			Matrix matrix = new Matrix();
			matrix.postScale((float)dstWidth/bmpWidth, (float)dstHeight/bmpHeight);
			matrix.postRotate(degree);

			resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bmpWidth, bmpHeight, matrix, true);
		}
		return resizedBitmap;
	}
}
