/*
 * Static state shared by the picture-picker screens, plus a decoder that subsamples a picked file
 * to the target size set in AdmsImageXc.
 */
package com.syrerel.rice.plugins.filemanager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared state of the picture picker: drr holds the picked paths, bmp their decoded bitmaps and
 * max how many of drr are already decoded and saved.
 */
public class Bimp {
	public static int max = 0;
	// true until the grid screen has set its result once
	public static boolean act_bool = true;
	public static List<Bitmap> bmp = new ArrayList<Bitmap>();
	public static List<String> drr = new ArrayList<String>();

	/**
	 * Decodes the file halving it until it fits the page's x by y (AdmsImageXc.newWith, newHeight),
	 * or 1000 by 1000 when the page gave none.
	 */
	public static Bitmap revitionImageSize(String path) throws IOException {
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(path));
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Reads the bounds only: it fills outWidth and outHeight without allocating pixels, but it
		// uses up the stream, so the stream is reopened for the real decode.
		BitmapFactory.decodeStream(in, null, options);
		in.close();
		int w = AdmsImageXc.newWith > 0 ? AdmsImageXc.newWith : 1000;
		int h = AdmsImageXc.newHeight > 0 ? AdmsImageXc.newHeight : 1000;
		int i = 0;
		// Finds the smallest power-of-two shrink that fits both sides. A 4000 x 3000 photo against
		// 1000 x 1000 stops at i = 2, which gives inSampleSize 4 and about 1000 x 750.
		while ((options.outWidth >> i) > w || (options.outHeight >> i) > h) {
			i++;
		}
		options.inSampleSize = (int) Math.pow(2.0D, i);
		options.inJustDecodeBounds = false;
		in = new BufferedInputStream(new FileInputStream(path));
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
		in.close();
		return bitmap;
	}
}
