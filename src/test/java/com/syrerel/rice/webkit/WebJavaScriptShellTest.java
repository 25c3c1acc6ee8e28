/*
 * Exercises the JavaScript bridge that secondary pages get, through Robolectric activities:
 * NewPage opened with a JSON opts extra, and WebPageActivity built directly. Each test takes the
 * page's WebJavaScript object and calls a bridge method as page script would. It then drains the
 * main looper so posted UI work runs, and checks the dialog, button, title or started activity and
 * the javascript: URL sent back to the page. The host is reset before each test, and the shared
 * return-value cache is emptied after it.
 */
package com.syrerel.rice.webkit;

import static com.syrerel.rice.Shells.*;
import static com.syrerel.szmfh.Steps.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.Button;
import android.widget.TextView;

import com.syrerel.rice.AdmsApp;
import com.syrerel.rice.Config;
import com.syrerel.rice.R;
import com.syrerel.rice.plugins.NewPage;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The secondary pages (NewPage; DocView and Login share WebPageActivity): their page calls WebJavaScript as `adms`. */
@RunWith(RobolectricTestRunner.class)
public class WebJavaScriptShellTest {
	/**
	 * Relative urls in showModeDialog resolve against this page's folder, so pick.htm becomes the
	 * same host's /bin/pick.htm.
	 */
	private static final String PAGE = "http://127.0.0.1:1/bin/form.htm";

	/** NewPage as a page's showModeDialog opens it. */
	private static ActivityController<NewPage> open(String opts) {
		// opts is the JSON text a page passes; an empty string cannot be parsed, and NewPage then
		// finishes with a toast.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), NewPage.class).putExtra("opts", opts);
		ActivityController<NewPage> c = Robolectric.buildActivity(NewPage.class, i).setup();
		ShadowLooper.idleMainLooper();
		return c;
	}

	@Before
	public void pageServer() {
		AdmsApp.setHost("127.0.0.1:1"); // PAGE's server
	}

	@After
	public void clearReturnValue() {
		// The cache is static and outlives each test, so a value set by setReturnValue would
		// otherwise still be there in the next one.
		AdmsApp.cacheTempJavaScriptData.clear();
	}

	private static String title(NewPage p) {
		return ((TextView) p.findViewById(R.id.titlebar_txt)).getText().toString();
	}

	/**
	 * A relative url is fetched from the server and saved as a _tmp_ file, which the WebView
	 * loads. The chrome client's callbacks are then called by hand to drive the loading bar and
	 * the title.
	 */
	@Test
	public void relativePageIsFetchedAndChromeReportsProgressAndTitle() throws Exception {
		final NewPage p;
		try (AppServer server = new AppServer()) {
			AdmsApp.setHost(server.address);
			Config.setValue("userid", "u2");
			Config.setValue("password", "p2");
			p = open("{\"title\":\"待办\",\"url\":\"/moa/bin/list.htm\"}").get();
			waitFor(() -> lastUrl(p.mPage) != null);
			File cached = new File(lastUrl(p.mPage).substring(7));
			assertTrue(cached.getName().startsWith("_tmp_"));
			assertEquals(new String(Files.readAllBytes(new File(server.data, "pages/moa/bin/list.htm").toPath()), "UTF-8"),
					new String(Files.readAllBytes(cached.toPath()), "UTF-8"));
			// The space after u2 marks the end of the request path in the log line, so _userid is
			// the last query parameter; no _password anywhere in the log means the password is in
			// no URL.
			assertTrue(server.log.toString(), server.log.indexOf("list.htm?1=1&_admsType=android&_userid=u2 ") >= 0
					&& server.log.indexOf("_password") < 0); // 密码在请求体中
		}
		assertEquals("待办", title(p));
		SacProgressBar bar = (SacProgressBar) ShadowDialog.getLatestDialog();
		WebChromeClient chrome = shadowOf(p.mPage).getWebChromeClient();
		// 40 shows as the bar's text, and 100 closes the bar.
		chrome.onProgressChanged(p.mPage, 40);
		ShadowLooper.idleMainLooper();
		assertEquals("正在加载[40%]", text(bar, R.id.content));
		chrome.onProgressChanged(p.mPage, 100);
		chrome.onReceivedTitle(p.mPage, "待办列表");
		ShadowLooper.idleMainLooper();
		assertFalse(bar.isShowing());
		assertEquals("待办列表", title(p));
		chrome.onProgressChanged(p.mPage, 70);
		ShadowLooper.idleMainLooper();
		bar = (SacProgressBar) ShadowDialog.getLatestDialog();
		chrome.onJsAlert(p.mPage, PAGE, "已保存", null); // a page's alert() closes the bar first
		ShadowLooper.idleMainLooper();
		assertFalse(bar.isShowing());
		WebJavaScript js = bridge(p.mPage);
		// Pointing the app back at PAGE's host makes openUrl treat PAGE as the app's own page and
		// load it in this WebView.
		AdmsApp.setHost("127.0.0.1:1");
		js.openUrl(PAGE);
		assertEquals(PAGE, lastUrl(p.mPage));
		js.openUrl("http://example.com/help.htm"); // 外部网页: 系统浏览器, 不进带 adms 的页面
		ShadowLooper.idleMainLooper();
		// The external link leaves as an intent carrying the URL as data, while the WebView keeps
		// PAGE.
		assertEquals("http://example.com/help.htm", shadowOf(p).getNextStartedActivity().getDataString());
		assertEquals(PAGE, lastUrl(p.mPage));
	}

