/*
 * Gives a file's MIME type by passing only its name, not its path, to Mime.getMime.
 */
package com.syrerel.im.plugins;

import com.syrerel.rice.Mime;

import java.io.File;

/**
 * 按扩展名取文件的MIME类型(同 rice.Mime)
 */
public class FileUtils {

	public static String getMIMEType(File file) {
		return Mime.getMime(file.getName());
	}
}
