package com.syrerel.szmfh;

import static com.syrerel.szmfh.Steps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.syrerel.mqtt.MQTTService;
import com.syrerel.mqtt.MqttUtils;
import com.syrerel.rice.Config;
import com.syrerel.rice.Explorer;
import com.syrerel.rice.Load;
import com.syrerel.rice.Provider.PushMessageCtrl;
import com.syrerel.rice.iq.SacIQ;
import com.syrerel.rice.lib.Sac;
import com.syrerel.rice.lib.SacApp;
import com.syrerel.rice.ssl.pullService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.packet.DiscoverInfo;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Push against the servers on this machine (.ci/servers): mosquitto on 127.0.0.1:8883 over TLS (1883 for
 * mosquitto_pub) and prosody on 127.0.0.1:5222; the app reaches both at its server address, and trusts the
 * certificate .ci/servers made as a device trusts its server's.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private Application app;
	/**
	 * Shadow of the app's notification manager; waitForNote and the tests find posted
	 * notifications in it by id.
	 */
	private ShadowNotificationManager notes;
	/**
	 * Fake device id given to the telephony manager. It names the MQTT topic and the user part of
	 * the app's XMPP address, so both channels use it.
	 */
	private String device;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// The prefix 86 is followed by the clock's millis modulo 10^13. For example, millis
		// 1234567890123 gives 861234567890123. A new id per run gives a new topic and address, so
		// retained messages of earlier runs land on other topics.
		device = "86" + (System.currentTimeMillis() % 10000000000000L);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(device);
		// Robolectric's telephony shadow refuses getDeviceId without READ_PHONE_STATE, so the app
		// could not read the id set above without this grant.
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		host("127.0.0.1");
		// Set before any TLS connection is made, because the JVM builds its default SSL context
		// from this property once and then keeps it. SZMFH_RUN, when set, names the folder holding
		// trust.jks.
		System.setProperty("javax.net.ssl.trustStore", System.getenv().getOrDefault("SZMFH_RUN", "/tmp/szmfh-servers") + "/trust.jks");
	}

	/**
	 * Follows MQTT messages from publish to notification, badge, sound and broadcast. Then it
	 * checks that destroying the service drops the client and removes its scheduled alarm.
	 */
	@Test
	public void mqttMessagesNotifySetTheBadgeAndReachTheFrontExplorer() throws Exception {
		String topic = "/todo/" + device;
		pub("-r", "-t", topic, "-m", "你有一条新待办"); // retained: it arrives once the app has subscribed
		ExplorerMFH exp = Robolectric.buildActivity(ExplorerMFH.class).setup().get();
		inFront(ExplorerMFH.class);
		// startMqttService only asks Android to start the service, and Robolectric records that
		// request without running it. So the test takes the recorded intent and builds the service
		// from it itself.
		MqttUtils.startMqttService(exp);
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		Intent start = shadowOf(app).getNextStartedService();
		ServiceController<MQTTService> service = Robolectric.buildService(MQTTService.class, start).create().startCommand(0, 1);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Exactly one alarm once the service has started; the end of the test checks that
		// destroy() leaves none.
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

		Notification n = waitForNote(SacApp.notification_id, "消息内容"); // plain text: the default title and text
		assertEquals("待办通知", shadowOf(n).getContentTitle().toString());
		// push.badge is what the app stored in Config; a plain text message leaves it at 1.
		assertEquals(1, Config.getInt("push.badge", 0));
		// SacApp keeps its SoundPool in a private field named sp. It is read by reflection so the
		// shadow can tell which raw resource was played.
		SoundPool sp = (SoundPool) field(app, SacApp.class, "sp");
		waitFor(() -> shadowOf(sp).wasResourcePlayed(R.raw.au_office));

		pub("-r", "-n", "-t", topic); // clears the retained one: an empty message, which the app skips
		// A JSON payload sets the title, the text and the badge. The badge then reads 3, not 1 + 3
		// = 4, so a new badge replaces the stored one.
		pub("-t", topic, "-m", "{\"title\":\"新订单\",\"message\":\"订单已发货\",\"badge\":3}");
		n = waitForNote(SacApp.notification_id, "订单已发货");
		assertEquals("新订单", shadowOf(n).getContentTitle().toString());
		assertEquals(3, Config.getInt("push.badge", 0));
		// The notification's PendingIntent opens Explorer with Notifi "1" for this message.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(new ComponentName(app, Explorer.class), open.getComponent());
		assertEquals("1", open.getStringExtra("Notifi"));
		SacApp.mApp.hiddemProcess("新消息", "李四", "在吗", Explorer.class, "lisi"); // 前一条未点: 点开的是这一条的
		// The same id is reused, so this post replaces the earlier notification, and its tap
		// intent must carry lisi, not the earlier "1".
		assertEquals("lisi", shadowOf(notes.getNotification(SacApp.notification_id).contentIntent).getSavedIntent().getStringExtra("Notifi"));
		waitFor(() -> sent("push.new.message.action").size() == 2); // broadcast after the notification
		// Keys come in publish order. The empty message that cleared the retained one sent no
		// broadcast, which is why exactly two are expected.
		List<String> keys = new ArrayList<String>();
		for (Intent i : sent("push.new.message.action")) keys.add(i.getStringExtra("push.new.key"));
		assertEquals(List.of("消息内容", "订单已发货"), keys);

		// MqttUtils is fetched before destroy so its mClient field can still be checked
		// afterwards.
		Object mqtt = field(service.get(), MQTTService.class, "mqttUtils");
		service.destroy();
		assertNull(field(mqtt, MqttUtils.class, "mClient"));
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
	}

	/**
	 * Sends custom IQ packets from a separate XMPP account to the app's pullService, then checks
	 * what is notified, saved and broadcast.
	 */
	@Test
	public void iqNotificationsAreSavedAndNotified() throws Exception {
		Config.setValue("pushstyle", "2");
		// the sender first: Smack 3.2's classes deadlock when two threads initialize them at once
		XMPPConnection sender = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222));
		sender.connect();
		// Registration fails when the account was left by an earlier run; the error is ignored and
		// login goes on with the same password.
		try {
			new AccountManager(sender).createAccount("push-sender", "secret");
		} catch (Exception registeredBefore) {
		}
		sender.login("push-sender", "secret", "test");
		// The service is named by Sac.ACTION_SSL_PULL_SERVICE used as a class name, and its start
		// command is run directly.
		ServiceController<pullService> service = Robolectric.buildService(pullService.class,
				new Intent().setClassName(app, Sac.ACTION_SSL_PULL_SERVICE)).create().startCommand(0, 1);
		// The app's full address: the device id as user, the local server as domain and
		// Build.MODEL as resource; IQs must go to this exact resource.
		String to = device + "@127.0.0.1/" + Build.MODEL;
		// Waits until the app's client is logged in, so the notices below reach it and do not come
		// back as errors from the server.
		waitOnline(sender, to, true);
		sender.sendPacket(notice(to, "物流通知", "包裹已签收", "2"));

		Notification n = waitForNote(19822439, "包裹已签收");
		assertEquals("物流通知", shadowOf(n).getContentTitle().toString());
		// The IQ's number "2" becomes the notification count. Defaults are vibration only, and the
		// tap opens Load.
		assertEquals(2, n.number);
		assertEquals(Notification.DEFAULT_VIBRATE, n.defaults);
		assertEquals(new ComponentName(app, Load.class), shadowOf(n.contentIntent).getSavedIntent().getComponent());

		sender.sendPacket(notice(to, "系统通知", "没有数量的通知", null)); // saved, but not notified: no number
		// Waits on the saved list, not on notifications, because this IQ posts none; the
		// notification still shows the first message's text.
		waitFor(() -> saved().length() == 2);
		assertEquals("包裹已签收", shadowOf(notes.getNotification(19822439)).getContentText().toString());
		Robolectric.buildActivity(ExplorerMFH.class).setup(); // the app in front: the entry is broadcast to it
		inFront(ExplorerMFH.class);
		sender.sendPacket(notice(to, "活动通知", "满100减20", "1"));
		waitFor(() -> !sent(Sac.MESSAGE_ACCEPT).isEmpty());
		// The broadcast extra holds the saved entry as JSON text, with number kept as the string
		// "1".
		JSONObject entry = new JSONObject(sent(Sac.MESSAGE_ACCEPT).get(0).getStringExtra(Sac.PUSH_NEW_KEY));
		assertEquals("满100减20", entry.getString("message"));
		assertEquals("1", entry.getString("number"));
		// All three notices are stored. The first keeps title, message and flag "0" in that key
		// order, and the assertion message prints the whole list on failure.
		assertEquals(3, saved().length());
		assertTrue(saved().toString(), saved().toString().contains("\"title\":\"物流通知\",\"message\":\"包裹已签收\",\"flag\":\"0\""));

		// After destroy, waitOnline waits for the server to answer the probe with an error, which
		// shows the app's client has gone offline.
		service.destroy();
		waitOnline(sender, to, false);
		sender.disconnect();
	}

	/**
	 * Checks that boot starts pullService and that connectivity changes are passed on as
	 * network.conn.change broadcasts carrying network.state.
	 */
	@Test
	public void receiverStartsThePullServiceOnBootAndPassesOnConnectivity() throws Exception {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Broadcasts are delivered on the main looper, so it is idled before the started services
		// are read.
		ShadowLooper.idleMainLooper();
		assertEquals(new ComponentName(app, pullService.class), shadowOf(app).getNextStartedService().getComponent());

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		// The first broadcast saw Robolectric's default mobile network as connected. Removing
		// TYPE_MOBILE makes the next one report no network.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		List<Boolean> states = new ArrayList<Boolean>();
		for (Intent i : sent("network.conn.change")) states.add(i.getBooleanExtra("network.state", false));
		assertEquals(List.of(true, false), states); // mobile connected, then no mobile network
	}

	/**
	 * Writes the address both to the stored client setting and to SacApp's host, so code reading
	 * either one sees the same server.
	 */
	private void host(String address) {
		Config.setValue("client", address);
		SacApp.setHost(address);
	}

	/**
	 * Replaces the running-task list with a single task whose top is the given activity. The app
	 * then sees that activity in front when it asks ActivityManager.
	 */
	private void inFront(Class<?> activity) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, activity);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/**
	 * Every broadcast the app has sent so far, with the given action, oldest first.
	 */
	private List<Intent> sent(String action) {
		List<Intent> out = new ArrayList<Intent>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) if (action.equals(i.getAction())) out.add(i);
		return out;
	}

	/**
	 * Reads the stored push list through PushMessageCtrl and parses it. A JSONException becomes an
	 * AssertionError so lambdas passed to waitFor can call this without a checked exception.
	 */
	private JSONArray saved() {
		try {
			return new JSONArray(new PushMessageCtrl(app).get());
		} catch (org.json.JSONException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Checks the text as well as the id, because ids are reused and an earlier notification may
	 * still sit there. String.valueOf turns a missing text into "null", which never matches.
	 */
	private Notification waitForNote(int id, String text) throws Exception {
		waitFor(() -> notes.getNotification(id) != null
				&& text.equals(String.valueOf(shadowOf(notes.getNotification(id)).getContentText())));
		return notes.getNotification(id);
	}

	/**
	 * number may be null, as the second notice in the IQ test passes.
	 */
	private static SacIQ notice(String to, String title, String message, String number) {
		SacIQ iq = new SacIQ();
		iq.setType(IQ.Type.SET);
		iq.setTo(to);
		iq.setTitle(title);
		iq.setMessage(message);
		iq.setNumber(number);
		return iq;
	}

	/** Until the app's client at `to` answers a disco#info query (online) or the server answers for it. */
	private static void waitOnline(XMPPConnection c, String to, boolean online) throws Exception {
		long t0 = System.currentTimeMillis();
		while (true) {
			DiscoverInfo probe = new DiscoverInfo();
			probe.setTo(to);
			// The collector is made before the probe is sent so a fast reply is not missed; it
			// matches this probe's packet id only.
			PacketCollector replies = c.createPacketCollector(new PacketIDFilter(probe.getPacketID()));
			c.sendPacket(probe);
			// nextResult gives null after 5 s without a reply, and the loop then probes again.
			Packet reply = replies.nextResult(5000);
			// Cancelled every round so collectors do not pile up on the connection.
			replies.cancel();
			// A reply without an error means the client answered, and an error means the server
			// answered for an absent client. online picks which one ends the wait; no reply never
			// does.
			if (reply != null && (reply.getError() == null) == online) return;
			// Fails 20 s after the first probe; with up to 5 s per probe, that leaves room for
			// about four silent rounds.
			assertTrue("still " + (online ? "offline" : "online"), System.currentTimeMillis() - t0 < 20000);
			Thread.sleep(200);
		}
	}

	/**
	 * Publishes at QoS 1 to the local broker and fails the test on a nonzero exit. Callers add the
	 * topic, message and flags such as -r (retain) or -n (empty message); inheritIO shows the
	 * tool's output.
	 */
	private static void pub(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(List.of("mosquitto_pub", "-h", "127.0.0.1", "-p", "1883", "-q", "1"));
		Collections.addAll(cmd, args);
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
	}

	/**
	 * getDeclaredField looks only at c itself, not its superclasses, so c must be the class that
	 * declares the field, such as SacApp.class.
	 */
	private static Object field(Object o, Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

}
