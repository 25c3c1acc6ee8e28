/*
 * Tests the Set screen and SetPwd. The fields start from Config and AdmsApp, and the two switches
 * write Config as soon as they are clicked. The message style is chosen in SetOptions and handed
 * back as an activity result. The back button keeps the new address and user id only once the
 * server at that address answers. SetPwd checks its three fields locally, asks for confirmation
 * and then posts updatepassword to the server. AdmsApp.logined, the host and Config are static
 * state shared with other tests.
 */
package com.syrerel.rice;

import static com.syrerel.szmfh.Steps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrerel.rice.weight.SacDialog;
import com.syrerel.szmfh.AppServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** 设置: 服务器地址(连通才退出)、帐号、保存密码、接收推送、提醒方式(SetOptions)、修改密码(SetPwd) */
@RunWith(RobolectricTestRunner.class)
public class SetTest {

	@Test
	public void settingsAreKeptAfterTheServerAnswers() throws Exception {
		try (AppServer server = new AppServer()) {
			// Set is opened as a logged-in user, with "u1" stored so the user id field has a value
			// to show.
			AdmsApp.logined = true;
			Config.setValue("userid", "u1");
			final Set set = Robolectric.buildActivity(Set.class).setup().get();
			EditText address = (EditText) set.findViewById(R.id.server_address);
			// With no "client" stored, the address field shows ADMS_CLIENT_IP.
			assertEquals(AdmsApp.ADMS_CLIENT_IP, address.getText().toString());
			assertEquals("u1", ((EditText) set.findViewById(R.id.login_userid)).getText().toString());
			TextView style = (TextView) set.findViewById(R.id.set_sound_value);
			assertEquals("声音", style.getText().toString());

			ImageView save = (ImageView) set.findViewById(R.id.auto_save_password);
			// Saving the password starts switched on, and one click writes false to Config at once
			// and swaps the drawable.
			assertEquals(R.drawable.switch_on, shadowOf(save.getDrawable()).getCreatedFromResId());
			save.performClick();
			assertFalse(Config.getSavePassword());
			assertEquals(R.drawable.switch_off, shadowOf(save.getDrawable()).getCreatedFromResId());
			set.findViewById(R.id.auto_accept).performClick(); // 默认接收, 点后关闭
			assertFalse(Config.getBoolean("pushaccept", true));

			set.findViewById(R.id.message_style_layout).performClick();
			// The message style row starts SetOptions and expects a result back.
			Intent ask = shadowOf(set).getNextStartedActivity();
			SetOptions options = Robolectric.buildActivity(SetOptions.class, ask).setup().get();
			LinearLayout list = (LinearLayout) options.findViewById(R.id.optionslayout);
			assertEquals(4 + 3, list.getChildCount()); // 4 项, 3 条分隔线
			// The first item, sound, is ticked by default.
			ImageView sound = (ImageView) list.getChildAt(0).findViewById(R.id.option_item_image);
			assertEquals(R.drawable.checkbox_on, shadowOf(sound.getDrawable()).getCreatedFromResId());
			// Items and divider lines alternate, so an item sits at each even index and child 4 is
			// an item row.
			View lights = list.getChildAt(4);
			assertEquals("指示灯", ((TextView) lights.findViewById(R.id.option_item_title)).getText().toString());
			lights.findViewById(R.id.option_item_image).performClick();
			// Ticking an item finishes SetOptions straight away with the choice as its result.
			assertTrue(options.isFinishing());
			// Robolectric does not pass a finished activity's result back, so the test hands it to
			// Set itself.
			shadowOf(set).receiveResult(ask, shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());
			assertEquals("4", Config.getString("pushstyle", ""));
			assertEquals("指示灯", ((TextView) set.findViewById(R.id.set_sound_value)).getText().toString());

			((EditText) set.findViewById(R.id.login_userid)).setText("u2");
			// Nothing listens on port 1, so the connection check fails.
			address.setText("127.0.0.1:1");
			set.findViewById(R.id.bar_button_left).performClick();
			// The check runs in the background, so the test waits for its SacDialog.
			waitFor(() -> ShadowDialog.getLatestDialog() instanceof SacDialog);
			TextView msg = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message);
			assertEquals("连接失败，请核查地址", msg.getText().toString());
			ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick(); // 重置
			// After a failed check the screen stays open and nothing is saved.
			assertFalse(set.isFinishing());

			// Against the running server the check succeeds, Set finishes, and the address, user
			// id and host are written.
			address.setText(server.address);
			set.findViewById(R.id.bar_button_left).performClick();
			waitFor(set::isFinishing);
			assertEquals(server.address, Config.getString("client", ""));
			assertEquals("u2", Config.getString("userid", ""));
			assertEquals("http://" + server.address, AdmsApp.getHost());
		}
	}

	@Test
	public void setPwdChangesThePasswordOnTheServer() throws Exception {
		try (AppServer server = new AppServer()) {
			// The host is set directly because this test does not go through Set's address check.
			AdmsApp.setHost(server.address);
			AdmsApp.logined = true;
			Config.setValue("userid", "u2");
			// The stored "p2" is what SetPwd compares the current password field against.
			Config.setValue("password", "p2");
			final SetPwd pwd = openSetPwd();
			assertEquals("修改密码", ((TextView) pwd.findViewById(R.id.titlebar_txt)).getText().toString());
			// The local checks run in order: current password empty, current password wrong,
			// confirmation different. Each one stops the save with a toast.
			assertEquals("请输入当前密码", save(pwd, "", "n2", "n2"));
			assertEquals("当前密码不正确", save(pwd, "p1", "n2", "n2"));
			assertEquals("确认密码不正确", save(pwd, "p2", "n2", "n3"));
			// With all three fields valid there is no toast and a confirmation dialog opens
			// instead.
			assertEquals(null, save(pwd, "p2", "n2", "n2"));
			SacDialog ask = (SacDialog) ShadowDialog.getLatestDialog();
			assertEquals("确认修改", ((TextView) ask.findViewById(R.id.message)).getText().toString());
			// Only confirming sends the request to the server.
			ask.findViewById(R.id.dialog_button_ok).performClick();
			waitFor(pwd::isFinishing);
			assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
			// After success the new password replaces the stored one, which is why the next change
			// must use "n2".
			assertEquals("n2", Config.getString("password", ""));
			String users = new String(Files.readAllBytes(new File(server.data, "users.json").toPath()), "UTF-8");
			// The server's users.json now holds "n2" and still holds "p1".
			assertTrue(users, users.contains("\"password\": \"n2\"") && users.contains("\"password\": \"p1\""));
			assertTrue(server.log.toString(), server.log.indexOf("\"POST /mia/sysService?_at=updatepassword HTTP/1.1\"") >= 0); // 密码在请求体中
			assertEquals("当前密码不正确", save(openSetPwd(), "p2", "n3", "n3")); // 下次修改用新密码
		}
	}

	/** 设置里的修改密码一栏打开的 SetPwd */
	private static SetPwd openSetPwd() {
		// A fresh Set is built each time, so each call gets a new SetPwd.
		Set set = Robolectric.buildActivity(Set.class).setup().get();
		set.findViewById(R.id.update_password_layout).performClick();
		return Shells.started(set, SetPwd.class);
	}

	/** 填三个密码框并点保存, 返回提示(无提示为 null) */
	private static String save(SetPwd pwd, String cur, String now, String check) {
		// Resetting the toasts first makes a null return mean that this save showed no toast.
		ShadowToast.reset();
		((EditText) pwd.findViewById(R.id.set_pwd_cur)).setText(cur);
		((EditText) pwd.findViewById(R.id.set_pwd_new)).setText(now);
		((EditText) pwd.findViewById(R.id.set_pwd_check)).setText(check);
		pwd.findViewById(R.id.set_pwd_save).performClick();
		// Toasts are posted, so the looper runs before the last one is read.
		ShadowLooper.idleMainLooper();
		return ShadowToast.getTextOfLatestToast();
	}
}
