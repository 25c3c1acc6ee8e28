/*
 * Holds one push message, with a getter and setter for each field except flag, which is only set
 * and read back through toJson. toJson writes all six fields into one JSON object string.
 */
package com.syrerel.rice.iq;

import org.json.JSONObject;

/**
 * 推送消息记录
 */
public class Entry {
	private String id;
	private String date;
	private String title;
	private String message;
	private String number;
	private String flag;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	/**
	 * 与PushMessageCtrl.get()的行同名字段
	 */
	public String toJson() {
		JSONObject mRow = new JSONObject();
		try {
			// org.json drops a key whose value is null, so unset fields are left out of the string
			// rather than written as null.
			mRow.put("id", id);
			mRow.put("date", date);
			mRow.put("title", title);
			mRow.put("number", number);
			mRow.put("message", message);
			mRow.put("flag", flag);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mRow.toString();
	}
}
