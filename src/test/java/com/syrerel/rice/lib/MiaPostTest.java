/*
 * Checks miaPost and getNetWorkInfo through both shells: the main window's SacJscript and the
 * WebJavaScript of a DocView page. Each call runs inside Bridge.callback, which returns the JSON
 * that the named page callback received. JSON answers reach the page unchanged. Text answers are
 * wrapped with code 1 and the text as dataset, and a missing resource gives code -1 with a
 * message. Requests to the app host carry _userid in the query, while another host gets a plain
 * POST. Network info answers with code and desc: code 0 when the service cannot be reached, and
 * desc 无网络 when every network is disconnected.
 */
package com.syrerel.rice.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;

import com.syrerel.rice.AdmsApp;
import com.syrerel.rice.Bridge;
import com.syrerel.rice.Shells;
import com.syrerel.rice.Config;
import com.syrerel.rice.webkit.WebJavaScript;
import com.syrerel.szmfh.AppServer;
import com.syrerel.szmfh.ExplorerMFH;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** miaPost 与 getNetWorkInfo: 主窗口 (SacJscript) 和次级页面 (DocView 的 WebJavaScript) 两个外壳 */
@RunWith(RobolectricTestRunner.class)
public class MiaPostTest {

	@Test
	public void miaPostWrapsJsonAndTextAnswersForThePage() throws Exception {
		try (AppServer server = new AppServer()) {
			ExplorerMFH exp = Bridge.explorer(server);
			WebView w = exp.browser.getWebView();
			SacJscript adms = Shells.bridge(w);
			String host = AdmsApp.getHost();
			// JSON 答复原样交给页面
			JSONObject r = Bridge.callback(w, "cbA", () -> adms.miaPost(host + "/mia/sysService?_at=version", "", "cbA"));
			assertEquals("1", r.getString("code"));
			assertEquals("1", r.getJSONObject("dataset").getString("mbbb"));
			// 文本答复放进 dataset
			r = Bridge.callback(w, "cbB", () -> adms.miaPost(host + "/files/notice.txt", "a=1", "cbB"));
			assertEquals(1, r.getInt("code"));
			assertEquals("本周通知: 周五下午两点开会。", r.getString("dataset"));
			// 不存在的地址: 错误
			r = Bridge.callback(w, "cbC", () -> adms.miaPost(host + "/files/none.txt", "", "cbC"));
			assertEquals(-1, r.getInt("code"));
			assertEquals("资源未找到", r.getString("message"));

			// The same calls through the secondary page's shell must answer the same way.
			WebView page = Bridge.docView(exp, "d1").mPage;
			WebJavaScript adms2 = Shells.bridge(page);
			r = Bridge.callback(page, "cbD", () -> adms2.miaPost(host + "/files/notice.txt", "", "cbD"));
			assertEquals("本周通知: 周五下午两点开会。", r.getString("dataset"));
			r = Bridge.callback(page, "cbE", () -> adms2.miaPost(host + "/files/none.txt", "", "cbE"));
			assertEquals("资源未找到", r.getString("message"));
			// The app host's log shows notice.txt requested with a query that begins 1=1&_userid=,
			// so user data goes in the URL on that host.
			assertTrue(server.log.toString(), server.log.indexOf("/files/notice.txt?1=1&_userid=") >= 0);
			try (AppServer other = new AppServer()) { // 别的主机: 不带用户凭据
				r = Bridge.callback(page, "cbF", () -> adms2.miaPost("http://" + other.address + "/files/notice.txt", "", "cbF"));
				assertEquals("本周通知: 周五下午两点开会。", r.getString("dataset"));
				// On the other host the path is logged bare, with no query added.
				assertTrue(other.log.toString(), other.log.indexOf("\"POST /files/notice.txt HTTP/1.1\"") >= 0);
				// miaMulti follows the same host rule; its argument is JSON with url, back and
				// mulit.
				Bridge.callback(w, "cbG", () -> adms.miaMulti("{\"url\":\"http://" + other.address + "/moa/bin/upform.jsp\",\"back\":\"cbG\",\"mulit\":{}}"));
				assertTrue(other.log.toString(), other.log.indexOf("\"POST /moa/bin/upform.jsp HTTP/1.1\"") >= 0);
			}
		}
	}

	@Test
	public void getNetWorkInfoAnswersTheGivenCallbackWithStateAndProbe() throws Exception {
		try (AppServer server = new AppServer()) {
			ExplorerMFH exp = Bridge.explorer(server);
			WebView w = exp.browser.getWebView();
			SacJscript adms = Shells.bridge(w);
			WebView page = Bridge.docView(exp, "d1").mPage;
			WebJavaScript adms2 = Shells.bridge(page);
			// AdmsApp.net_timer_laster is set to 0 before each call that is expected to probe the
			// service.
			AdmsApp.net_timer_laster = 0;
			JSONObject r = Bridge.callback(w, "cbNet", () -> adms.getNetWorkInfo(false, "cbNet"));
			// With the service reachable, the whole answer is exactly code "1" with desc "3g".
			assertEquals("{\"code\":\"1\",\"desc\":\"3g\"}", r.toString());
			// 服务不通: code 0
			Config.setValue("client", "127.0.0.1:1");
			AdmsApp.net_timer_laster = 0;
			r = Bridge.callback(page, "cbNet2", () -> adms2.getNetWorkInfo(false, "cbNet2"));
			assertEquals("0", r.getString("code"));
			// 无网络: 两个外壳都答复页面给的回调
			for (NetworkInfo n : ((ConnectivityManager) exp.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo())
				shadowOf(n).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
			// With every network disconnected, both shells answer the callback the page named,
			// whichever boolean is passed.
			assertEquals("无网络", Bridge.callback(w, "cbNet3", () -> adms.getNetWorkInfo(false, "cbNet3")).getString("desc"));
			assertEquals("无网络", Bridge.callback(page, "cbNet4", () -> adms2.getNetWorkInfo(true, "cbNet4")).getString("desc"));
		}
	}
}
