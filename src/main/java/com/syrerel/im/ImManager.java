/*
 * Manages one XMPP session for the app's chat features: it connects and logs in on a single-thread
 * executor, retries up to three times, and tears the session down through close() before each
 * attempt. After login, roster, chat and packet listeners feed incoming data into local storage
 * through ImProvider. Work then hops to the thread that built this object via two Handlers:
 * handler chains the roster download into room setup, and mHandler dispatches message codes to
 * registered ImAction listeners. Server-side roster and group data come from HTTP-style calls
 * whose JSON replies replace the locally stored users and groups.
 */
package com.syrerel.im;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.syrerel.im.entry.Chatlog;
import com.syrerel.im.entry.Groups;
import com.syrerel.im.entry.Users;
import com.syrerel.im.plugins.ImUrlApi;
import com.syrerel.im.plugins.Imback;
import com.syrerel.rice.AdmsApp;
import com.syrerel.rice.Explorer;
import com.syrerel.rice.IncUtil;
import com.syrerel.rice.Load;
import com.syrerel.rice.comm.AdmsLog;
import com.syrerel.rice.iq.Entry;
import com.syrerel.rice.lib.SacApp;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smackx.OfflineMessageManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImManager implements ConnectionListener {
	
	/**
	 * Delay passed to SacApp.appHandler.callMethod before both retry() after a failed attempt and
	 * reconnect() after a connection error.
	 */
	public static final int RECONNECT_TIME = 20000;
	
	/**
	 * Shared instance, set only by instance(Context); nothing here guards against it being
	 * replaced or read while still null.
	 */
	public static ImManager Im = null;
	public static String USERID = "userId";
	
	public static boolean isDebug = true;
	/**
	 * Static copies of configuration values, refreshed by reloadConfig() whenever set() stores a
	 * key, so every instance sees the same values.
	 */
	public static String mUserid = "";
	public static String mUserName = "";
	/**
	 * Starts as "1", but the first set() call overwrites it with the stored "im.qyid" value, or ""
	 * when that key is missing.
	 */
	public static String mQyid = "1";
	public static String mUserJid = "";
	
	private ExecutorService mExecutor = null;
	
	private ChatManager mChatManager = null;
	private Roster mRoster = null;
	private String host = "";
	private String userid = "";
	private String password = "";
	private String resource = "mia.com";
	private int port = 5222;
	/**
	 * Attempt counter for the current login: testLogin() resets it to 0, and each testConn() that
	 * starts a ConnectTask adds one, up to maxTimes.
	 */
	private int times = 0;
	private final int maxTimes = 3;
		
	public XMPPConnection mConn = null;
	public ImRoomManager mRoom = null;
	
	/**
	 * Listeners that get every mHandler message not handled locally; a Vector allows the same
	 * action to appear more than once.
	 */
	private Vector<ImAction> mActionCtrl = new Vector<ImAction>();
	/**
	 * The single chat-screen listener; its callBack return value decides whether an incoming chat
	 * message counts as read.
	 */
	protected ImAction mChatViewAction = null;
	
	/** 同步离线消息状态 */
	private boolean isSyncDoing = false;
	/** context 上下文对象 */
	private Context context = null;
	
	/**
	 * ImConfig is created before anything reads from it, and ImProvider gets its context here, so
	 * later static calls depend on this constructor having run.
	 */
	public ImManager(Context c) {
		new ImConfig(c);
		context = c;
		mUserid = ImConfig.getString("im.userid","");
		ImProvider.ctx = c;
		mRoom = new ImRoomManager(this);
	}

	public static void instance(Context c) {
		Im = new ImManager(c);
	}
	
	//添加监听
	public void regeditAction(ImAction action) {
		// Duplicates are not checked, so an action registered twice gets each callback twice.
		mActionCtrl.add(action);
	}

	//移除监听
	public void removeAction(ImAction key) {
		// Vector.remove drops only the first equal entry, so an action registered twice needs two
		// removals.
		if(mActionCtrl.contains(key)) {
			mActionCtrl.remove(key);
		}
	}
	
	//添加聊天监听
	public void regeditChatAction(ImAction a) {
		// Replaces any earlier chat listener; only one is kept at a time.
		mChatViewAction = a;
	}
	
	//移除聊天监听
	public void removeChatAction() {
		mChatViewAction = null;
	}

	//XMPP 异步方法回调
	public synchronized void execCallBack(int code,Object object) {
		// Return values are ignored, so every action is called even if one reports the code as
		// handled. The for-each uses the Vector's fail-fast iterator, so a callback must not add
		// or remove actions during dispatch.
		for(ImAction ac:mActionCtrl) {
			ac.callBack(code, object);
		}
	}
	
	// xmpp登录认证
	public void login(String host, int port, String u, String p) {
		// Without XMPP support nothing is stored or started, and close() also does nothing in that
		// case.
		if(SacApp.hasXmpp == false ){
			AdmsLog.d("本客户端，没有即时通讯功能");
			return;
		}
		this.host = host;
		this.port = port;
		this.userid = u;
		this.password = p;
		//保存配置内容
		set("im.home", host);
		set("im.port", ""+port);
		set("im.userid", u);
		set("im.password", p);
		// Saving through set() also calls reloadConfig(), so mQyid, mUserid and mUserName are
		// refreshed before the first connection attempt.
		testLogin();
	}
	
	//启用登录
	private void testLogin() {
		// No host means no connection is attempted; reconnect() with no earlier login ends here
		// too.
		if(host.equals("")) {
			return;
		}
		//尝试登录
		times = 0;
		// Resetting times here gives each login or reconnect a new budget of three attempts,
		// whereas retry() keeps the count.
		testConn();
	}
	
	/**
	 * shutdown() lets the running task finish, so calling this from inside ConnectTask through
	 * init() does not cut off the rest of that task.
	 */
	private void loginend() {
		if(mExecutor!=null){
			mExecutor.shutdown();
		}
		mExecutor = null;
	}
	
	private void testConn() {
		// Any earlier connection and its listeners are released first, so a retry never leaves two
		// live connections.
		close();
		// Trace: login sets times to 0; failures raise it to 1, 2 and 3 through retry(); the next
		// retry finds times equal to 3 and sends code 1 instead of connecting.
		if(times==maxTimes) {
			send(1,"连接失败");
			loginend();	
		}else {
			times++;
			
			// The executor is created lazily and reused across retries until loginend() clears it.
			if(mExecutor == null) {
				mExecutor = Executors.newSingleThreadExecutor();
			}
			
			mExecutor.execute(new ConnectTask());
		}
	}
	
	/**
	 * Runs on the executor thread just after a successful login, so UI-bound work is sent to
	 * handler rather than done here.
	 */
	private void init() {
		loginend();
		
		mUserJid = mConn.getUser();
		
		mRoster = mConn.getRoster();
		mRoster.addRosterListener(mRosterlistener);
		// Manual mode leaves subscription requests from other users to the app instead of
		// accepting or rejecting them automatically.
		mRoster.setSubscriptionMode(Roster.SubscriptionMode.manual);
		mChatManager = mConn.getChatManager();
		mChatManager.addChatListener(mChatManagerListener);
		Vector<Groups> v = ImProvider.getGroupsList(mQyid,mUserid,"1","1");
        // The server roster is reloaded only when no local groups of type "1" are stored yet.
        if(v.size() == 0){
			mRoster.reload();
        }
		
		// Code 1 starts the chain Getroster, then cbRoster, then code 2 to mRoom.init().
		handler.sendEmptyMessage(1);
	}
	//私聊获取讨论组
	public Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Getroster();
				break;
			case 2:
				mRoom.init();
				break;
			case 7:
				mRoom.jojin();
				break;
			}
		}
	};
	/**
	 * Sends the current user id to the roster endpoint; only a successful reply continues into
	 * cbRoster, and errors are just logged.
	 */
	public void Getroster() {
		try {
			JSONObject parent = new JSONObject();
			parent.put(ImUrltion.USERID, AdmsApp.mApp.getUserId_2());
			ImUrltion.downRoster(ImUrltion.ROSTER, parent,new Imback() {
				
				@Override
				public void mError(JSONObject js) {
					AdmsLog.e(js==null?"":js.toString());
				}
				
				@Override
				public void mBack(JSONObject js) {
					cbRoster(js);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Replaces the stored contact data with the server's. A reply whose code is not "1" changes
	 * nothing; a JSONException stops processing at that point, and any deletes or inserts already
	 * done stay done.
	 */
	public void cbRoster(JSONObject js){
		String code;
		try {
			code = js.getString("code");
		
		Vector<Groups> mTmpRooms = new Vector<Groups>();
		Vector<Groups> mGs = new Vector<Groups>();
		Vector<Users> mUs = new Vector<Users>();
		Vector<Users> Gus = new Vector<Users>();
			
		if(code.equals("1")) {
			JSONArray data = new JSONArray(js.getString("dataset"));
			// All users are cleared before the loop, so rows for contacts missing from the new
			// dataset do not survive.
			ImProvider.delAll("USERS");
			for(int i = 0; i<data.length(); i++) {
				JSONObject s = new JSONObject(data.getString(i));
				JSONArray k = s.getJSONArray("items");
				String name = s.getString("name");
				int sl = k.length();
				Groups gs = new Groups();
				gs.qyid=ImManager.mQyid;
				// The group's count is its number of items; for example, a group with three items
				// stores sl = 3.
				gs.sl=sl;
				gs.zmc=name;
				gs.zlb="1";
				gs.qzzt="1";
				gs.ssyh = ImConfig.getString("im.userid","");
				mGs.add(gs);
				for(int j = 0; j<k.length(); j++) {
					JSONObject items = new JSONObject(k.getString(j));
					String userid = items.getString("userid");
					String mz = items.getString("name");
					String jid = items.getString("jid");
					String sign = items.getString("sign");
						
					Users u = new Users();
					u.qyid=ImManager.mQyid;
					u.ssyh = ImConfig.getString("im.userid","");
					u.userid=userid;
					u.sign=sign;
					u.jid=jid;
					u.name=mz;
					u.yhlx="0";
					u.yhlb="1";
					u.groupname=name;
					mUs.add(u);
				}
				
			}
			ImProvider.insertUser(mUs);
			// Only groups of type "1" for this company and user are replaced, which leaves room
			// groups untouched until the muclist step.
			ImProvider.delGroups(mQyid, ImConfig.getString("im.userid",""), "1");
			ImProvider.addGroup(mGs);
			
			// Each room is stored twice: as a type "2" group and as a Users row with yhlx "1", so
			// rooms can be listed with contacts.
			JSONArray muc = new JSONArray(js.getString("muclist"));
			for(int i = 0; i<muc.length() ; i++) {
				JSONObject item = muc.getJSONObject(i);
				String jid = item.getString("jid");
				String name = item.getString("name");
				String ms = item.getString("sign");
				Groups g = new Groups();
				g.qyid = mQyid;
				g.ssyh = ImConfig.getString("im.userid","");
				g.zmc = name;
				g.qzjid = jid;
				g.sl = 0;
				g.ms = ms;
				g.zt = "";
				g.zlb = "2";
				g.qzzt = "0";
				mTmpRooms.add(g);
					
					
				Users u = new Users();
				u.qyid=ImManager.mQyid;
				u.ssyh = ImConfig.getString("im.userid","");
				u.userid= ImUtils.get(jid, "name");
				u.sign=ms;
				// The stored jid has its resource part removed by getJidname.
				u.jid=getJidname(jid);
				 AdmsLog.i("---------------------jid:::"+jid);
				u.name=name;
				u.yhlx="1";
				u.yhlb="1";
				Gus.add(u);
			}
			ImProvider.insertUser(Gus);	
			ImProvider.delGroups(mQyid, ImConfig.getString("im.userid",""), "2");
			ImProvider.addGroup(mTmpRooms);
			// Code 2 makes handler call mRoom.init() once the new room list is stored.
			handler.sendEmptyMessage(2);
		}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/*更新群组信息*/
	public void GetMUCInfo() {
		try {
			JSONObject js = new JSONObject();
			js.put(USERID, AdmsApp.mApp.getUserId_2());
			ImUrlApi.ContentUrl("MUCInfo", js, new Imback() {
				
				@Override
				public void mError(JSONObject js) {
					
				}
				
				@Override
				public void mBack(JSONObject js) {
					cbMucinfo(js);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Like the muclist step of cbRoster, but descriptions are stored as "" and no Users rows are
	 * created.
	 */
	public void cbMucinfo(JSONObject js) {
		try {
			Vector<Groups> mTmpRooms = new Vector<Groups>();
			String code = js.getString("code");
			if(code.equals("1") ) {
				JSONArray j = new JSONArray(js.getString("dataset"));
				for(int i = 0;i<j.length();i++) {
					JSONObject item =  j.getJSONObject(i);
					String jid = item.getString("jid");
					String name = item.getString("name");
					Groups g = new Groups();
					g.qyid = mQyid;
					g.ssyh = ImConfig.getString("im.userid","");
					g.zmc = name;
					g.qzjid = jid;
					g.sl = 0;
					g.ms = "";
					g.zt = "";
					g.zlb = "2";
					g.qzzt = "0";
					mTmpRooms.add(g);
				}
				ImProvider.delGroups(mQyid, ImConfig.getString("im.userid",""), "2");
				ImProvider.addGroup(mTmpRooms);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static String get(String key) {
		return ImConfig.getString(key, "");
	}
	
	//接收群组信息
	public static Groups getRoomGroups(String roomjid) {
		// The lookup uses the static mQyid and mUserid, so it reflects the configuration as of the
		// last set() call.
		return ImProvider.getGroups(mQyid, mUserid, roomjid);
	}
	private	ImAction defaultAction = new ImAction() {
		
		@Override
		public boolean callBack(int code, Object object) {
			AdmsLog.d("defaultAction.callBack");
			return false;
		}
	} ;
	
	//主线程消息分发
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message m) {
			switch(m.what) {
				case 3:
					parseMessage((Chatlog)m.obj);
					break;
					
				case 11:
					notifiction((Entry)m.obj);
					break;
					
					default:
						execCallBack(m.what,m.obj);
			}
		};
	};
	
	//重连
	public void reconnect() {
		// Starts a new three-attempt budget, unlike retry().
		testLogin();
	}
	// 登录失败后再试, 计入次数
	public void retry() {
		// Called through SacApp.appHandler.callMethod by name after a failed ConnectTask, so
		// renaming this method would need the string changed too.
		testConn();
	}
	//断开连接
	public void close() {
		
		// Listeners are removed before the disconnect so no callbacks reach this object for the
		// old connection; the fields are nulled even if the connection had already dropped.
		if(SacApp.hasXmpp == true ){
			ImRoomManager.exitGroup();
			if(mRoster!=null){
				mRoster.removeRosterListener(mRosterlistener);
			}
			if(mChatManager!=null){
				mChatManager.removeChatListener(mChatManagerListener);
			}
			if( mConn!=null && mConn.isConnected()){
				mConn.removeConnectionListener(this);
				mConn.disconnect();	
			}
			mRoster = null;
			mChatManager = null;
			mConn = null;
		}
	}
	//推送消息
	public void notifiction(Entry e) {
		// When the app is active, a broadcast carries the message and the notification opens
		// Explorer with flag "1"; otherwise it opens Load with flag "0".
		if(AdmsApp.mApp.isActivity()){
			Intent intent = new Intent();
			intent.setAction("push.new.message.action");
			intent.putExtra("push.new.key", e.getMessage());
			context.sendBroadcast(intent);
			SacApp.mApp.hiddemProcess("有新的消息,请注意查收...", e.getMessage(), e.getMessage(), Explorer.class,"1");
		}else{
			SacApp.mApp.hiddemProcess("有新的消息,请注意查收...", e.getMessage(), e.getMessage(), Load.class,"0");	
		}
		
	}
	
	/**
	 * Posts to mHandler, so the code is processed on the handler's thread whichever thread calls
	 * this.
	 */
	public void send(int code, Object object) {
		Message m = new Message();
		m.what = code;
		m.obj = object;
		mHandler.sendMessage(m);
	}
	
	// 通讯录好友状态改变事件分发
	RosterListener mRosterlistener = new RosterListener() {
		
		@Override
		public void presenceChanged(Presence p) {
			AdmsLog.d("presenceChanged------------->"+ p.toXML());
			
		}
		
		@Override
		public void entriesUpdated(Collection<String> addresses) {
			AdmsLog.d("好友状态更新");		
		}
		
		@Override
		public void entriesDeleted(Collection<String> addresses) {
			AdmsLog.d("好友删除");
		}
		
		@Override
		public void entriesAdded(Collection<String> addresses) {
			AdmsLog.d("新增好友 " + addresses.size());
		}
		
		
	};
	
	//开始聊天监听
	private ChatManagerListener mChatManagerListener = new ChatManagerListener() {
		
		@Override
		public void chatCreated(Chat chat, boolean locally) {
			// Each new chat, local or remote, gets the same message listener, so every chat
			// message passes through mChatListener.
			chat.addMessageListener(mChatListener);		
		}
	};
	
	//接收消息
	private MessageListener mChatListener = new MessageListener() {
		
		@Override
		public void processMessage(Chat chat, org.jivesoftware.smack.packet.Message msg) {
			AdmsLog.d("mChatListener---------->" + msg.toXML());
			// Only messages of type chat are saved; other types are ignored here.
			if(msg.getType().equals(org.jivesoftware.smack.packet.Message.Type.chat)) {
				
				// The chat log is written to storage on the receiving thread before the UI-side
				// handling in parseMessage runs.
				send(3, saveChatlog(msg));
			}
		}
	};
	
	//解析消息
	private void parseMessage(Chatlog m) {
		// Updates the sender's contact row with the latest message and time, then marks it unread
		// unless the open chat screen reports that it consumed the message.
		try {
			Users mR = new Users();
			mR.qyid = mQyid;
			mR.ssyh = ImConfig.getString("im.userid","");
			mR.userid = ImUtils.getName(m.jid);
			mR.jid = m.jid;
			mR.zjfjr = mR.userid;
			mR.zjxx = m.nr;
			mR.zjxxrq = m.time;
			mR.online = "1";
			mR.gxsj = ImUtils.getDate("yyyy-MM-dd HH:mm:ss");
		
			if(mChatViewAction!=null) {
				// A chat view that returns true marks the message as read; false, or no chat view
				// at all, gives unread = 1.
				if( mChatViewAction.callBack(3,m) ){
					mR.unread = 0;
				}else {
					mR.unread = 1;
				}
			}else {
				mR.unread = 1;
			}
			ImProvider.updateUser(mR);
			if(mR.unread==1) {
				// Code 4 reaches the registered actions only for unread messages.
				send(4, m);
			}
			SacApp.MediaPlayer();
			Intent intent = new Intent();
			intent.setAction("push.new.jstx.action");
			context.sendBroadcast(intent);
		}catch(Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Reads from ImConfig without defaults from the fields, so missing keys become "".
	 */
	private static final void reloadConfig() {
		mQyid = ImConfig.getString("im.qyid","");
		mUserid = ImConfig.getString("im.userid","");
		mUserName = ImConfig.getString("im.username","");
	}
	
	/**
	 * Every write reloads all three static values, even when the key is unrelated to them.
	 */
	public static void set(String key,String value) {
		ImConfig.setValue(key, value);
		reloadConfig();
	}
	
	public void sendPacket(Packet packet){
		// Packets sent while disconnected are dropped silently.
		if(mConn!=null && mConn.isConnected()) {
			mConn.sendPacket(packet);
			
		}
	}
	
	public boolean isConnectioned(){
		return mConn != null && mConn.isConnected();
	}
	
	@Override
	public void connectionClosed() {
		AdmsLog.d("连接关闭");
		
	}
	@Override
	public void connectionClosedOnError(Exception arg0) {
		// Only error closes schedule a reconnect; a normal close from disconnect() only logs.
		AdmsLog.e("连接已断开");
		// Cached room chats are cleared because they belong to the lost connection.
		ImRoomManager.mTmpMultiUserChat.clear();
		//非人为的断开连接
		SacApp.appHandler.callMethod(this, "reconnect", ImManager.RECONNECT_TIME);
	}
	@Override
	public void reconnectingIn(int arg0) {
		AdmsLog.d("连接中");
	}
	@Override
	public void reconnectionFailed(Exception arg0) {
		AdmsLog.d("连接失败");
	}
	@Override
	public void reconnectionSuccessful() {
		AdmsLog.d("连接成功");
	}
	//异步线程 connectTask
	
	class ConnectTask implements Runnable {	
		/**
		 * Logs the attempt number and target when the task is created, before it runs.
		 */
		private ConnectTask() {
			AdmsLog.d("ConnectTask.run("	+ times + ") " + host + ":" + port);
		}
		
		@Override
		public void run() {
			try {
				ConnectionConfiguration config = new ConnectionConfiguration(
						host, port);
				// 不使用SASL验证
				AdmsLog.i(":::" + host + ":::" + port);
				// SASL is turned off while the security mode still allows TLS; presence is sent by
				// hand after login rather than automatically.
				config.setSASLAuthenticationEnabled(false);
				config.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
				config.setDebuggerEnabled(isDebug);
				config.setReconnectionAllowed(true);
				config.setSendPresence(false);

				mConn = new XMPPConnection(config);
				mConn.connect();
				// The connection listener is attached only after connect() succeeds, so connect
				// failures reach the catch block rather than connectionClosedOnError.
				mConn.addConnectionListener(ImManager.this);		
				mConn.login(userid, password, resource);
				Presence presence = new Presence(Presence.Type.available);
				mConn.sendPacket(presence);
				// The packet listener is added after login and the first presence, using the broad
				// type filter from getFilter().
				mConn.addPacketListener(packetListener,getFilter());
				//xmpp登录回调
				init();
				send(2, "连接成功");
			} catch (Exception e) {
				AdmsLog.e("Connection failed " + e.getMessage());
				SacApp.appHandler.callMethod(ImManager.this, "retry", RECONNECT_TIME);
			}
		}	
	}
	
	//只接受好友订阅请求
	PacketFilter filter = new PacketFilter() {
		
		@Override
		public boolean accept(Packet packet) {
			AdmsLog.d("PacketFilter---------------->" + packet);
			if(packet instanceof Presence) {
				Presence presence = (Presence)packet;
				if(presence.getType().equals(Presence.Type.subscribe)) {
					return true;
				}
			}
			return false;
		}
	};

	/**
	 * Presences are only logged; a headline message whose subject is "invite" carries the room jid
	 * in its body and starts fetching that room.
	 */
	private PacketListener packetListener = new PacketListener() {
		
		@SuppressWarnings("deprecation")
		@Override
		public void processPacket(Packet packet) {
			if(packet instanceof Presence) {
				Presence p = (Presence)packet;
				AdmsLog.d(p.getFrom() + " "+ p.getPriority() +" "+p.getStatus()+" "+p.getType()+" "+ p.getMode().name());
				
			}
			//接收邀请
			if(packet instanceof org.jivesoftware.smack.packet.Message) {
				org.jivesoftware.smack.packet.Message msg = (org.jivesoftware.smack.packet.Message)packet;
				if(msg.getType().toString().trim().equals("headline") && msg.getSubject().toString().trim().equals("invite") ) {
					String qzjid = msg.getBody();
					AdmsLog.i("qzjid"+qzjid);
					addGroupListener(qzjid);
				}
			
			}
		}
	};
	
	//接收邀请者返回
	public void addGroupListener(String qzjid) {
		// Rooms already stored are skipped, so a repeated invite to the same room makes no
		// request.
		if(!ImProvider.isGroup(qzjid)){
			try {
				JSONObject js = new JSONObject();
				js.put(USERID, ImConfig.getString("im.userid",""));
				js.put("roomJid", qzjid);
				ImUrlApi.ContentUrl("MUCInfo", js, new Imback() {
					
					@Override
					public void mError(JSONObject js) {
						
					}
					
					@Override
					public void mBack(JSONObject js) {
						cbQzxx(js);
					}

				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	//获取群信息
	public void cbQzxx(JSONObject js) {
		try {
			JSONArray mN = new JSONArray();
			String code = js.getString("code");
			if(code.equals("1")) {
				JSONObject j = new JSONObject(js.getString("dataset"));
				String desc = j.getString("desc");
				String qzjid = j.getString("jid");
				String qzname = j.getString("name");
				String subject = j.getString("subject");
				Groups g = new Groups();
				g.qyid = mQyid;
				g.ssyh = ImConfig.getString("im.userid","");
				g.zmc = qzname;
				g.qzjid = qzjid;
				g.sl = 0;
				g.ms = desc;
				g.zt = subject;
				g.zlb = "2";
				g.qzzt = "0";
				ImProvider.addGroupdg(g);
				JSONArray ja = new JSONArray(j.getString("items"));
				for( int i = 0 ;i<ja.length();i++ ) {
					JSONObject item = ja.getJSONObject(i);
					String jid = item.getString("jid");
					String name = item.getString("name");
					String role = item.getString("role");
					String userid = item.getString("userid");
					// Both csgx and role are set to the same role value.
					JSONObject mR = new JSONObject();
					mR.put("qzid", qzjid);
					mR.put("jid", jid);
					mR.put("userid", userid);
					mR.put("csgx", role);
					mR.put("nick", name);
					mR.put("role", role);
					mN.put(mR);
				}
				ImProvider.updateGroupUser(qzjid, mN);
				handler.sendEmptyMessage(7);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * The id is the current time to milliseconds; code 11 makes mHandler show it as a push
	 * notification.
	 */
	public void saveMessage(org.jivesoftware.smack.packet.Message msg) {
		Entry entry = new Entry();
		entry.setId(IncUtil.format("yyyyMMddHHmmssSSS"));
		entry.setDate(IncUtil.format("yyyy-MM-dd HH:mm:ss"));
		entry.setNumber("1");
		entry.setTitle(msg.getBody());
		entry.setMessage(msg.getBody());
		entry.setFlag("0");
		sendMessage(11, entry);
	}
	/**
	 * Static and called on the Smack thread; it stores the log before returning it, so the entry
	 * exists even if later UI handling fails.
	 */
	public static Chatlog saveChatlog(org.jivesoftware.smack.packet.Message m) {
		String from = ImUtils.get(m.getFrom(), "name");
		Chatlog l = new Chatlog();
		l.qyid = mQyid;
		// The owner id comes from AdmsApp, unlike most other records here, which use the stored
		// "im.userid".
		l.ssyh = AdmsApp.mApp.getUserId_2();
		l.yhlx = "0";
		l.flag = from;
		l.jid = getJidname(m.getFrom());
		l.name = l.flag;
		l.time = ImUtils.getDate("yyyy-MM-dd HH:mm:ss");
		l.username = l.flag;
		l.nr = m.getBody();
		ImProvider.addLog(l);
		return l;
	}
	/**
	 * Posts a sent message to the server history endpoint; a success reply is ignored and errors
	 * are only logged.
	 */
	public static void SaveotherHis(String msg,String jid,String userid) {
		try {
			JSONObject parent = new JSONObject();
			parent.put(ImUrltion.USERID, userid);
			parent.put(ImUrltion.TOJID, jid);
			parent.put(ImUrltion.MSG, msg);
			ImUrltion.SaveHisUser(ImUrltion.SAVEMESSAGE, parent, new Imback() {
				
				@Override
				public void mError(JSONObject js) {
					AdmsLog.e(js==null?"":js.toString());
				}
				
				@Override
				public void mBack(JSONObject js) {
			
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	//读取联系人
	public Vector<Users> getLxr(int flag) {
		return ImProvider.getLxr(flag);
	}
	/**
	 * Removes the resource part: "u1@srv/res" becomes "u1@srv". A jid without "/" or with "/" at
	 * index 0 is returned unchanged.
	 */
	public static String getJidname(String jid) {
		int index = jid.indexOf("/");
		if(index > 0) {
			jid = jid.substring(0, index);
		}
		return jid;
	}
	//取出聊天记录
	public static Vector<Chatlog> getChatlog() {
		return ImProvider.getLog(mQyid,ImConfig.getString("im.userid",""));
	}
	/**
	 * Passes any number of xh values through to ImProvider.delLog for the current company and
	 * user.
	 */
	public static int delChatlog(String flag,String ...xh) {
		return ImProvider.delLog(mQyid, mUserid, flag, xh);
	}
	
	/**
	 * Returns true only when connected, the roster exists and createEntry throws no XMPPException;
	 * the entry is created with no groups.
	 */
	public boolean addFriend(String username,String bz,String groupname) {
		if( isConnectioned() && mRoster!=null ) {
			try {
				mRoster.createEntry(username, bz, null);
				return true;
			}catch(XMPPException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	public static Vector<Groups> getGroups(String zlb,String qzzt){
		
		return ImProvider.getGroupsList(mQyid, mUserid,zlb,qzzt);
	}
	
	public static Vector<Users> getGroupsUsers(String groupName){
		return ImProvider.getGroupUsers(groupName);
	}
	
	 /**
     * 设置用户状态
	 * @param which 
     */
	public void setPresence(int which){
        // Nothing is sent while disconnected; values outside 0 to 6 do nothing either.
        if(isConnectioned()){
        	Presence presence;
            switch (which){
                case 0: //在线
                    presence = new Presence(Presence.Type.available);
                    mConn.sendPacket(presence);
                    AdmsLog.d("设置在线");
                    break;
                case 1: //Q我吧
                	presence = new Presence(Presence.Type.available);
                    presence.setMode(Presence.Mode.chat);
                    mConn.sendPacket(presence);
                    AdmsLog.d("设置Q我吧");
                    break;
                case 2: //忙碌
                	presence = new Presence(Presence.Type.available);
                    presence.setMode(Presence.Mode.dnd);
                    mConn.sendPacket(presence);
                    AdmsLog.d("设置忙碌");
                    break;
                case 3: //离开
                	presence = new Presence(Presence.Type.available);
                    presence.setMode(Presence.Mode.away);
                    mConn.sendPacket(presence);
                    AdmsLog.d("设置离开");
                    break;
                case 4: //全部隐身
                	// Sends a separate unavailable presence to each roster contact instead of one
                	// broadcast presence.
                	Roster roster = mConn.getRoster();
                    Collection<RosterEntry> entries = roster.getEntries();
                    for (RosterEntry entry : entries) {
                        presence = new Presence(Presence.Type.unavailable);
                        presence.setPacketID(Packet.ID_NOT_AVAILABLE);
                        presence.setFrom(mConn.getUser());
                        presence.setTo(entry.getUser());
                        mConn.sendPacket(presence);
                        AdmsLog.d("presence----------->" + presence.toXML());
                    }
                    break;
                case 5: //隐身
                	presence = new Presence(Presence.Type.unavailable);
                    presence.setPacketID(Packet.ID_NOT_AVAILABLE);
                    presence.setFrom(mConn.getUser());
                    mConn.sendPacket(presence);
                    AdmsLog.d("设置隐身");
                    break;
                case 6: //离线
                	presence = new Presence(Presence.Type.unavailable);
                    mConn.sendPacket(presence);
                    AdmsLog.d("设置离线");
                    break;
            }
        }
    }
	
	//同步离线消息
	private void offlineMessage(){
		// Runs on its own thread; messages are only logged, then all offline messages are deleted
		// from the server.
		new Thread(){
			
			@Override
			public void run() {
				OfflineMessageManager offlineManager = new OfflineMessageManager(mConn);
				try {
					AdmsLog.d("同步离线消息：");
					Iterator<org.jivesoftware.smack.packet.Message> it = offlineManager.getMessages();
					AdmsLog.d("离线消息数量: " + offlineManager.getMessageCount());
					while (it.hasNext()) {
	
						org.jivesoftware.smack.packet.Message message = it.next();
						AdmsLog.d("离线消息, Received from 【" + message.getFrom() + "】"+" message: "+ message.getBody());
					}
					//清除离线消息
					offlineManager.deleteMessages();
	
				} catch (Exception e) {
					e.printStackTrace();
				}
	
			}
		}.start();
	}
	
	private void sendMessage(int type,Object o) {
		Message m = new Message();
		m.what = type;
		m.obj = o;
		mHandler.sendMessage(m);
	}
	
	/**
	 * Passes roster, IQ, message and presence packets plus the two SASL packet types, so
	 * packetListener sees almost all traffic and does its own type checks.
	 */
	private OrFilter getFilter(){
		PacketFilter rosterFilter = new PacketTypeFilter(RosterPacket.class);
	    PacketFilter iqFilter = new PacketTypeFilter(IQ.class);
		PacketFilter message = new PacketTypeFilter(org.jivesoftware.smack.packet.Message.class);
		PacketFilter presence = new PacketTypeFilter(Presence.class);
		PacketFilter authmechanism = new PacketTypeFilter(SASLMechanism.AuthMechanism.class);
		PacketFilter response = new PacketTypeFilter(SASLMechanism.Response.class);
		OrFilter filter = new OrFilter(rosterFilter,iqFilter);
		filter.addFilter(message);
		filter.addFilter(presence);
		filter.addFilter(authmechanism);
		filter.addFilter(response);
		return filter;
	}
	
}
