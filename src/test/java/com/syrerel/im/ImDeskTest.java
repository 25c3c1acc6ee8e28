/*
 * Robolectric tests drive the app's IM side against a local XMPP server and the stub AppServer:
 * Login, ImManager, Explorer, and ImDesk with its tabs. Plain Smack connections stand in for the
 * other users. Every action code that ImManager reports through regeditAction is appended to
 * codes. waitFor spins the main looper until a condition over those codes or the stored data
 * holds. setUp points both Config and SacApp at the stub server, and tearDown closes ImManager
 * before the helper connections and the server.
 */
package com.syrerel.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.syrerel.im.entry.Groups;
import com.syrerel.im.entry.Users;
import com.syrerel.im.view.ChatView;
import com.syrerel.im.view.LxrView;
import com.syrerel.rice.AdmsApp;
import com.syrerel.rice.Config;
import com.syrerel.rice.Explorer;
import com.syrerel.rice.Login;
import com.syrerel.rice.R;
import com.syrerel.rice.lib.SacApp;
import com.syrerel.szmfh.AppServer;
import com.syrerel.szmfh.Steps;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * IM against prosody on this machine (.ci/servers, accounts of users.json) and the stub app server
 * (/service/im/api.jsp from data/im/): XMPP login, roster and rooms, the IM desk.
 */
@RunWith(RobolectricTestRunner.class)
public class ImDeskTest {
	/**
	 * Room JIDs on the local conference service, matched by the assertions to 客服群, 采购群 and 运营群.
	 */
	private static final String KF = "kf@conference.127.0.0.1", CG = "cg@conference.127.0.0.1", YY = "yy@conference.127.0.0.1";
	private AppServer server;
	/**
	 * Smack connections opened by client(); tearDown disconnects them all.
	 */
	private final List<XMPPConnection> clients = new ArrayList<XMPPConnection>();
	/**
	 * Codes are kept in arrival order; the tests check only whether a code is present or how often
	 * it occurs.
	 */
	private final List<Integer> codes = new ArrayList<Integer>();

	@Before
	public void setUp() throws Exception {
		server = new AppServer();
		host(server.address);
		// INST is static, so without this reset the provider left by an earlier test would carry
		// over.
		ImProvider.INST = null; // the database of this test's app
	}

	@After
	public void tearDown() {
		ImManager.Im.close();
		for (XMPPConnection c : clients) c.disconnect();
		server.close();
	}

	@Test
	public void loginConnectsWithPresenceOrReportsFailureAfterItsRetries() throws Exception {
		// u2 connects first so that it can send the room invite once u1 is online.
		XMPPConnection u2 = client("u2");
		long t0 = SystemClock.uptimeMillis();
		Login login = imLogin("u1", "p2"); // not u1's password: refused three times, 20 s apart
		// Code 1 is the failed connection; its toast is checked right after.
		waitFor(() -> codes.contains(1));
		assertEquals("连接失败", ShadowToast.getTextOfLatestToast());
		// The looper clock must have moved at least two RECONNECT_TIME intervals, because three
		// attempts have two waits between them. waitFor advances that clock by 1 s per pass.
		assertTrue("" + (SystemClock.uptimeMillis() - t0), SystemClock.uptimeMillis() - t0 >= 2 * ImManager.RECONNECT_TIME);
		assertFalse(ImManager.Im.isConnectioned());

		Config.setValue("password", "p1");
		// Retries on the same Login activity after Config holds the right password; code 2 is the
		// successful connection.
		login.Imlogin();
		waitFor(() -> codes.contains(2));
		assertEquals("连接成功", ShadowToast.getTextOfLatestToast());
		// The stored full JID carries the resource the app logs in with.
		assertEquals("u1@127.0.0.1/mia.com", ImManager.mUserJid);
		waitFor(() -> codes.contains(7)); // the rooms the server lists, stored before the invite adds one
		// a room invite (headline) to the bare jid reaches an available user: the room is fetched (MUCInfo) and joined
		Message invite = new Message("u1@127.0.0.1", Message.Type.headline);
		invite.setSubject("invite");
		invite.setBody(YY);
		u2.sendPacket(invite);
		// Kind "2" with flag "1" lists joined rooms, so the invited room appears once it is
		// fetched and joined.
		waitFor(() -> names(ImManager.getGroups("2", "1")).contains("运营群"));
		assertEquals("运营与活动", ImManager.getRoomGroups(YY).ms);
		// Members come back as "userid role" pairs in stored order.
		assertEquals("u2 member,u4 owner", members(YY));
	}

