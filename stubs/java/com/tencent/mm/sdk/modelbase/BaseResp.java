package com.tencent.mm.sdk.modelbase;

/**
 * Stand-in for the WeChat SDK's BaseResp: the other app's answer, handed to
 * IWXAPIEventHandler.onResp by IWXAPI.handleIntent. errCode 0 is success.
 */
public abstract class BaseResp {
	public int errCode;
	public String errStr;

	public abstract int getType();
}
