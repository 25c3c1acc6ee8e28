/*
 * Keeps a Smack XMPP connection to the push server and turns incoming notification IQs into stored
 * entries and user notifications. startService or retStartService posts LOGIN to mHander, whose
 * Connect hands a ConnectTask to a single-thread executor; the task connects, registers the IQ
 * provider, sends a registration and logs in with the device IMEI, then attaches the packet and
 * connection listeners. A failed attempt posts HEARBEAT_START, so a timer retries login every 30 s
 * while disconnected, and success posts HEARBEAT_STOP. Each accepted SacIQ becomes an Entry posted
 * as NEW_MESSAGE, which mHander saves and shows.
 */
package com.syrerel.rice.iq;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.syrerel.rice.AdmsApp;
import com.syrerel.rice.Config;
import com.syrerel.rice.IncUtil;
import com.syrerel.rice.Load;
import com.syrerel.rice.Provider.PushMessageCtrl;
import com.syrerel.rice.R;
import com.syrerel.rice.comm.AdmsLog;
import com.syrerel.rice.lib.Sac;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Registration;
import org.jivesoftware.smack.provider.ProviderManager;

public final class IQService {

	/**
	 * 类实例
	 */
	public static IQService instance = null;

	/**
	 * Device model string, passed as the XMPP resource when logging in.
	 */
	private static final String resource = Build.MODEL;

	private static final String password = "PASSWORD_PLACEHOLDER";

	/**
	 * What-codes for mHander: LOGIN starts a connection attempt, NEW_MESSAGE carries a parsed
	 * Entry, and HEARBEAT_START and HEARBEAT_STOP control the reconnect timer.
	 */
	private static final int LOGIN = 1;
	
	private static final int NEW_MESSAGE = 2;

	private static final int HEARBEAT_START = 4;

	private static final int HEARBEAT_STOP = 5;

	/**
	 * Standard XMPP client port, paired with the host that ConnectTask extracts from mHost.
	 */
	private static final int mPort = 5222;

	/**
	 * Worker for connect and disconnect tasks; submitTask replaces it whenever it finds it shut
	 * down.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Interval of the reconnect check, in seconds.
	 */
	private final long period = 30;

	private ScheduledExecutorService scheduled = null;

	/**
	 * True while a ConnectTask runs; retStartService checks it so a second login is not queued.
	 * The finally block in ConnectTask clears it whatever the outcome.
	 */
	private boolean isDoing = false;

	/**
	 * Null before the first connect, after a failed attempt and after stopService; isConnection
	 * treats null as disconnected.
	 */
	private XMPPConnection connection = null;

	/**
	 * Holds whatever retStartService stored, possibly a full URL, until ConnectTask replaces it
	 * with only the host part.
	 */
	private String mHost = "";

	private boolean mAccept = true;

	private final Context context;

	/**
	 * Device IMEI, used as both the registration username and the login name.
	 */
	private String userid = "";

	/**
	 * @description 检查服务连接状态线程
	 */
	private void startKeepAliveThread() {
		// A new timer is created only when none is running, so repeated HEARBEAT_START messages do
		// not stack timers. The first check runs after 5 s, then every 30 s (period).
		if (scheduled == null || scheduled.isShutdown()) {
			scheduled = Executors.newSingleThreadScheduledExecutor();
			scheduled.scheduleAtFixedRate(new Runnable() {
				@Override
				public void run() {
					AdmsLog.d("keepAliveThread ...");
					// A login is requested only while disconnected. It goes through the Handler
					// rather than connecting here, so Connect always runs on the Handler's thread.
					if (!isConnection()) {
						sendMessage(LOGIN, "");
					}
				}
			}, 5, period, TimeUnit.SECONDS);
		}
	}

	/**
	 * @description 取消启动服务线程
	 */
	private void stopKeepAliveThread() {
		if (scheduled != null && !scheduled.isShutdown())
			scheduled.shutdownNow();
		// Clearing the field lets the next startKeepAliveThread build a fresh scheduler.
		scheduled = null;
	}

	/**
	 * @description 监听连接状态接口
	 */
	private final ConnectionListener mConnListener = new ConnectionListener() {
		// Every callback only logs. Reconnection after an error is left to Smack, enabled by
		// setReconnectionAllowed(true).
		public void connectionClosed() {
			AdmsLog.d("connectionClosed............");
		}

		public void connectionClosedOnError(Exception e) {
			AdmsLog.d("connectionClosedOnError............");
		}

		public void reconnectingIn(int seconds) {
			AdmsLog.d("reconnectingIn............" + seconds);
		}

		public void reconnectionFailed(Exception e) {
			AdmsLog.d("reconnectionFailed............");
		}

		public void reconnectionSuccessful() {
			AdmsLog.d("reconnectionSuccessful............");
		}
	};

