/*
 * Tests wxpay, wx_fx and alipay through the bridge. WXAPIFactory.answerForTest and
 * ALIPay.answerForTest set what each payment SDK answers, and the @After method resets both to
 * unpaid so that one test's success cannot carry into the next. wxpay places the order with
 * AppServer, which records it in wx_orders.json, and opens WXPayEntryActivity. The SDK's answer is
 * delivered to that activity, which reports to the page through the wxpay__ call matching WX.
 */
package com.syrerel.rice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.syrerel.alipay.ALIPay;
import com.syrerel.szmfh.Steps;
import com.syrerel.rice.lib.SacJscript;
import com.syrerel.rice.plugins.NewPage;
import com.syrerel.szmfh.AppServer;
import com.syrerel.szmfh.ExplorerMFH;
import com.syrerel.szmfh.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** adms.wxpay (order from the stub server, WeChat stand-in), wx_fx and alipay: unpaid unless a test's own call says paid. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
	/**
	 * %d is the page's code and %s its message. The page's code is 1 on success and -1 on failure
	 * or cancel.
	 */
	static final String WX = "javascript:var wxpayData__={\"code\":%d,\"message\":\"%s\"}; window['wxpay__'](wxpayData__);";

	@After
	public void unpaid() {
		// Code -2 reaches the page as -1 with "取消:" put in front of the message, as the first
		// payment below shows.
		WXAPIFactory.answerForTest(-2, "服务不可用");
		// The alipay message is passed on unchanged with code -1.
		ALIPay.answerForTest(-1, "未支付:服务不可用");
	}

	@Test
	public void wxpayPlacesTheSignedOrderAndTellsThePage() throws Exception {
		try (AppServer server = new AppServer()) {
			ExplorerMFH exp = Bridge.explorer(server);
			SacJscript adms = Shells.bridge(exp.browser.getWebView());
			ActivityController<WXPayEntryActivity> wx = pay(exp, adms, "t1");
			// WeChat's own screen is on top when it answers: the answer makes a new entry activity, which pays no more
			Robolectric.buildActivity(WXPayEntryActivity.class, Steps.nextStarted(wx.get())).setup();
			assertEquals(String.format(WX, -1, "取消:服务不可用"), Shells.js(exp));
			// The looper runs for a second and the thread sleeps another, yet the page's last call
			// stays the same, so one answer produces one callback.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Thread.sleep(1000);
			assertEquals(String.format(WX, -1, "取消:服务不可用"), Shells.js(exp));
			JSONArray orders = new JSONArray(new String(Files.readAllBytes(new File(server.data, "wx_orders.json").toPath()), "UTF-8"));
			JSONObject o = orders.getJSONObject(0);
			// One order reached the server with out_trade_no t1, and price 12.5 was sent as
			// total_fee 1250 (12.5 × 100).
			assertEquals("1|t1|1250", orders.length() + "|" + o.get("out_trade_no") + "|" + o.get("total_fee"));

			// Code 0 is a successful payment and reaches the page as 1 "成功".
			WXAPIFactory.answerForTest(0, "");
			wx = pay(exp, adms, "t2");
			wx.newIntent(Steps.nextStarted(wx.get())); // the entry activity still on top gets the answer
			assertEquals(String.format(WX, 1, "成功"), Shells.js(exp));
			// Reusing trade number t1 makes the server reject the order, and the page gets -1 with
			// "统一下单出错:" in front of the server's reason.
			adms.wxpay(order("t1"));
			Robolectric.buildActivity(WXPayEntryActivity.class, Steps.nextStarted(exp)).setup();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			// The failure comes back from the server later than the looper idle, so the test polls
			// for it.
			Steps.waitFor(() -> Shells.js(exp).equals(String.format(WX, -1, "统一下单出错:订单号重复")));
		}
	}

	@Test
	public void wxShareGoesToWeChatAndAlipayAnswersUnpaid() throws Exception {
		ExplorerMFH exp = Shells.explorer();
		SacJscript adms = Shells.bridge(exp);
		// wx_fx also goes through WXPayEntryActivity, which then starts WXEntryActivity and
		// finishes itself.
		adms.wx_fx("{\"url\":\"http://example.com/a.htm\",\"title\":\"苹果\",\"type\":\"1\"}");
		WXPayEntryActivity wx = Robolectric.buildActivity(WXPayEntryActivity.class, Steps.nextStarted(exp)).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Intent share = Steps.nextStarted(wx);
		assertEquals("com.syrerel.szmfh.wxapi.WXEntryActivity", share.getComponent().getClassName());
		Steps.waitFor(wx::isFinishing);

		String ali = "javascript:var alipayData__={\"code\":%d,\"message\":\"%s\"}; window['alipay__'](alipayData__);";
		// The unpaid answer set in @After reaches the page at once as code -1.
		adms.alipay("{\"subject\":\"苹果\",\"price\":12.5}");
		assertEquals(String.format(ali, -1, "未支付:服务不可用"), Shells.js(exp));
		ALIPay.answerForTest(1, "成功");
		// Paid on a secondary page, the answer goes to that page's WebView and not to the main
		// one.
		NewPage page = Shells.page(exp, "file:///android_asset/a.htm");
		Shells.bridge(page).alipay("{\"subject\":\"苹果\",\"price\":12.5}");
		assertEquals(String.format(ali, 1, "成功"), Shells.js(page));
	}

	/** adms.wxpay of an order, the entry activity it opens, up to the request it hands to WeChat. */
	static ActivityController<WXPayEntryActivity> pay(ExplorerMFH exp, SacJscript adms, String tradeNo) throws Exception {
		// Opens the entry activity from the intent wxpay started. The half-second idle lets it
		// send its request, and the controller is returned so the caller can deliver the answer as
		// a new activity or as newIntent.
		adms.wxpay(order(tradeNo));
		ActivityController<WXPayEntryActivity> wx = Robolectric.buildActivity(WXPayEntryActivity.class, Steps.nextStarted(exp)).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		return wx;
	}

	static String order(String tradeNo) {
		// The same fixed order with only the trade number changing, so the server sees equal
		// orders that differ in out_trade_no alone.
		return "{\"subject\":\"苹果\",\"body\":\"一箱\",\"outTradeNo\":\"" + tradeNo + "\",\"price\":12.5}";
	}
}
