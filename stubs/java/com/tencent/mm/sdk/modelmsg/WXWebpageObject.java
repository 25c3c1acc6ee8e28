package com.tencent.mm.sdk.modelmsg;

/**
 * Stand-in for the WeChat SDK's WXWebpageObject: a shared link.
 */
public class WXWebpageObject {
	public String webpageUrl;
}
