/*
 * Tests fileDownload and delFile against a local AppServer, reading each answer as the JSON that
 * Bridge.callback returns from cbfileDownload__ or cbDelFile__. Names resolve under the page
 * folder of the shell that makes the call, so a secondary page works in its own subfolder. A path
 * that climbs out of that folder fails and leaves outside files alone. Try-with-resources closes
 * the server after each test.
 */
package com.syrerel.rice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.webkit.WebView;

import com.syrerel.rice.lib.SacJscript;
import com.syrerel.rice.plugins.NewPage;
import com.syrerel.rice.weight.SacProgressBar;
import com.syrerel.szmfh.AppServer;
import com.syrerel.szmfh.ExplorerMFH;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** 页面目录里的文件: fileDownload 下载到页面目录, delFile 连同 _name 缩略图删除 */
@RunWith(RobolectricTestRunner.class)
public class PageFilesTest {

	@Test
	public void fileDownloadSavesIntoThePageFolder() throws Exception {
		try (AppServer server = new AppServer()) {
			ExplorerMFH exp = Bridge.explorer(server);
			WebView w = exp.browser.getWebView();
			SacJscript adms = Shells.bridge(w);
			String host = AdmsApp.getHost(), dir = exp.getPageDir();
			// 只给 url, name, path
			JSONObject r = Bridge.callback(w, "cbfileDownload__",
					() -> adms.fileDownload("{\"url\":\"" + host + "/files/manual.doc\",\"name\":\"m.doc\",\"path\":\"docs/\"}"));
			// Code "1" is a successful download.
			assertEquals("1", r.getString("code"));
			Dialog progress = ShadowDialog.getLatestDialog(); // 下载时的进度条, 完成后关闭
			assertTrue(progress instanceof SacProgressBar && !progress.isShowing());
			File f = new File(dir + "docs/m.doc");
			// The answer holds the saved file's absolute path, its name and a size equal to the
			// server file's byte length. Joining them with '|' checks all three in one assertion.
			assertEquals(f.getAbsolutePath() + "|m.doc|" + new File(server.data, "files/manual.doc").length(),
					r.getString("path") + "|" + r.getString("name") + "|" + r.getLong("size"));
			// 无 name: 取自 url
			r = Bridge.callback(w, "cbfileDownload__", () -> adms.fileDownload("{\"url\":\"" + host + "/files/notice.txt\",\"proc\":\"false\"}"));
			// With no name and no path, the file takes its name from the URL's last segment and
			// lands in the page folder root.
			assertEquals(dir + "notice.txt", r.getString("path"));
			// 出错: 缺 url, 服务端无此文件, 路径出了页面目录
			assertEquals("解释参数失败", Bridge.callback(w, "cbfileDownload__", () -> adms.fileDownload("{\"name\":\"x.doc\"}")).getString("message"));
			// A file the server does not have gives a failure message instead of an empty file.
			assertEquals("下载失败", Bridge.callback(w, "cbfileDownload__", () -> adms.fileDownload("{\"url\":\"" + host + "/files/no.doc\"}")).getString("message"));
			// "../../../" would leave the page folder, so the download is refused with code "-1".
			r = Bridge.callback(w, "cbfileDownload__", () -> adms.fileDownload("{\"url\":\"" + host + "/files/notice.txt\",\"path\":\"../../../\"}"));
			assertEquals("-1", r.getString("code"));
			// 副页面 (showModeDialog): 下载到、删除于它自己的目录
			NewPage sub = Shells.page(exp, "file://" + dir + "sub/list.htm");
			r = Bridge.callback(sub.mPage, "cbfileDownload__", () -> Shells.bridge(sub).fileDownload("{\"url\":\"" + host + "/files/notice.txt\"}"));
			assertEquals(dir + "sub/notice.txt", r.getString("path"));
			// delFile with a bare name resolves against the secondary page's own folder, which is
			// why that copy is the one removed.
			r = Bridge.callback(sub.mPage, "cbDelFile__", () -> Shells.bridge(sub).delFile("notice.txt"));
			assertEquals("1", r.getString("code"));
			assertFalse(new File(dir + "sub/notice.txt").exists());
		}
	}

	@Test
	public void delFileRemovesTheFileAndItsThumbnails() throws Exception {
		try (AppServer server = new AppServer()) {
			ExplorerMFH exp = Bridge.explorer(server);
			WebView w = exp.browser.getWebView();
			SacJscript adms = Shells.bridge(w);
			File dir = new File(exp.getPageDir(), "pics");
			dir.mkdirs();
			// p.jpg has two thumbnails, _p.jpg and _p.png, which are its name with a leading
			// underscore and any extension. q.jpg is unrelated.
			for (String n : new String[] { "p.jpg", "_p.jpg", "_p.png", "q.jpg" }) Files.write(new File(dir, n).toPath(), n.getBytes());
			JSONObject r = Bridge.callback(w, "cbDelFile__", () -> adms.delFile("pics/p.jpg"));
			assertEquals("1|删除成功", r.getString("code") + "|" + r.getString("message"));
			// Only q.jpg is left, so one delete removed the file and every underscore thumbnail.
			assertEquals("[q.jpg]", java.util.Arrays.toString(dir.list()));
			Files.write(new File(dir, "readme").toPath(), new byte[1]); // 名字里没有 "."
			// A name with no extension is still deleted.
			assertEquals("1", Bridge.callback(w, "cbDelFile__", () -> adms.delFile("pics/readme")).getString("code"));
			r = Bridge.callback(w, "cbDelFile__", () -> adms.delFile("pics/p.jpg"));
			// Deleting again answers "-1" with the absolute path of the missing file in the
			// message.
			assertEquals("-1|文件不存在[" + new File(dir, "p.jpg").getAbsolutePath() + "]", r.getString("code") + "|" + r.getString("message"));
			File outside = new File(AdmsApp.mApp.getFilesDir(), "keep.jpg");
			Files.write(outside.toPath(), new byte[1]);
			// This path climbs out to the app's files folder. It is refused, and keep.jpg still
			// exists.
			r = Bridge.callback(w, "cbDelFile__", () -> adms.delFile("../../../keep.jpg"));
			assertEquals("删除失败", r.getString("message"));
			assertTrue(outside.isFile());
		}
	}
}
