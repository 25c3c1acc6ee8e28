/*
 * Robolectric tests cover groups and profiles: creating, showing, inviting to, leaving and
 * dissolving rooms, profiles and signatures, avatar upload, and ImRoomManager. login() calls
 * ImManager.login directly and waits for code 7, the stored room list. api() sets up rooms on the
 * stub server, and rooms() and members() read the server's rooms.json to check what it stored.
 * waitFor comes from Steps, and codes collects every action code ImManager reports.
 */
package com.syrerel.im;

import static com.syrerel.szmfh.Steps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syrerel.im.entry.Chatlog;
import com.syrerel.im.entry.Groups;
import com.syrerel.im.plugins.Imagers;
import com.syrerel.im.view.AddUser;
import com.syrerel.im.view.ChatViewTest;
import com.syrerel.im.view.GxqmView;
import com.syrerel.im.view.Gyxx;
import com.syrerel.im.view.ImageCut;
import com.syrerel.im.view.Qcyxx;
import com.syrerel.im.view.QzView;
import com.syrerel.im.view.Qzsq;
import com.syrerel.im.view.Yhxx;
import com.syrerel.rice.Config;
import com.syrerel.rice.R;
import com.syrerel.rice.Shells;
import com.syrerel.rice.lib.SacApp;
import com.syrerel.szmfh.AppServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.FromContainsFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Groups and profiles against prosody (.ci/servers) and the stub app server: a user of users.json logs in through
 * ImManager.login (its XMPP account registered in-band when missing), another one is a plain Smack client.
 */
@RunWith(RobolectricTestRunner.class)
public class ImGroupTest {
	/**
	 * The stub server; its data directory also holds the files that uploads and room changes
	 * write.
	 */
	private AppServer server;
	private final List<XMPPConnection> clients = new ArrayList<XMPPConnection>();
	/**
	 * Action codes from ImManager in arrival order, cleared only where a test needs a fresh count.
	 */
	private final List<Integer> codes = new ArrayList<Integer>();

	@Before
	public void setUp() throws Exception {
		server = new AppServer();
		Config.setValue("client", server.address);
		SacApp.setHost(server.address);
		// INST is static, so the reset keeps an earlier test's provider from carrying over.
		ImProvider.INST = null; // the database of this test's app
	}

	@After
	public void tearDown() {
		ImManager.Im.close();
		for (XMPPConnection c : clients) c.disconnect();
		server.close();
	}

	@Test
	public void createdGroupIsListedJoinedAndOpenToOthers() throws Exception {
		XMPPConnection u2 = client("u2");
		login("u1");
		ActivityController<QzView> list = Robolectric.buildActivity(QzView.class).setup();
		ActivityController<Qzsq> other = Robolectric.buildActivity(Qzsq.class).setup();
		ListView shown = list.get().findViewById(R.id.imgrouplist);
		// The room count shown before creation, compared after the screen is destroyed.
		int rooms = shown.getAdapter().getCount();
		list.destroy(); // closed screens take no more room events
		other.destroy();
		ImDesk desk = Robolectric.buildActivity(ImDesk.class).setup().get();
		desk.findViewById(R.id.czqz).performClick(); // 建群
		Qzsq q = Shells.started(desk, Qzsq.class);
		q.findViewById(R.id.czqz).performClick(); // no name: nothing is sent
		((EditText) q.findViewById(R.id.qname)).setText("项目群");
		q.findViewById(R.id.czqz).performClick();
		waitFor(() -> q.isFinishing()); // the room list came again (code 7) with the rooms joined
		// Three rooms existed on the server, and 项目群 makes four.
		assertEquals(4, rooms().length());
		// The destroyed list did not refresh.
		assertEquals(rooms, shown.getAdapter().getCount());
		assertFalse(other.get().isFinishing());
		// members is JSON text mapping each user id to its role; the creator is the only owner.
		assertEquals("{\"u1\":\"owner\"}", members("项目群"));
		Groups g = null;
		// Looks up the stored room by name to get its JID.
		for (Groups x : ImManager.getGroups("2", "1")) if (x.zmc.equals("项目群")) g = x;
		MultiUserChat room = new MultiUserChat(u2, g.qzjid);
		room.join("u2"); // open to others, u1 in it (occupants' presences may come just after the join)
		final String u1 = g.qzjid + "/u1";
		waitFor(() -> {
			List<String> in = new ArrayList<String>();
			room.getOccupants().forEachRemaining(in::add);
			return in.contains(u1);
		});
	}

