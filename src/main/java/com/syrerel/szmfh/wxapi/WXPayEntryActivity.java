/*
 * Connects the app's script layer with the WeChat SDK to start an in-app payment or share a web
 * link. The static pay and wxShareLink store the caller activity, the JSON and an action code in
 * static fields, then start this activity. onCreate registers with the SDK and, only when the
 * launching intent is not a WeChat response, schedules pay or shareLink by name through
 * SacApp.appHandler.callMethod, which run the network work on a background thread. WeChat's answer
 * arrives through onNewIntent and handleIntent into onResp, and callbackJSPay reports the pay
 * result back to sAct and finishes the activity.
 */
package com.syrerel.szmfh.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.Window;

import com.syrerel.rice.comm.AdmsLog;
import com.syrerel.rice.lib.SacApp;
import com.syrerel.rice.plugins.filemanager.ImageUtil;
import com.github.kevinsawicki.http.HttpRequest;
import com.syrerel.szmfh.R;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;
import org.json.XML;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	// 统一下单地址
	String S_URL = "https://api.mch.weixin.qq.com/pay/unifiedorder";// 可改

	private IWXAPI api;

	String appid = "YOUR_WX_APP_ID";// 可改
	String mch_id = "YOUR_MCH_ID";
	String device_info = "APP";
	String nonce_str = "123456";
	String body = "body";
	String detail = "detail";
	String out_trade_no = "mfh" + System.currentTimeMillis();
	String fee_type = "CNY";
	/**
	 * Amount in fen; wxPay_bak overwrites it with the price times 100.
	 */
	String total_fee = "1";// 可改1表示1分钱
	String spbill_create_ip = "203.0.113.1";
	String notify_url = "http://203.0.113.1/api/wxCallback.jsp";
	String trade_type = "APP";

	String key = "YOUR_API_KEY";// 可改
	String sign = "";
	/**
	 * Static so the new instance can read what the launcher stored; a second launch before the
	 * first finishes overwrites all three, and callbackJSPay then targets the latest sAct.
	 */
	static Activity sAct = null;
	static String sJson = null;
	/**
	 * 0 selects pay and 1 selects shareLink in onCreate.
	 */
	static int action = 0;

	public static void pay(Activity act, String strJson) {
		sAct = act;
		sJson = strJson;
		action = 0;
		Intent intent = new Intent(act, WXPayEntryActivity.class);
		act.startActivity(intent);
	}

	public static void wxShareLink(Activity act, String strJson) {
		sAct = act;
		sJson = strJson;
		action = 1;
		Intent intent = new Intent(act, WXPayEntryActivity.class);
		act.startActivity(intent);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 微信的应答 (新建的本 Activity) 不再重发请求
		if (!initActivity())
			SacApp.appHandler.callMethod(this, action == 0 ? "pay" : "shareLink", sJson, 500);

	}

	/**
	 * Replaces any earlier SDK handle before registering again; returns true when the intent
	 * carries a WeChat response, which onCreate uses to tell a response apart from a fresh launch.
	 */
	boolean initActivity() {
		if (api != null) {
			api.unregisterApp();
		}
		api = WXAPIFactory.createWXAPI(this, appid);
		api.registerApp(appid);
		AdmsLog.e("registerApp");
		return api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent current, and handleIntent dispatches the response to onReq or
		// onResp.
		setIntent(intent);
		if (api != null)
			api.handleIntent(intent, this);
	}

	/**
	 * Reached by name through callMethod; the HTTP calls in wxPay must stay off the main thread.
	 */
	public void pay(final Object strJson) {
		new Thread() {
			@Override
			public void run() {
				wxPay(strJson);
			}
		}.start();
	}

	void wxPay(Object strJson) {

		try {
			// NO_WRAP keeps the encoded JSON free of line breaks, and it is sent as form field q.
			String encodedJson = new String(Base64.encode(strJson.toString().getBytes("UTF-8"), Base64.NO_WRAP),
					"UTF-8");
			String mUrl = SacApp.getHost() + "/api/wxOrder.jsp";

			HttpRequest hreq = HttpRequest.post(mUrl).connectTimeout(30000)
					.readTimeout(30000).uncompress(true).form("q", encodedJson);
			if (hreq.code() != 200)
				throw new Exception("通讯失败,返回码:" + hreq.code());

			String ret = hreq.body("UTF-8");
			JSONObject json = new JSONObject(ret);
			// The server reports success with code 1; its order field is Base64 JSON carrying
			// appid, mch_id, prepay_id, nonce_str, timestamp and a ready sign, so nothing is
			// signed here.
			if (json.getInt("code") != 1)
				throw new Exception("统一下单出错:" + json.getString("msg"));
			String order = json.getString("order");
			String orderJson = new String(Base64.decode(order, Base64.NO_WRAP), "UTF-8");
			JSONObject json1 = new JSONObject(orderJson);

			PayReq req = new PayReq();
			req.appId = json1.getString("appid");
			req.partnerId = json1.getString("mch_id");
			req.prepayId = json1.getString("prepay_id");
			req.nonceStr = json1.getString("nonce_str");
			req.packageValue = "Sign=WXPay";
			req.timeStamp = json1.getString("timestamp");
			req.sign = json1.getString("sign");

			// On success the activity stays open until onResp arrives; every failure in this
			// method ends in callbackJSPay(-1, message), which also finishes it.
			boolean flag = api.sendReq(req);
			if (!flag) {
				throw new Exception("调用sendReq返回false");
			}
		} catch (Exception e) {
			AdmsLog.e(e.getMessage());
			callbackJSPay(-1, e.getMessage());
		}

	}

	/**
	 * Places the unified order from the device: overrides fields from the JSON, posts the XML from
	 * buildXml to S_URL, checks return_code and result_code, then signs the client request itself.
	 */
	void wxPay_bak(Object strJson) {

		try {
			if (strJson != null) {
				JSONObject json = new JSONObject(strJson.toString());
				body = json.getString("subject");
				detail = json.getString("body");
				out_trade_no = json.getString("outTradeNo");
				// Yuan to fen; price 19.99 gives about 1998.9999 before rounding, so total_fee
				// becomes "1999".
				total_fee = "" + Math.round(100 * json.getDouble("price"));

				// 下面各个key可不传使用默认值
				if (json.has("APPID"))
					appid = json.getString("APPID");
				if (json.has("MCHID"))
					mch_id = json.getString("MCHID");
				if (json.has("SERVER_NOTIFY_URL"))
					notify_url = json.getString("SERVER_NOTIFY_URL");
				if (json.has("KEY"))
					key = json.getString("KEY");

			}

			// 组装xml
			String xml = buildXml();
			// 统一下单请求
			String ret = post(S_URL, xml);

			// 用第三方包把XML转JSON
			JSONObject json = XML.toJSONObject(ret).getJSONObject("xml");

			if (!"SUCCESS".equals(json.get("return_code"))) {
				throw new Exception("请求统一下单失败:return_msg-->" + json.getString("return_msg"));
			}
			if (!"SUCCESS".equals(json.get("result_code"))) {
				throw new Exception("请求统一下单失败:err_code-->" + json.getString("err_code"));
			}
			PayReq req = new PayReq();
			req.appId = json.getString("appid");
			req.partnerId = json.getString("mch_id");
			req.prepayId = json.getString("prepay_id");
			req.nonceStr = json.getString("nonce_str");
			req.packageValue = "Sign=WXPay";
			// Seconds, not milliseconds.
			req.timeStamp = "" + System.currentTimeMillis() / 1000;
			// Fields are joined in alphabetical key order with key appended last, and the
			// MD5Encode result is uppercased.
			String tobeSign = "appid=" + req.appId + "&noncestr=" + req.nonceStr + "&package=" + req.packageValue
					+ "&partnerid=" + req.partnerId + "&prepayid=" + req.prepayId + "&timestamp=" + req.timeStamp
					+ "&key=" + key;
			req.sign = MD5.MD5Encode(tobeSign).toUpperCase();

			boolean flag = api.sendReq(req);
			if (!flag) {
				throw new Exception("调用sendReq返回false");
			}
		} catch (Exception e) {
			AdmsLog.e(e.getMessage());
			callbackJSPay(-1, e.getMessage());
		}

	}

	String buildXml() {
		// A fresh nonce on each call, for example "482913.55", so repeated orders differ.
		nonce_str = Math.random() * 1000000 + "";
		// Same alphabetical order and the same values that go into the XML tags below, ending with
		// sign.
		String tobeSign = "appid=" + appid + "&body=" + body + "&detail=" + detail + "&device_info=" + device_info
				+ "&fee_type=" + fee_type + "&mch_id=" + mch_id + "&nonce_str=" + nonce_str + "&notify_url="
				+ notify_url + "&out_trade_no=" + out_trade_no + "&spbill_create_ip=" + spbill_create_ip
				+ "&total_fee=" + total_fee + "&trade_type=" + trade_type + "&key=" + key;
		sign = MD5.MD5Encode(tobeSign).toUpperCase();
		StringBuffer sb = new StringBuffer();
		sb.append("<xml>").append(tag("appid", appid)).append(tag("body", body)).append(tag("detail", detail))
				.append(tag("device_info", device_info)).append(tag("fee_type", fee_type))
				.append(tag("mch_id", mch_id)).append(tag("nonce_str", nonce_str)).append(tag("notify_url", notify_url))
				.append(tag("out_trade_no", out_trade_no)).append(tag("spbill_create_ip", spbill_create_ip))
				.append(tag("total_fee", total_fee)).append(tag("trade_type", trade_type)).append(tag("sign", sign))
				.append("</xml>");
		return sb.toString();
	}

	String tag(String n, String v) {
		// CDATA lets values containing < or & pass into the XML unescaped.
		return "<" + n + "><![CDATA[" + v + "]]></" + n + ">\n";
	}

	/**
	 * Any status other than 200 throws; the body is read as UTF-8.
	 */
	public String post(String mUrl, String xml) throws Exception {
		HttpRequest req = HttpRequest.post(mUrl).connectTimeout(30000)
				.readTimeout(30000).uncompress(true).send(xml);
		int code = req.code();
		if (code != 200)
			throw new Exception("通讯失败,返回码:" + code);
		return req.body("UTF-8");
	}

	public void shareLink(final Object strJson) {
		new Thread() {
			@Override
			public void run() {
				wxShareLink(strJson);
			}
		}.start();
	}

	public void wxShareLink(Object strJson) {
		AdmsLog.e("wxShareLink");
		// Defaults apply to each key the JSON lacks; a parse error is ignored so sharing still
		// goes ahead.
		String url = "http://203.0.113.1", title = "示例应用", desc = "示例应用分享-android测试", type = "2", imageUrl = null;
		try {

			JSONObject json = new JSONObject(strJson.toString());
			if (json.has("url"))
				url = json.getString("url");
			if (json.has("title"))
				title = json.getString("title");
			if (json.has("desc"))
				desc = json.getString("desc");
			if (json.has("type"))
				type = json.getString("type");
			if (json.has("imageUrl"))
				imageUrl = json.getString("imageUrl");
		} catch (Exception e) {
		}

		try {

			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = url;
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = title;
			msg.description = desc;
			Bitmap thumb = loadImage(imageUrl);

			msg.setThumbImage(thumb);

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = "webpage" + System.currentTimeMillis();
			req.message = msg;
			// Only "1" selects the timeline; the default "2" and anything else share to a chat.
			req.scene = "1".equals(type) ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;

			api.sendReq(req);
		} catch (Exception e) {
			AdmsLog.e(e.getMessage());
		}

		// Finishes whether or not sendReq worked; onResp reports only pay results, so no share
		// result reaches the caller.
		finish();
	}

	Bitmap loadImage(String imageUrl) {

		// The app icon is the fallback; a download replaces it only on HTTP 200 with a decoded
		// bitmap larger than 2×2 pixels, and URLs of 5 characters or fewer are not fetched.
		Bitmap img = BitmapFactory.decodeResource(getResources(), R.drawable.appicon);
		try {
			if (imageUrl != null && imageUrl.length() > 5) {
				HttpRequest req = HttpRequest.get(imageUrl);
				if (req.code() == HttpURLConnection.HTTP_OK) {
					byte[] bs = req.bytes();
					Bitmap tmp = BitmapFactory.decodeStream(new ByteArrayInputStream(bs));
					if (tmp != null && tmp.getWidth() > 2 && tmp.getHeight() > 2) {
						img = tmp;
					}
				}
			}

			// If anything throws before this scaling, the unscaled icon or bitmap is returned.
			img = ImageUtil.zoomBitmap(img, 150, 150);

		} catch (Exception e) {
			AdmsLog.e(imageUrl);
		}
		return img;
	}

	@Override
	public void onReq(BaseReq req) {
		AdmsLog.e(req);
	}

	@Override
	public void onResp(BaseResp resp) {
		// Only pay responses are handled: errCode 0 reports code 1, while -2 (cancel), -4 (not
		// authorized) and any other value report -1 with the SDK's errStr.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			switch (resp.errCode) {
			case 0:
				callbackJSPay(1, "成功");
				break;
			case -2:
				callbackJSPay(-1, "取消:" + resp.errStr);
				break;
			case -4:
				callbackJSPay(-1, "未授权:" + resp.errStr);
				break;
			default:
				callbackJSPay(-1, "失败:" + resp.errStr);
				break;
			}
		}
	}

	void callbackJSPay(int code, String msg) {

		try {

			JSONObject json = new JSONObject();
			json.put("code", code);
			json.put("message", msg);
			// For success this yields var wxpayData__={"code":1,"message":"成功"};
			// window['wxpay__'](wxpayData__); and the snippet is run through sAct's callJS.
			String strCallback = "var wxpayData__=" + json.toString() + "; window['wxpay__'](wxpayData__);";
			AdmsLog.e(strCallback);
			SacApp.appHandler.callMethod(sAct, "callJS", strCallback);
		} catch (Exception e) {
		}
		// Reached even when building or sending the callback throws.
		finish();
	}
}
