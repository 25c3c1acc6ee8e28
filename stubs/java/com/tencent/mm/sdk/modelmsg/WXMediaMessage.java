package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the WeChat SDK's WXMediaMessage: title, description, thumbnail and the shared
 * object of a SendMessageToWX.Req.
 */
public class WXMediaMessage {
	public String title;
	public String description;
	public byte[] thumbData;
	/**
	 * This stub types the field as WXWebpageObject, where the WeChat SDK uses IMediaObject.
	 */
	public WXWebpageObject mediaObject;

	public WXMediaMessage(WXWebpageObject object) {
		mediaObject = object;
	}

	// 缩略图以 PNG 字节保存
	public void setThumbImage(Bitmap bmp) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		thumbData = out.toByteArray();
	}
}