	@Test
	public void groupInfoShowsSubjectDescriptionAndMembersByPinyin() throws Exception {
		login("u1");
		Yhxx y = info("kf");
		assertEquals("客服群 本周值班 售后与客服 退出群组", text(y, R.id.title) + " " + text(y, R.id.qgg) + " " + text(y, R.id.qms) + " " + text(y, R.id.exit));
		y.findViewById(R.id.qcy).performClick();
		Qcyxx q = Robolectric.buildActivity(Qcyxx.class, shadowOf(y).getNextStartedActivity()).setup().get();
		ListView list = q.findViewById(R.id.listView);
		// Rows are grouped by pinyin initial: an index row with the letter, then the names, with
		// the creator marked.
		assertEquals(List.of("L", "李四 [ 创建人 ]", "W", "王五", "Z", "张三"), rows(list, R.id.indexTv, R.id.itemTv));
		// Index rows are not clickable; position 2 is the W row.
		assertFalse(list.getAdapter().isEnabled(2));
		list.performItemClick(null, 3, 0);
		// Position 3 is 王五, whose profile opens with Userid u3.
		assertEquals("u3", shadowOf(q).getNextStartedActivity().getStringExtra("Userid"));
	}

	@Test
	public void invitedContactsBecomeMembersAndGetTheRoom() throws Exception {
		// The room is created through the API before login, so the app picks it up with its room
		// list.
		String jid = api("MUCCreate", "userId", "u1", "roomName", "新品群").getString("jid");
		XMPPConnection u4 = client("u4");
		// The collector is set up before login so that no invite to u4 is missed.
		PacketCollector invites = u4.createPacketCollector(new MessageTypeFilter(Message.Type.headline));
		login("u1");
		// info takes the room's local part, the text before '@'.
		Yhxx y = info(jid.split("@")[0]);
		y.findViewById(R.id.yqry).performClick();
		AddUser a = Robolectric.buildActivity(AddUser.class, shadowOf(y).getNextStartedActivity()).setup().get();
		ListView list = a.findViewById(R.id.main_list);
		int id = R.id.contactlistsingle_separatepanel_letter;
		// Contacts by initial: 李四 is u2, 王五 is u3, 赵六 is u4.
		assertEquals(List.of("L", "李四", "W", "王五", "Z", "赵六"), rows(list, id, R.id.contactlistsingle_contactpanel_name));
		View bar = a.findViewById(R.id.main_quickcontactbar);
		// With 27 equal slots, y = height × 23.5 / 27 falls in the middle of slot 23, which the
		// bar shows as W.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 23.5f / 27, 0)); // W
		assertEquals("W", text(a, R.id.main_showletter));
		a.findViewById(R.id.txl_ok).performClick();
		assertEquals("请至少选择一个人！", ShadowToast.getTextOfLatestToast());
		// Checks positions 1 and 5, that is 李四 (u2) and 赵六 (u4), passing a real row view as the
		// clicked view.
		for (int i : new int[] { 1, 5 }) list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
		a.findViewById(R.id.txl_ok).performClick();
		waitFor(() -> a.isFinishing());
		waitFor(() -> members("新品群").contains("u2\":\"member") && members("新品群").contains("u4\":\"member"));
		// The invite headline's body is the room JID.
		assertEquals(jid, ((Message) invites.nextResult(5000)).getBody());
		new MultiUserChat(u4, jid).join("u4");

		AddUser talk = Robolectric.buildActivity(AddUser.class, new Intent().putExtra("checkbox", true).putExtra("istalk", true)).setup().get();
		list = talk.findViewById(R.id.main_list);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		talk.findViewById(R.id.txl_ok).performClick(); // talk mode: the checked contacts go back to the opener
		assertEquals(";u2@127.0.0.1", shadowOf(talk).getResultIntent().getStringExtra("users"));
		assertTrue(talk.isFinishing());
	}

