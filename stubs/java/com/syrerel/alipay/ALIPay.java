package com.syrerel.alipay;

import android.app.Activity;

import com.syrerel.rice.lib.SacApp;

import org.json.JSONObject;

/**
 * Stand-in for the app's bridge to the Alipay payment service, which is not here. pay() answers
 * the opener page the way WXPayEntryActivity answers wxpay (callJS on the activity):
 * window['alipay__']({code, message}), with code -1 (not paid) unless a test has called
 * answerForTest.
 */
public class ALIPay {

	private static int sCode = -1;
	private static String sMessage = "未支付:服务不可用";

	private Activity mAct;

	public ALIPay(Activity act) {
		mAct = act;
	}

	/** Tests only: the answer later payments get, e.g. (1, "成功") for paid. */
	public static void answerForTest(int code, String message) {
		sCode = code;
		sMessage = message;
	}

	public void pay(String info) {
		try {
			JSONObject json = new JSONObject();
			json.put("code", sCode);
			json.put("message", sMessage);
			String strCallback = "var alipayData__=" + json.toString() + "; window['alipay__'](alipayData__);";
			SacApp.appHandler.callMethod(mAct, "callJS", strCallback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
