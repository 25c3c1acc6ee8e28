/*
 * Tests the framework login. An Explorer that is not logged in finishes and starts Login, and
 * Login's page calls adms.userLogin. That call logs in online against an AppServer stub, or
 * offline from the stored user, then runs the resource update and opens Explorer. Each test gets
 * freshly released built-in pages and cleared login flags from the @Before method; @After restores
 * hasXmpp. openLogin, userLogin and answer are the only ways the tests drive Login. Config and
 * AdmsApp.logined are static, so every step sets what it relies on.
 */
package com.syrerel.rice;

import static com.syrerel.szmfh.Steps.lastUrl;
import static com.syrerel.szmfh.Steps.nextStarted;
import static com.syrerel.szmfh.Steps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;
import android.webkit.WebView;
import android.widget.TextView;

import com.syrerel.mqtt.MQTTService;
import com.syrerel.rice.lib.SacApp;
import com.syrerel.rice.plugins.Apath;
import com.syrerel.rice.webkit.WebJavaScript;
import com.syrerel.rice.weight.SacDialog;
import com.syrerel.szmfh.AppServer;
import com.syrerel.szmfh.Steps;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

/** 框架登录: Explorer 未登录时打开 Login, 登录页经 adms.userLogin 到 /mia/sysService 登录(或脱机), Update 后进入主界面 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Before
	public void pages() throws Exception {
		Config.setValue("client", "127.0.0.1:1"); // 离线启动, 释放内置页面
		Steps.load();
		AdmsApp.logined = false;
		SacApp.hasXmpp = false; // 登录后启动的 IM 连接会在测试结束后才回调 (IM 测试另测)
	}

	@After
	public void restoreIm() {
		SacApp.hasXmpp = true; // AppDev 的设置
	}

	@Test
	public void onlineLoginFetchesNewerResAndOpensMain() throws Exception {
		try (AppServer server = new AppServer()) {
			// The stub reports web resource version 7, which a successful update should store as
			// "webres".
			server.set("res", "7");
			Config.setValue("client", server.address);
			Login login = openLogin();
			// A wrong password is answered with code -1 and starts nothing.
			assertEquals("{\"code\":-1,\"message\":\"帐号或密码错误\"}", answer(login, "u1", "p2"));
			server.set("res_url", "/mfh/res/a.zip,/mfh/res/b.zip"); // 两个资源包都下载不到: 报同步异常, 不记下新版本
			userLogin(login, "u2", "p2");
			waitFor(() -> ShadowDialog.getLatestDialog() instanceof SacDialog);
			assertEquals("同步异常", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
			// The failed download leaves the stored resource version unset or at -1.
			assertEquals("-1", Config.getString("webres", "-1"));

			server.set("res_url", "/mfh/res/android_res.zip");
			login = openLogin();
			userLogin(login, "u2", "p2");
			// Once the package downloads, the login goes on to Explorer, and webres becomes 7.
			Intent main = nextStarted(login);
			assertEquals(Explorer.class.getName(), main.getComponent().getClassName());
			assertEquals("7", Config.getString("webres", ""));
			String page = new String(Files.readAllBytes(new File(Apath.getWebBin(), "mfh_sy.htm").toPath()), "UTF-8");
			// The unpacked home page carries the id="origin" marker, which shows it came from the
			// downloaded package.
			assertTrue(page, page.contains("id=\"origin\""));
			JSONObject param = new JSONObject(Config.getString("loginparam", ""));
			assertEquals("u2", param.getJSONObject("user").getString("userid"));
			assertEquals("p2", Config.getString("password", ""));
			// An online login stores the user params, the password and the offline flag.
			assertTrue(Config.getBoolean("offline", false));
			// The service is started some time after the login, so the test waits on peek before
			// taking the intent.
			waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
			assertEquals(MQTTService.class.getName(),
					shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

			Explorer exp = Robolectric.buildActivity(Explorer.class, main).setup().get();
			// Runs the queued main-thread work, so the home page load has happened before lastUrl
			// is read.
			ShadowLooper.idleMainLooper();
			assertEquals("file://" + AdmsApp.getHomeUrl(), lastUrl(exp.browser.getWebView()));
		}
	}

	/** 登录参数随请求体提交(值经 URL 编码), 地址里没有密码; 不保存密码时密码只留在本次运行中 */
	@Test
	public void passwordGoesInTheBodyAndIsKeptOnlyWhenSaving() throws Exception {
		try (AppServer server = new AppServer()) {
			Path users = new File(server.data, "users.json").toPath();
			// Rewrites the stub's users so that u2's password contains &, = and +, which need URL
			// encoding in a form body.
			Files.write(users, new String(Files.readAllBytes(users), "UTF-8").replace("\"p2\"", "\"p&2=x+\"").getBytes("UTF-8"));
			Config.setValue("client", server.address);
			Config.setSavePassword(false);
			Login login = openLogin();
			userLogin(login, "u2", "p&2=x+");
			assertEquals(Explorer.class.getName(), nextStarted(login).getComponent().getClassName());
			// With saving off, the stored password is empty, but AdmsApp.mApp keeps it for this
			// run.
			assertEquals("", Config.getString("password", "x"));
			assertEquals("p&2=x+", AdmsApp.mApp.getPassword());
			waitFor(() -> server.log.indexOf("/mia/sysService") >= 0);
			// The request is first awaited in the server log, then checked to be a POST, so the
			// password never goes into the address.
			assertTrue(server.log.toString(), server.log.indexOf("\"POST /mia/sysService HTTP/1.1\"") >= 0);
		}
	}

	@Test
	public void newerClientIsOfferedAndInstalled() throws Exception {
		try (AppServer server = new AppServer()) {
			// A client version newer than the app's, so the login offers an update dialog.
			server.set("client_version", "mfh2099010101");
			Config.setValue("client", server.address);
			Login login = openLogin();
			userLogin(login, "u1", "p1");
			waitFor(() -> ShadowDialog.getLatestDialog() instanceof SacDialog);
			SacDialog offer = (SacDialog) ShadowDialog.getLatestDialog();
			assertEquals("版本号: mfh2099010101", ((TextView) offer.findViewById(R.id.title)).getText().toString());
			offer.findViewById(R.id.dialog_button_ok).performClick();
			Intent install = nextStarted(login);
			assertEquals("application/vnd.android.package-archive", install.getType());
			// The installed file is as long as the served client.apk, which shows the download was
			// complete.
			assertEquals(new File(server.data, "client.apk").length(), new File(install.getData().getPath()).length());
			// After the installer starts, the process is killed and the stored password is
			// cleared.
			waitFor(() -> ShadowProcess.wasKilled(Process.myPid()));
			assertEquals("", Config.getString("password", "x"));
		}
	}

	/** 服务器连不上时按上次在线登录保存的用户脱机登录; 登录被清掉或服务端不许脱机时不能登录 */
	@Test
	public void offlineLoginUsesTheStoredUser() throws Exception {
		Login login = openLogin();
		// With the unreachable client address from @Before, the login answers with a connection
		// failure.
		assertEquals("{\"code\":-1,\"message\":\"连接服务失败，请检查网络或服务器地址\"}", answer(login, "u1", "p1"));

		try (AppServer server = new AppServer()) {
			Config.setValue("client", server.address);
			login = openLogin();
			userLogin(login, "u1", "p1");
			// One online login as u1 stores that user. Closing the server then makes the next
			// logins offline.
			nextStarted(login);
		}
		login = openLogin();
		// An offline login checks the stored password and answers code -1 when it does not match.
		assertEquals("{\"code\":-1,\"message\":\"帐号、密码错误\"}", answer(login, "u1", "p2"));
		userLogin(login, "u1", "p1");
		assertEquals(Explorer.class.getName(), nextStarted(login).getComponent().getClassName());

		AdmsApp.mfhClearLoginTime(); // 退出或 mfh_clearLogin 清掉保存的登录
		login = openLogin();
		// Once the stored login is cleared, an offline login is refused with the first-use
		// message.
		assertEquals("{\"code\":-1,\"message\":\"首次使用请先连网登录\"}", answer(login, "u1", "p1"));
	}

	/** Explorer 未登录时结束自己并打开 Login */
	private static Login openLogin() throws Exception {
		AdmsApp.logined = false;
		Explorer exp = Robolectric.buildActivity(Explorer.class).setup().get();
		// Not being logged in makes Explorer finish during setup and start Login, which
		// nextStarted returns.
		assertTrue(exp.isFinishing());
		return Robolectric.buildActivity(Login.class, nextStarted(exp)).setup().get();
	}

	/** 登录页的登录按钮: adms.userLogin */
	private static void userLogin(Login login, String u, String p) {
		// The adms object that the page WebView registered, taken from the WebView shadow.
		WebJavaScript adms = (WebJavaScript) shadowOf(login.mPage).getJavascriptInterface("adms");
		adms.userLogin("{\"userid\":\"" + u + "\",\"password\":\"" + p + "\",\"imagecode\":\"\"}");
	}

	/** 登录页调 adms.userLogin, 返回 Login 回调页面的 window.userLogin__ 参数 */
	private static String answer(Login login, String u, String p) throws Exception {
		final WebView page = login.mPage;
		// Loading about:blank first clears the last URL, so the wait cannot match an earlier
		// answer.
		page.loadUrl("about:blank");
		userLogin(login, u, p);
		waitFor(() -> lastUrl(page).startsWith("javascript:window.userLogin__("));
		String url = lastUrl(page);
		// Keeps what lies between the first '(' and the last character;
		// "javascript:window.userLogin__({\"code\":-1})" gives {"code":-1}.
		return url.substring(url.indexOf('(') + 1, url.length() - 1);
	}
}
