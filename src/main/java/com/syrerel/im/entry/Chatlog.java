/*
 * Plain holder for one chat record, stamped with the current enterprise and owning user when it is
 * created.
 */
package com.syrerel.im.entry;

import com.syrerel.im.ImManager;

/**
 * 聊天记录实体类
 *
 */
public class Chatlog {
	
	public String qyid          = "";//企业id
	public String ssyh          = "";//所属用户
	/**
	 * Compare this with ACCEPT or SEND; any other value, including the default empty string,
	 * matches neither.
	 */
	public String flag          = "";//请求分类标志(0:接收到的消息;1:发送的消息;)
	public String jid           = "";//jid
	public String name          = "";//名字
	public String username      = "";//登录账号
	public String time          = "";//时间
	public String yhlx          = "";//用户类型
	public static final String  ACCEPT    = "0";//接收
	public static final String  SEND      = "1";//发送
	public String nr            = "";//内容
	public int    unread 	    = 0;//未读数量

	/**
	 * The constructor copies ImManager's values at construction, so a record keeps them even if
	 * those statics change later.
	 */
	public Chatlog(){
		this.qyid       = ImManager.mQyid;
		this.ssyh       = ImManager.mUserid;
	}
	
	@Override
	public String toString(){
		return " qyid="+qyid+
				" ssyh="+ssyh+
				" flag="+flag+
				" jid="+jid+
				" name="+name+
				" time="+time+
				" yhlx="+yhlx+
				" nr="+nr+
				" unread="+unread;
	}
}
