/*
 * saveBitmap writes the full picture and then a copy scaled to the thumbnail size, both as JPEG at
 * quality 90, by joining the folder path and the name. Any failure is only printed, so the main
 * file can exist without its thumbnail.
 */
package com.syrerel.rice.plugins.filemanager;

import android.graphics.Bitmap;

import com.syrerel.rice.plugins.Apath;

import java.io.FileOutputStream;

/**
 * Writes a picked picture into the cameraor folder as name.jpg with its thumbnail _name.jpg.
 */
public class FileImgUtils {

	public static void saveBitmap(Bitmap bm, String picName) {
		try {
			String dir = Apath.getCameraor();
			Apath.createDir(dir);
			write(bm, dir + picName + ".jpg");
			// thumbnail: longer side at most 96, as CameraMethod makes it
			float scale = 96f / Math.max(bm.getWidth(), bm.getHeight());
			Bitmap thumb = scale >= 1 ? bm : Bitmap.createScaledBitmap(bm,
					Math.max(1, (int) (bm.getWidth() * scale)),
					Math.max(1, (int) (bm.getHeight() * scale)), true);
			write(thumb, dir + "_" + picName + ".jpg");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void write(Bitmap bm, String path) throws Exception {
		FileOutputStream out = new FileOutputStream(path);
		bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.flush();
		out.close();
	}
}
