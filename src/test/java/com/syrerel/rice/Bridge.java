/*
 * Test helper that starts the app against a stub server, opens a document page through the main
 * page's adms bridge, and waits a bounded time for a WebView's JavaScript callback. explorer has
 * to run before docView, because docView builds its info URL from AdmsApp.getHost(), which is set
 * from the client address that explorer stores. callback keeps the last real page of each WebView
 * in a weak map, so WebViews that are no longer used drop out without any cleanup.
 */
package com.syrerel.rice;

import static com.syrerel.szmfh.Steps.nextStarted;
import static com.syrerel.szmfh.Steps.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.syrerel.rice.comm.AdmsLog;
import com.syrerel.rice.lib.SacJscript;
import com.syrerel.rice.plugins.DocView;
import com.syrerel.szmfh.AppServer;
import com.syrerel.szmfh.ExplorerMFH;
import com.syrerel.szmfh.Steps;

import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** 测试用: 按启动路径进入 ExplorerMFH, 取页面的 adms 桥, 有界等待页面回调 */
public final class Bridge {
	static {
		// AdmsLog.d names its caller by stack frame [3], which ART has (it adds a VMStack frame) but the JVM lacks
		// at the top of a Thread subclass's run() (FileView's reader): log from INFO up here
		try {
			// LOG_LEVEL is private, so it is reached by reflection; the null target works because
			// the field is static. Any lookup or access failure stops the class from loading, so
			// no test runs at the wrong level.
			java.lang.reflect.Field level = AdmsLog.class.getDeclaredField("LOG_LEVEL");
			level.setAccessible(true);
			level.setInt(null, 30);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** LoadMFH (对着 stub 服务) 之后启动的 ExplorerMFH */
	public static ExplorerMFH explorer(AppServer server) throws Exception {
		// The address must be stored before startApp, so the starting app points at the stub
		// server.
		Config.setValue("client", server.address);
		return Steps.startApp();
	}

	/** adms.docView 从主窗口打开的文档页 (WebPageActivity 外壳), 文档信息取自 stub 服务 */
	public static DocView docView(ExplorerMFH exp, String id) throws Exception {
		SacJscript adms = Shells.bridge(exp.browser.getWebView());
		adms.docView("{\"url\":\"" + AdmsApp.getHost() + "/docs/docsService?_at=info&id=" + id + "\"}");
		// nextStarted(exp) takes the intent that the bridge call just started, and setup() runs
		// the activity through its start lifecycle.
		return Robolectric.buildActivity(DocView.class, nextStarted(exp)).setup().get();
	}

	/**
	 * Maps each WebView to the last page it showed that was not a javascript: URL; weak keys let
	 * finished WebViews be collected.
	 */
	private static final Map<WebView, String> pages = new WeakHashMap<WebView, String>();

	/**
	 * Runs a bridge call and waits for the WebView to run window.<fn>(...); returns its JSON argument. The shadow
	 * WebView takes a javascript: URL for its page, so the page shown before is loaded again first (the page's
	 * folder is where page files go); a WebView with no page seen yet keeps the one it shows.
	 */
	public static JSONObject callback(WebView w, String fn, Runnable call) throws Exception {
		String page = shadowOf(w).getLastLoadedUrl();
		// A javascript: URL is an earlier callback, not a page, so only other URLs are remembered.
		// Reloading the remembered page makes page files resolve against that page's folder again.
		if (page != null && !page.startsWith("javascript:")) pages.put(w, page);
		if (pages.containsKey(w)) w.loadUrl(pages.get(w));
		call.run();
		String head = "javascript:window." + fn + "(";
		// One-element array, because the lambda below can only capture effectively final locals.
		final String[] url = new String[1];
		// String.valueOf turns a null last URL into "null", so startsWith never throws before the
		// first load.
		waitFor(() -> (url[0] = String.valueOf(shadowOf(w).getLastLoadedUrl())).startsWith(head));
		// The argument is the text between the opening parenthesis after fn and the last ')'; for
		// example "javascript:window.f({\"a\":1})" with fn "f" gives {"a":1}.
		return new JSONObject(url[0].substring(head.length(), url[0].lastIndexOf(')')));
	}
}