	/**
	 * @description 监听消息接收接口
	 */
	private final PacketListener mPacketListener = new PacketListener() {
		public void processPacket(Packet packet) {
			// The packet filter already limits delivery to SacIQ; this check also requires the
			// notification namespace in the child XML.
			if (packet instanceof SacIQ) {
				SacIQ mIq = (SacIQ) packet;
				if (mIq.getChildElementXML().contains(
						"androidpn:iq:notification")) {
					Entry entry = new Entry();
					// The id is a 17-digit timestamp string built from the millisecond pattern,
					// and the date is a readable timestamp.
					entry.setId(IncUtil.format("yyyyMMddHHmmssSSS"));
					entry.setDate(IncUtil.format("yyyy-MM-dd HH:mm:ss"));
					entry.setNumber(mIq.getNumber());
					entry.setTitle(mIq.getTitle());
					entry.setMessage(mIq.getMessage());
					entry.setFlag("0");
					// processPacket runs on Smack's listener thread, so saving and notifying are
					// handed to the Handler's thread.
					sendMessage(NEW_MESSAGE, entry);
				}
			}
		}
	};

	/**
	 * @description 消息处理Handler
	 */
	private final Handler mHander = new Handler() {
		@Override
		public void handleMessage(Message m) {
			// The Handler was created without a Looper, so it runs on the thread that constructed
			// IQService. Timer ticks, packet arrivals and connect results are therefore all
			// handled one at a time there. Unknown codes are ignored.
			switch (m.what) {
			case LOGIN:
				Connect();
				break;
			case NEW_MESSAGE:
				Entry e = (Entry) m.obj;
				// The entry is saved before the notification is built, so it is stored even if
				// building the notification throws.
				PushMessageCtrl.saveIQ(context, e);
				sendNotification(e);
				break;
			case HEARBEAT_START:
				startKeepAliveThread();
				break;
			case HEARBEAT_STOP:
				stopKeepAliveThread();
				break;
			}
		}
	};

	/**
	 * @param context
	 *            context
	 */
	public IQService(Context context) {
		this.context = context;
		this.userid = AdmsApp.getIMEI(context);
		// The static instance always refers to the most recently constructed service.
		instance = this;
	}

