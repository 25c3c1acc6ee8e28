/*
 * Bean for one chat row: sender name, date, text, jid, xh and direction, all set and returned as
 * given.
 */
package com.syrerel.im.plugins;

/**
 * 聊天列表中的一条消息; msgType为true表示收到的消息, false为自己发出的
 */
public class ChatMsgEntity {
	private String name;
	private String date;
	private String message;
	private String jid;
	private String xh;
	/**
	 * Defaults to true, so a message counts as received until setMsgType(false) marks it as one's
	 * own.
	 */
	private boolean msgType = true;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getXh() {
		return xh;
	}

	public void setXh(String xh) {
		this.xh = xh;
	}

	public boolean getMsgType() {
		return msgType;
	}

	public void setMsgType(boolean msgType) {
		this.msgType = msgType;
	}
}
