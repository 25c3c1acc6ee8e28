/*
 * Checks GPS track collection driven through the bridge's zbcj_* calls. zbcj_qd starts a
 * collection, zbcj_zt reports whether one runs, zbcj_zz stops it, zbcj_cx reads the fix cache and
 * zbcj_tj submits it. Each call answers the page by loading javascript:window.<back>(...), which
 * Shells.js reads back. Fixes are simulated on the shadow LocationManager, and the clock is moved
 * past the 30-second time between them. A fix that cannot reach postUrl is kept in the cache; one
 * that can is written by AppServer to gps.json.
 */
package com.syrerel.rice;

import static org.junit.Assert.assertEquals;

import android.location.LocationManager;

import com.syrerel.rice.lib.SacJscript;
import com.syrerel.szmfh.Steps;
import com.syrerel.szmfh.AppServer;
import com.syrerel.szmfh.ExplorerMFH;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;

/** GPS track collection (adms.zbcj_qd/zz/zt/cx/tj, GPSService): fixes go to the page's postUrl, cached while it fails. */
@RunWith(RobolectricTestRunner.class)
public class TrackTest {
	/**
	 * Provider name used both to simulate fixes and to look up the location requests the
	 * collection made.
	 */
	static final String GPS = LocationManager.GPS_PROVIDER;
	static {
		// Loading Bridge runs its static setup before any test here; if the class cannot be found,
		// the test class fails to load.
		try {
			Class.forName(Bridge.class.getName()); // its AdmsLog level: GPSService's post thread logs where the JVM lacks frame [3]
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A collection first fails to post and fills the cache, then a second one reaches the live
	 * server, and tj flushes the cache there.
	 */
	@Test
	public void fixesArePostedOrCachedAndTheCacheIsSubmitted() throws Exception {
		// Cached rows carry this userid, as checked below as "u1".
		Config.setValue("userid", "u1");
		ExplorerMFH exp = Shells.explorer();
		SacJscript adms = Shells.bridge(exp);
		ShadowLocationManager lm = LocationTest.lm(exp);
		try (AppServer server = new AppServer()) {
			// Port 1 on loopback has no server here, so each post fails and the fix lands in the
			// cache.
			adms.zbcj_qd("{qyid:'q1', workId:'w1', back:'qd', time:'30', postUrl:'http://127.0.0.1:1/api/gps.jsp'}");
			assertEquals("javascript:window.qd(true);", Shells.js(exp));
			lm.simulateLocation(LocationTest.fix(GPS, 120.1, 30.1));
			// Posting and caching happen on GPSService's own thread, so the test polls instead of
			// asserting at once.
			Steps.waitFor(() -> cache(exp, adms).length() == 1);
			// 31 s is past the 30-second time, so the next fix is recorded as a new one.
			ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
			lm.simulateLocation(LocationTest.fix(GPS, 120.2, 30.2));
			Steps.waitFor(() -> cache(exp, adms).length() == 2);
			// lngs sorts, so the order the two rows were cached in does not matter.
			assertEquals("[120.1, 120.2]", lngs(cache(exp, adms)));
			JSONObject first = cache(exp, adms).getJSONObject(0);
			// The page's workId is stored under the key "workid".
			assertEquals("u1|q1|w1", first.get("userid") + "|" + first.get("qyid") + "|" + first.get("workid"));
			// started twice: the running collection answers false; stop, status
			adms.zbcj_qd("{qyid:'q1', workId:'w1', back:'qd', postUrl:'/api/gps.jsp'}");
			assertEquals("javascript:window.qd(false);", Shells.js(exp));
			// zt answers true while a collection runs and false after zz has stopped it.
			adms.zbcj_zt("{back:'zt'}");
			assertEquals("javascript:window.zt(true);", Shells.js(exp));
			adms.zbcj_zz("{back:'zz'}");
			assertEquals("javascript:window.zz(true);", Shells.js(exp));
			adms.zbcj_zt("{back:'zt'}");
			assertEquals("javascript:window.zt(false);", Shells.js(exp));
			adms.zbcj_qd("{qyid:'q1', back:'qd2', postUrl:'/api/gps.jsp'}"); // no workId: refused, nothing starts
			assertEquals("javascript:window.qd2(false);", Shells.js(exp));
			adms.zbcj_zt("{back:'zt'}");
			assertEquals("javascript:window.zt(false);", Shells.js(exp));

			// A new collection (workId w2) now posts to the live AppServer, so its fix is saved in
			// gps.json rather than cached.
			adms.zbcj_qd("{qyid:'q1', workId:'w2', back:'qd', time:'30', postUrl:'http://" + server.address + "/api/gps.jsp'}");
			ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
			lm.simulateLocation(LocationTest.fix(GPS, 120.3, 30.3));
			// Only the new fix is on the server at this point; the two earlier ones are still in
			// the cache.
			Steps.waitFor(() -> "[120.3]".equals(saved(server)));
			adms.zbcj_tj("{back:'tj'}");
			Steps.waitFor(() -> "javascript:window.tj(true);".equals(Shells.js(exp)));
			// After tj answers true, the server holds the two cached fixes plus the posted one.
			assertEquals("[120.1, 120.2, 120.3]", saved(server));
			Steps.waitFor(() -> cache(exp, adms).length() == 0); // the cache goes after the answer
		}
	}

	/**
	 * Expected intervals in ms: the page's time in seconds wins (20 gives 20000). Without it, an
	 * empty gps.sbfx gives 120000, "0" uses gps.timespace.bx (45 s = 45000) and "1" uses
	 * gps.timespace.cz (300 s = 300000).
	 */
	@Test
	public void intervalIsThePagesOrTheReportModesSetting() throws Exception {
		ExplorerMFH exp = Shells.explorer();
		Config.setValue("gps.timespace.bx", "45");
		Config.setValue("gps.timespace.cz", "300");
		assertEquals(20000, interval(exp, "20", ""));
		assertEquals(120000, interval(exp, "", ""));
		assertEquals(45000, interval(exp, "", "0"));
		assertEquals(300000, interval(exp, "", "1"));
	}

	/** Starts a collection with that time (or none) and report mode gps.sbfx, returns the GPS interval asked for. */
	static long interval(ExplorerMFH exp, String time, String mode) {
		Config.setValue("gps.sbfx", mode);
		SacJscript adms = Shells.bridge(exp);
		adms.zbcj_qd("{qyid:'q1', workId:'w1', back:'qd', time:'" + time + "', postUrl:'/api/gps.jsp'}");
		// Reads the interval of the first GPS location request the collection registered.
		long ms = LocationTest.lm(exp).getLocationRequests(GPS).get(0).getIntervalMillis();
		// Stopping here keeps the next call's zbcj_qd from being refused as a second start, which
		// would answer false.
		adms.zbcj_zz("{back:'zz'}");
		return ms;
	}

	/** The longitudes the server keeps in gps.json, "" while there is none. */
	static String saved(AppServer server) {
		// A missing gps.json before the first save, or any read or parse failure, yields "", which
		// lets waitFor keep polling.
		try {
			return lngs(new JSONArray(new String(Files.readAllBytes(new File(server.data, "gps.json").toPath()), "UTF-8")));
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Collects each row's "lng" as a string and sorts it as text, e.g. rows 120.2 and 120.1 give
	 * "[120.1, 120.2]".
	 */
	static String lngs(JSONArray rows) throws Exception {
		java.util.List<String> v = new java.util.ArrayList<String>();
		for (int i = 0; i < rows.length(); i++) v.add(rows.getJSONObject(i).getString("lng"));
		java.util.Collections.sort(v);
		return v.toString();
	}

	/**
	 * cx answers with javascript:window.cx(<array>); and the array is cut out by dropping that
	 * prefix and the trailing two characters ");".
	 */
	static JSONArray cache(ExplorerMFH exp, SacJscript adms) {
		adms.zbcj_cx("{back:'cx'}");
		String js = Shells.js(exp);
		try {
			return new JSONArray(js.substring("javascript:window.cx(".length(), js.length() - 2));
		} catch (Exception e) {
			// The page URL becomes the exception message, so an unexpected answer shows up in the
			// failure.
			throw new IllegalStateException(js, e);
		}
	}
}
