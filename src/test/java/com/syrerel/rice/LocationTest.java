/*
 * Tests adms.location on both shells, Gps and NWLocation driven directly with a listener, and
 * mapView. Fixes come from Robolectric's ShadowLocationManager: setLastKnownLocation supplies
 * cached fixes and simulateLocation delivers live ones. Each bridge answer is caught by
 * Bridge.callback on the WebView of the shell that was called. The steps of one test share one
 * location manager, so each step depends on the fixes and provider states that earlier steps leave
 * behind.
 */
package com.syrerel.rice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;

import com.syrerel.rice.comm.BaiduMapsView;
import com.syrerel.szmfh.Steps;

import com.syrerel.rice.plugins.Apath;
import com.syrerel.rice.plugins.Gps;
import com.syrerel.rice.plugins.NewPage;
import com.syrerel.rice.plugins.gprs.NWLocation;
import com.syrerel.rice.webkit.WebJavaScript;
import com.syrerel.szmfh.ExplorerMFH;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

/** adms.location: NWLocation (Baidu SDK stand-in) and GPRSLocation answer window.locationCallBack__; Gps and NWLocation with a listener called directly; mapView. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
	static final String NET = LocationManager.NETWORK_PROVIDER, GPS = LocationManager.GPS_PROVIDER;
	/**
	 * The time of every fix, formatted with the JVM's default zone, as the text "time,lng,lat,"
	 * that Gps produces is expected to show.
	 */
	static final String T = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(1456000000000L);

	@Test
	public void bothShellsAnswerTheFix() throws Exception {
		ExplorerMFH exp = Shells.explorer();
		ShadowLocationManager lm = lm(exp);
		lm.setLastKnownLocation(NET, fix(NET, 120.17, 30.25));
		JSONObject r = Bridge.callback(exp.browser.getWebView(), "locationCallBack__", () -> Shells.bridge(exp).location(0));
		// The main shell answers code 1 with bd09ll coordinates, accuracy 35.0 and an empty
		// address object.
		assertEquals("1|bd09ll|120.17|30.25|35.0|{}", r.getString("code") + "|" + content(r) + "|" + r.getJSONObject("content").get("address"));
		NewPage page = Shells.page(exp, "file://" + Apath.getWebBin() + "mfh_wd.htm");
		WebJavaScript sub = Shells.bridge(page);
		// Type 3 on the sub shell gives the same cached network fix, also as bd09ll.
		r = Bridge.callback(page.mPage, "locationCallBack__", () -> sub.location(3));
		assertEquals("bd09ll|120.17|30.25|35.0", content(r));
		// GPRSLocation: type 2 waits for the GPS, type 0 takes the newest fix of the best enabled provider
		r = Bridge.callback(page.mPage, "locationCallBack__", () -> {
			sub.location(0); // no fix yet and the network off: waits for the GPS
			// The simulated GPS fix goes to the listener that location(0) registered and ends the
			// wait.
			lm.simulateLocation(fix(GPS, 121.4, 31.1));
		});
		// GPRSLocation answers gcj02 and passes the coordinates through unchanged.
		assertEquals("gcj02|121.4|31.1|35.0", content(r));
		r = Bridge.callback(page.mPage, "locationCallBack__", () -> {
			sub.location(2);
			lm.simulateLocation(fix(GPS, 121.5, 31.2));
		});
		assertEquals("gcj02|121.5|31.2|35.0", content(r));
		lm.setProviderEnabled(NET, true);
		// Even with the network enabled, type 0 answers with the GPS fix just simulated, not the
		// network's cached 120.17 fix.
		r = Bridge.callback(page.mPage, "locationCallBack__", () -> sub.location(0));
		assertEquals("gcj02|121.5|31.2|35.0", content(r));
		r = Bridge.callback(page.mPage, "locationCallBack__", () -> sub.location(1));
		// The sub shell rejects type 1, with the code as the string "-1".
		assertEquals("{\"code\":\"-1\",\"message\":\"指定参数不可识别[1]\"}", r.toString());
	}

	@Test
	public void noFixAnswersAnErrorAndGpsWorksWhenCalled() throws Exception {
		ExplorerMFH exp = Shells.explorer();
		ShadowLocationManager lm = lm(exp);
		// With GPS off and no cached fix, the main shell reports a failed fetch and the sub shell
		// reports GPS not enabled.
		lm.setProviderEnabled(GPS, false);
		JSONObject r = Bridge.callback(exp.browser.getWebView(), "locationCallBack__", () -> Shells.bridge(exp).location(0));
		assertEquals("{\"code\":\"-1\",\"message\":\"获取失败，请重新请求\"}", r.toString());
		NewPage page = Shells.page(exp, "file://" + Apath.getWebBin() + "mfh_wd.htm");
		r = Bridge.callback(page.mPage, "locationCallBack__", () -> Shells.bridge(page).location(0));
		assertEquals("{\"code\":\"-1\",\"message\":\"GPS功能未启用\"}", r.toString());

		// A cached network fix is enough for Gps.getLocation and for both listener constructors
		// below.
		lm.setLastKnownLocation(NET, fix(NET, 116.4, 39.9));
		Gps.getLocation(exp, "gpsBack");
		Steps.waitFor(() -> Shells.js(exp).contains("gpsBack"));
		// The callback name arrives with "javascript:" twice in front, and the argument ends with
		// a comma after the latitude.
		assertEquals("javascript:javascript:gpsBack(\"" + T + ",116.4,39.9,\")", Shells.js(exp));
		String[] got = new String[1];
		// Building a Gps starts the lookup, and its answer reaches the listener later, so the test
		// waits on got[0].
		new Gps(page, d -> got[0] = d);
		Steps.waitFor(() -> got[0] != null);
		assertEquals(T + ",116.4,39.9,", got[0]);
		got[0] = null;
		new NWLocation(page, d -> got[0] = d);
		Steps.waitFor(() -> got[0] != null);
		assertEquals("bd09ll|116.4|39.9|35.0", content(new JSONObject(got[0])));
	}

	@Test
	public void mapViewShowsTheStaticMapWithZoomButtons() throws Exception {
		ExplorerMFH exp = Shells.explorer();
		Shells.bridge(exp).mapView("{x:'120.17', y:'30.25'}");
		BaiduMapsView map = Robolectric.buildActivity(BaiduMapsView.class, Steps.nextStarted(exp)).setup().get();
		WebView w = map.findViewById(R.id.maps_webview);
		// The static map is half the screen in each direction and centred on the marker; the zoom
		// value is appended for each check.
		String url = "http://api.map.baidu.com/staticimage?center=120.17,30.25&width=" + AdmsApp.SCREEN_WIDTH / 2
				+ "&height=" + AdmsApp.SCREEN_HEIGHT / 2 + "&markers=120.17,30.25&zoom=";
		assertEquals(url + 16, Shells.lastUrl(w));
		// larger adds one to the zoom and mini takes one away, and each click reloads the map: 16,
		// then 17, then 15.
		map.findViewById(R.id.larger).performClick();
		assertEquals(url + 17, Shells.lastUrl(w));
		map.findViewById(R.id.mini).performClick();
		map.findViewById(R.id.mini).performClick();
		assertEquals(url + 15, Shells.lastUrl(w));
		NewPage page = Shells.page(exp, "file://" + Apath.getWebBin() + "mfh_wd.htm");
		Shells.bridge(page).mapView("{x:'120.17'}");
		// Without y, mapView starts no activity.
		assertNull(shadowOf(page).getNextStartedActivity());
	}

	static ShadowLocationManager lm(Context c) {
		// The shadow of the app's own LocationManager, so fixes set here reach the code under
		// test.
		return shadowOf((LocationManager) c.getSystemService(Context.LOCATION_SERVICE));
	}

	static String content(JSONObject r) throws Exception {
		JSONObject c = r.getJSONObject("content");
		return c.get("coortype") + "|" + c.get("longitude") + "|" + c.get("latitude") + "|" + c.get("accuracy");
	}

	static Location fix(String provider, double lng, double lat) {
		Location l = new Location(provider);
		l.setLongitude(lng);
		l.setLatitude(lat);
		l.setAccuracy(35);
		l.setTime(1456000000000L);
		// Every fix has the same wall time, but its elapsed-realtime stamp is taken when it is
		// built.
		l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		return l;
	}
}
