package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * Stand-in for the WeChat SDK's IWXAPI, made by WXAPIFactory.createWXAPI.
 */
public interface IWXAPI {
	boolean registerApp(String appId);

	void unregisterApp();

	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);

	/**
	 * The SDK also declares isWXAppInstalled.
	 */
	boolean sendReq(BaseReq req);
}
