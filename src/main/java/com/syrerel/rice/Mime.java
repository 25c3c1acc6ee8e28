/*
 * Maps file extensions to MIME types through a static table loaded into a HashMap once. ext
 * reduces a name or URL to its lowercase extension, and getMime looks it up. isMime says whether a
 * link is a document to open as a file rather than a page or image.
 */
package com.syrerel.rice;

import java.util.HashMap;
import java.util.Map;

/**
 * 文件扩展名与MIME类型
 */
public class Mime {
	private static final String[][] TYPES = {
		{"doc", "application/msword"},
		{"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
		{"xls", "application/vnd.ms-excel"},
		{"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
		{"ppt", "application/vnd.ms-powerpoint"},
		{"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
		{"pdf", "application/pdf"},
		{"rtf", "application/rtf"},
		{"chm", "application/x-chm"},
		{"txt", "text/plain"},
		{"zip", "application/zip"},
		{"rar", "application/x-rar-compressed"},
		{"apk", "application/vnd.android.package-archive"},
		{"mp3", "audio/mpeg"},
		{"wav", "audio/x-wav"},
		{"wma", "audio/x-ms-wma"},
		{"amr", "audio/amr"},
		{"ac3", "audio/ac3"},
		{"mp4", "video/mp4"},
		{"3gp", "video/3gpp"},
		{"avi", "video/x-msvideo"},
		{"wmv", "video/x-ms-wmv"},
		{"mpeg", "video/mpeg"},
		{"jpg", "image/jpeg"},
		{"jpeg", "image/jpeg"},
		{"png", "image/png"},
		{"gif", "image/gif"},
		{"bmp", "image/bmp"},
		{"tif", "image/tiff"},
		{"htm", "text/html"},
		{"html", "text/html"},
		{"xml", "text/xml"},
	};
	private static final Map<String, String> MAP = new HashMap<String, String>();
	static {
		for (String[] t : TYPES) {
			MAP.put(t[0], t[1]);
		}
	}

	/** 扩展名(小写), 去掉 ?查询 和 #锚点 */
	private static String ext(String file) {
		String s = file.toLowerCase();
		int i = s.indexOf('?');
		if (i >= 0) s = s.substring(0, i);
		i = s.indexOf('#');
		if (i >= 0) s = s.substring(0, i);
		s = s.substring(s.lastIndexOf('/') + 1);
		i = s.lastIndexOf('.');
		return i >= 0 ? s.substring(i + 1) : "";
	}

	// 未知类型返回 */*
	public static String getMime(String file) {
		String type = MAP.get(ext(file));
		return type == null ? "*/*" : type;
	}

	/** 是否文档链接(用 FileView 打开, 网页和图片仍由 WebView 显示) */
	public static boolean isMime(String url) {
		String type = MAP.get(ext(url));
		// Examples: "a.docx" and "a.mp3" give true, while "a.jpg", "a.html" and unknown extensions
		// give false.
		return type != null && !type.startsWith("image/") && !type.equals("text/html")
				&& !type.equals("text/xml");
	}
}
