/*
 * Tests the message centre and the tool bar badges: rows saved with PushMessageCtrl.saveIQ are
 * listed, marked and deleted through the `adms` bridge, and each answer comes back as the
 * `javascript:` URL that Shells.js reads after idling the main looper. Badge calls are posted, so
 * every check idles the looper first and then reads the BadgeView text through badge(). The badge
 * count is kept in Config under "push.badge", and AdmsApp.logined is static, so the third test
 * resets logined in a finally block.
 */
package com.syrerel.rice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrerel.rice.Provider.PushMessageCtrl;
import com.syrerel.rice.iq.Entry;
import com.syrerel.rice.lib.SacJscript;
import com.syrerel.rice.plugins.Apath;
import com.syrerel.rice.plugins.NewPage;
import com.syrerel.szmfh.ExplorerMFH;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The message centre over the pushmessage table and the tool bar badges, through the `adms` bridge. */
@RunWith(RobolectricTestRunner.class)
public class MessageCentreTest {

	@Test
	public void messageCentreListsMarksAndDeletesSavedPushMessages() throws Exception {
		// Each test starts its own offline main shell, so the pushmessage rows below are the only
		// ones the listing sees.
		ExplorerMFH exp = Shells.explorer();
		push(exp, "20240101080000000", "2024-01-01 08:00:00", "到货", "订单已到货");
		push(exp, "20240102090000000", "2024-01-02 09:00:00", "优惠", "满100减20");
		SacJscript main = Shells.bridge(exp);
		main.getMessage();
		// rows() checks that the answer is a cbGetMessage__ call and parses its argument.
		JSONArray rows = rows(Shells.js(exp));
		assertEquals(2, rows.length());
		// Row 0 is the one saved second (id 20240102…, 2024-01-02), so the listing puts the later
		// message first.
		assertEquals("优惠", rows.getJSONObject(0).getString("title"));
		assertEquals("订单已到货", rows.getJSONObject(1).getString("message"));
		// A saved message starts unread, with the flag "0" that push() writes.
		assertEquals("0", rows.getJSONObject(1).getString("flag"));
		// Marking an existing id answers true; the same call with an unknown id answers false just
		// below.
		main.setMessage("20240101080000000", "1");
		assertEquals("javascript:window.cbSetMessage__(true)", Shells.js(exp));
		main.setMessage("nosuch", "1");
		assertEquals("javascript:window.cbSetMessage__(false)", Shells.js(exp));
		main.delMessage("20240102090000000");
		assertEquals("javascript:window.cbDelMessage__(true)", Shells.js(exp));
		// The second delete of the same id answers false because that row is already gone.
		main.delMessage("20240102090000000");
		assertEquals("javascript:window.cbDelMessage__(false)", Shells.js(exp));
		main.getMessage();
		rows = rows(Shells.js(exp));
		assertEquals(1, rows.length());
		// The one remaining row keeps the flag "1" set earlier, so the mark was written to the
		// table and not only answered.
		assertEquals("1", rows.getJSONObject(0).getString("flag"));
	}

	@Test
	public void setBadgesShowsAndHidesTheToolBarBadgesFromBothShells() throws Exception {
		ExplorerMFH exp = Shells.explorer();
		SacJscript main = Shells.bridge(exp);
		// The keys are unquoted, so the bridge parses loose JSON. A count of 120 is shown as
		// "99+". The call without a badge and the index-5 call leave the message icon and jstx
		// with no visible badge.
		main.setBadges("{index:3, badge:2}");
		main.setBadges("{index:4, badge:120}");
		main.setBadges("{index:5, badge:7}");
		main.setBadges("{index:1}");
		// setBadges only queues the view change; nothing is drawn until the main looper runs.
		ShadowLooper.idleMainLooper();
		assertEquals("2", badge(exp, R.id.tool_item_back));
		assertEquals("99+", badge(exp, R.id.tool_item_set));
		assertEquals(null, badge(exp, R.id.tool_item_message));
		assertEquals(null, badge(exp, R.id.jstx));
		// A secondary page's bridge clears the main shell's back badge with badge 0, so both
		// shells drive one tool bar; the "99+" badge stays.
		Shells.bridge(Shells.page(exp, "file://" + Apath.getWebBin() + "mfh_gwc.htm")).setBadges("{index:3, badge:0}");
		ShadowLooper.idleMainLooper();
		assertEquals(null, badge(exp, R.id.tool_item_back));
		assertEquals("99+", badge(exp, R.id.tool_item_set));
	}

