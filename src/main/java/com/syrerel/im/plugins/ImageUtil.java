/*
 * Writes a bitmap to a JPEG file at a path, creating parent folders first. Any error is printed
 * and the method still returns normally.
 */
package com.syrerel.im.plugins;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 图片保存
 */
public class ImageUtil {

	// 按质量(0-100)存为jpg, 上级目录不存在时先创建
	public static void compressImage(Bitmap bitmap, String path, int quality) {
		try {
			File f = new File(path);
			f.getParentFile().mkdirs();
			FileOutputStream fos = new FileOutputStream(f);
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
			fos.flush();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 保存裁剪后的图片
	public static void CutBitmap(Bitmap bitmap, String path) {
		// Same JPEG write at quality 100.
		compressImage(bitmap, path, 100);
	}
}
