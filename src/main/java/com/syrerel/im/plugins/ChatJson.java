/*
 * Attachment message body. tostring serializes all six public fields with Gson after a fixed
 * marker, and Gson leaves null fields out by default.
 */
package com.syrerel.im.plugins;

import com.google.gson.Gson;

/**
 * 附件消息内容, 以 "admsattach:" 加JSON 发送
 * text 为服务器上的地址, path 为本地路径
 */
public class ChatJson {
	public String name;
	public String text;
	public String type;
	public String time;
	public String size;
	public String path;

	public String tostring() {
		return "admsattach:" + new Gson().toJson(this);
	}
}
