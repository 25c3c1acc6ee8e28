/*
 * Static helpers for null-to-text conversion, date-based stamps, path and file-name parsing, file
 * copy and recursive delete, JSON access, bitmap loading, Handler messages, opening attachments
 * and readable byte sizes. The methods are mostly independent: JGet builds on NULL, unique on
 * substr, and formatLength on formatSize. Most of them catch exceptions, print them and return a
 * fallback value instead of throwing, so callers see an empty or unchanged result rather than an
 * error.
 */
package com.syrerel.rice;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Message;
import android.widget.Toast;

import com.syrerel.rice.plugins.Apath;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Class IncUtil 操作函数集，只提供静态方法
 * 
 * 日期函数 ：format NULL函数：NULL 复制函数：copyFile 获取文件扩展名：getExt
 * 获取文件名：getFileName 截取最后斜杠前路径(去除文件名)：getDir 唯一标识函数：unique
 * JSONObject操作：JPut JGet 是否是JSON： isJson 获取本地Bitmap：getBitmap
 * 消息转换：Message 生成唯一串：getUnique 附件打开：openAttrDoc 格式化文件尺寸：formatSize
 * 格式化同步长度：formatLength 删除文件：delFileOrDir
 */
public class IncUtil {
	/**
	 * 预转换，若为null则返回"" ，不为null则返回相应的字符串
	 * 
	 * @param no
	 * @return String
	 */
	public static String NULL(Object no) {
		return NULL(no, "");
	}

	/**
	 * 预转换，若为null则返回val,不为null则返回相应的字符串
	 * 
	 * @param no
	 * @param val
	 * @return String
	 * 
	 */
	public static String NULL(Object no, String val) {
		// Any non-null value uses its own toString, so NULL(0) gives "0" and never the fallback.
		return no != null ? no.toString() : val;
	}

	/**
	 * 按格式返回当前日期时间
	 * 
	 * @param mask
	 * @return String
	 */
	public static String format(String mask) {
		// A new SimpleDateFormat is built on every call; an invalid mask throws
		// IllegalArgumentException, which is not caught here.
		SimpleDateFormat sdf = new SimpleDateFormat(mask);
		return sdf.format(new Date());
	}

