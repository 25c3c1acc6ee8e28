/*
 * Drives the page bridge's openFileDialog against a local AppServer and checks what the page's
 * cbOpenFileDialog__ callback receives. The test lays out a docs folder on external storage with a
 * sub folder and three files. It opens a file dialog filtered to txt and doc, walks into folders,
 * goes back up with the option button, and picks a file. A second dialog in folder mode lists only
 * folders and answers with the folder it is showing. A call without type must only toast, and a
 * dialog opened from a secondary page must answer that page. The helpers open and names read File
 * items straight from the list adapter.
 */
package com.syrerel.rice.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Dialog;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.syrerel.rice.Bridge;
import com.syrerel.rice.Shells;
import com.syrerel.rice.R;
import com.syrerel.rice.lib.SacJscript;
import com.syrerel.rice.webkit.WebJavaScript;
import com.syrerel.szmfh.AppServer;
import com.syrerel.szmfh.ExplorerMFH;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** openFileDialog: 存储卡上的目录浏览, 过滤, 上一级, 选中后回调 cbOpenFileDialog__ */
@RunWith(RobolectricTestRunner.class)
public class FileExplorerTest {

	@Test
	public void pickAFileAfterGoingUpAndPickAFolder() throws Exception {
		File docs = new File(Environment.getExternalStorageDirectory(), "docs");
		new File(docs, "sub").mkdirs();
		// sub/c.txt depends on the mkdirs call above, because createNewFile throws when the parent
		// folder does not exist.
		for (String n : new String[] { "a.txt", "b.jpg", "sub/c.txt" }) new File(docs, n).createNewFile();
		try (AppServer server = new AppServer()) {
			ExplorerMFH exp = Bridge.explorer(server);
			WebView w = exp.browser.getWebView();
			SacJscript adms = Shells.bridge(w);
			adms.openFileDialog("{\"type\":\"file\",\"filter\":\"txt,doc\"}");
			// Runs pending main-looper work so that a dialog queued by the call is showing before
			// getLatestDialog reads it.
			ShadowLooper.idleMainLooper();
			Dialog d = ShadowDialog.getLatestDialog();
			ListView list = (ListView) d.findViewById(R.id.listview);
			open(list, "docs");
			// The txt,doc filter keeps a.txt and drops b.jpg, but folders are still listed, so
			// docs shows a.txt and sub.
			assertEquals("[a.txt, sub]", names(list));
			open(list, "sub");
			assertEquals("[c.txt]", names(list));
			// The option button moves up one level, from sub back to docs, and the title then
			// shows the docs path under its label line.
			d.findViewById(R.id.option).performClick();
			assertEquals("当前位置\n" + docs.getPath(), ((TextView) d.findViewById(R.id.dialogTitle)).getText().toString());
			// The action runs inside Bridge.callback, which returns the JSON handed to
			// cbOpenFileDialog__; clicking a file item is what triggers that answer.
			JSONObject r = Bridge.callback(w, "cbOpenFileDialog__", () -> open(list, "a.txt"));
			assertEquals(new File(docs, "a.txt").getAbsolutePath(), r.getString("path"));

			adms.openFileDialog("{\"type\":\"folder\"}");
			ShadowLooper.idleMainLooper();
			Dialog f = ShadowDialog.getLatestDialog();
			ListView folders = (ListView) f.findViewById(R.id.listview);
			open(folders, "docs");
			// In folder mode files are hidden, so docs lists only sub even though it also holds
			// a.txt and b.jpg.
			assertEquals("[sub]", names(folders));
			// The select button answers with the folder currently shown (docs), giving both its
			// name and its absolute path, without any item being clicked.
			r = Bridge.callback(w, "cbOpenFileDialog__", () -> f.findViewById(R.id.dialogSelect).performClick());
			assertEquals("docs|" + docs.getAbsolutePath(), r.getString("name") + "|" + r.getString("path"));
			// 缺 type: 提示, 不开对话框
			adms.openFileDialog("{}");
			ShadowLooper.idleMainLooper();
			assertEquals("读取参数错误", ShadowToast.getTextOfLatestToast());
			// The latest dialog is still f, which shows that the refused call opened no new
			// dialog.
			assertSame(f, ShadowDialog.getLatestDialog());
			// 副页面 (showModeDialog) 的对话框, 选中的交给副页面
			NewPage sub = Shells.page(exp, "file://" + exp.getPageDir() + "sub.htm");
			Shells.<WebJavaScript>bridge(sub.mPage).openFileDialog("{\"type\":\"folder\"}");
			ShadowLooper.idleMainLooper();
			Dialog g = ShadowDialog.getLatestDialog();
			r = Bridge.callback(sub.mPage, "cbOpenFileDialog__", () -> g.findViewById(R.id.dialogSelect).performClick());
			// No folder was entered in this dialog, so selecting answers with the external storage
			// root.
			assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), r.getString("path"));
		}
	}

	/**
	 * Clicks every item whose File name equals name, passing a null view and i as both position
	 * and id; when nothing matches it does nothing, and the next assertion then fails.
	 */
	static void open(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((File) list.getAdapter().getItem(i)).getName().equals(name)) list.performItemClick(null, i, i);
	}

	static String names(ListView list) {
		List<String> n = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) n.add(((File) list.getAdapter().getItem(i)).getName());
		// Sorting makes the comparison independent of the order in which the dialog lists its
		// entries.
		java.util.Collections.sort(n);
		return n.toString();
	}
}
