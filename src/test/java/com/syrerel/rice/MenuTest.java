/*
 * Drives Explorer's options menu in one test: settings, clear cache, about, a cancelled exit,
 * re-login, and then a confirmed exit on a new Explorer. Static state set at the start (offline
 * client, released pages, logined, userid) keeps Explorer open instead of sending it to Login.
 * Each step relies on the Config values and activity state that the earlier steps leave.
 */
package com.syrerel.rice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Process;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syrerel.rice.plugins.Apath;
import com.syrerel.szmfh.Steps;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** Explorer 的选项菜单(设置、清除缓存、关于、重新登录、退出)和关于对话框 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	@Test
	public void optionsMenuRunsEachItem() throws Exception {
		Config.setValue("client", "127.0.0.1:1");
		Steps.load(); // 释放内置页面
		// A fixed device id, so the About dialog's IMEI row has a known value.
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
				.setDeviceId("860000000000001");
		// Logged in, so Explorer stays open after setup instead of finishing.
		AdmsApp.logined = true;
		Config.setValue("userid", "u1");
		Explorer exp = Robolectric.buildActivity(Explorer.class).setup().get();
		// onCreateOptionsMenu fills a RoboMenu, whose items are then checked by title in order.
		RoboMenu menu = new RoboMenu(exp);
		exp.onCreateOptionsMenu(menu);
		String[] titles = { "系统设置", "清除缓存", "关于", "重新登录", "退出" };
		for (int i = 0; i < titles.length; i++) assertEquals(titles[i], menu.getItem(i).getTitle().toString());

		shadowOf(exp).clickMenuItem(R.id.tset);
		assertEquals(Set.class.getName(), shadowOf(exp).getNextStartedActivity().getComponent().getClassName());

		// A file in the download folder and a stored resource version show that clearing the cache
		// removes both.
		File tmp = new File(Apath.getDownload(), "a.zip");
		tmp.createNewFile();
		Config.setValue("webres", "7");
		shadowOf(exp).clickMenuItem(R.id.tdel);
		assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast());
		assertEquals("-1", Config.getString("webres", ""));
		assertFalse(tmp.exists());

		shadowOf(exp).clickMenuItem(R.id.tabout);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about instanceof About && about.isShowing());
		ListAdapter items = ((ListView) about.findViewById(R.id.aboutItem)).getAdapter();
		// The about list has six rows, and only the first three title and text pairs are checked.
		assertEquals(6, items.getCount());
		// The version row holds the version code, then a newline, then the version name.
		String[] rows = { "版本编号", "mfh2016022101\n1.0", "客户编号", "127.0.0.1:1", "IMEI", "860000000000001" };
		for (int i = 0; i < 3; i++) {
			assertEquals(rows[2 * i], ((TextView) items.getView(i, null, null).findViewById(R.id.itemTitle)).getText().toString());
			assertEquals(rows[2 * i + 1], ((TextView) items.getView(i, null, null).findViewById(R.id.itemText)).getText().toString());
		}
		long t = SystemClock.uptimeMillis();
		// The about dialog closes on a touch-down on aboutQx, not on a click.
		about.findViewById(R.id.aboutQx).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertFalse(about.isShowing());

		shadowOf(exp).clickMenuItem(R.id.texit);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_cancel).performClick(); // 点错了, 不退出
		assertFalse(exp.isFinishing());
		// Re-login asks for no confirmation: Explorer finishes and starts Login.
		shadowOf(exp).clickMenuItem(R.id.login);
		assertTrue(exp.isFinishing());
		assertEquals(Login.class.getName(), shadowOf(exp).getNextStartedActivity().getComponent().getClassName());

		// A new Explorer is built because the previous one is finishing.
		exp = Robolectric.buildActivity(Explorer.class).setup().get();
		shadowOf(exp).clickMenuItem(R.id.texit);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();
		// Runs the posted exit work, so the process kill and the cleared userid can be checked.
		ShadowLooper.idleMainLooper();
		assertTrue(exp.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertEquals("", Config.getString("userid", "x"));
	}
}
