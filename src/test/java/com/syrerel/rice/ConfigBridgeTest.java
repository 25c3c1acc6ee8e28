/*
 * Tests that config values written through either shell's bridge are read back by getSys, getHost
 * and getConfig on both shells, and are shown by the Settings screen. The main shell is the
 * SacJscript of ExplorerMFH and the sub shell is the WebJavaScript of a NewPage. Bridge answers
 * arrive as javascript: URLs, which are read with Shells.js and unwrapped by config(). Config is
 * static and shared by both shells, so the second half of the first test sees what the main shell
 * set and overrides it from the sub page.
 */
package com.syrerel.rice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ImageView;

import com.syrerel.rice.lib.SacJscript;
import com.syrerel.szmfh.Steps;
import com.syrerel.rice.plugins.Apath;
import com.syrerel.rice.plugins.NewPage;
import com.syrerel.rice.webkit.WebJavaScript;
import com.syrerel.szmfh.ExplorerMFH;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** getSys, getHost, getConfig and setConfig of both shells, and what Settings (opened by adms.showConfig) then shows. */
@RunWith(RobolectricTestRunner.class)
public class ConfigBridgeTest {

	@Test
	public void configSetByPagesIsWhatSettingsShows() throws Exception {
		Config.setValue("userid", "u1");
		ExplorerMFH exp = Shells.explorer();
		SacJscript main = Shells.bridge(exp);
		// getSys reads the stored user under the "_userid" key; "_os" is fixed, and an unknown key
		// returns the caller's default.
		assertEquals("u1", main.getSys("_userid", ""));
		assertEquals("android", main.getSys("_os", ""));
		assertEquals("缺省", main.getSys("nosuch", "缺省"));
		assertEquals("http://127.0.0.1:1", main.getHost());
		// getConfig returns nothing directly; its answer is the javascript: URL it loads into the
		// page, which config() parses.
		main.getConfig();
		JSONObject cfg = config(Shells.js(exp));
		assertEquals("127.0.0.1:1", cfg.getString("domain"));
		assertEquals(true, cfg.getBoolean("pushaccept"));
		assertEquals(true, cfg.getBoolean("savepassword"));
		Set set = settings(exp);
		assertEquals("127.0.0.1:1", ((EditText) set.findViewById(R.id.server_address)).getText().toString());
		// A switch's state shows as the drawable it was built from: switch_on or switch_off.
		assertEquals(R.drawable.switch_on, switchOf(set, R.id.auto_accept));
		assertEquals(R.drawable.switch_on, switchOf(set, R.id.auto_save_password));

		main.setConfig("{name:'domain', value:'shop.example:8080'}");
		// A successful set answers window.config_set__ with code 1 and a message.
		assertEquals("javascript:window.config_set__({\"code\":1,\"msg\":\"参数已设置\"})", Shells.js(exp));
		NewPage page = Shells.page(exp, "file://" + Apath.getWebBin() + "mfh_wd.htm");
		WebJavaScript sub = Shells.bridge(page);
		// The boolean false and the string 'false' both turn a switch off.
		sub.setConfig("{name:'pushaccept', value:false}");
		sub.setConfig("{name:'savepassword', value:'false'}");
		// A set with no value fails with code -1. Only this last answer is checked below.
		sub.setConfig("{name:'domain'}");
		assertEquals("javascript:window.config_set__({\"code\":-1,\"msg\":\"参数设置失败\"})", Shells.js(page));
		assertEquals("http://shop.example:8080", sub.getHost());
		sub.getConfig();
		cfg = config(Shells.js(page));
		assertEquals("shop.example:8080", cfg.getString("domain"));
		assertEquals(false, cfg.getBoolean("pushaccept"));
		assertEquals(false, cfg.getBoolean("savepassword"));
		// Settings is opened again so that it reads the values stored now.
		set = settings(exp);
		assertEquals("shop.example:8080", ((EditText) set.findViewById(R.id.server_address)).getText().toString());
		assertEquals(R.drawable.switch_off, switchOf(set, R.id.auto_accept));
		assertEquals(R.drawable.switch_off, switchOf(set, R.id.auto_save_password));
	}

	@Test
	public void getSysGivesTheLoginParamsOtherPartAndAnEmptyDomainIsTheBuiltInAddress() throws Exception {
		AdmsApp.logined = false; // 其它测试可能留下登录状态
		ExplorerMFH exp = Shells.explorer();
		SacJscript main = Shells.bridge(exp);
		// _loginparam gives only the "other" object of the stored login params; a missing "other"
		// or text that is not JSON both give "{}".
		Config.setValue("loginparam", "{\"userid\":\"u1\",\"other\":{\"name\":\"张三\"}}");
		assertEquals("{\"name\":\"张三\"}", main.getSys("_loginparam", ""));
		Config.setValue("loginparam", "{\"userid\":\"u1\"}");
		assertEquals("{}", main.getSys("_loginparam", ""));
		Config.setValue("loginparam", "不是JSON");
		assertEquals("{}", main.getSys("_loginparam", ""));
		assertEquals("false", main.getSys("_logined", ""));
		main.setConfig("{name:'domain', value:''}");
		assertEquals(AdmsApp.ADMS_CLIENT_IP, Config.getString("client", ""));
		assertEquals("http://" + AdmsApp.ADMS_CLIENT_IP, Shells.bridge(Shells.page(exp, "file://" + Apath.getWebBin() + "mfh_wd.htm")).getSys("_host", ""));
	}

	/** The settings screen the page opens with adms.showConfig(). */
	private static Set settings(ExplorerMFH exp) throws Exception {
		Shells.bridge(exp).showConfig();
		// showConfig starts Set by an intent; nextStarted picks up that intent so the real Set
		// activity can be built from it.
		return Robolectric.buildActivity(Set.class, Steps.nextStarted(exp)).setup().get();
	}

	private static int switchOf(Set set, int id) {
		// Reads the resource id the switch's current drawable was created from, through the
		// Robolectric drawable shadow.
		return shadowOf(((ImageView) set.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** config_getData__ of "javascript:var config_getData__={...};window.config_get__(config_getData__);" */
	private static JSONObject config(String js) throws Exception {
		// Takes the text between the first '=' and ";window.". For "javascript:var
		// d={\"code\":1,\"msg\":{}};window.f(d);" that is {"code":1,"msg":{}}.
		String s = js.substring(js.indexOf('=') + 1, js.indexOf(";window."));
		JSONObject r = new JSONObject(s);
		// Checks the code here, so that a failed getConfig fails at this line rather than at a
		// missing key later.
		assertEquals(1, r.getInt("code"));
		return r.getJSONObject("msg");
	}
}
