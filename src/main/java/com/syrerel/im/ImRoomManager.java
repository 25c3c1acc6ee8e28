/*
 * Keeps this client's XMPP multi-user chat rooms in step with a local group store and a
 * server-side list. Room lists arrive over HTTP (GetMUCInfo to cbMucinfo, or Getroster to
 * cbRoster), are written through ImProvider, and then a Handler message triggers jojin, which
 * joins every stored room. Joined MultiUserChat objects are cached in the static mTmpMultiUserChat
 * table, which joinRoom, invite, leave, sendMessage and exitGroup all share. Incoming room
 * messages go from the listener added in joinRoom to parseMessage, which saves a Chatlog, updates
 * the room's contact row and notifies the manager. The roster path runs cbRoster, then message 2
 * (init), then message 1 (jojin), so the invitation listener is in place before any join.
 */
package com.syrerel.im;

import android.os.Handler;
import android.os.Message;

import com.syrerel.im.entry.Chatlog;
import com.syrerel.im.entry.Groups;
import com.syrerel.im.entry.Users;
import com.syrerel.im.plugins.ImUrlApi;
import com.syrerel.im.plugins.Imback;
import com.syrerel.rice.AdmsApp;
import com.syrerel.rice.comm.AdmsLog;
import com.syrerel.rice.lib.SacApp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketInterceptor;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.InvitationRejectionListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.muc.SubjectUpdatedListener;
import org.jivesoftware.smackx.muc.UserStatusListener;
import org.jivesoftware.smackx.packet.DelayInfo;
import org.jivesoftware.smackx.packet.DiscoverInfo;
import org.jivesoftware.smackx.packet.DiscoverItems;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses one ImManager for its connection, chat view callback and send channel; the room cache is
 * static so exitGroup can run without an instance.
 */
public class ImRoomManager {

	/**
	 * Joined rooms keyed by the room JID. joinRoom stores them under the JID with any resource
	 * removed, so invite, leave and sendMessage only find an entry when given that same bare JID.
	 */
	public static Hashtable<String, MultiUserChat> mTmpMultiUserChat = new Hashtable<String, MultiUserChat>();
	private ImManager manager = null;

	public ImRoomManager(ImManager immanager) {
		manager = immanager;
	}

	/**
	 * Work is posted here instead of being called directly, so it runs on the looper of the thread
	 * that created this object: what 1 joins the stored rooms, 2 runs init, 3 refetches the room
	 * list.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				jojin();
				break;
			case 2:
				init();
				break;
			case 3:
				GetMUCInfo();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Registers an invitation listener on the manager's connection and then posts 1 so the stored
	 * rooms are joined right away. Each invitation posts 1 again, which re-runs jojin over the
	 * stored rooms rather than joining the invited room by name. Each call to init adds one more
	 * listener.
	 */
	public void init() {
		MultiUserChat.addInvitationListener(manager.mConn,
				new InvitationListener() {
					@Override
					public void invitationReceived(Connection conn,
							String room, String inviter, String reason,
							String password, org.jivesoftware.smack.packet.Message message) {
						AdmsLog.d("收到来自[" + inviter + "]的邀请,附带内容：" + reason);
						handler.sendEmptyMessage(1);
					}
				});

		handler.sendEmptyMessage(1);
	}