	/**
	 * An existing target is overwritten; any I/O error is only printed, so the caller cannot tell
	 * whether the copy succeeded.
	 */
	public static void copyFile(String oldPath, String targetPath) {
		try {
			int byteread = 0;
			InputStream inStream = new FileInputStream(oldPath); // 读入原文件
			FileOutputStream fs = new FileOutputStream(targetPath);
			byte[] buffer = new byte[1024];
			// Copies in 1024-byte chunks until read returns -1 at end of stream.
			while ((byteread = inStream.read(buffer)) != -1) {
				fs.write(buffer, 0, byteread);
			}
			fs.flush();
			fs.close();
			inStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static String getExt(String pathOrfile) {
		// Uses the last dot anywhere in the string, so "a.tar.gz" gives "gz" and text with no dot
		// gives "".
		int i = pathOrfile.lastIndexOf(".");
		return i > -1 ? pathOrfile.substring(i + 1) : "";
	}

	public static String getFileName(String filename) {
		String file = filename;
		int index = filename.indexOf("?");
		if (index > 0) {
			file = file.substring(0, index);
		}

		index = file.lastIndexOf("/");
		if (index > 0) {
			file = file.substring(index + 1, file.length());
		}

		if (file.indexOf(".") == -1) {
			file = "";
		}
		return file;
	}

	/***
	 * 截取最后斜杠前路径
	 * 
	 * @param path
	 *            file:///mnt/sdcard/Adms/download/man1.png
	 * @return /mnt/sdcard/Adms/download/
	 */
	public static String getDir(String path) {
		String dir = path;
		if (dir.indexOf("file:///") > -1) {
			while (dir.startsWith("/")) {
				dir = dir.substring(1);
			}
			if (dir.startsWith("file:///")) {
				dir = dir.substring(7);
			}
		}
		int index = dir.indexOf("?");
		if (index > -1) {
			dir = dir.substring(0, index);
		}
		if (!dir.endsWith("/")) {
			index = dir.lastIndexOf("/");
			// The last segment is dropped only when it contains a dot, so "/mnt/a/b.png" becomes
			// "/mnt/a", while "/mnt/sdcard/Adms" is treated as a directory and kept whole.
			if (index > 0 && dir.substring(index).indexOf(".") > 0) {
				dir = dir.substring(0, index);
			}
		}

		// Every result ends with "/", for example "/mnt/a" becomes "/mnt/a/".
		if (!dir.endsWith("/")) {
			dir += "/";
		}
		return dir;
	}

	/***
	 * 按掩码 (yyyy MM dd hh mm ss SS) 生成唯一标识
	 * 
	 * @return
	 */
	public static String unique(String strmask) {
		String _mask = strmask;
		try {
			Date d = new Date();
			// Each field gets a "0" prefix, and substr(x, -1, 2) then keeps the last two
			// characters: "05" stays "05" and "012" becomes "12". SS is a random 0-99 value that
			// is not trimmed, so 7 gives "07" and 42 gives "042".
			String year = "" + (d.getYear() + 1900);
			String month = "0" + String.valueOf(d.getMonth() + 1);
			String date = "0" + String.valueOf(d.getDate());
			String hh = "0" + String.valueOf(d.getHours());
			String mm = "0" + String.valueOf(d.getMinutes());
			String ss = "0" + String.valueOf(d.getSeconds());
			String SS = "0" + String.valueOf((int) (Math.random() * 100));

			// replaceFirst replaces only the first match of each token; a token missing from the
			// mask leaves the mask unchanged.
			_mask = _mask.replaceFirst("yyyy", year);
			_mask = _mask.replaceFirst("MM", substr(month, -1, 2));
			_mask = _mask.replaceFirst("dd", substr(date, -1, 2));
			_mask = _mask.replaceFirst("hh", substr(hh, -1, 2));
			_mask = _mask.replaceFirst("mm", substr(mm, -1, 2));
			_mask = _mask.replaceFirst("ss", substr(ss, -1, 2));
			_mask = _mask.replaceFirst("SS", SS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return _mask;
	}

	public static String getUnique() {
		// Yields 32 hex characters with the hyphens removed.
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static String substr(String str, int start, int end) {
		// With a non-negative start this is a plain substring(start, end). With start -1 it
		// returns the last `end` characters; for example, "012" with end 2 starts at 3-1+1-2 = 1
		// and gives "12".
		return start >= 0 ? str.substring(start, end) : str.substring(str.length() + start + 1 - end, str.length());
	}

	/***
	 * JSONObject以此设值
	 * 
	 * @param mJ
	 * @param key
	 * @param value
	 */
	public static void JPut(JSONObject mJ, String key, Object value) {
		try {
			// Put errors, such as a JSONException for a non-finite number, are printed and
			// otherwise ignored.
			mJ.put(key, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/***
	 * JSONObject 取值，为null返回 value，取值失败返回""
	 * 
	 * @param mJ
	 * @param key
	 * @param value
	 * @return
	 */
	public static String JGet(JSONObject mJ, String key, String value) {
		String s = "";
		try {
			// getString throws for a missing key, so a missing key returns "" from the catch
			// block, not the given `value`.
			s = NULL(mJ.getString(key), value);
		} catch (Exception e) {
		}
		return s;
	}

	/***
	 * 判断是否为JSON格式
	 * 
	 * @param json
	 * @return
	 */
	public static boolean isJson(String json) {
		boolean bJSON = false;
		try {
			// Only object text is accepted; array text such as "[1]" makes the JSONObject
			// constructor throw, so the result is false.
			new JSONObject(json);
			bJSON = true;
		} catch (Exception e) {
		}
		return bJSON;
	}

	public static Bitmap getBitmap(String imageName) {
		Bitmap bitmap = null;
		try {
			// BitmapFactory.decodeFile returns null for a missing or undecodable file, so callers
			// must handle a null result.
			String path = Apath.getWeb() + "/res/img/" + imageName;
			bitmap = BitmapFactory.decodeFile(path);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/***
	 * 构建一个消息
	 * 
	 * @param what
	 * @param obj
	 * @return
	 */
	public static android.os.Message Message(int what, Object obj) {
		// Only what and obj are set; the caller must still send the Message through a Handler.
		Message msg = new Message();
		msg.what = what;
		msg.obj = obj;
		return msg;
	}

	/***
	 * 附件打开
	 * 
	 * @param context
	 * @param file
	 */
	public static void openAttrDoc(Context context, String file) {
		try {
			Intent intent = new Intent();
			// FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity Context.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.setAction(Intent.ACTION_VIEW);

			// The MIME type comes from Mime.getMime on the file path; when no installed app
			// handles it, ActivityNotFoundException leads to the toast below.
			String type = Mime.getMime(file);
			intent.setDataAndType(Uri.fromFile(new File(file)), type);
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, "附件不能打开，请下载相关软件！", 500).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String formatSize(int size) {
		String s = "";

		BigDecimal mData = null;
		// Below 1 MiB the size is shown in KB, otherwise in MB, with two decimals rounded half-up:
		// 1536 gives "1.50KB", 3145728 gives "3.00MB" and 0 gives "0.00KB".
		if (size < 1024 * 1024) {
			float l = size / 1024f;
			mData = new BigDecimal(l).setScale(2, BigDecimal.ROUND_HALF_UP);
			s = mData + "KB";
		} else {
			float l = size / (1024f * 1024);
			mData = new BigDecimal(l).setScale(2, BigDecimal.ROUND_HALF_UP);
			s = mData + "MB";
		}

		return s;
	}

	/***
	 * 同步长度格式化
	 * 
	 * @param line
	 *            147458/4635635 => xxxx/xxxx
	 * @return
	 */
	public static String formatLength(String line) {
		try {
			// Expects "done/total" byte counts: "147458/4635635" becomes "144.00KB/4.42MB". A
			// missing part or a non-number leaves the line unchanged.
			String[] args = line.split("\\/");
			line = formatSize(Integer.parseInt(args[0])) + "/" + formatSize(Integer.parseInt(args[1]));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return line;
	}

	/***
	 * hashCode 生成字符串标识
	 * 
	 * @param string
	 * @return
	 */
	public static String getHashCode(String string) {
		// Math.abs(Integer.MIN_VALUE) stays negative, so that single hash gives "-2147483648".
		int hashCode = string.hashCode();
		if (hashCode < 0)
			hashCode = Math.abs(hashCode);

		return String.valueOf(hashCode);
	}

	/**
	 * 递归删除文件及文件夹
	 * 
	 * @param path
	 */
	public static void delFileOrDir(String path) {
		// Children are deleted depth-first before their directory, because File.delete fails on a
		// non-empty directory; a path that does not exist is ignored.
		File f = new File(path);
		if (f.exists()) {
			if (f.isFile()) {
				f.delete();
			}
			if (f.isDirectory()) {
				File[] list = f.listFiles();
				for (File fs : list) {
					delFileOrDir(fs.getAbsolutePath());
				}
				f.delete();
			}
		} else {
			return;
		}
	}

}
