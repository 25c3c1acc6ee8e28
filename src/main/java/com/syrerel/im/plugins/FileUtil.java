package com.syrerel.im.plugins;

import java.io.File;
import java.text.DecimalFormat;

/**
 * 文件大小
 */
public class FileUtil {

	public long getFileSizes(File f) {
		return f.length();
	}

	// 转换成 B/K/M/G
	public String FormetFileSize(long size) {
		DecimalFormat df = new DecimalFormat("0.00");
		if (size < 1024) {
			return size + "B";
		} else if (size < 1048576) {
			return df.format(size / 1024.0) + "K";
		} else if (size < 1073741824) {
			return df.format(size / 1048576.0) + "M";
		}
		return df.format(size / 1073741824.0) + "G";
	}
}
