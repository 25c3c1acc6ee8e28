/*
 * Sends an SMS or starts a phone call, then reports the outcome to page JavaScript as
 * "window.<callback>({code, message})", posted to an Explorer or WebPageActivity context. Sms
 * splits the body into parts, registers a receiver for the sent broadcast, and sends every part
 * with the same PendingIntent. The receiver turns the broadcast result code into a code and a
 * message. callback() unregisters the receiver on the first result, so only one report is made per
 * send. Tel only reports failure, when the SIM is not ready.
 */
package com.syrerel.rice.plugins;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.syrerel.rice.Explorer;
import com.syrerel.rice.lib.SacBrowser;
import com.syrerel.rice.webkit.WebPageActivity;
import com.syrerel.rice.webkit.Webs;

import java.util.List;

import org.json.JSONObject;

public class Numberer {

	private Context context = null;
	private String mCallBack = "";
	private String mNumber = "";
	private String mBodyText = "";

	/**
	 * Used for both the sent Intent and the receiver's IntentFilter, which links the two.
	 */
	private final String SMS_ACTION = "SENT_SMS_ACTION";

	public Numberer(Context ctx) {
		context = ctx;
	}

	/**
	 * Returns a new instance on every call; no state is kept between uses.
	 */
	public static Numberer instance(Context content) {
		return new Numberer(content);
	}

	public void Sms(final String number, final String bodyText, final String callback) {

		this.mCallBack = callback;
		this.mNumber = number;
		this.mBodyText = bodyText;

		new Thread() {
			@Override
			public void run() {
				SmsManager smsManager = SmsManager.getDefault();
				List<String> divideContents = smsManager.divideMessage(mBodyText);
				Intent sentIntent = new Intent(SMS_ACTION);
				// Request code 0 and flags 0, shared by every part of the message.
				PendingIntent mPI = PendingIntent.getBroadcast(context, 0, sentIntent, 0);
				sendReceiver = getReceiver();
				// Registered before any part is sent, so the first result broadcast is not missed.
				context.registerReceiver(sendReceiver, new IntentFilter(SMS_ACTION));
				for (String text : divideContents) {
					smsManager.sendTextMessage(mNumber, null, text, mPI, null);
				}
			}
		}.start();
	}

	/**
	 * Starts ACTION_CALL when the SIM is ready; a successful call is never reported to the
	 * callback.
	 */
	public void Tel(String number, String callback) {
		this.mCallBack = callback;
		TelephonyManager tm = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
		int status = tm.getSimState();
		if (status == TelephonyManager.SIM_STATE_READY) {
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
			context.startActivity(intent);
		} else {
			callback("-1", "sim卡不存在或者无效");
		}
	}

	private BroadcastReceiver sendReceiver = null;

	private BroadcastReceiver getReceiver() {
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent arg1) {
				// Code "1" means sent; every failure gives "-1" with a numbered message, and
				// unknown results include the raw result code.
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					callback("1", "发送成功");
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					callback("-1", "发送失败[code=1]");
					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					callback("-1", "发送失败[code=2]");
					break;
				case SmsManager.RESULT_ERROR_NULL_PDU:
					callback("-1", "发送失败[code=3]");
					break;
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					callback("-1", "短信服务不存在[code=4]");
					break;
				default:
					callback("-1", "发送失败[code=" + getResultCode() + "]");
					break;
				}
			}
		};
	}

	private void callback(String code, String message) {

		// Removing the receiver here ends reporting after the first result, even for a message
		// sent in several parts.
		if (sendReceiver != null) {
			context.unregisterReceiver(sendReceiver);
			sendReceiver = null;
		}

		JSONObject result = new JSONObject();
		try {
			result.put("code", code);
			result.put("message", message);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// For example, mCallBack "onSent" gives window.onSent({"code":"1","message":...}).
		String jsBack = "window." + mCallBack + "(" + result.toString() + ")";

		// Any other kind of context receives no result.
		if (context instanceof Explorer) {
			((Explorer) context).sendMessage(SacBrowser.APP_CALL_JSCRIPT, jsBack);
		} else if (context instanceof WebPageActivity) {
			((WebPageActivity) context).sendMessage(Webs.JSCRIPT_CALL, jsBack);
		}
	}
}
