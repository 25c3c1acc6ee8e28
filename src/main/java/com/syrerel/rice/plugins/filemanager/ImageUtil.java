/*
 * Resizes a bitmap to a given size with a scaling matrix.
 */
package com.syrerel.rice.plugins.filemanager;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class ImageUtil {

	/**
	 * Scales the bitmap to exactly w x h.
	 */
	public static Bitmap zoomBitmap(Bitmap bitmap, int w, int h) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Matrix matrix = new Matrix();
		// Width and height scale separately, so scaling 200 x 100 to 100 x 100 squeezes only the
		// width.
		matrix.postScale((float) w / width, (float) h / height);
		return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
	}
}
