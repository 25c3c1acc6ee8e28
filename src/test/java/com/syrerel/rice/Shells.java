package com.syrerel.rice;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Drives the page shells in Robolectric: the `adms` object a page calls, what the app sends back and shows. */
public final class Shells {

	/** Idles the main looper until done holds (at most 20 s), for the app's threads and handlers. */
	public static void waitFor(BooleanSupplier done) throws Exception {
		long t0 = System.currentTimeMillis();
		while (true) {
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean()) return;
			assertTrue("timed out", System.currentTimeMillis() - t0 < 20000);
			Thread.sleep(20);
		}
	}

	/** The object a page of this WebView reaches as `adms`. */
	@SuppressWarnings("unchecked")
	public static <T> T bridge(WebView w) {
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
		latestPopup().getContentView().findViewWithTag(tag).performClick();
	}
}
