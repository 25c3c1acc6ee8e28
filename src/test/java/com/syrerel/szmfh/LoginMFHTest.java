/*
 * Runs the shop login flow against AppServer. The tab behind tool_item_set opens LoginMFH, and the
 * page's userLogin is tried with an unreachable host, a wrong password and the right one, ending
 * back on ExplorerMFH's page. It then checks what login stores in Config, the logged request, the
 * MQTT service start and the tab's page afterwards. The second test writes the stored login day
 * directly to probe the bridge's session answers on both sides of the limit.
 */
package com.syrerel.szmfh;

import static com.syrerel.szmfh.Steps.lastUrl;
import static com.syrerel.szmfh.Steps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.syrerel.mqtt.MQTTService;
import com.syrerel.rice.AdmsApp;
import com.syrerel.rice.Config;
import com.syrerel.rice.lib.SacApp;
import com.syrerel.rice.lib.SacJscript;
import com.syrerel.rice.plugins.Apath;
import com.syrerel.rice.webkit.WebJavaScript;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** 商城登录: "我的"标签在会话过期时打开 LoginMFH, 登录页经 adms.userLogin 登录后回调 ExplorerMFH 页面 */
@RunWith(RobolectricTestRunner.class)
public class LoginMFHTest {

	@Test
	public void mineTabLogsInThroughLoginMFHThenOpensMinePage() throws Exception {
		try (AppServer server = new AppServer()) {
			Config.setValue("client", server.address);
			ExplorerMFH exp = Steps.startApp();
			// With no valid session yet, the tab starts LoginMFH instead of loading a page.
			exp.findViewById(R.id.tool_item_set).performClick();
			ShadowLooper.idleMainLooper();
			Intent i = shadowOf(exp).getNextStartedActivity();
			assertEquals(LoginMFH.class.getName(), i.getComponent().getClassName());

			LoginMFH login = Robolectric.buildActivity(LoginMFH.class, i).setup().get();
			final WebView page = login.mPage;
			WebJavaScript adms = (WebJavaScript) shadowOf(page).getJavascriptInterface("adms");
			AdmsApp.setHost("127.0.0.1:1"); // 服务连不上: 也回复页面
			adms.userLogin("{\"userid\":\"u2\",\"passwd\":\"p2\"}");
			// "" + guards against a null URL before any load; userLogin__ appearing shows the
			// reply came.
			waitFor(() -> ("" + lastUrl(page)).contains("userLogin__"));
			assertTrue(lastUrl(page), lastUrl(page).contains("'code':-1, 'message':'连接服务失败，请检查网络或服务器地址'"));
			AdmsApp.setHost(server.address);
			// Replaces the failure reply, so the next wait cannot match it.
			page.loadUrl("about:blank");
			adms.userLogin("{\"userid\":\"u2\",\"passwd\":\"p1\"}"); // 别人的密码
			waitFor(() -> ("" + lastUrl(page)).contains("userLogin__"));
			assertTrue(lastUrl(page), lastUrl(page).contains("'code':-1, 'message':'帐号或密码错误'"));
			// A wrong password leaves the session expired and the login page open.
			assertTrue(SacApp.mfhCheckLoginTimeout());
			assertFalse(login.isFinishing());

			// Success finishes LoginMFH, and the code 1 reply goes to ExplorerMFH's page.
			adms.userLogin("{\"userid\":\"u2\",\"passwd\":\"p2\"}");
			waitFor(login::isFinishing);
			ShadowLooper.idleMainLooper();
			assertEquals("javascript:var data__ = {'code':1, 'message':''};  window['userLogin__'] (data__);",
					lastUrl(exp.browser.getWebView()));
			assertFalse(SacApp.mfhCheckLoginTimeout());
			assertEquals("u2", Config.getString("userid", ""));
			assertEquals("p2", Config.getString("password", ""));
			// With saving off, the next login clears the stored password, while SacApp keeps it in
			// memory.
			Config.setSavePassword(false); // 页面设了不保存密码: 只留在本次运行中
			login.doUserLogin("{\"userid\":\"u2\",\"passwd\":\"p2\"}");
			assertEquals("", Config.getString("password", ""));
			assertEquals("p2", SacApp.mApp.getPassword());
			// The request line must be the bare path with no query string.
			assertTrue(server.log.toString(), server.log.indexOf("\"POST /mfh/service/mobile/login HTTP/1.1\"") >= 0); // 密码在请求体中
			assertEquals("李四", new JSONObject(Config.getString("loginparam", "")).getJSONObject("other").getString("name"));
			// Peeking leaves the recorded start for the next line to take.
			waitFor(() -> shadowOf(exp.getApplication()).peekNextStartedService() != null); // MQTT push started
			assertEquals(MQTTService.class.getName(), shadowOf(exp.getApplication()).getNextStartedService().getComponent().getClassName());
			((SacJscript) shadowOf(exp.browser.getWebView()).getJavascriptInterface("adms")).home();
			ShadowLooper.idleMainLooper();
			assertEquals("file://" + Apath.getWebBin() + "mfh_sy.htm", lastUrl(exp.browser.getWebView()));

			// Now logged in, the same tab loads mfh_wd.htm in place and starts no activity.
			exp.findViewById(R.id.tool_item_set).performClick();
			ShadowLooper.idleMainLooper();
			assertEquals("file://" + Apath.getWebBin() + "mfh_wd.htm", lastUrl(exp.browser.getWebView()));
			assertEquals(null, shadowOf(exp).getNextStartedActivity());
		}
	}

