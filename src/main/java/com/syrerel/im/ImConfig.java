/*
 * Static pass-through for instant-messaging settings. getString and setValue forward key and value
 * to the application's Config unchanged, and the constructor keeps nothing.
 */
package com.syrerel.im;

import android.content.Context;

import com.syrerel.rice.Config;

/**
 * 即时通讯配置，在应用的配置(Config)里读写
 * 键: im.home, im.port, im.userid, im.password, im.qyid, im.username
 */
public class ImConfig {

	/** Config, which holds these keys, is set up by the application before ImManager. */
	public ImConfig(Context context) {
	}

	public static String getString(String key, String defValue) {
		return Config.getString(key, defValue);
	}

	public static void setValue(String key, String value) {
		Config.setValue(key, value);
	}
}
