package com.syrerel.rice;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.syrerel.rice.lib.SacJscript;
import com.syrerel.rice.plugins.NewPage;
import com.syrerel.rice.webkit.WebJavaScript;
import com.syrerel.szmfh.ExplorerMFH;
import com.syrerel.szmfh.LoadMFH;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** The two shells of the `adms` bridge as the app opens them: ExplorerMFH after LoadMFH, and a NewPage it opens. */
final class Shells {

	/** LoadMFH offline (no server at "client"), then the ExplorerMFH it starts. */
	static ExplorerMFH explorer() throws Exception {
		Config.setValue("client", "127.0.0.1:1");
		LoadMFH load = Robolectric.buildActivity(LoadMFH.class).setup().get();
		return Robolectric.buildActivity(ExplorerMFH.class, next(load)).setup().get();
	}

	/** The NewPage the main page opens with adms.showModeDialog({title, url}). */
	static NewPage page(Explorer exp, String url) throws Exception {
		bridge(exp).showModeDialog("{\"title\":\"页\",\"url\":\"" + url + "\"}");
		return Robolectric.buildActivity(NewPage.class, next(exp)).setup().get();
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
		WebView w = a instanceof Explorer ? ((Explorer) a).browser.getWebView() : ((NewPage) a).mPage;
		return shadowOf(w).getLastLoadedUrl();
	}

	static Intent next(final Activity a) throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		return next[0];
	}

	static void waitFor(BooleanSupplier done) throws Exception {
		long t0 = System.currentTimeMillis();
		while (true) {
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean()) return;
			assertTrue("timed out", System.currentTimeMillis() - t0 < 20000);
			Thread.sleep(20);
		}
	}
}
