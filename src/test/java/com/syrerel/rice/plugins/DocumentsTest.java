/*
 * Checks how attachments are fetched or copied into Apath.getAttach() and then opened. It also
 * covers the DocView activity and debug output, all against a live AppServer. attach,
 * cacheAndOpenAttach and AdmsAttach end in an ACTION_VIEW intent whose MIME type follows the file
 * type. assertOpened checks that intent, and that the opened copy lies under attach/ with the
 * server file's size. DocView loads docView.htm and, once that page finishes, calls onDocStart
 * with the document's files. Its top bar items tagged 2 and 3 load the HTML view and download
 * through pullService.
 */
package com.syrerel.rice.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrerel.rice.AdmsApp;
import com.syrerel.szmfh.Steps;
import com.syrerel.rice.Bridge;
import com.syrerel.rice.Shells;
import com.syrerel.rice.R;
import com.syrerel.rice.plugins.Apath;
import com.syrerel.rice.lib.SacJscript;
import com.syrerel.rice.ssl.pullService;
import com.syrerel.rice.webkit.WebJavaScript;
import com.syrerel.szmfh.AppServer;
import com.syrerel.szmfh.ExplorerMFH;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** 附件 (FileView), 文档预览 (DocView), 调试输出 */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {

	@Test
	public void attachmentsAreCachedInAttachAndOpenedByType() throws Exception {
		try (AppServer server = new AppServer()) {
			ExplorerMFH exp = Bridge.explorer(server);
			SacJscript adms = Shells.bridge(exp.browser.getWebView());
			// The type argument "doc" selects the Word MIME type for the viewer intent.
			adms.attach("/files/manual.doc", "doc");
			assertOpened(Steps.nextStarted(exp), new File(server.data, "files/manual.doc"), "application/msword");
			// The cached copy is named after the second argument, here attach/通知.txt.
			adms.cacheAndOpenAttach("/files/notice.txt", "通知.txt");
			File cached = assertOpened(Steps.nextStarted(exp), new File(server.data, "files/notice.txt"), "text/plain");
			assertEquals(Apath.getAttach() + "通知.txt", cached.getPath());
			// 本地文件复制进 attach/; 次级页面外壳
			WebJavaScript adms2 = Shells.bridge(Bridge.docView(exp, "d1").mPage);
			adms2.cacheAndOpenAttach("file://" + cached.getPath(), "copy.txt");
			assertEquals("text/plain", Steps.nextStarted(exp).getType());
			assertEquals(cached.length(), new File(Apath.getAttach(), "copy.txt").length());
			// 大于 5M 先询问
			Files.write(new File(server.data, "files/big.pdf").toPath(), new byte[5 << 20]);
			adms2.AdmsAttach("/files/big.pdf", "pdf");
			// The progress dialog shows first; the question replaces it once the size is known.
			Steps.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("文件大于5M,是否继续浏览", shadowOf(ask).getMessage().toString());
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertOpened(Steps.nextStarted(exp), new File(server.data, "files/big.pdf"), "application/pdf");
			// 服务端没有的文件
			adms.attach("/files/none.doc", "doc");
			Steps.waitFor(() -> "文件读取失败".equals(ShadowToast.getTextOfLatestToast()));
			assertNull(shadowOf(exp).getNextStartedActivity());

			adms.debugToFile("调试内容");
			// debugToFile writes its text as UTF-8 to attach/debug2.txt.
			assertEquals("调试内容", new String(Files.readAllBytes(new File(Apath.getAttach(), "debug2.txt").toPath()), "UTF-8"));
		}
	}

	@Test
	public void docViewShowsInfoPagesHtmlAndDownloadsThroughThePullService() throws Exception {
		try (AppServer server = new AppServer()) {
			ExplorerMFH exp = Bridge.explorer(server);
			DocView doc = Bridge.docView(exp, "d1");
			LinearLayout bar = (LinearLayout) doc.findViewById(R.id.docTopBar);
			// The bar item tagged 3 is the download button.
			assertEquals("下载", ((TextView) bar.findViewWithTag(3).findViewById(R.id.itemTitle)).getText().toString());
			WebView page = doc.mPage;
			String view = "file://" + Apath.getWebBin() + "docView.htm";
			Steps.waitFor(() -> view.equals(shadowOf(page).getLastLoadedUrl()));
			// onDocStart is only called after the page reports it has finished; its argument lists
			// the document's files and ends with 0.
			shadowOf(page).getWebViewClient().onPageFinished(page, view);
			Steps.waitFor(() -> shadowOf(page).getLastLoadedUrl().startsWith("javascript:onDocStart("));
			String start = shadowOf(page).getLastLoadedUrl();
			assertTrue(start, start.contains("\"name\":\"budget.xls\"") && start.contains("\"name\":\"plan.txt\"") && start.endsWith(",0)"));
			// 网页视图
			bar.findViewWithTag(2).performClick();
			assertEquals(AdmsApp.getHost() + "/files/docs/d1/budget.html", shadowOf(page).getLastLoadedUrl());
			// 下载: 确认后由 pullService 下载到 attach/, 通知栏显示进度
			bar.findViewWithTag(3).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();
			Intent pull = shadowOf(doc).getNextStartedService();
			assertEquals("download", pull.getStringExtra("event"));
			JSONObject out = new JSONObject(pull.getStringExtra("option")).put("name", "../budget.xls"); // leaves attach/: nothing
			// Started first with a name that would leave attach/, the service writes nothing, as
			// checked below.
			Robolectric.buildService(pullService.class, new Intent(pull).putExtra("option", out.toString())).create().startCommand(0, 1);
			// The unchanged intent completes the download, shows a toast and posts one
			// notification.
			Robolectric.buildService(pullService.class, pull).create().startCommand(0, 1);
			Steps.waitFor(() -> "下载完成[ budget.xls ]".equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(new File(Apath.getAttach(), "../budget.xls").exists());
			NotificationManager nm = (NotificationManager) doc.getSystemService(Context.NOTIFICATION_SERVICE);
			assertEquals(1, shadowOf(nm).getAllNotifications().size());
			// 已下载: 直接打开
			bar.findViewWithTag(3).performClick();
			assertOpened(shadowOf(doc).getNextStartedActivity(), new File(server.data, "files/docs/d1/budget.xls"), "application/vnd.ms-excel");
			// 不存在的文档
			Bridge.docView(exp, "d9");
			Steps.waitFor(() -> "读取解释结果错误".equals(ShadowToast.getTextOfLatestToast()));
		}
	}

	/** ACTION_VIEW of a cached copy of the server's file; returns the copy */
	static File assertOpened(Intent i, File original, String type) throws Exception {
		// Action and type are compared as one string, so a failure shows both at once.
		assertEquals(Intent.ACTION_VIEW + " " + type, i.getAction() + " " + i.getType());
		File f = new File(i.getData().getPath());
		// The opened file must be the copy under attach/, not some other path.
		assertTrue(f.getPath(), f.getPath().startsWith(Apath.getAttach()));
		assertEquals(original.length(), f.length());
		return f;
	}
}
