/*
 * Thin wrappers: a file's length in bytes, and that length formatted by IncUtil.formatSize.
 */
package com.syrerel.im.plugins;

import com.syrerel.rice.IncUtil;

import java.io.File;

/**
 * 文件大小
 */
public class FileUtil {

	public long getFileSizes(File f) {
		return f.length();
	}

	// 转换成 KB/MB
	public String FormetFileSize(long size) {
		return IncUtil.formatSize((int) size);
	}
}
