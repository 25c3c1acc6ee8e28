/*
 * Gives the tests bounded polling. waitFor idles the main looper, checks a condition and sleeps,
 * failing after 20 s; nextStarted, load and startApp use it to follow the app from its launcher.
 */
package com.syrerel.szmfh;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Shared steps for driving the app: bounded waits for its timers and threads, what it starts and loads. */
public final class Steps {
	/** The next Activity the screen starts, waiting (bounded) for the app's timer and threads. */
	public static Intent nextStarted(final Activity a) throws Exception {
		// getNextStartedActivity removes the intent it returns, so the lambda stores it here; a
		// second call would miss it.
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		return next[0];
	}

	public static void waitFor(BooleanSupplier done) throws Exception {
		long t0 = System.currentTimeMillis();
		while (true) {
			// Idles first, so main-thread work posted by the app's other threads runs before each
			// check.
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean()) return;
			assertTrue("timed out", System.currentTimeMillis() - t0 < 20000);
			Thread.sleep(20);
		}
	}

	public static String lastUrl(WebView web) {
		return shadowOf(web).getLastLoadedUrl();
	}

	/** Runs the app's launcher (LoadMFH: pages unpacked, host from Settings) up to the Activity it opens. */
	public static Intent load() throws Exception {
		return nextStarted(Robolectric.buildActivity(LoadMFH.class).setup().get());
	}

	/** Starts the app from its launcher up to the ExplorerMFH it opens. */
	public static ExplorerMFH startApp() throws Exception {
		ExplorerMFH exp = Robolectric.buildActivity(ExplorerMFH.class, load()).setup().get();
		ShadowLooper.idleMainLooper();
		return exp;
	}
}