	/**
	 * Leaves every cached room and empties the cache, but only when ImManager.Im, its connection
	 * and a live link all exist. If the link is down, the cache is kept. An exception from one
	 * leave() stops the loop before clear(), so the remaining entries stay cached.
	 */
	public static void exitGroup() {
		try {
			AdmsLog.d("mTmpMultiUserChat::" + mTmpMultiUserChat.size());
			if (ImManager.Im != null) {
				if (ImManager.Im.mConn != null) {
					if (ImManager.Im.mConn.isConnected()) {
						if (mTmpMultiUserChat.size() > 0) {
							Iterator i = mTmpMultiUserChat.keySet().iterator();
							while (i.hasNext()) {
								String v = i.next().toString();
								MultiUserChat g = mTmpMultiUserChat.get(v);
								g.leave();
							}
							mTmpMultiUserChat.clear();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 获取群组
	public void GetMUCInfo() {
		try {
			JSONObject js = new JSONObject();
			js.put(ImManager.USERID, AdmsApp.mApp.getUserId_2());
			ImUrlApi.ContentUrl("MUCList", js, new Imback() {
				@Override
				public void mBack(JSONObject js) {
					cbMucinfo(js);
				}

				@Override
				public void mError(JSONObject js) {
				}
			});

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 回调获取群组列表
	public void cbMucinfo(JSONObject js) {
		try {
			AdmsLog.d("js::" + js.toString());
			Vector<Groups> mTmpRooms = new Vector<Groups>();
			if (js.getString("code").equals("1")) {
				JSONArray j = new JSONArray(js.getString("dataset"));
				for (int i = 0; i < j.length(); i++) {
					JSONObject item = j.getJSONObject(i);
					String jid = item.getString("jid");
					String name = item.getString("name");
					Groups g = new Groups();
					g.qyid = ImManager.mQyid;
					g.ssyh = ImConfig.getString("im.userid", "");
					g.zmc = name;
					g.qzjid = jid;
					g.sl = 0;
					g.ms = "";
					g.zt = "";
					g.zlb = "2"; // 类别标识
					g.qzzt = "0"; // 群组状态
					mTmpRooms.add(g);
				}
				ImProvider.delGroups(ImManager.mQyid,ImConfig.getString("im.userid", ""), "2");
				ImProvider.addGroup(mTmpRooms);
				handler.sendEmptyMessage(1);
			}
		} catch (JSONException e) {
			AdmsLog.e(e);
			e.printStackTrace();
		}
	}

	// 加入会议室
	public void jojin() {
		Vector<Groups> mTmpRooms = new Vector<Groups>();
		mTmpRooms = ImProvider.getGroupsList(ImManager.mQyid,
				ImConfig.getString("im.userid", ""), "2", "0");
		for (Groups p : mTmpRooms) {
			p.qzzt = joinRoom(p.qzjid) == true ? "1" : "0";
		}
		ImProvider.updateGroups(mTmpRooms);
		manager.send(7, "");
	}

	/**
	 * Finds rooms by service discovery on "conference." plus im.home and reads each room's
	 * RoomInfo for occupants, description and subject. The stored category-"2" groups are
	 * replaced, then each room is joined and its member count refreshed. Any exception abandons
	 * the remaining steps, including the joins.
	 */
	private void syncRoom() {
		try {
			AdmsLog.d("同步群组...");
			String host = ImConfig.getString("im.home", "");
			List<DiscoverItems.Item> rooms = getConferenceServices("conference." + host,
					manager.mConn);

			Vector<Groups> mTmpRooms = new Vector<Groups>();
			for (DiscoverItems.Item room : rooms) {
				String roomJid = room.getEntityID();

				RoomInfo roomInfo = MultiUserChat.getRoomInfo(manager.mConn,
						roomJid);
				Groups g = new Groups();
				g.qyid = ImManager.mQyid;
				g.ssyh = ImManager.mUserid;
				g.zmc = room.getName();
				g.qzjid = roomJid;
				g.sl = roomInfo.getOccupantsCount();
				g.ms = roomInfo.getDescription();
				g.zt = roomInfo.getSubject();
				g.zlb = "2"; // 类别标识
				g.qzzt = "0"; // 群组状态
				mTmpRooms.add(g);
			}

			ImProvider.delGroups(ImManager.mQyid, ImManager.mUserid, "2");
			ImProvider.addGroup(mTmpRooms);

			AdmsLog.d("同步群组用户...");

			// Each room is also stored as a Users row, taking the room JID, name, subject and
			// description, so it can be listed and chatted with like a contact.
			Vector<Users> mV = new Vector<Users>();
			for (Groups mG : mTmpRooms) {

				Users mU = new Users();
				mU.qyid = mG.qyid;
				mU.ssyh = mG.ssyh;
				mU.jid = mG.qzjid;
				mU.userid = ImUtils.getName(mG.qzjid);
				mU.name = mG.zmc;
				mU.sign = mG.zt;
				mU.bz = mG.ms;
				mU.yhlb = "1";
				mU.yhlx = "1";
				mV.add(mU);
			}

			ImProvider.insertUser(mV);

			AdmsLog.d("加入群组...");
			for (Groups p : mTmpRooms) {
				AdmsLog.v("" + p.zmc);
				p.qzzt = joinRoom(p.qzjid) == true ? "1" : "0";
				p.sl = refreshNumber(p.qzjid);
			}
			ImProvider.updateGroups(mTmpRooms);
			AdmsLog.d("完成初始化...");
			manager.send(7, "");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 解析消息
	private void parseMessage(org.jivesoftware.smack.packet.Message m) {
		Chatlog l = saveMultiChatlog(m);
		Users mR = new Users();
		mR.qyid = ImManager.mQyid;
		mR.ssyh = ImConfig.getString("im.userid", "");
		mR.userid = ImUtils.getName(m.getFrom());
		mR.jid = m.getFrom();
		mR.zjfjr = ImUtils.getRes(m.getFrom());
		mR.zjxx = m.getBody();

		mR.zjxxrq = ImUtils.getDate("MM-dd");
		mR.zjxxsj = ImUtils.getDate("HH:mm:ss");
		mR.online = "1";
		mR.gxsj = ImUtils.getDate("yyyy-MM-dd HH:mm:ss");

		if (manager.mChatViewAction == null) {
			mR.unread = 1;
		} else {
			mR.unread = (manager.mChatViewAction.callBack(
					8, l) == true) ? 0 : 1;
		}

		ImProvider.updateUser(mR);
		if (mR.unread == 1) {
			manager.send(8, l);
		}

		if (!l.username.equals(ImConfig.getString("im.userid", ""))) {
			SacApp.MediaPlayer();
		}
	}

	// 群组消息保存
	public static Chatlog saveMultiChatlog(org.jivesoftware.smack.packet.Message m) {
		String from = getGourpName(m.getFrom());
		Chatlog l = new Chatlog();
		l.qyid = ImManager.mQyid;
		l.ssyh = AdmsApp.mApp.getUserId_2();
		l.yhlx = "1";
		l.flag = ImUtils.get(m.getFrom(), "name");
		l.jid = getJidname(m.getFrom()); // 群组jid
		l.username = from;
		l.time = ImUtils.getDate("yyyy-MM-dd HH:mm:ss");
		l.name = from; // 群组中的名称
		l.nr = m.getBody();

		ImProvider.addLog(l);
		return l;
	}

	// 保存群组历史
	public static void SaveGroupHis(String msg, String jid, String userid) {

		try {
			JSONObject parent = new JSONObject();
			parent.put(ImUrltion.USERID, userid);
			parent.put(ImUrltion.ROOMJID, jid);
			parent.put(ImUrltion.MSG, msg);
			ImUrltion.SaveHisGroup(ImUrltion.MUCSAVEMESSAGE, parent,
					new Imback() {
						@Override
						public void mBack(JSONObject js) {
						}

						@Override
						public void mError(JSONObject js) {
							AdmsLog.e(js == null ? "" : js.toString());
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// 取聊天记录联系人JID
	public static String getJidname(String jid) {
		String name = jid;
		final int i = name.indexOf("/");
		if (i > 0) {
			return name.substring(0, i);
		} else {
			return name;
		}
	}

	/**
	 * Returns the text after the first "/", or the whole input when the slash is missing or at
	 * index 0. "room@conf/alice" gives "alice".
	 */
	public static String getGourpName(String from) {

		String name = from;
		final int i = name.indexOf("/");
		if (i > 0) {
			return name.substring(i + 1, name.length());
		} else {
			return name;
		}

	}

	/**
	 * True when the message carries a urn:xmpp:delay extension, which marks a delivered history
	 * copy rather than a live message.
	 */
	private boolean isDelayMessage(org.jivesoftware.smack.packet.Message msg) {
		DelayInfo delayInfo = (DelayInfo) msg.getExtension("delay",
				"urn:xmpp:delay");
		return delayInfo != null;
	}

	/**
	 * Unlike getJidname, this also cuts when "/" is at index 0, so "/c" gives "". joinRoom uses it
	 * for the cache key.
	 */
	public String getUserJid(String jid) {
		int i = jid.indexOf("/");
		if (i > -1) {
			return jid.substring(0, i);
		} else {
			return jid;
		}
	}

	/**
	 * Builds a user JID from the resource part of jid plus the connection's service name, so
	 * "room@conf/alice" gives "alice@" followed by the service name. When ImProvider reports no
	 * matching row, it posts 3 to refetch the room list. ImManager.Im and its connection must
	 * already exist.
	 */
	public void isUpdataGroup(String GroupUid, String jid) {
		String userjid = getUserName(jid) + "@"
				+ ImManager.Im.mConn.getServiceName();
		boolean res = ImProvider.isUpdataGroup(ImUtils.getName(GroupUid),
				userjid);
		// 判断该群组在数据库中是否存在
		if (!res) {
			handler.sendEmptyMessage(3);
		}

	}

	/**
	 * Same split as getGourpName, except that a "/" at index 0 yields the text after it.
	 */
	public String getUserName(String jid) {
		int i = jid.indexOf("/");
		if (i > -1) {
			return jid.substring(i + 1, jid.length());
		} else {
			return jid;
		}
	}

	/*
	 * 下载花名册
	 */
	public void Getroster() {
		try {
			JSONObject parent = new JSONObject();
			parent.put(ImUrltion.USERID, AdmsApp.mApp.getUserId_2());
			ImUrltion.downRoster(ImUrltion.ROSTER, parent, new Imback() {
				@Override
				public void mBack(JSONObject js) {
					cbRoster(js);
				}

				@Override
				public void mError(JSONObject js) {
					AdmsLog.e(js == null ? "" : js.toString());
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * 回调花名册，保存群组
	 */
	public void cbRoster(JSONObject js) {
		try {
			// 判断状况
			String code = js.getString("code");
			String muc = null;

			Vector<Groups> mTmpRooms = new Vector<Groups>();
			Vector<Users> Gus = new Vector<Users>();

			if (code.equals("1")) {
				// 处理群组
				muc = js.getString("muclist");
				JSONArray j = new JSONArray(muc);
				for (int i = 0; i < j.length(); i++) {
					JSONObject item = j.getJSONObject(i);
					String jid = item.getString("jid");
					String name = item.getString("name");
					String ms = item.getString("sign");
					Groups g = new Groups();
					g.qyid = ImManager.mQyid;
					g.ssyh = ImConfig.getString("im.userid", "");
					g.ms = ms;
					g.zmc = name;
					g.qzjid = jid;
					g.sl = 0;
					g.ms = "";
					g.zt = "";
					g.zlb = "2"; // 类别标识
					g.qzzt = "0"; // 群组状态
					mTmpRooms.add(g);

					Users u = new Users();
					u.qyid = ImManager.mQyid;
					u.ssyh = ImConfig.getString("im.userid", "");
					u.userid = ImUtils.get(jid, "name");
					u.sign = ms;
					u.jid = getJidname(jid);
					AdmsLog.v("---------------------jid:::" + jid);
					u.name = name;
					u.yhlx = "1";
					u.yhlb = u.userid.equals("admin") ? "0" : "1";
					Gus.add(u);
				}
				ImProvider.insertUser(Gus);

				ImProvider.delGroups(ImManager.mQyid,
						ImConfig.getString("im.userid", ""), "2");
				ImProvider.addGroup(mTmpRooms);
				handler.sendEmptyMessage(2);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	// 加入群组
	private boolean joinRoom(String roomJid) {
		boolean fa = true;
		try {
			MultiUserChat muc = mTmpMultiUserChat.get(getUserJid(roomJid));
			if (muc == null) {
				muc = new MultiUserChat(ImManager.Im.mConn, roomJid);
				// 接收群组消息，跳过状态码100的系统消息
				muc.addMessageListener(new PacketListener() {
					// 接收消息
					@Override
					public void processPacket(Packet packet) {
						// The test is textual on the serialized stanza, so only the exact
						// attribute spelling status code="100" is skipped.
						if (packet.toXML().indexOf("status code=\"100\"") <= -1) {
							parseMessage((org.jivesoftware.smack.packet.Message) packet);
						}
					}
				});

				muc.addInvitationRejectionListener(new InvitationRejectionListener() {
					@Override
					public void invitationDeclined(String invitee, String reason) {
						AdmsLog.d("[" + invitee + "]拒绝加入, 理由[ " + reason
								+ "]");
					}
				});
				muc.addPresenceInterceptor(new PacketInterceptor() {
					@Override
					public void interceptPacket(Packet packet) {
						AdmsLog.d("addPresenceInterceptor--------->"
								+ packet.toXML());
					}
				});

				muc.addParticipantListener(new PacketListener() {

					@Override
					public void processPacket(Packet packet) {
						AdmsLog.d(":::" + packet.toXML());
						String xml, affiliation = "";
						String role = "";
						Presence me = (Presence) packet;
						if (me.getType().equals(Presence.Type.unavailable)) {
							xml = me.toXML().toString();
							// Values are read at fixed offsets from the serialized presence. The
							// 13 is "affiliation=" (12 characters) plus the opening quote, and
							// role uses 5 plus 1. Four characters are taken here to match "none".
							// These branches only log.
							int begin = xml.indexOf("affiliation=");
							if (begin > 0) {
								affiliation = xml.substring(begin + 13, begin + 17);
								AdmsLog.d(affiliation);
								role = xml.substring(
										xml.indexOf("role=") + 6,
										xml.indexOf("role=") + 10);
								AdmsLog.d(role);
							}
							if (affiliation.equals("none")) {
								if (role.equals("none")) {

								}
							}
						} else {
							xml = me.toXML().toString();
							int begin = xml.indexOf("affiliation=");
							if (begin > 0) {
								// Six characters match "member", and 11 after role match
								// "participant".
								affiliation = xml.substring(begin + 13, begin + 19);
								AdmsLog.d(affiliation);
								role = xml.substring(
										xml.indexOf("role=") + 6,
										xml.indexOf("role=") + 17);
								AdmsLog.d(role);
								if (affiliation.equals("member")) {
									if (role.equals("participant")) {

									}
								}
							}
						}
					}
				});
			}
			DiscussionHistory history = new DiscussionHistory();
			// Zero stanzas means the room replays no old messages on join, so parseMessage only
			// sees live traffic.
			history.setMaxStanzas(0);
			AdmsLog.d("mtent:" + ImManager.Im.mConn);
			// Joins with ImManager.mUserid as the nickname and Smack's configured reply timeout.
			// join throws on failure, so the put below runs only for rooms actually joined.
			muc.join(ImManager.mUserid, "password", history,
					SmackConfiguration.getPacketReplyTimeout());

			mTmpMultiUserChat.put(getUserJid(roomJid), muc);

			// 添加主题更新监听
			muc.addSubjectUpdatedListener(new SubjectUpdatedListener() {
				@Override
				public void subjectUpdated(String subject, String from) {
					AdmsLog.d("主题被 [" + from + "]更新为 [" + subject + "]");
				}
			});
			// 添加状态更新监听
			muc.addUserStatusListener(new UserStatusListener() {
				public void kicked(String actor, String reason) {
				}

				public void voiceGranted() {
					AdmsLog.d("你被批准发言了!");
				}

				public void voiceRevoked() {
					AdmsLog.d("你被禁言了!");
				}

				@Override
				public void banned(String arg0, String arg1) {
				}

				@Override
				public void membershipGranted() {
					AdmsLog.d("你被赋予了Member权限");
				}

				@Override
				public void membershipRevoked() {
					AdmsLog.d("你被解除了Member权限");

				}

				@Override
				public void moderatorGranted() {

				}

				@Override
				public void moderatorRevoked() {

				}

				@Override
				public void ownershipGranted() {
				}

				@Override
				public void ownershipRevoked() {

				}

				@Override
				public void adminGranted() {
					AdmsLog.d("你被赋予了管理员权限");

				}

				@Override
				public void adminRevoked() {
					AdmsLog.d("你被解除了管理员权限");
				}
			});
			// 添加成员监听
			muc.addParticipantStatusListener(new ParticipantStatusListener() {
				public void kicked(String actor, String reason, String from) {
					AdmsLog.d("被踢了: " + actor + " / " + reason + "/" + from);
				}

				public void banned(String actor, String reason, String from) {
					AdmsLog.d("被取消: " + actor + " / " + reason + "/" + from);
				}

				public void joined(String participant) {
				}

				public void left(String participant) {
					AdmsLog.d(participant + " 已离开");
				}

				public void adminGranted(String participant) {

				}

				public void adminRevoked(String participant) {

				}

				@Override
				public void membershipGranted(String arg0) {

				}

				@Override
				public void membershipRevoked(String arg0) {

				}

				@Override
				public void moderatorGranted(String arg0) {

				}

				@Override
				public void moderatorRevoked(String arg0) {

				}

				@Override
				public void nicknameChanged(String participant, String newNickname) {
					AdmsLog.d("呢称更新："+StringUtils.parseResource(participant)+"/"+newNickname);
				}

				@Override
				public void ownershipGranted(String arg0) {

				}

				@Override
				public void ownershipRevoked(String arg0) {

				}

				@Override
				public void voiceGranted(String arg0) {

				}

				@Override
				public void voiceRevoked(String arg0) {
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			AdmsLog.e("加入会议室失败:" + e.getMessage() + "\n");
			fa = false;
		}
		return fa;
	}

	/**
	 * Sends an invitation only when the cached room is joined. Otherwise it just logs and returns.
	 */
	public void invite(String roomJid, String userJid, String desc)
			throws Exception {
		MultiUserChat muc = mTmpMultiUserChat.get(roomJid);

		if (muc != null && muc.isJoined()) {
			muc.invite(userJid, desc);
		} else {
			AdmsLog.d("尚未加入 " + roomJid);
		}
	}

	// 刷新状态
	public int refreshNumber(String roomJid) {
		MultiUserChat muc;
		JSONArray mN = new JSONArray();
		try {
			muc = new MultiUserChat(manager.mConn, roomJid);
			if (muc.isJoined()) {
				AdmsLog.d("正在加入 " + roomJid);
				muc.join(ImManager.mUserid);
			}
			Collection<Affiliate> iter = muc.getMembers();
			Iterator i = iter.iterator();
			while (i.hasNext()) {
				Affiliate a = (Affiliate) i.next();
				JSONObject mR = new JSONObject();
				mR.put("qzid", roomJid);
				mR.put("jid", a.getJid());
				mR.put("csgx", a.getAffiliation());
				mR.put("nick", a.getNick());
				mR.put("role", a.getRole());
				mN.put(mR);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mN.length();
	}

	// 离开建群
	public void leave(String roomJid) {
		if (manager.isConnectioned()) {
			MultiUserChat muc = mTmpMultiUserChat.remove(roomJid);
			if (muc != null && muc.isJoined()) {
				muc.leave();
			}
		}
	}

	// 发送群组消息
	public Chatlog sendMessage(String roomJid, String text) throws Exception {

		org.jivesoftware.smack.packet.Message m = new org.jivesoftware.smack.packet.Message();
		m.setFrom(roomJid + "/" + ImManager.mUserid);
		m.setTo(roomJid);
		m.setBody(text);
		m.setType(org.jivesoftware.smack.packet.Message.Type.groupchat);

		return sendMessage(roomJid, m);
	}

	/**
	 * Fails fast without a connection. When the room is not cached or not joined it joins on
	 * demand and reads the cache again under the same key, so roomJid must be the bare room JID
	 * for that lookup to succeed. The sent message is logged locally at once through
	 * saveMultiChatlog.
	 */
	public Chatlog sendMessage(String roomJid, org.jivesoftware.smack.packet.Message message)
			throws Exception {
		if (!manager.isConnectioned()) {
			throw new Exception("连接已断开");
		}
		MultiUserChat muc = mTmpMultiUserChat.get(roomJid);
		if (muc == null || !muc.isJoined()) {
			if (!joinRoom(roomJid)) {
				throw new Exception("发送失败，无权无言");
			}
			muc = mTmpMultiUserChat.get(roomJid);
		}
		muc.sendMessage(message);
		return saveMultiChatlog(message);
	}

	/**
	 * Lists the items of the given server and keeps those whose disco#info advertises the MUC
	 * feature. A failure on one item is printed and skipped, but a failure of discoverItems itself
	 * propagates to the caller.
	 */
	private List<DiscoverItems.Item> getConferenceServices(String server,
			XMPPConnection connection) throws Exception {
		List<DiscoverItems.Item> answer = new ArrayList<DiscoverItems.Item>();
		ServiceDiscoveryManager discoManager = ServiceDiscoveryManager
				.getInstanceFor(connection);

		DiscoverItems items = discoManager.discoverItems(server);
		for (Iterator<DiscoverItems.Item> it = items.getItems(); it.hasNext();) {
			DiscoverItems.Item item = it.next();
			try {
				DiscoverInfo info = discoManager.discoverInfo(item
						.getEntityID());
				if (info.containsFeature("http://jabber.org/protocol/muc")) {
					answer.add(item);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return answer;
	}
}
