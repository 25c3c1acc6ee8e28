/*
 * Checks Submit and miaMulti, called from the main page bridge and from a secondary page's bridge,
 * against AppServer. Every upload sends two files written into Apath.getCameraor() plus one path
 * that doesn't exist. The server stores what it receives under files/uploads/<dir>, where dir is
 * taken from the upload URL's query and is upform when no address is given. assertStored compares
 * the stored files with the originals. Results come back through named page callbacks, which
 * Bridge.callback captures around each call.
 */
package com.syrerel.rice.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.webkit.WebView;

import com.syrerel.rice.AdmsApp;
import com.syrerel.rice.Bridge;
import com.syrerel.rice.Shells;
import com.syrerel.rice.lib.SacJscript;
import com.syrerel.rice.webkit.WebJavaScript;
import com.syrerel.szmfh.AppServer;
import com.syrerel.szmfh.ExplorerMFH;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Submit 与 miaMulti: 1024 字节头 + other + data + 各文件, 发到默认 upform.jsp 或页面给的地址 */
@RunWith(RobolectricTestRunner.class)
public class SubmitTest {

	@Test
	public void submitAndMiaMultiUploadFilesToDefaultAndGivenAddresses() throws Exception {
		try (AppServer server = new AppServer()) {
			ExplorerMFH exp = Bridge.explorer(server);
			WebView w = exp.browser.getWebView();
			SacJscript adms = Shells.bridge(w);
			String host = AdmsApp.getHost();
			// A comma-separated path list; the third path never exists, so each upload should
			// carry only a.jpg and b.txt.
			String files = file("a.jpg", "第一张") + "," + file("b.txt", "第二个文件") + "," + Apath.getCameraor() + "none.jpg";
			// 默认地址; 不存在的文件被跳过
			JSONObject r = Bridge.callback(w, "cbUp", () -> adms.Submit("", "{\"k\":1}", "标题=通知", files, "cbUp"));
			assertEquals("1", r.getString("code"));
			JSONObject answer = new JSONObject(r.getString("message"));
			// The server's message echoes other, data and the file count; a count of 2 shows that
			// the missing file was skipped rather than failing the upload.
			assertEquals("{\"k\":1}|标题=通知|2", answer.getString("other") + "|" + answer.getString("data") + "|"
					+ answer.getJSONArray("files").length());
			assertStored(server, "upform");
			// 页面给的绝对与相对地址
			Bridge.callback(w, "cbUp", () -> adms.Submit(host + "/moa/bin/upform.jsp?dir=abs", "", "", files, "cbUp"));
			assertStored(server, "abs");
			// A path starting with a slash still reaches the host's upform.jsp, as shown by files
			// landing in the rel folder.
			Bridge.callback(w, "cbUp", () -> adms.Submit("/moa/bin/upform.jsp?dir=rel", "", "", files, "cbUp"));
			assertStored(server, "rel");
			String m1 = multi(host + "/moa/bin/upform.jsp?dir=multi", "cbM", files);
			r = Bridge.callback(w, "cbM", () -> adms.miaMulti(m1));
			assertEquals("1", r.getString("code"));
			assertStored(server, "multi");

			// 次级页面外壳
			WebView page = Bridge.docView(exp, "d1").mPage;
			WebJavaScript adms2 = Shells.bridge(page);
			// A null address behaves like the empty one and stores into upform again; the two
			// same-named files are overwritten there, so the folder still holds exactly two
			// entries.
			Bridge.callback(page, "cbUp2", () -> adms2.Submit(null, "", "", files, "cbUp2"));
			assertEquals(2, new File(server.data, "files/uploads/upform").list().length);
			String m2 = multi(host + "/moa/bin/upform.jsp?dir=multi2", "cbM2", files), m3 = multi("", "cbM3", files);
			Bridge.callback(page, "cbM2", () -> adms2.miaMulti(m2));
			assertStored(server, "multi2");
			// 无地址的 miaMulti: 连接失败
			r = Bridge.callback(page, "cbM3", () -> adms2.miaMulti(m3));
			assertEquals("-1", r.getString("code"));
		}
	}

	static String file(String name, String text) throws Exception {
		File f = new File(Apath.getCameraor(), name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f.getPath();
	}

	/**
	 * Builds the miaMulti argument: url, back (the callback name), and mulit holding other, data
	 * and the comma-separated file list.
	 */
	static String multi(String url, String back, String files) throws Exception {
		return new JSONObject().put("url", url).put("back", back)
				.put("mulit", new JSONObject().put("other", "{}").put("data", "x=1").put("file", files)).toString();
	}

	static void assertStored(AppServer server, String dir) throws Exception {
		File d = new File(server.data, "files/uploads/" + dir);
		// b.txt is compared byte for byte with its source; a.jpg is checked by its UTF-8 text.
		assertArrayEquals(Files.readAllBytes(new File(Apath.getCameraor(), "b.txt").toPath()), Files.readAllBytes(new File(d, "b.txt").toPath()));
		assertEquals("第一张", new String(Files.readAllBytes(new File(d, "a.jpg").toPath()), "UTF-8"));
	}
}
