/*
 * Static pass-throughs for IM requests. downFileImg hands its arguments to HandUrl.ContentUrl,
 * which posts the JSON fields on a new thread, saves the response to path and reports back through
 * the HttpInterface. Every other method forwards at, js and the Imback unchanged to
 * ImUrlApi.ContentUrl, so those methods differ only in name. The string fields are constants whose
 * values match their names, apart from differences in case or wording such as USERID and
 * QYERTMESSAGES.
 */
package com.syrerel.im;

import com.syrerel.im.plugins.HandUrl;
import com.syrerel.im.plugins.ImUrlApi;
import com.syrerel.im.plugins.Imback;

import org.json.JSONObject;

public class ImUrltion {

	/**
	 * These fields are public static but not final, so any code can reassign them and every reader
	 * then sees the new value.
	 */
	public static String USERID = "userId";
	public static String DOWNLOADAVATAR = "downloadAvatar";
	public static String JSONSTR = "jsonStr";
	public static String MUCSetRole = "MUCSetRole";
	public static String MUCCreate = "MUCCreate";
	public static String roomName = "roomName";
	public static String SingleUserInfoQuery = "SingleUserInfoQuery";
	public static String userIdQuery = "userIdQuery";
	public static String MUCDestroy = "MUCDestroy";
	public static String ROSTER = "roster";
	public static String MUCSAVEMESSAGE = "MUCSaveMessage";
	public static String SAVEMESSAGE = "SaveMessage";
	public static String MSG = "msg";
	public static String TOJID = "toJid";
	public static String QYERTMESSAGES = "QueryMessages";
	public static String PAGEINDEX = "pageIndex";
	public static String ROOMJID = "roomJid";
	public static String MUCQUERYMESSAGES = "MUCQueryMessages";

	// 查询群组成员信息[传头像取头像]
	static void downFileImg(String at, JSONObject js, String path,
			HandUrl.HttpInterface back) {
		// This call returns at once; the saved path or an error message reaches back later through
		// HandUrl's Handler.
		HandUrl.ContentUrl(at, js, path, back);
	}

	// 查询是群成员[数据库处理]
	public static void downRoster(String at, JSONObject js, Imback back) {
		ImUrlApi.ContentUrl(at, js, back);
	}

	// 查询用户信息[数据库处理]
	public static void JsGroup(String at, JSONObject js, Imback back) {
		ImUrlApi.ContentUrl(at, js, back);
	}

	// 创建群[数据库][开启Jy创建群]
	public static void CreateQz(String at, JSONObject js, Imback back) {
		ImUrlApi.ContentUrl(at, js, back);
	}

	// 保存创建的群[数据库][开启Jy创建群]
	public static void SaveHisGroup(String at, JSONObject js, Imback back) {
		ImUrlApi.ContentUrl(at, js, back);
	}

	// 查询群信息并保存在本地[数据库][开启Jy创建群]
	public static void QueryGrxx(String at, JSONObject js, Imback back) {
		ImUrlApi.ContentUrl(at, js, back);
	}

	// 查询用户在线和将用户设置咋它的群中[数据库][开启Jy创建群]
	public static void setGroupUser(String at, JSONObject js, Imback back) {
		ImUrlApi.ContentUrl(at, js, back);
	}

	// 保存来往信息[企业通讯录][保增加好友申请信息]
	public static void SaveHisUser(String at, JSONObject js, Imback back) {
		ImUrlApi.ContentUrl(at, js, back);
	}

	// 查询聊天记录个人[数据库]
	public static void QueryUserMessage(String at, JSONObject js, Imback back) {
		ImUrlApi.ContentUrl(at, js, back);
	}

	// 查询所创建的群并刷新数据库
	public static void QueryGroupMessage(String at, JSONObject js, Imback back) {
		ImUrlApi.ContentUrl(at, js, back);
	}

	// 房间权限修改[员工群权限]
	public static void YqMUCSetRole(String at, JSONObject js,
			final Imback backall) {
		// backall is declared final but is only passed on, so this forwarding works the same as in
		// the other methods.
		ImUrlApi.ContentUrl(at, js, backall);

	}

	// 房间踢人[群权限]
	public static void QtrMUCKnickUser(String at, JSONObject js, Imback back) {
		ImUrlApi.ContentUrl(at, js, back);

	}

}
