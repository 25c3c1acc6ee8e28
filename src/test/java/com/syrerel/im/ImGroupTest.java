package com.syrerel.im;

import static com.syrerel.szmfh.Steps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.syrerel.im.entry.Groups;
import com.syrerel.im.view.Qzsq;
import com.syrerel.rice.Config;
import com.syrerel.rice.R;
import com.syrerel.rice.lib.SacApp;
import com.syrerel.szmfh.AppServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.debugger.ConsoleDebugger;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Groups and profiles against prosody (.ci/servers) and the stub app server: a user of users.json logs in through
 * ImManager.login (its XMPP account registered in-band when missing), another one is a plain Smack client.
 */
@RunWith(RobolectricTestRunner.class)
public class ImGroupTest {
	private AppServer server;
	private final List<XMPPConnection> clients = new ArrayList<XMPPConnection>();
	private final List<Integer> codes = new ArrayList<Integer>();

	@Before
	public void setUp() throws Exception {
		System.setProperty("smack.debuggerClass", ConsoleDebugger.class.getName()); // the app's debugger, not Swing
		server = new AppServer();
		Config.setValue("client", server.address);
		SacApp.setHost(server.address);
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
		Qzsq q = Robolectric.buildActivity(Qzsq.class).setup().get();
		q.findViewById(R.id.czqz).performClick(); // no name: nothing is sent
		((EditText) q.findViewById(R.id.qname)).setText("项目群");
		q.findViewById(R.id.czqz).performClick();
		waitFor(() -> q.isFinishing()); // the room list came again (code 7) with the rooms joined
		assertEquals(4, rooms().length());
		assertEquals("{\"u1\":\"owner\"}", room("项目群").getString("members"));
		Groups g = null;
		for (Groups x : ImManager.getGroups("2", "1")) if (x.zmc.equals("项目群")) g = x;
		MultiUserChat room = new MultiUserChat(u2, g.qzjid);
		room.join("u2"); // open to others
		List<String> in = new ArrayList<String>();
		room.getOccupants().forEachRemaining(in::add);
		assertTrue(in.toString(), in.contains(g.qzjid + "/u1"));
	}

	private JSONArray rooms() throws Exception {
		return new JSONArray(new String(Files.readAllBytes(new File(server.data, "im/rooms.json").toPath()), "UTF-8"));
	}

	/** The server's room of that name, or null. */
	private JSONObject room(String name) throws Exception {
		for (int i = 0; i < rooms().length(); i++) if (rooms().getJSONObject(i).getString("name").equals(name)) return rooms().getJSONObject(i);
		return null;
	}

	/** Logs the app in as user (password "p" + its number, as users.json) and waits for its rooms (code 7). */
	private void login(String user) throws Exception {
		account(user);
		Config.setValue("userid", user);
		Config.setValue("password", "p" + user.substring(1));
		ImManager.Im.regeditAction((code, o) -> codes.add(code));
		ImManager.Im.login(SacApp.getServerAddress(), 5222, user, "p" + user.substring(1));
		waitFor(() -> codes.contains(7));
	}

	private XMPPConnection client(String user) throws Exception {
		account(user);
		XMPPConnection c = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222));
		c.connect();
		c.login(user, "p" + user.substring(1), "imgroup");
		clients.add(c);
		return c;
	}

	/** Registers the XMPP account of a user of users.json in-band, unless it exists. */
	private static void account(String user) throws Exception {
		XMPPConnection c = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222));
		c.connect();
		try {
			new AccountManager(c).createAccount(user, "p" + user.substring(1));
		} catch (Exception registeredBefore) {
		}
		c.disconnect();
	}
}
