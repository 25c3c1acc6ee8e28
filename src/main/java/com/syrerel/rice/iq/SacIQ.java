/*
 * Builds a Smack IQ whose child element is a notification in the androidpn:iq:notification
 * namespace, filled through the setters. getChildElementXML writes one sub-element per field in a
 * fixed order, escapes each value for XML and leaves out the fields that are null.
 */
package com.syrerel.rice.iq;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 推送通知IQ: <notification xmlns="androidpn:iq:notification">
 */
public class SacIQ extends IQ {
	private String id;
	private String apiKey;
	private String title;
	private String message;
	private String number;
	private String uri;

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<notification xmlns=\"androidpn:iq:notification\">");
		append(buf, "id", id);
		append(buf, "apiKey", apiKey);
		append(buf, "title", title);
		append(buf, "message", message);
		append(buf, "number", number);
		append(buf, "uri", uri);
		buf.append("</notification>");
		return buf.toString();
	}

	/**
	 * A null value writes nothing, so that element is absent; a title of "A&B" is written as
	 * <title>A&amp;B</title>.
	 */
	private void append(StringBuilder buf, String name, String value) {
		if (value != null)
			buf.append("<").append(name).append(">").append(StringUtils.escapeForXML(value)).append("</").append(name).append(">");
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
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

	public void setUri(String uri) {
		this.uri = uri;
	}
}