	@Test
	public void rosterAndRoomsAreStoredAndTheRoomsJoined() throws Exception {
		XMPPConnection u2 = client("u2"), u3 = client("u3");
		MultiUserChat kf = new MultiUserChat(u2, KF);
		kf.join("u2"); // a new room, locked until its owner configures it
		kf.sendConfigurationForm(new Form(Form.TYPE_SUBMIT)); // an instant room, open to others
		new MultiUserChat(u3, CG).join("u3"); // left locked: nobody else can enter
		imLogin("u1", "p1");
		// Occupant count 2 in the open room means the app joined it, next to u2.
		waitFor(() -> codes.contains(7) && kf.getOccupantsCount() == 2);

		// Kind "1" lists the roster groups; sl counts their contacts, 2 for 同事.
		Vector<Groups> groups = ImManager.getGroups("1", "1");
		assertEquals(List.of("同事", "朋友"), names(groups));
		assertEquals(2, groups.get(0).sl);
		Vector<Users> mates = ImManager.getGroupsUsers("同事");
		assertEquals("李四 u2@127.0.0.1 在忙, 晚点回", mates.get(0).name + " " + mates.get(0).jid + " " + mates.get(0).sign);
		assertEquals("王五", mates.get(1).name);
		assertEquals(List.of("客服群"), names(ImManager.getGroups("2", "1")));
		assertEquals(List.of("采购群"), names(ImManager.getGroups("2", "0"))); // not joined
		assertEquals("售后与客服", ImManager.getRoomGroups(KF).ms);
		List<String> in = new ArrayList<String>();
		kf.getOccupants().forEachRemaining(in::add);
		// Occupant JIDs are room/nick, and the app joins with its user id as nick.
		assertTrue(in.toString(), in.contains(KF + "/u1"));
	}

	@Test
	public void deskShowsRecentChatsContactsAndRoomsAndOpensTheChat() throws Exception {
		// Port 1 on localhost refuses connections, so Steps.load cannot reach the server while it
		// runs.
		host("127.0.0.1:1");
		Steps.load(); // the pages, unpacked offline: Explorer opens its home page
		host(server.address);
		XMPPConnection u2 = client("u2"), u3 = client("u3");
		imLogin("u1", "p1");
		waitFor(() -> codes.contains(7));
		ActivityController<LxrView> closed = Robolectric.buildActivity(LxrView.class).setup();
		closed.destroy(); // a closed chat list takes no more messages
		u2.getChatManager().createChat("u1@127.0.0.1", null).sendMessage("你好");
		u2.getChatManager().createChat("u1@127.0.0.1", null).sendMessage("在吗");
		// Each message that arrives with no chat open reports code 4, so two messages from u2
		// count 2.
		waitFor(() -> unread() == 2);
		u3.getChatManager().createChat("u1@127.0.0.1", null).sendMessage("收到");
		waitFor(() -> unread() == 3);
		// The destroyed chat list's adapter stayed empty through all three messages.
		assertEquals(0, ((ListView) closed.get().findViewById(R.id.imlxrlist)).getAdapter().getCount());

		// The app is marked logged in before Explorer is built.
		AdmsApp.logined = true;
		Explorer exp = Robolectric.buildActivity(Explorer.class).setup().get();
		// The bottom bar entry tagged "2" starts ImDesk; idling runs the posted click work.
		exp.findViewById(R.id.bottom_linearLayout_layout).findViewWithTag("2").performClick();
		ShadowLooper.idleMainLooper();
		Intent open = shadowOf(exp).getNextStartedActivity();
		assertEquals(ImDesk.class.getName(), open.getComponent().getClassName());
		ImDesk desk = Robolectric.buildActivity(ImDesk.class, open).setup().get();
		DisplayMetrics dm = desk.getResources().getDisplayMetrics();
		// The test display must match ImDesk's phone size constants, or layout-dependent
		// assertions would differ.
		assertEquals(dm.widthPixels + "x" + dm.heightPixels, ImDesk.PHONE_WIDTH + "x" + ImDesk.PHONE_HEIGHT);
		assertEquals("会话", text(desk, R.id.toptitle));

		Activity lxr = tab(desk, "会话");
		ListView chats = lxr.findViewById(R.id.imlxrlist);
		// One row per sender, with unread counts added up: 李四 has 2 and 王五 has 1.
		assertEquals(2, chats.getCount());
		View row = chats.getAdapter().getView(0, null, chats);
		assertEquals("李四", text(row, R.id.sessionname));
		// The message text follows a bracketed prefix, so only the end is compared.
		assertTrue(text(row, R.id.sessionmessage), text(row, R.id.sessionmessage).endsWith("] 在吗"));
		assertEquals("2", text(row, R.id.sessioncount));
		row = chats.getAdapter().getView(1, null, chats);
		assertEquals("王五 1", text(row, R.id.sessionname) + " " + text(row, R.id.sessioncount));
		assertEquals(1, search(lxr, "王").getCount());
		assertEquals(0, search(lxr, "赵").getCount()); // no chat with him
		// An empty search shows the chat list again.
		search(lxr, "");
		assertEquals(View.VISIBLE, chats.getVisibility());
		chats.performItemClick(null, 0, 0);
		assertEquals("u2@127.0.0.1", chatWith(lxr).jid);

		Activity hy = tab(desk, "联系人");
		assertEquals("联系人", text(desk, R.id.toptitle));
		ExpandableListView tree = hy.findViewById(R.id.rostergroup);
		assertEquals(2, tree.getExpandableListAdapter().getGroupCount());
		View group = tree.getExpandableListAdapter().getGroupView(0, false, null, tree);
		assertEquals("同事 2", text(group, R.id.groupname) + " " + text(group, R.id.groupcount));
		tree.expandGroup(0);
		// Flat positions in the expanded tree: 0 is the 同事 header, 1 its first contact, 2 its
		// second.
		tree.performItemClick(null, 2, 0); // the second contact of 同事
		Users mate = chatWith(hy);
		assertEquals("王五 u3", mate.name + " " + mate.userid);
		// Contact search finds 赵六, who has no chat and so was missing from the chat search.
		assertEquals("赵六", ((Users) search(hy, "赵").getAdapter().getItem(0)).name);

		Activity qz = tab(desk, "群组");
		ListView rooms = qz.findViewById(R.id.imgrouplist);
		// Two rooms: the joined 客服群, then the unjoined 采购群 at row 1.
		assertEquals(2, rooms.getCount());
		assertEquals("采购群", text(rooms.getAdapter().getView(1, null, rooms), R.id.groupdesc));
		rooms.performItemClick(null, 1, 0);
		Users room = chatWith(qz);
		// yhlx "1" marks a room rather than a person in the opened chat.
		assertEquals("采购群 " + CG + " 1", room.name + " " + room.jid + " " + room.yhlx);
		assertEquals(1, search(qz, "客服").getCount());
	}

