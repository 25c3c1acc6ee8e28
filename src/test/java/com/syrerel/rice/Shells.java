/*
 * Helpers that drive the page shells under Robolectric. Every result is read through shadows:
 * getJavascriptInterface("adms") returns the bridge object a WebView registered, and
 * getLastLoadedUrl returns what the app loaded last. The app posts its `javascript:` callbacks to
 * the main looper, so each reader idles that looper first. explorer() writes Config "client",
 * loggedInExplorer() sets AdmsApp.logined and newPage() sets the host, and these static values
 * stay set after the call returns.
 */
package com.syrerel.rice;

import static com.syrerel.szmfh.Steps.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syrerel.rice.lib.SacApp;
import com.syrerel.rice.lib.SacJscript;
import com.syrerel.rice.plugins.NewPage;
import com.syrerel.rice.webkit.WebJavaScript;
import com.syrerel.szmfh.ExplorerMFH;
import com.syrerel.szmfh.Steps;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Drives the page shells in Robolectric as the app opens them (ExplorerMFH after LoadMFH, a NewPage it opens):
 * the `adms` object a page calls, what the app sends back and shows. */
public final class Shells {
	/** The object a page of this WebView reaches as `adms`. */
	@SuppressWarnings("unchecked")
	public static <T> T bridge(WebView w) {
		// The caller's target type decides whether this is a SacJscript or a WebJavaScript. A
		// wrong type fails with ClassCastException where the value is assigned.
		return (T) shadowOf(w).getJavascriptInterface("adms");
	}

	/** The last URL the app loaded, a `javascript:` one for a call back into the page. */
	public static String lastUrl(WebView w) {
		ShadowLooper.idleMainLooper();
		return shadowOf(w).getLastLoadedUrl();
	}

	public static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	public static PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Clicks the item with that tag in the popup menu shown last. */
	public static void clickMenuItem(String tag) {
		// Throws NullPointerException if the last popup has no view with that tag.
		latestPopup().getContentView().findViewWithTag(tag).performClick();
	}


	/** LoadMFH offline (no server at "client"), then the ExplorerMFH it starts. */
	static ExplorerMFH explorer() throws Exception {
		// Nothing listens on port 1 of the loopback address, so LoadMFH finds no server and
		// carries on offline.
		Config.setValue("client", "127.0.0.1:1");
		return Steps.startApp();
	}

	/** The NewPage the main page opens with adms.showModeDialog({title, url}). */
	public static NewPage page(Explorer exp, String url) throws Exception {
		// The URL is put into the JSON without escaping, so a quote inside it would break the
		// call.
		bridge(exp).showModeDialog("{\"title\":\"页\",\"url\":\"" + url + "\"}");
		// Builds the NewPage from the intent the main shell started last.
		return Robolectric.buildActivity(NewPage.class, nextStarted(exp)).setup().get();
	}

	static SacJscript bridge(Explorer exp) {
		return (SacJscript) shadowOf(exp.browser.getWebView()).getJavascriptInterface("adms");
	}

	static WebJavaScript bridge(NewPage page) {
		return (WebJavaScript) shadowOf((WebView) page.mPage).getJavascriptInterface("adms");
	}

	/** The last `javascript:` (or page) URL the shell loaded, once queued work has run. */
	static String js(Activity a) {
		ShadowLooper.idleMainLooper();
		// Only Explorer and NewPage are handled; any other Activity fails the cast.
		WebView w = a instanceof Explorer ? ((Explorer) a).browser.getWebView() : ((NewPage) a).mPage;
		return shadowOf(w).getLastLoadedUrl();
	}

	/** The main shell after login, showing a home page of its own (AdmsApp.logined stays set). */
	public static Explorer loggedInExplorer() throws Exception {
		AdmsApp.logined = true;
		// Writes a minimal page at the path SacApp.getHomeUrl returns, so Explorer has a file to
		// load.
		File f = new File(SacApp.getHomeUrl());
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), "<html><body>首页</body></html>".getBytes("UTF-8"));
		return Robolectric.buildActivity(Explorer.class).setup().get();
	}

	/** A NewPage showing url (a page of the app's server), as a page's showModeDialog opens it. */
	public static NewPage newPage(String url) {
		AdmsApp.setHost(url.substring(0, url.indexOf('/', "http://".length())));
		Intent i = new Intent(RuntimeEnvironment.getApplication(), NewPage.class)
				.putExtra("opts", "{\"url\":\"" + url + "\"}");
		NewPage p = Robolectric.buildActivity(NewPage.class, i).setup().get();
		ShadowLooper.idleMainLooper();
		return p;
	}

	/** Brings up the Activity of class c that from started last. */
	public static <T extends Activity> T started(Activity from, Class<T> c) {
		ShadowLooper.idleMainLooper();
		// Checks the started class before building it, so a wrong screen fails with both names in
		// the message.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** The argument text of the app's last call of fn (e.g. "window.cb__") in w's page. */
	public static String answer(WebView w, String fn) {
		// For fn "window.cb__" and a last URL "javascript:window.cb__({…})", this returns "{…}".
		String u = lastUrl(w), head = "javascript:" + fn + "(";
		assertTrue(u, u != null && u.startsWith(head) && u.endsWith(")"));
		return u.substring(head.length(), u.length() - 1);
	}

	/** Clicks the view of a that shows text. */
	public static void clickText(Activity a, String text) {
		ArrayList<View> found = new ArrayList<View>();
		// The first view found is clicked. If no view shows that text, the list is empty and
		// get(0) throws.
		a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}
}