	/** mfh_checkLogin / mfh_validLogin / mfh_clearLogin 按保存的会话(登录日, 1400 天内有效)回答 */
	@Test
	public void bridgeAnswersFromTheStoredSession() throws Exception {
		Config.setValue("client", "127.0.0.1:1");
		ExplorerMFH exp = Steps.startApp();
		WebView web = exp.browser.getWebView();
		SacJscript adms = (SacJscript) shadowOf(web).getJavascriptInterface("adms");
		// LOGIN_TIMEOUT holds a day count in these units: 1399 days back is valid and 1400 is not.
		long today = System.currentTimeMillis() / SacApp.ONE_DAY;

		// validLogin answers the code as the string '1', while checkLogin answers the number 1 and
		// starts nothing.
		Config.setValue(SacApp.LOGIN_TIMEOUT, "" + (today - 1399));
		adms.mfh_validLogin();
		ShadowLooper.idleMainLooper();
		assertEquals("javascript:window['mfh_validLogin__']({'code':'1', 'message':'已登录'});", lastUrl(web));
		adms.mfh_checkLogin();
		ShadowLooper.idleMainLooper();
		assertEquals("javascript:var data__ = {'code':1, 'message':''};  window['mfh_checkLogin__'] (data__);", lastUrl(web));
		assertEquals(null, shadowOf(exp).getNextStartedActivity());

		// One day older, validLogin answers '-1' and checkLogin starts LoginMFH.
		Config.setValue(SacApp.LOGIN_TIMEOUT, "" + (today - 1400));
		adms.mfh_validLogin();
		ShadowLooper.idleMainLooper();
		assertEquals("javascript:window['mfh_validLogin__']({'code':'-1', 'message':'未登录'});", lastUrl(web));
		adms.mfh_checkLogin();
		ShadowLooper.idleMainLooper();
		assertEquals(LoginMFH.class.getName(), shadowOf(exp).getNextStartedActivity().getComponent().getClassName());

		// A fresh login time is set first, so the later timeout check shows that clearLogin itself
		// expired the session and emptied userid.
		SacApp.mfhSetLoginTime();
		Config.setValue("userid", "u1");
		adms.mfh_clearLogin();
		ShadowLooper.idleMainLooper();
		assertEquals("javascript:window['mfh_clearLogin__']({'code':'1', 'message':'成功'});", lastUrl(web));
		assertEquals("", Config.getString("userid", "x"));
		assertTrue(SacApp.mfhCheckLoginTimeout());
	}
}