	/**
	 * The app reads the host from both places, so both must change together.
	 */
	private static void host(String address) {
		Config.setValue("client", address);
		SacApp.setHost(address);
	}

	/** Messages that came while no chat was open (code 4). */
	private long unread() {
		return codes.stream().filter(c -> c == 4).count();
	}

	/**
	 * Config holds the credentials the Login activity uses, so they are set before the activity is
	 * built.
	 */
	private Login imLogin(String user, String password) throws Exception {
		Config.setValue("userid", user);
		Config.setValue("password", password);
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.Imlogin();
		ImManager.Im.regeditAction((code, o) -> codes.add(code));
		return login;
	}

	/**
	 * Passwords follow the user number: u2 logs in with p2.
	 */
	private XMPPConnection client(String user) throws Exception {
		XMPPConnection c = Xmpp.client(user, "p" + user.substring(1));
		clients.add(c);
		return c;
	}

	/** Types into the view's search box; the list of what it found. */
	private static ListView search(Activity view, String text) {
		((EditText) view.findViewById(R.id.txt_input)).setText(text);
		// Idling runs whatever the text change posted to the main looper before the result list is
		// read.
		ShadowLooper.idleMainLooper();
		return view.findViewById(R.id.searchlist);
	}

	/** Shows the desk's tab and starts its view (Robolectric's TabHost keeps the intent of a tab). */
	@SuppressWarnings("unchecked")
	private static Activity tab(ImDesk desk, String name) throws Exception {
		TabHost tabs = desk.findViewById(R.id.tabhost);
		tabs.setCurrentTabByTag(name);
		Intent i = shadowOf(shadowOf(tabs).getSpecByTag(name)).getContentAsIntent();
		// The tab's intent names an Activity class, so the unchecked cast holds.
		return Robolectric.buildActivity((Class<Activity>) Class.forName(i.getComponent().getClassName()), i).setup().get();
	}

	private static Users chatWith(Activity view) {
		// Checks that the next started activity is ChatView; its "flag" extra carries the Users
		// being chatted with.
		Intent i = shadowOf(view).getNextStartedActivity();
		assertEquals(ChatView.class.getName(), i.getComponent().getClassName());
		return (Users) i.getSerializableExtra("flag");
	}

	private static String members(String room) {
		List<String> m = new ArrayList<String>();
		// One "userid role" entry per stored member, joined with commas.
		for (com.syrerel.im.entry.GroupNumber n : ImProvider.getGroupNumber(room)) m.add(n.userid + " " + n.role);
		return String.join(",", m);
	}

	private static List<String> names(Vector<Groups> gs) {
		List<String> n = new ArrayList<String>();
		for (Groups g : gs) n.add(g.zmc);
		return n;
	}

	private static String text(Object parent, int id) {
		// Accepts either an Activity or a View as the parent to search.
		View v = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	/** Idles the main looper, its clock a second further each time (the app retries 20 s later), up to 30 s. */
	private static void waitFor(BooleanSupplier done) throws Exception {
		long t0 = System.currentTimeMillis();
		while (!done.getAsBoolean()) {
			// Each pass moves the looper clock 1 s. The 30 s limit is wall-clock time, and the 20
			// ms sleep lets network threads deliver.
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			assertTrue("timed out", System.currentTimeMillis() - t0 < 30000);
			Thread.sleep(20);
		}
	}
}
