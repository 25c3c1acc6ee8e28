package com.syrerel.rice.plugins.intnetphotos;

/**
 * 图片信息 json
 * 
 */
public class Json {
	// 图片索引
	public int index;
	/**
	 * Array of photoinfo entries, each carrying an id and a url.
	 */
	public photoinfo[] photolist;
	// 是否成功获取到图片信息
	public boolean ok;
	// 消息描述
	public String msg;
	// 操作成功标志
	public String flag;
}
