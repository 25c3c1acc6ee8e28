/*
 * Provides two string stores: a persistent one in the private SharedPreferences file "miaCookie",
 * accessed per instance, and a static in-memory table shared by the whole process and lost when it
 * ends. In both, a missing key reads as "".
 */
package com.syrerel.rice.plugins;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.Hashtable;

public class Cookie {

	private final String CookieName = "miaCookie";
	private SharedPreferences mStorge = null;
	private Editor mEditor = null;
	/**
	 * Static, so every Cookie instance and caller sees the same temporary values; Hashtable
	 * rejects null keys and values with a NullPointerException.
	 */
	private static Hashtable<String, String> mTempCookie = new Hashtable<String, String>();

	public Cookie(Context context) {
		mStorge = context.getSharedPreferences(CookieName, Context.MODE_PRIVATE);
		// One editor is kept per instance and reused, and every change is committed synchronously
		// right away.
		mEditor = mStorge.edit();
	}

	public static Cookie getCookie(Context context) {
		return new Cookie(context);
	}

	public void setCookie(String name, String value) {
		mEditor.putString(name, value);
		mEditor.commit();
	}

	public String getCookie(String name) {
		return mStorge.getString(name, "");
	}

	public void delCookie(String name) {
		mEditor.remove(name);
		mEditor.commit();
	}

	public void clean() {
		mEditor.clear();
		mEditor.commit();
	}

	public static void setTempCookie(String name, String value) {
		mTempCookie.put(name, value);
	}

	public static String getTempCookie(String name) {
		// The containsKey check makes a missing key return "" instead of null.
		return mTempCookie.containsKey(name) ? mTempCookie.get(name) : "";
	}

	public static void delTempCookie(String name) {
		mTempCookie.remove(name);
	}

	public static void cleanTempCookie() {
		mTempCookie.clear();
	}
}
