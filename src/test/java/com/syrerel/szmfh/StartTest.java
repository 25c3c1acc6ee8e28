/*
 * Runs the app's launch paths under Robolectric with native graphics: an offline start, a resource
 * update from a local AppServer, the framework Load path, and the client update offer with and
 * without an installer. Each test points the stored client setting at an address and builds the
 * launcher. It takes the intent the launcher opens through Steps.nextStarted, builds that activity
 * itself, and compares WebView URLs with files unpacked under Apath.getWebBin(). report saves a
 * screenshot and prints visible texts at key points.
 */
package com.syrerel.szmfh;

import static com.syrerel.szmfh.Steps.nextStarted;
import static com.syrerel.szmfh.Steps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.syrerel.rice.Config;
import com.syrerel.rice.Explorer;
import com.syrerel.rice.Load;
import com.syrerel.rice.plugins.Apath;
import com.syrerel.rice.weight.SacDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** 启动路径: LoadMFH(离线) -> ExplorerMFH 显示 mfh_sy.htm 和底部标签栏 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void launcherReachesExplorerWithHomePageAndTabs() throws Exception {
		Config.setValue("client", "127.0.0.1:1"); // 无服务监听: 走离线模式
		long t0 = System.currentTimeMillis();
		LoadMFH load = Robolectric.buildActivity(LoadMFH.class).setup().get();
		Intent next = nextStarted(load);
		// Read right after the next activity is started, so it is the toast the offline fallback
		// showed.
		String toast = ShadowToast.getTextOfLatestToast();
		report("LoadMFH", load, "toast: " + toast);
		assertNotNull("LoadMFH started no activity", next);
		assertEquals(ExplorerMFH.class.getName(), next.getComponent().getClassName());
		assertEquals("连接服务失败: 进入离线模式...", toast);
		assertTrue(load.isFinishing());

		File bin = new File(Apath.getWebBin());
		// The pages are unpacked under the app's private files folder.
		assertTrue(bin.getPath(), bin.getPath().startsWith(load.getFilesDir().getPath()));
		assertTrue(new File(bin, "mfh_sy.htm").isFile());

		// The started intent is passed on, so ExplorerMFH gets whatever extras LoadMFH put in it.
		ExplorerMFH exp = Robolectric.buildActivity(ExplorerMFH.class, next).setup().get();
		// Lets the page load posted during setup run before the URL is read.
		ShadowLooper.idleMainLooper();
		String url = Steps.lastUrl(exp.browser.getWebView());
		report("ExplorerMFH", exp, "url: " + url);
		assertEquals("file://" + Apath.getWebBin() + "mfh_sy.htm", url);

		List<ImageButton> tabs = new ArrayList<ImageButton>();
		collect(exp.findViewById(R.id.bottom_linearLayout_layout), ImageButton.class, tabs);
		// collect keeps only shown buttons, so 5 is the number of visible tabs.
		assertEquals(5, tabs.size());
		String[] pages = { "mfh_fl.htm", "mfh_tjsp.htm", "mfh_gwc.htm" };
		// Tabs 1 to 3 carry the tags "1" to "3" and open pages[i - 1]; for example i = 2 has tag
		// "2" and loads mfh_tjsp.htm. Tabs 0 and 4 are not clicked.
		for (int i = 1; i <= 3; i++) {
			ImageButton b = tabs.get(i);
			assertEquals("" + i, b.getTag());
			b.performClick();
			ShadowLooper.idleMainLooper();
			assertEquals("file://" + Apath.getWebBin() + pages[i - 1], Steps.lastUrl(exp.browser.getWebView()));
		}
		report("ExplorerMFH-tab3", exp, "url: " + Steps.lastUrl(exp.browser.getWebView()));
		System.out.println("StartTest took " + (System.currentTimeMillis() - t0) + " ms");
	}

	@Test
	public void newerResOnTheServerIsDownloadedAndShown() throws Exception {
		try (AppServer server = new AppServer()) {
			// The server reports res 7, so after loading, the stored commres must be 7 too.
			server.set("res", "7");
			Config.setValue("client", server.address);
			LoadMFH load = Robolectric.buildActivity(LoadMFH.class).setup().get();
			Intent next = nextStarted(load);
			assertEquals(ExplorerMFH.class.getName(), next.getComponent().getClassName());
			assertEquals("7", Config.getString("commres", ""));
			String page = new String(Files.readAllBytes(new File(Apath.getWebBin(), "mfh_sy.htm").toPath()), "UTF-8");
			// The id="origin" marker is taken as the sign that the page on disk came from the
			// server.
			assertTrue(page, page.contains("id=\"origin\""));
			ExplorerMFH exp = Robolectric.buildActivity(ExplorerMFH.class, next).setup().get();
			ShadowLooper.idleMainLooper();
			assertEquals("file://" + Apath.getWebBin() + "mfh_sy.htm", Steps.lastUrl(exp.browser.getWebView()));
		}
	}

	/** rice.Load (as a push notification opens the app): the server's newer pages, kept at the next start */
	@Test
	public void frameworkLoadTakesTheServersNewerPagesAndKeepsThem() throws Exception {
		try (AppServer server = new AppServer()) {
			server.set("res", "7");
			Config.setValue("client", server.address);
			Intent next = nextStarted(Robolectric.buildActivity(Load.class).setup().get());
			assertEquals(Explorer.class.getName(), next.getComponent().getClassName());
			assertEquals("7", Config.getString("commres", ""));
			// A second start with the server unchanged. Both pages must still carry the marker
			// afterwards, so this start keeps the downloaded files.
			nextStarted(Robolectric.buildActivity(Load.class).setup().get());
			for (String page : new String[] { "_login/index.htm", "mfh_sy.htm" }) {
				String text = new String(Files.readAllBytes(new File(Apath.getWebBin(), page).toPath()), "UTF-8");
				assertTrue(text, text.contains("id=\"origin\""));
			}
		}
	}

	@Test
	public void newerClientIsOfferedAndItsApkDownloaded() throws Exception {
		try (AppServer server = new AppServer()) {
			server.set("client_version", "mfh2099010101");
			Config.setValue("client", server.address);
			final LoadMFH load = Robolectric.buildActivity(LoadMFH.class).setup().get();
			// The offer appears after the version check done off the main thread, so the test
			// polls for it.
			waitFor(() -> ShadowDialog.getLatestDialog() != null);
			SacDialog offer = (SacDialog) ShadowDialog.getLatestDialog();
			assertEquals("版本号: mfh2099010101", ((TextView) offer.findViewById(R.id.title)).getText().toString());
			report("LoadMFH-update", load, "dialog: " + ((TextView) offer.findViewById(R.id.message)).getText());
			// OK downloads the apk and starts an ACTION_VIEW install intent. The file it points to
			// must match the server's client.apk in length.
			offer.findViewById(R.id.dialog_button_ok).performClick();
			Intent install = nextStarted(load);
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			File apk = new File(install.getData().getPath());
			assertEquals(new File(server.data, "client.apk").length(), apk.length());
		}
	}

	/** 装不了新版本(没有安装程序)时提示升级失败, 关掉提示后照常进入商城 */
	@Test
	public void anInstallThatCannotStartGoesOnLoading() throws Exception {
		try (AppServer server = new AppServer()) {
			server.set("client_version", "mfh2099010101");
			Config.setValue("client", server.address);
			shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // this device has no installer
			final LoadMFH load = Robolectric.buildActivity(LoadMFH.class).setup().get();
			waitFor(() -> ShadowDialog.getLatestDialog() != null);
			// With checkActivities on, Robolectric throws when no activity can take the install
			// intent, which leads to the failure dialog below.
			ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();
			waitFor(() -> ShadowDialog.getLatestDialog() instanceof SacDialog // 下载时最新的是无标题的进度框
					&& "升级失败".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString()));
			// Cancel on the failure dialog lets loading go on to ExplorerMFH.
			ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_cancel).performClick();
			assertEquals(ExplorerMFH.class.getName(), nextStarted(load).getComponent().getClassName());
		}
	}

	/**
	 * Walks the view tree depth first. isShown also checks ancestors, so views under a hidden
	 * parent are left out too.
	 */
	private static <T> void collect(View v, Class<T> type, List<T> out) {
		if (type.isInstance(v) && v.isShown()) out.add(type.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), type, out);
	}

	/** 截图到 target/screens/<name>.png, 并打印可见文字与其它信息 */
	private static void report(String name, Activity a, String info) throws Exception {
		View decor = a.getWindow().getDecorView();
		// Uses the size from the layout pass that setup ran; a zero width or height would make
		// createBitmap throw.
		Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bmp));
		File dir = new File("target/screens");
		// Relative to the working directory; mkdirs does nothing when the folder already exists.
		dir.mkdirs();
		FileOutputStream os = new FileOutputStream(new File(dir, name + ".png"));
		bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
		List<TextView> texts = new ArrayList<TextView>();
		collect(decor, TextView.class, texts);
		StringBuilder sb = new StringBuilder();
		for (TextView t : texts) sb.append(" [").append(t.getText()).append("]");
		System.out.println(name + " (" + a.getClass().getName() + ") " + decor.getWidth() + "x"
				+ decor.getHeight() + " texts:" + sb + " " + info);
	}
}
