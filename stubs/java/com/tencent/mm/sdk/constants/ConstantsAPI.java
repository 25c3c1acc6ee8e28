package com.tencent.mm.sdk.constants;

/**
 * Stand-in for the WeChat SDK's ConstantsAPI: the request/response type numbers
 * (BaseReq.getType(), BaseResp.getType()).
 */
public interface ConstantsAPI {
	int COMMAND_SENDMESSAGE_TO_WX = 1;
	int COMMAND_PAY_BY_WX = 2;
}