	@Test
	public void appBadgeCountsDownOnTheMessageIconOfTheFrameworkShellOnly() throws Exception {
		ExplorerMFH mfh = Shells.explorer();
		// setAppBadge stores its count in Config even when this shell shows no badge for it.
		Shells.bridge(mfh).setAppBadge(5);
		ShadowLooper.idleMainLooper();
		assertEquals(5, Config.getInt("push.badge", 0));
		assertEquals(null, badge(mfh, R.id.tool_item_message)); // 商城外壳关闭了推送角标
		AdmsApp.logined = true; // rice Explorer 在登录之后打开
		try {
			// A rice Explorer built now reads the stored 5 and shows it on its message icon.
			Explorer exp = Robolectric.buildActivity(Explorer.class).setup().get();
			assertEquals("5", badge(exp, R.id.tool_item_message));
			SacJscript main = Shells.bridge(exp);
			main.setAppBadge(2);
			// changeAppBadge subtracts one from the 2 just set, so the icon reads "1".
			main.changeAppBadge();
			ShadowLooper.idleMainLooper();
			assertEquals("1", badge(exp, R.id.tool_item_message));
			// From 1, two more decrements give 0 and then stay at 0. Config reads 0 rather than
			// the -1 default, and the badge is hidden.
			main.changeAppBadge();
			main.changeAppBadge();
			ShadowLooper.idleMainLooper();
			assertEquals(0, Config.getInt("push.badge", -1));
			assertEquals(null, badge(exp, R.id.tool_item_message));

			// These rows are for the message page's own query further down.
			push(exp, "20240101080000000", "2024-01-01 08:00:00", "到货", "订单已到货");
			push(exp, "20240102090000000", "2024-01-02 09:00:00", "优惠", "满100减20");
			View message = exp.findViewById(R.id.tool_item_message); // 工具栏: 消息中心, 首页
			// Clicking the message icon starts a NewPage whose "opts" extra is JSON holding the
			// message page URL.
			message.performClick();
			ShadowLooper.idleMainLooper();
			Intent open = shadowOf(exp).getNextStartedActivity();
			assertEquals("file://" + AdmsApp.getMessageUrl(), new JSONObject(open.getStringExtra("opts")).getString("url"));
			NewPage page = Robolectric.buildActivity(NewPage.class, open).setup().get(); // 页面自己的查询
			// Takes the SQL from the QUERY constant in message.htm, which is the text between
			// "QUERY = '" and the next quote, so the test runs exactly what the page runs. A
			// constant in double quotes or one holding an apostrophe would break this split.
			String query = new String(Files.readAllBytes(Paths.get("src/main/web/res/bin/message.htm")), "UTF-8").split("QUERY = '")[1].split("'")[0];
			// callIndex "1" makes the answer a cbSuccessSqlite_1(...) call on this page's WebView.
			Shells.bridge(page).SQLiteQuery(new JSONObject().put("dbName", "mia2.1").put("sql", query).put("params", new JSONArray()).put("callIndex", "1").toString());
			// Cuts away everything up to "cbSuccessSqlite_1(" and the trailing ");", which leaves
			// the JSON row array.
			JSONArray rows = new JSONArray(Shells.js(page).split("cbSuccessSqlite_1\\(")[1].replaceAll("\\);$", ""));
			assertEquals("优惠", rows.getJSONObject(0).getString("title"));
			assertEquals("订单已到货", rows.getJSONObject(1).getString("message"));
			// The clicked message icon switches to its selected drawable.
			assertEquals(R.drawable.messageed, shadowOf(message.getBackground()).getCreatedFromResId());
			// The home tab is found by its tag "0" inside the bottom bar layout.
			View home = exp.findViewById(R.id.bottom_linearLayout_layout).findViewWithTag("0");
			home.performClick();
			ShadowLooper.idleMainLooper();
			assertEquals(R.drawable.homeed, shadowOf(home.getBackground()).getCreatedFromResId());
			assertEquals(R.drawable.message, shadowOf(message.getBackground()).getCreatedFromResId());
			// Clicking home selects it, resets the message icon and loads the home URL into the
			// main WebView.
			assertEquals("file://" + AdmsApp.getHomeUrl(), Shells.js(exp));
		} finally {
			// logined is static, so it must be cleared or later tests would start logged in.
			AdmsApp.logined = false;
		}
	}

	/** Saved as IQService saves a pushed notification. */
	private static void push(Explorer exp, String id, String date, String title, String message) {
		// Every entry is saved with number "1" and flag "0" (unread), and saveIQ must report
		// success or the test stops here.
		Entry e = new Entry();
		e.setId(id);
		e.setDate(date);
		e.setTitle(title);
		e.setMessage(message);
		e.setNumber("1");
		e.setFlag("0");
		assertTrue(PushMessageCtrl.saveIQ(exp.getApplicationContext(), e));
	}

	private static JSONArray rows(String js) throws Exception {
		assertTrue(js, js.startsWith("javascript:window.cbGetMessage__("));
		// Takes the text between the first '(' and the last character. The URL must end with ")"
		// and have no earlier '(' for this to work.
		return new JSONArray(js.substring(js.indexOf('(') + 1, js.length() - 1));
	}

	/** The text of the badge BadgeView lays over a tool bar icon, or null while it is hidden. */
	private static String badge(Explorer exp, int icon) {
		// BadgeView puts the icon in a frame and the badge at child index 1, which is why the
		// parent is read.
		ViewGroup frame = (ViewGroup) exp.findViewById(icon).getParent();
		TextView b = (TextView) frame.getChildAt(1);
		// A hidden badge is reported as null, which is how the tests check that it is cleared.
		return b.isShown() ? b.getText().toString() : null;
	}
}
