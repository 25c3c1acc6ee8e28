package com.syrerel.im;

import com.syrerel.rice.Config;
import com.syrerel.rice.lib.SacApp;
import com.syrerel.szmfh.Steps;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

/** The XMPP side of the IM tests, on prosody of this machine (.ci/servers): accounts made in band when missing. */
public final class Xmpp {
	/** A plain Smack client as the other user. Make it before the app logs in: Smack 3.2's classes deadlock
	 * when two threads initialize them at once. */
	public static XMPPConnection client(String user, String password) throws Exception {
		XMPPConnection c = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222));
		c.connect();
		try {
			// Any XMPPException from registration is swallowed, so an account that already exists
			// goes straight on to login.
			new AccountManager(c).createAccount(user, password);
		} catch (XMPPException registeredBefore) {
		}
		c.login(user, password, "chat-test");
		return c;
	}

	/** The app's IM login as its Login does it (user in Config, ImManager.login to the server address), until connected. */
	public static void login(String user, String password) throws Exception {
		client(user, password).disconnect();
		Config.setValue("userid", user);
		Config.setValue("password", password);
		SacApp.hasXmpp = true;
		ImManager.set("im.qyid", "1");
		ImManager.set("im.userid", user);
		final boolean[] up = { false };
		ImManager.Im.regeditAction((code, o) -> up[0] |= code == 2);
		ImManager.Im.login(SacApp.getServerAddress(), 5222, user, password);
		Steps.waitFor(() -> up[0]);
	}
}
