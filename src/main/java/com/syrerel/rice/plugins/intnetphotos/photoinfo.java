/*
 * Element type of Json.photolist: one picture's id and url, both public.
 */
package com.syrerel.rice.plugins.intnetphotos;

class photoinfo {
	// 图片id
	public int id;
	// 图片路径
	public String url;
}
