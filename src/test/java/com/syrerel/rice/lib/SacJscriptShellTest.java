/*
 * Drives the main Explorer activity's JScript bridge the way a page would. Each test calls a
 * bridge method and idles the main looper so posted UI work runs. It then checks the resulting
 * dialogs, views, started intents, or the last URL the WebView loaded; a
 * javascript:window.xxx(...) URL is how each answer reaches the page. openExplorer writes a local
 * home page, points the host at an unreachable loopback address and builds a fresh activity.
 * logOut resets the static login flag and the cached script data, so one test cannot leak state
 * into the next.
 */
package com.syrerel.rice.lib;

import static com.syrerel.rice.Shells.*;
import static com.syrerel.szmfh.Steps.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syrerel.rice.AdmsApp;
import com.syrerel.rice.Config;
import com.syrerel.rice.Explorer;
import com.syrerel.rice.JScript;
import com.syrerel.rice.R;
import com.syrerel.rice.plugins.NewPage;
import com.syrerel.rice.webkit.WebJavaScript;
import com.syrerel.rice.weight.SacDialog;
import com.syrerel.rice.weight.SacProgressBar;
import com.syrerel.szmfh.AppServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The main shell (Explorer): its page calls rice.JScript as `adms`. */
@RunWith(RobolectricTestRunner.class)
public class SacJscriptShellTest {
	/**
	 * Built fresh for every test in openExplorer.
	 */
	private Explorer exp;
	/**
	 * The initial WebView; home() swaps in a new one, so later checks read
	 * exp.browser.getWebView() instead.
	 */
	private WebView web;
	private JScript js;
	private String home;