	@Test
	public void memberLeavesAndOwnerDissolvesAndTheChatCloses() throws Exception {
		// 临时群 is owned by u2 with u1 as a member, and 旧群 the other way round, so u1 leaves one
		// room and dissolves the other.
		String left = api("MUCCreate", "userId", "u2", "roomName", "临时群").getString("jid");
		api("MUCSetRole", "userId", "u2", "roomJid", left, "userJid", "u1@127.0.0.1", "role", "member");
		String gone = api("MUCCreate", "userId", "u1", "roomName", "旧群").getString("jid");
		api("MUCSetRole", "userId", "u1", "roomJid", gone, "userJid", "u2@127.0.0.1", "role", "member");
		XMPPConnection u2 = client("u2");
		MultiUserChat inLeft = new MultiUserChat(u2, left), inGone = new MultiUserChat(u2, gone);
		inLeft.join("u2");
		inGone.join("u2");
		login("u1");
		// Occupant count 2 means the app has joined 临时群 next to u2.
		waitFor(() -> inLeft.getOccupantsCount() == 2);

		Yhxx y = info(left.split("@")[0]);
		// A member sees the leave label.
		assertEquals("退出群组", text(y, R.id.exit));
		y.findViewById(R.id.backqz).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 否
		assertFalse(y.isFinishing());
		y.findViewById(R.id.backqz).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 是
		// Code 12 is reported once the app has left.
		waitFor(() -> y.isFinishing() && codes.contains(12));
		assertEquals("{\"u2\":\"owner\"}", members("临时群"));
		waitFor(() -> inLeft.getOccupantsCount() == 1); // the app left the XMPP room

		// Cleared so that the first code 12 cannot satisfy the second wait.
		codes.clear();
		Yhxx o = info(gone.split("@")[0]);
		// The owner sees the dissolve label instead.
		assertEquals("解散群组", text(o, R.id.exit));
		o.findViewById(R.id.backqz).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> o.isFinishing() && codes.contains(12));
		// members() returns "" because the room is gone from rooms.json.
		assertEquals("", members("旧群"));
		try {
			// getRoomInfo throws once the XMPP room has been destroyed.
			MultiUserChat.getRoomInfo(u2, gone);
			fail("the XMPP room is still there");
		} catch (XMPPException destroyed) {
		}
	}

	@Test
	public void profileShowsNameAndSignatureAndOwnSignatureChanges() throws Exception {
		login("u1");
		// An empty Userid opens the user's own profile.
		ActivityController<Gyxx> own = Robolectric.buildActivity(Gyxx.class, new Intent().putExtra("Userid", "")).setup();
		Gyxx g = own.get();
		// The name loads asynchronously, so the test waits for it.
		waitFor(() -> text(g, R.id.title).equals("张三"));
		assertEquals("个人资料 今天也要加油", text(g, R.id.viewtitle) + " " + text(g, R.id.gxqm));
		g.findViewById(R.id.regxqm).performClick();
		GxqmView sign = Robolectric.buildActivity(GxqmView.class, shadowOf(g).getNextStartedActivity()).setup().get();
		assertEquals("今天也要加油", text(sign, R.id.crm_qm));
		((EditText) sign.findViewById(R.id.crm_qm)).setText(" 周末加班 ");
		sign.findViewById(R.id.crm_send).performClick();
		waitFor(() -> sign.isFinishing());
		// Pausing and resuming makes the profile load its data again.
		own.pause().resume().postResume(); // back on the profile: it asks again
		waitFor(() -> text(g, R.id.gxqm).equals("周末加班"));

		Gyxx other = Robolectric.buildActivity(Gyxx.class, new Intent().putExtra("Userid", "u2")).setup().get();
		waitFor(() -> text(other, R.id.gxqm).equals("在忙, 晚点回"));
		assertEquals("李四", text(other, R.id.title));
		other.findViewById(R.id.regxqm).performClick();
		other.findViewById(R.id.addimg).performClick(); // not his own: neither can be changed
		assertEquals(null, shadowOf(other).getNextStartedActivity());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void ownPhotoFromTheGalleryIsCroppedSavedAndUploaded() throws Exception {
		login("u1");
		File picked = new File(Files.createTempDirectory("gallery").toFile(), "p.png");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			// A 100×60 PNG; the shorter side is 60.
			Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Gyxx g = Robolectric.buildActivity(Gyxx.class, new Intent().putExtra("Userid", "")).setup().get();
		g.findViewById(R.id.addimg).performClick();
		// Item 1 of the photo dialog is the gallery.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 相册选择
		Intent pick = shadowOf(g).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Robolectric.setupContentProvider(ChatViewTest.MediaScanner.class, "media");
		shadowOf(g).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/9"))); // gone from the gallery
		assertEquals(null, shadowOf(g).getNextStartedActivity());
		shadowOf(g).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Intent cut = shadowOf(g).getNextStartedActivity();
		assertTrue(Robolectric.buildActivity(ImageCut.class).setup().get().isFinishing()); // no picture to cut
		ImageCut c = Robolectric.buildActivity(ImageCut.class, cut).setup().get();
		// 4/5 of 60 is 48, so the cut square is 48×48, which matches the sizes checked below.
		c.findViewById(R.id.ys).performClick(); // the middle square, 4/5 of the shorter side
		c.findViewById(R.id.fs).performClick();
		shadowOf(g).receiveResult(cut, Activity.RESULT_OK, shadowOf(c).getResultIntent());
		// The stub server writes the upload to this path.
		File sent = new File(server.data, "im/avatars/u1");
		waitFor(() -> sent.exists() && sent.length() > 0);
		Bitmap photo = Imagers.getUserPhoto("u1@127.0.0.1", g.getResources()); // as lists and chats show it
		assertEquals("48x48", photo.getWidth() + "x" + photo.getHeight());
		Bitmap up = BitmapFactory.decodeFile(sent.getPath());
		assertEquals("48x48", up.getWidth() + "x" + up.getHeight());
		waitFor(() -> ((BitmapDrawable) g.findViewById(R.id.tximg).getBackground()).getBitmap().getWidth() == 48);
	}

	@Test
	public void roomManagerWorksOnTheJoinedRoomAndKeepsRoomData() throws Exception {
		String jid = api("MUCCreate", "userId", "u1", "roomName", "周会群").getString("jid");
		api("MUCSetRole", "userId", "u1", "roomJid", jid, "userJid", "u2@127.0.0.1", "role", "member");
		XMPPConnection u2 = client("u2"), u4 = client("u4");
		List<String> invited = new ArrayList<String>();
		// Records "room reason" for each invite u4 receives.
		MultiUserChat.addInvitationListener(u4, (conn, room, inviter, reason, pw, m) -> invited.add(room + " " + reason));
		MultiUserChat in = new MultiUserChat(u2, jid);
		in.join("u2");
		login("u1");
		ImRoomManager rooms = ImManager.Im.mRoom;
		rooms.invite(jid, "u4@127.0.0.1", "一起开会");
		waitFor(() -> invited.contains(jid + " 一起开会"));
		// Collects packets from u1's occupant JID, and is created before anything is sent.
		PacketCollector rejoins = u2.createPacketCollector(new FromContainsFilter(jid + "/u1"));
		List<String> echoed = new ArrayList<String>();
		// Code 8 carries the Chatlog row; nr holds its text.
		ImManager.Im.regeditAction((code, o) -> code == 8 && echoed.add(((Chatlog) o).nr));
		assertEquals("1", rooms.sendMessage(jid, "大家好").yhlx); // kept as a room's message
		Message m;
		do m = in.nextMessage(5000); while (m.getBody() == null); // after the room's subject
		assertEquals("大家好", m.getBody());
		assertEquals(m, rejoins.pollResult()); // sent from the room it is in, not after leaving and entering again
		waitFor(() -> echoed.contains("大家好")); // the room's echo to u1 lands in the same chat log row
		assertEquals("1", ImManager.getChatlog().get(0).yhlx);
		// Deleting by room name with kind "1" removes exactly one row.
		assertEquals(1, ImManager.delChatlog(ImUtils.getName(jid), "1"));
		for (Chatlog c : ImManager.getChatlog()) // other rooms' subjects may come in meanwhile; none of this room stays
			assertFalse(c.flag, c.flag.equals(ImUtils.getName(jid)));

		// u4 owns 运营群; adding u1 as a member makes the server invite u1.
		api("MUCSetRole", "userId", "u4", "roomJid", "yy@conference.127.0.0.1", "userJid", "u1@127.0.0.1", "role", "member");
		waitFor(() -> "满减活动".equals(ImManager.getRoomGroups("yy@conference.127.0.0.1").zt)); // the invite's room, with its subject
		waitFor(() -> ImProvider.isUpdataGroup("yy@conference.127.0.0.1", "u4@127.0.0.1")); // its members are stored after it
		// u3 is not a member, so no row was stored for it.
		assertFalse(ImProvider.isUpdataGroup("yy@conference.127.0.0.1", "u3@127.0.0.1"));
	}

	/**
	 * Reads the file again on each call, so it always reflects the server's latest write.
	 */
	private JSONArray rooms() {
		try {
			return new JSONArray(new String(Files.readAllBytes(new File(server.data, "im/rooms.json").toPath()), "UTF-8"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The members of the server's room of that name, "" when there is none. */
	private String members(String name) {
		for (int i = 0; i < rooms().length(); i++) if (rooms().optJSONObject(i).optString("name").equals(name)) return rooms().optJSONObject(i).optString("members");
		return "";
	}

	/** Opens the group info of a room the app has stored, once it shows what MUCInfo said. */
	private static Yhxx info(String room) throws Exception {
		// Loads the stored room by its local name and passes it under the "Users" extra.
		Intent i = new Intent().putExtra("Users", ImProvider.getUser(room));
		Yhxx y = Robolectric.buildActivity(Yhxx.class, i).setup().get();
		waitFor(() -> text(y, R.id.exit).length() > 0);
		return y;
	}

	/** The texts a list shows, an index row's letter or an item's name (the other one is empty). */
	private static List<String> rows(ListView list, int index, int item) {
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			r.add(text(v, index) + text(v, item));
		}
		return r;
	}

	private static String text(Object parent, int id) {
		View v = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	/** A call of the stub server's /service/im/api.jsp: at, then names and values. */
	private JSONObject api(String at, String... kv) throws Exception {
		// Only values are URL-encoded: api("MUCCreate", "userId", "u1") queries
		// "at=MUCCreate&userId=u1".
		String q = "at=" + at;
		for (int i = 0; i < kv.length; i += 2) q += "&" + kv[i] + "=" + URLEncoder.encode(kv[i + 1], "UTF-8");
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + server.address + "/service/im/api.jsp?" + q).openConnection();
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		}
	}

	/** Logs the app in as user (password "p" + its number, as users.json) and waits for its rooms (code 7). */
	private void login(String user) throws Exception {
		// A plain Smack login, closed at once, makes sure the account exists before the app logs
		// in.
		Xmpp.client(user, "p" + user.substring(1)).disconnect(); // its account
		Config.setValue("userid", user);
		Config.setValue("password", "p" + user.substring(1));
		ImManager.set("im.qyid", "1"); // as Login.Imlogin
		// The listener is registered before login so that no early code is missed.
		ImManager.Im.regeditAction((code, o) -> codes.add(code));
		// Port 5222 is the standard XMPP client port.
		ImManager.Im.login(SacApp.getServerAddress(), 5222, user, "p" + user.substring(1));
		waitFor(() -> codes.contains(7));
	}

	private XMPPConnection client(String user) throws Exception {
		XMPPConnection c = Xmpp.client(user, "p" + user.substring(1));
		clients.add(c);
		return c;
	}
}
