/*
 * displayBmp returns a cached bitmap at once. Otherwise it blanks the view and decodes the
 * thumbnail, or a small copy of the source, on a pool of three threads that all instances share.
 * The result is cached under the lookup path and given to the callback on the main thread, even
 * when it is null.
 */
package com.syrerel.rice.plugins.filemanager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Decodes grid pictures off the UI thread and keeps them in a soft cache keyed by path.
 * The callback gets the source path as params[0].
 */
public class BitmapCache {

	private static final ExecutorService pool = Executors.newFixedThreadPool(3);
	private final Handler h = new Handler(Looper.getMainLooper());
	/**
	 * Locked on itself because pool threads write to it while the main thread reads it; soft
	 * references can be cleared under memory pressure, and a cleared entry is decoded again.
	 */
	private final HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();

	public interface ImageCallback {
		public void imageLoad(ImageView imageView, Bitmap bitmap, Object... params);
	}

	public void displayBmp(final ImageView iv, final String thumbPath,
			final String sourcePath, final ImageCallback callback) {
		if (TextUtils.isEmpty(thumbPath) && TextUtils.isEmpty(sourcePath)) {
			return;
		}
		// The cache key: a bitmap that fell back to the source is still stored under this key, so
		// the same thumbnail and source pair finds the same entry.
		final String path = TextUtils.isEmpty(thumbPath) ? sourcePath : thumbPath;
		Bitmap cached = get(path);
		if (cached != null) {
			callback.imageLoad(iv, cached, sourcePath);
			return;
		}
		// Blanks the view so a recycled row does not show its old picture while loading.
		iv.setImageBitmap(null);
		pool.execute(new Runnable() {
			public void run() {
				Bitmap bmp = null;
				if (!TextUtils.isEmpty(thumbPath)) {
					bmp = BitmapFactory.decodeFile(thumbPath);
				}
				// no thumbnail or an unreadable one: a small copy of the source
				if (bmp == null && !TextUtils.isEmpty(sourcePath)) {
					bmp = decodeSmall(sourcePath, 256);
				}
				final Bitmap result = bmp;
				if (result != null) {
					synchronized (imageCache) {
						imageCache.put(path, new SoftReference<Bitmap>(result));
					}
				}
				h.post(new Runnable() {
					public void run() {
						callback.imageLoad(iv, result, sourcePath);
					}
				});
			}
		});
	}

	private Bitmap get(String path) {
		synchronized (imageCache) {
			SoftReference<Bitmap> ref = imageCache.get(path);
			return ref == null ? null : ref.get();
		}
	}

	private static Bitmap decodeSmall(String path, int size) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		// Halves while both halved sides stay at least size; 4000 x 3000 with size 256 stops at
		// sample 8, which gives 500 x 375.
		while (opts.outWidth / (sample * 2) >= size && opts.outHeight / (sample * 2) >= size) {
			sample *= 2;
		}
		opts.inSampleSize = sample;
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, opts);
	}
}