	@Before
	public void openExplorer() throws Exception {
		// Static flag, so logOut sets it back after each test.
		AdmsApp.logined = true;
		Config.setValue("client", "127.0.0.1:1"); // 本机无服务, 不用内置地址
		AdmsApp.setHost(Config.getString("client", "")); // 启动时(SacApp.init)也这样取
		// The home file must exist before Explorer is built, because the activity loads it on
		// start.
		File f = new File(SacApp.getHomeUrl());
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), "<html><body>首页</body></html>".getBytes("UTF-8"));
		home = "file://" + f.getPath();
		exp = Robolectric.buildActivity(Explorer.class).setup().get();
		web = exp.browser.getWebView();
		js = bridge(web);
		assertEquals(home, lastUrl(web));
	}

	@After
	public void logOut() {
		AdmsApp.logined = false;
		// Static map, so it is cleared to keep one test's page data out of the next.
		AdmsApp.cacheTempJavaScriptData.clear();
	}

	@Test
	public void openUrlFetchesRelativePagesShowsAbsoluteOnesAndAlertsMissingFiles() throws Exception {
		try (AppServer server = new AppServer()) {
			// The relative path below resolves against this live server.
			AdmsApp.setHost(server.address);
			Config.setValue("userid", "u1");
			Config.setValue("password", "p1");
			js.openUrl("/moa/bin/list.htm");
			// The progress dialog is posted to the main thread, so the looper must run before it
			// can be read.
			ShadowLooper.idleMainLooper();
			SacProgressBar bar = (SacProgressBar) ShadowDialog.getLatestDialog();
			assertEquals("正在从网络加载页面...", text(bar, R.id.content));
			// The fetch runs in the background and ends by loading a local copy whose path
			// contains /_tmp_.
			waitFor(() -> lastUrl(web).contains("/_tmp_"));
			assertTrue(server.log.toString(), server.log.indexOf("\"POST /moa/bin/list.htm HTTP/1.1\"") >= 0); // _qString 在请求体中
			assertEquals(new String(Files.readAllBytes(new File(server.data, "pages/moa/bin/list.htm").toPath()), "UTF-8"),
					new String(Files.readAllBytes(new File(lastUrl(web).substring(7)).toPath()), "UTF-8"));
			// Reporting 100% progress is what dismisses the loading dialog.
			shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
			ShadowLooper.idleMainLooper();
			assertFalse(bar.isShowing());
		}
		// Back to an unreachable host now that the server is closed.
		AdmsApp.setHost("127.0.0.1:1");
		js.openUrl("http://127.0.0.1:1/a.htm");
		assertEquals("http://127.0.0.1:1/a.htm", lastUrl(web));
		js.openUrl("file:///nowhere/b.htm");
		assertEquals("页面文件不存在", ShadowToast.getTextOfLatestToast());
		// A failed open leaves the previous page in place.
		assertEquals("http://127.0.0.1:1/a.htm", lastUrl(web));
		js.openUrl("http://example.com/help.htm"); // 外部网页: 系统浏览器, 不进带 adms 的窗口
		assertEquals("http://example.com/help.htm", shadowOf(exp).getNextStartedActivity().getDataString());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.com/more.htm"); // 页面里的链接也一样
		assertEquals("http://example.com/more.htm", shadowOf(exp).getNextStartedActivity().getDataString());
		// Neither outside link changed what the WebView shows.
		assertEquals("http://127.0.0.1:1/a.htm", lastUrl(web));
	}

	/** 服务器地址设为 demo 时, 主窗口打开本地演示页 */
	@Test
	public void demoClientOpensTheLocalDemoPage() throws Exception {
		// A client value of "demo" switches the app into demo mode.
		Config.setValue("client", "demo");
		assertTrue(AdmsApp.mApp.getIsDemo());
		File f = new File(AdmsApp.mApp.getLocalDemoMain().substring(7));
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), "<html><body>演示</body></html>".getBytes("UTF-8"));
		Explorer demo = Robolectric.buildActivity(Explorer.class).setup().get();
		assertEquals("file://" + f.getPath(), lastUrl(demo.browser.getWebView()));
	}

	@Test
	public void modeDialogBackHomeAndOtherApps() throws Exception {
		// The modal page starts as a NewPage activity, and its relative URL resolves beside the
		// home page: index.htm is replaced by detail.htm.
		js.showModeDialog("{\"title\":\"详情\",\"url\":\"detail.htm\"}");
		ShadowLooper.idleMainLooper();
		ActivityController<NewPage> c = Robolectric.buildActivity(NewPage.class, shadowOf(exp).getNextStartedActivity()).setup();
		assertEquals(home.replace("index.htm", "detail.htm"), lastUrl(c.get().mPage));
		WebJavaScript page = bridge(c.get().mPage);
		// The value set here is sent to showModeDialog__ as {"result":...} when the page closes.
		page.setReturnValue("已选择");
		page.closeWindow();
		assertTrue(c.get().isFinishing());
		// The result is checked after the activity has run through pause, stop and destroy.
		c.pause().stop().destroy();
		assertEquals("javascript:window.showModeDialog__({\"result\":\"已选择\"})", lastUrl(web));
		js.showModeDialog("{\"title\":\"详情\",\"url\":\"detail.htm\"}"); // 再开一次, 不设返回值就关
		ShadowLooper.idleMainLooper();
		Robolectric.buildActivity(NewPage.class, shadowOf(exp).getNextStartedActivity()).setup().pause().stop().destroy();
		// A page closed without setting a value answers an empty result.
		assertEquals("javascript:window.showModeDialog__({\"result\":\"\"})", lastUrl(web));

		// back() moves through WebView history while it can; once history is empty, it asks
		// whether to quit.
		shadowOf(web).setCanGoBack(true);
		js.back();
		ShadowLooper.idleMainLooper();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		shadowOf(web).setCanGoBack(false);
		js.back();
		ShadowLooper.idleMainLooper();
		assertEquals("确认退出程序吗 ? ", text(ShadowDialog.getLatestDialog(), R.id.message));
		// home() replaces the WebView with a new one that loads the home page.
		js.home();
		ShadowLooper.idleMainLooper();
		assertNotSame(web, exp.browser.getWebView());
		assertEquals(home, lastUrl(exp.browser.getWebView()));

		js.openWebPage("http://example.com/help.htm");
		Intent view = shadowOf(exp).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.com/help.htm", view.getDataString());
		// Launching this app's own package succeeds, so the page gets true and an activity starts;
		// an uninstalled package answers false.
		js.callThirdApp(exp.getPackageName());
		assertEquals("javascript:window.cbCallThirdApp__(true)", lastUrl(exp.browser.getWebView()));
		assertNotNull(shadowOf(exp).getNextStartedActivity());
		js.callThirdApp("com.example.notinstalled");
		assertEquals("javascript:window.cbCallThirdApp__(false)", lastUrl(exp.browser.getWebView()));
	}

	@Test
	public void titleBarButtonsAndBars() {
		js.addLeftButton("取消");
		js.addRightButton("保存");
		js.setTitle("订单");
		ShadowLooper.idleMainLooper();
		Button left = exp.findViewById(R.id.bar_button_left), right = exp.findViewById(R.id.bar_button_right);
		assertEquals("取消", left.getText().toString());
		assertEquals("保存", right.getText().toString());
		assertEquals("订单", ((TextView) exp.findViewById(R.id.titlebar_txt)).getText().toString());
		left.performClick();
		assertEquals("javascript:window.cbLeftBtnClick__()", lastUrl(web));
		right.performClick();
		assertEquals("javascript:window.cbRightBtnClick__()", lastUrl(web));
		js.delLeftButton();
		js.delRightButton();
		ShadowLooper.idleMainLooper();
		assertEquals(View.INVISIBLE, left.getVisibility());
		assertEquals(View.INVISIBLE, right.getVisibility());

		View top = exp.findViewById(R.id.top), bottom = exp.findViewById(R.id.bottom);
		// "false" and "0" hide the bars (GONE); "TRUE" and "1" show them.
		js.setTopBar("false");
		js.setToolBar("0");
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, top.getVisibility());
		assertEquals(View.GONE, bottom.getVisibility());
		js.setTopBar("TRUE");
		js.setToolBar("1");
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, top.getVisibility());
		assertEquals(View.VISIBLE, bottom.getVisibility());
		// "yes" is not read as true, so the top bar hides again.
		js.setTopBar("yes");
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, top.getVisibility());
	}

	@Test
	public void menusCallBackTheItemClicked() throws Exception {
		Button right = exp.findViewById(R.id.bar_button_right);
		js.showTopDownMenu("[{\"text\":\"新建\"},{\"icon\":\"--\"},{\"text\":\"删除\"}]");
		ShadowLooper.idleMainLooper();
		right.performClick();
		clickMenuItem("2");
		assertEquals("javascript:window.showTopDownMenu__(2)", lastUrl(web));
		// A menu holding only that entry still opens its popup.
		js.showTopDownMenu("[{\"icon\":\"--\"}]"); // 只有分隔线
		ShadowLooper.idleMainLooper();
		right.performClick();
		assertTrue(latestPopup().isShowing());
		js.showTopRightMenu("[{\"text\":\"刷新\"},{\"text\":\"设置\"}]");
		ShadowLooper.idleMainLooper();
		right.performClick();
		clickMenuItem("1");
		assertEquals("javascript:window.showTopRightMenu__(1)", lastUrl(web));
		// The bottom menu opens without any button click.
		js.showBottomMenu("[{\"text\":\"拍照\"},{\"text\":\"相册\"}]");
		ShadowLooper.idleMainLooper();
		clickMenuItem("0");
		assertEquals("javascript:window.showBottomMenu__(0)", lastUrl(web));
		// A plain comma list is not JSON, so the parse-failure toast shows and no menu opens.
		js.showBottomMenu("拍照,相册");
		ShadowLooper.idleMainLooper();
		assertEquals("解释参数失败！", ShadowToast.getTextOfLatestToast());

		js.customToolBar("{\"datas\":[{\"title\":\"扫一扫\",\"url\":\"scan.htm\"},{\"title\":\"我的\",\"url\":\"my.htm?a=1\"}],\"back\":\"cbToolMenu\"}");
		ShadowLooper.idleMainLooper();
		exp.findViewById(R.id.tool_item_set).performClick(); // 工具栏的菜单按钮
		PopupWindow pw = latestPopup();
		TextView mine = (TextView) ((LinearLayout) pw.getContentView()).getChildAt(1);
		assertEquals("我的", mine.getText().toString());
		mine.performClick();
		assertEquals("javascript:window.cbToolMenu('my\\u002ehtm\\u003fa\\u003d1')", lastUrl(web));
		assertFalse(pw.isShowing());
		// Without datas, the menu cannot be set and a toast reports it.
		js.customToolBar("{\"back\":\"cbToolMenu\"}");
		ShadowLooper.idleMainLooper();
		assertEquals("设置菜单失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void dialogAndProgressFromThePage() {
		js.dialog("{\"type\":3,\"title\":\"删除\",\"message\":\"确定删除这条记录?\",\"button\":[\"否\",\"是\"],\"back\":\"cbDel\"}");
		ShadowLooper.idleMainLooper();
		SacDialog d = (SacDialog) ShadowDialog.getLatestDialog();
		assertEquals("删除", text(d, R.id.title));
		assertEquals("确定删除这条记录?", text(d, R.id.message));
		assertEquals("否", text(d, R.id.dialog_button_cancel));
		d.findViewById(R.id.dialog_button_ok).performClick();
		assertEquals("javascript:window.cbDel(true);", lastUrl(web));
		js.showProgress("正在保存...");
		ShadowLooper.idleMainLooper();
		SacProgressBar bar = (SacProgressBar) ShadowDialog.getLatestDialog();
		assertEquals("正在保存...", text(bar, R.id.content));
		js.closeProgress();
		ShadowLooper.idleMainLooper();
		assertFalse(bar.isShowing());
	}

	@Test
	public void confirmAlertPromptAndDateAnswerThePage() {
		js.showConfirm("继续吗?");
		AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("继续吗?", shadowOf(a).getMessage().toString());
		a.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertEquals("javascript:window.showConfirm__(false)", lastUrl(web));
		js.showAlert("已保存");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("javascript:window.showAlert__(true)", lastUrl(web));
		js.showPrompt("改名", "输入新名称", "旧名");
		a = ShadowAlertDialog.getLatestAlertDialog();
		EditText et = (EditText) shadowOf(a).getView();
		assertEquals("旧名", et.getText().toString());
		et.setText("新名");
		a.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("javascript:window.showPrompt__({\"result\":\"新名\"})", lastUrl(web));

		// The picker's month is zero-based, so (2024, 0, 5) formats as '2024-01-05' under
		// YYYY-MM-DD.
		js.getDate("YYYY-MM-DD", "cbDate");
		ShadowLooper.idleMainLooper();
		DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dp.updateDate(2024, 0, 5);
		dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("javascript:window.cbDate('2024-01-05')", lastUrl(web));
	}

	@Test
	public void dialogTypesSetButtonsIconAndClosing() {
		js.dialog("{\"type\":1,\"title\":\"注意\",\"message\":\"库存不足\",\"back\":\"cbWarn\"}");
		ShadowLooper.idleMainLooper();
		SacDialog d = (SacDialog) ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, d.findViewById(R.id.dialog_button_cancel).getVisibility());
		assertEquals(View.VISIBLE, d.findViewById(R.id.dialog_button_ok).getVisibility());
		assertEquals(R.drawable.dialog_warning, shadowOf(((ImageView) d.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
		d.dismiss();
		js.dialog("{\"type\":2,\"title\":\"提示\",\"message\":\"已提交\",\"time\":1200,\"back\":\"cbDone\"}");
		ShadowLooper.idleMainLooper();
		d = (SacDialog) ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, d.findViewById(R.id.dialog_button_ok).getVisibility());
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		assertTrue(d.isShowing());
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		assertFalse(d.isShowing());
		assertEquals("javascript:window.cbDone(true);", lastUrl(web));
		// Type 4, and type 2 without a time, open nothing, so the dismissed dialog is still the
		// latest.
		js.dialog("{\"type\":4,\"title\":\"提示\",\"message\":\"类型不对\"}");
		js.dialog("{\"type\":2,\"title\":\"提示\",\"message\":\"没有时间\"}");
		ShadowLooper.idleMainLooper();
		assertSame(d, ShadowDialog.getLatestDialog());
		// While a timed dialog is open another one is shown; when the timer runs out, only the
		// timed one closes.
		js.dialog("{\"type\":2,\"title\":\"提示\",\"message\":\"提交中\",\"time\":3000}");
		ShadowLooper.idleMainLooper();
		SacDialog timed = (SacDialog) ShadowDialog.getLatestDialog();
		js.dialog("{\"type\":1,\"title\":\"注意\",\"message\":\"库存不足\"}"); // 到时只关计时的那个
		ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
		assertFalse(timed.isShowing());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