	/** 下载页面时离开: 答复到时页面已销毁, 不再处理 */
	@Test
	public void aPageDownloadAnsweredAfterThePageIsGoneIsDropped() throws Exception {
		try (AppServer server = new AppServer()) {
			AdmsApp.setHost(server.address);
			Config.setValue("userid", "u2");
			Config.setValue("password", "p2");
			Intent i = new Intent(RuntimeEnvironment.getApplication(), NewPage.class).putExtra("opts", "{\"url\":\"/moa/bin/list.htm\"}");
			Robolectric.buildActivity(NewPage.class, i).create().destroy(); // left before the page came
			// Fifty idles 20 ms apart give the download thread about a second to post its answers;
			// the test passes if running them on a destroyed activity throws nothing.
			for (int n = 0; n < 50; n++, Thread.sleep(20)) ShadowLooper.idleMainLooper(); // the download's answers
		}
	}

	@Test
	public void modeDialogAnswersItsOpenerAndBackLeavesThePage() {
		NewPage p = open("{\"title\":\"表单\",\"url\":\"" + PAGE + "\"}").get();
		assertEquals(PAGE, lastUrl(p.mPage));
		WebJavaScript js = bridge(p.mPage);
		// The child gets a relative url and a left-button label.
		js.showModeDialog("{\"url\":\"pick.htm\",\"left\":\"关闭\"}");
		ShadowLooper.idleMainLooper();
		// Robolectric only records the started intent, so the child activity is built from it by
		// hand.
		ActivityController<NewPage> child = Robolectric.buildActivity(NewPage.class, shadowOf(p).getNextStartedActivity()).setup();
		assertEquals("http://127.0.0.1:1/bin/pick.htm", lastUrl(child.get().mPage));
		assertEquals("关闭", ((Button) child.get().findViewById(R.id.bar_button_left)).getText().toString());
		WebJavaScript picker = bridge(child.get().mPage);
		// The value reaches the opener as {"result":...} through showModeDialog__ once the child
		// has closed and been destroyed.
		picker.setReturnValue("A-17");
		picker.closeWindow();
		child.pause().stop().destroy();
		assertEquals("javascript:window.showModeDialog__({\"result\":\"A-17\"})", lastUrl(p.mPage));

		// With history, back moves the WebView back once; without history, back finishes the
		// activity.
		shadowOf(p.mPage).setCanGoBack(true);
		js.back();
		ShadowLooper.idleMainLooper();
		assertEquals(1, shadowOf(p.mPage).getGoBackInvocations());
		shadowOf(p.mPage).setCanGoBack(false);
		js.back();
		ShadowLooper.idleMainLooper();
		assertTrue(p.isFinishing());
		// Empty opts makes the new page finish at once with the toast checked next.
		assertTrue(open("").get().isFinishing());
		assertEquals("解释参数错误", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void basePageOfDocViewAndLoginSendsBackToItsPageAndOpensModeDialogs() {
		WebPageActivity a = Robolectric.buildActivity(WebPageActivity.class).setup().get();
		a.mPage.loadUrl(PAGE);
		shadowOf(a.mPage).setCanGoBack(true);
		// onKeyDown consumes the key by returning true and hands back to the page's script as
		// Amia.back().
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("javascript:Amia.back()", lastUrl(a.mPage));
		a.mPage.loadUrl(PAGE);
		WebJavaScript js = bridge(a.mPage);
		js.showModeDialog("{\"url\":\"pick.htm\"}");
		ShadowLooper.idleMainLooper();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(NewPage.class.getName(), next.getComponent().getClassName());
		assertEquals(PAGE, next.getStringExtra("root"));
	}

	@Test
	public void titleBarButtonsOnANewPage() {
		NewPage p = open("{\"url\":\"" + PAGE + "\"}").get();
		WebJavaScript js = bridge(p.mPage);
		js.addLeftButton("取消");
		js.addRightButton("完成");
		js.setTitle("编辑");
		ShadowLooper.idleMainLooper();
		Button left = p.findViewById(R.id.bar_button_left), right = p.findViewById(R.id.bar_button_right);
		assertEquals("取消", left.getText().toString());
		assertEquals("完成", right.getText().toString());
		assertEquals("编辑", title(p));
		left.performClick();
		// A page's button click only calls the page's matching callback.
		assertEquals("javascript:window.cbLeftBtnClick__()", lastUrl(p.mPage));
		right.performClick();
		assertEquals("javascript:window.cbRightBtnClick__()", lastUrl(p.mPage));
		// On NewPage, setTopBar hides the whole bar. delRightButton leaves the right button
		// INVISIBLE, still taking its space. delLeftButton restores the default back label, whose
		// click finishes the page.
		js.setTopBar("true");
		js.setToolBar("true");
		js.delRightButton();
		js.delLeftButton();
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, p.findViewById(R.id.top).getVisibility()); // the app hides NewPage's bar
		assertEquals(View.INVISIBLE, right.getVisibility());
		assertEquals("返回", left.getText().toString());
		left.performClick();
		assertTrue(p.isFinishing());
	}

	@Test
	public void menusOnANewPageCallBackTheItemClicked() {
		NewPage p = open("{\"url\":\"" + PAGE + "\"}").get();
		WebJavaScript js = bridge(p.mPage);
		Button right = p.findViewById(R.id.bar_button_right);
		// The callback receives the item's position in the JSON array; clicking "2" answers 2 with
		// the icon-only entry at 1.
		js.showTopRightMenu("[{\"text\":\"分享\"},{\"icon\":\"--\"},{\"text\":\"收藏\"}]");
		ShadowLooper.idleMainLooper();
		right.performClick();
		clickMenuItem("2");
		assertEquals("javascript:window.showTopRightMenu__(2)", lastUrl(p.mPage));
		js.showTopDownMenu("[{\"text\":\"全部\"},{\"text\":\"未读\"}]");
		ShadowLooper.idleMainLooper();
		right.performClick();
		clickMenuItem("1");
		assertEquals("javascript:window.showTopDownMenu__(1)", lastUrl(p.mPage));
		js.showBottomMenu("[{\"text\":\"删除\"}]");
		ShadowLooper.idleMainLooper();
		clickMenuItem("0");
		assertEquals("javascript:window.showBottomMenu__(0)", lastUrl(p.mPage));
		// A JSON object instead of an array is reported through the toast read after the click.
		js.showTopRightMenu("{\"text\":\"分享\"}");
		ShadowLooper.idleMainLooper();
		right.performClick();
		assertEquals("解释参数失败！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void dialogProgressConfirmAndTimeOnANewPage() {
		NewPage p = open("{\"url\":\"" + PAGE + "\"}").get();
		WebJavaScript js = bridge(p.mPage);
		// type 3 calls the page function named by back with the answer, so cancel gives false.
		js.dialog("{\"type\":3,\"title\":\"提交\",\"message\":\"提交审批?\",\"back\":\"cbSubmit\"}");
		ShadowLooper.idleMainLooper();
		SacDialog d = (SacDialog) ShadowDialog.getLatestDialog();
		assertEquals("提交审批?", text(d, R.id.message));
		d.findViewById(R.id.dialog_button_cancel).performClick();
		assertEquals("javascript:window.cbSubmit(false)", lastUrl(p.mPage));
		// type 2 with time 3000 closes itself after 3000 ms; the confirm opened meanwhile must
		// stay open.
		js.dialog("{\"type\":2,\"title\":\"提示\",\"message\":\"提交中\",\"time\":3000}");
		ShadowLooper.idleMainLooper();
		SacDialog timed = (SacDialog) ShadowDialog.getLatestDialog();
		js.dialog("{\"type\":3,\"title\":\"提交\",\"message\":\"再提交?\",\"back\":\"cbSubmit\"}"); // 到时只关计时的那个
		ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
		assertFalse(timed.isShowing());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		js.showProgress("上传中...");
		ShadowLooper.idleMainLooper();
		SacProgressBar bar = (SacProgressBar) ShadowDialog.getLatestDialog();
		assertEquals("上传中...", text(bar, R.id.content));
		js.closeProgress();
		ShadowLooper.idleMainLooper();
		assertFalse(bar.isShowing());
		js.showConfirm("离开此页?");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("javascript:window.showConfirm__(true)", lastUrl(p.mPage));
		// HH:MI asks only for a time, with zero padding: 9 and 5 give 09:05.
		js.getDate("HH:MI", "cbTime");
		ShadowLooper.idleMainLooper();
		TimePickerDialog t = (TimePickerDialog) ShadowDialog.getLatestDialog();
		t.updateTime(9, 5);
		t.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("javascript:window.cbTime('09:05')", lastUrl(p.mPage));
	}

	@Test
	public void dateMasksChooseThePickersAndTheFormat() {
		NewPage p = open("{\"url\":\"" + PAGE + "\"}").get();
		WebJavaScript js = bridge(p.mPage);
		// Date and time show the date picker first and then the time picker. updateDate months
		// start at 0, so 2024, 1, 29 becomes 2024/02/29.
		js.getDate("YYYY/MM/DD HH:MI", "cbAt");
		pickDate(2024, 1, 29);
		TimePickerDialog t = (TimePickerDialog) ShadowDialog.getLatestDialog();
		t.updateTime(18, 30);
		t.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("javascript:window.cbAt('2024/02/29 18:30')", lastUrl(p.mPage));
		// Without HH only the date picker shows: 2024 and month index 2 give 202403.
		js.getDate("YYYYMM", "cbMonth");
		pickDate(2024, 2, 1);
		assertEquals("javascript:window.cbMonth('202403')", lastUrl(p.mPage));
		js.getDate("YYYY-MM-DD HH", "cbHour"); // the date, then the hour
		pickDate(2024, 2, 1);
		t = (TimePickerDialog) ShadowDialog.getLatestDialog();
		t.updateTime(7, 0);
		t.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("javascript:window.cbHour('2024-03-01 07')", lastUrl(p.mPage));
		js.getDate("dd.mm", "cbAny"); // not a mask it knows: date and time, yyyy-MM-dd HH:mm:ss
		pickDate(2024, 2, 1);
		t = (TimePickerDialog) ShadowDialog.getLatestDialog();
		t.updateTime(7, 0);
		t.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(lastUrl(p.mPage), lastUrl(p.mPage).matches("javascript:window.cbAny\\('2024-03-01 07:00:\\d\\d'\\)"));
	}

	/**
	 * Idles so the posted picker is showing, confirms the date, then idles again so the next
	 * picker or the callback runs.
	 */
	private static void pickDate(int year, int month, int day) {
		ShadowLooper.idleMainLooper();
		DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dp.updateDate(year, month, day);
		dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}
}
