/*
 * Finds, loads and stores user head pictures under the im "hand" folder, keyed by the bare userid.
 * It also reads images downscaled to a target size.
 */
package com.syrerel.im.plugins;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.syrerel.mip.AdmsApp;
import com.syrerel.rice.R;
import com.syrerel.rice.plugins.Apath;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 用户头像: 保存在 im/hand/<userid>/<userid>.png
 */
public class Imagers {

	// jid 取 @ 前的用户名; 没有 @ 时原样返回
	public static String getUid(String jid) {
		int i = jid.indexOf("@");
		// Example: "u1@server" gives "u1".
		return i > -1 ? jid.substring(0, i) : jid;
	}

	private static String getPhotoPath(String userid) {
		return Apath.getIm("hand") + "/" + userid + "/" + AdmsApp.getImageByUserid(userid, "0");
	}

	// 已保存的头像, 没有时用默认头像
	public static Bitmap getUserPhoto(String userid, Resources res) {
		String path = getPhotoPath(getUid(userid));
		// A missing file and one that fails to decode both fall back to the built-in head image.
		Bitmap b = new File(path).exists() ? BitmapFactory.decodeFile(path) : null;
		return b != null ? b : BitmapFactory.decodeResource(res, R.drawable.im_head_image);
	}

	public static void saveBitmap(Bitmap bitmap, String userid) {
		try {
			// userid is used as given here, while getUserPhoto strips any @domain first. The two
			// reach the same file only for a bare userid.
			File f = new File(getPhotoPath(userid));
			f.getParentFile().mkdirs();
			FileOutputStream fos = new FileOutputStream(f);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 按目标宽高缩小读取图片; 读取失败返回null
	 */
	public static Bitmap readBitmapAutoSize(Resources res, String filePath, int outWidth, int outHeight) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		// This first pass fills only outWidth and outHeight and decodes no pixels.
		BitmapFactory.decodeFile(filePath, opt);
		opt.inTargetDensity = res.getDisplayMetrics().densityDpi;
		opt.inScaled = true;
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		// 采样率取宽高比例的平均值
		if (opt.outWidth > 0 && opt.outHeight > 0 && outWidth > 0 && outHeight > 0) {
			// Example: a 2000x1500 file read for 500x500 gives (4 + 3) / 2 = 3. When either size
			// is unknown, the default sample size is kept.
			opt.inSampleSize = (opt.outWidth / outWidth + opt.outHeight / outHeight) / 2;
		}
		opt.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath, opt);
	}
}