	/**
	 * 发送通知
	 */
	private void sendNotification(Entry e) {
		// While the app reports an active activity, the entry goes out as a JSON broadcast instead
		// of a status-bar notification.
		if(AdmsApp.mApp.isActivity()){
			Intent intent = new Intent(Sac.MESSAGE_ACCEPT);
			intent.putExtra(Sac.PUSH_NEW_KEY, e.toJson());
			context.sendBroadcast(intent);
		} else {
			try {
				int icon = R.drawable.icon;
				// "1" adds sound, "2" vibration, "4" lights and "-1" all defaults; any other value
				// adds none. When the setting is unset, sound is used.
				String pushType = Config.getString("pushstyle", "1");
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.setClass(context, Load.class);
				PendingIntent contentIntent = PendingIntent.getActivity(
						context, 0, intent, 0);
				NotificationManager mManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				Notification notification = new Notification(icon, e.getTitle(), System.currentTimeMillis());
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				// parseInt throws for a missing or non-numeric number; the catch below then skips
				// the notification.
				notification.number = Integer.parseInt(e.getNumber());
				if(pushType.equals("1")){
					notification.defaults |= Notification.DEFAULT_SOUND;
				} else if(pushType.equals("2")){
					notification.defaults |= Notification.DEFAULT_VIBRATE;
				} else if(pushType.equals("4")){
					notification.defaults |= Notification.DEFAULT_LIGHTS;
				} else if(pushType.equals("-1")){
					notification.defaults |= Notification.DEFAULT_ALL;
				}
				notification.setLatestEventInfo(context, e.getTitle(), e.getMessage(), contentIntent);
				// A single id from AdmsApp is reused, so each new notification replaces the
				// previous one rather than stacking.
				mManager.notify(AdmsApp.notification_id, notification);
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * 发送消息到处理Handler
	 * 
	 * @param Code
	 *            消息类型
	 * @param o
	 *            消息内容
	 */
	private void sendMessage(int Code, Object o) {
		// Wraps a code and a payload so that any thread can hand work to mHander.
		Message m = new Message();
		m.what = Code;
		m.obj = o;
		mHander.sendMessage(m);
	}

	/**
	 * 连接应用服务器地址上的推送服务
	 */
	public void startService() {
		retStartService(AdmsApp.getHost());
	}

	public void retStartService(String host) {
		mHost = host;
		// The host is stored even when no login is posted. It is posted only when no attempt is
		// running and the connection is down.
		if (!isDoing && !isConnection())
			sendMessage(LOGIN, "");
	}

	public void stopService() {
		// The timer is stopped first so that it no longer posts LOGIN requests. The disconnect
		// then runs off the caller's thread.
		stopKeepAliveThread();
		submitTask(new Runnable() {
			public void run() {
				if (connection != null)
					connection.disconnect();
				connection = null;
			}
		});
	}

	/**
	 * @description 任务提交，用于接收后台任务
	 */
	private void submitTask(Runnable task) {
		// shutdown() lets the queued task finish but makes the next call build a new executor.
		// Tasks from separate calls can therefore run on different threads at the same time.
		if (executor == null || executor.isShutdown())
			executor = Executors.newSingleThreadExecutor();
		executor.execute(task);
		executor.shutdown();
	}

	/**
	 * @description 与服务器建立连接,接收消息
	 */
	private void Connect() {
		// A blank host means no server is set. This call then does nothing and starts no retry
		// timer.
		if (mHost.trim().equals("")) {
			return;
		}
		submitTask(new ConnectTask());
	}

	/**
	 * @description 连接服务器并注册登录的任务
	 */
	private class ConnectTask implements Runnable {
		public void run() {
			isDoing = true;
			try {
				URL url = new URL(mHost);
				mHost = url.getHost();
			} catch (Exception e) {
			}
			AdmsLog.d("ConnectTask.run()...[" + mHost + ":" + mPort + "]");
			// 处理连接
			try {
				// Loading this class runs its static initialiser, which in Smack hooks automatic
				// reconnection into new connections. A failure is only logged.
				Class.forName("org.jivesoftware.smack.ReconnectionManager");
			} catch (Exception e) {
				e.printStackTrace();
			}

			ConnectionConfiguration connConfig = new ConnectionConfiguration(
					mHost, mPort);
			// TLS is mandatory and is checked against the system BKS certificate store. SASL is
			// off, so login takes Smack's non-SASL path.
			connConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
			connConfig.setSASLAuthenticationEnabled(false);
			connConfig.setCompressionEnabled(false);
			connConfig.setTruststorePath("/system/etc/security/cacerts.bks");
			connConfig.setTruststorePassword("changeit");
			connConfig.setTruststoreType("bks");
			connConfig.setDebuggerEnabled(false);
			connConfig.setReconnectionAllowed(true);
			// The roster is not loaded because only IQ notifications are used.
			connConfig.setRosterLoadedAtLogin(false);
			connection = new XMPPConnection(connConfig);
			try {
				connection.connect();
				// This maps notification elements in the androidpn:iq:notification namespace to
				// SacIQ through SacIQProvider. The SacIQ packet filter below relies on that
				// mapping.
				ProviderManager.getInstance().addIQProvider("notification",
						"androidpn:iq:notification", new SacIQProvider());
				AdmsLog.d("connected successfully");
				// The registration is sent without waiting for a reply, so an account that already
				// exists does not stop the login that follows.
				Registration registration = new Registration();
				registration.setType(IQ.Type.SET);
				java.util.Map<String, String> attrs = new java.util.HashMap<String, String>();
				attrs.put("username", userid);
				attrs.put("password", password);
				registration.setAttributes(attrs);
				connection.sendPacket(registration);
				AdmsLog.d("registration successfully ["+userid+"]");
				if (!connection.isAuthenticated()) {
					connection.login(userid, password, resource);
					AdmsLog.d("login successfully");
				}
				connection.addConnectionListener(mConnListener);
				PacketFilter packetFilter = new PacketTypeFilter(SacIQ.class);
				connection.addPacketListener(mPacketListener, packetFilter);
				// Success cancels any reconnect timer. Failure clears the connection and starts
				// the timer, so the periodic check retries the login.
				sendMessage(HEARBEAT_STOP, "");
			} catch (Exception e) {
				e.printStackTrace();
				connection = null;
				sendMessage(HEARBEAT_START, "");
				AdmsLog.e("connection failed " + e.getMessage());
			} finally {
				isDoing = false;
			}
		}
	}

	private String getLocalTime() {
		SimpleDateFormat sp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sp.format(new Date());
	}

	/**
	 * 判断是否已连接服务器
	 * 
	 * @return boolean
	 */
	private boolean isConnection() {
		// A null connection counts as not connected.
		return connection!=null && connection.isConnected();
	}

	public void changeSet(boolean b) {
	}

}
