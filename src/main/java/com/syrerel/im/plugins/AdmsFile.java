/*
 * Plain bean for one entry in a file list: path, name, time, size, file flag and child count. All
 * values are stored as strings and returned exactly as set, with no checks or parsing.
 */
package com.syrerel.im.plugins;

/**
 * 文件管理器中的一项; isfile 为 "true" 表示文件, chlid 为文件夹的子项数
 */
public class AdmsFile {
	private String filepath;
	private String filename;
	private String time;
	/**
	 * Public, so it can also be read directly. getIsfile and setIsfile reach the same field.
	 */
	public String isfile;
	private String size;
	private String chlid;

	public String getFilepath() {
		return filepath;
	}

	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getIsfile() {
		return isfile;
	}

	public void setIsfile(String isfile) {
		this.isfile = isfile;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getChlid() {
		return chlid;
	}

	public void setChlid(String chlid) {
		this.chlid = chlid;
	}
}
