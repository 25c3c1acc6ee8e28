package com.syrerel.im;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * 即时通讯配置，以shareprfence方式读写
 * 键: im.home, im.port, im.userid, im.password, im.qyid, im.username
 */
public class ImConfig {

	private static SharedPreferences.Editor editor;
	private static SharedPreferences sp = null;

	public ImConfig(Context context) {
		String preferName = context.getPackageName() + "_preferences";
		sp = context.getSharedPreferences(preferName, Context.MODE_PRIVATE);
		editor = sp.edit();
	}

	public static String getString(String key, String defValue) {
		Map<String, ?> kv = sp.getAll();
		if (kv.containsKey(key)) {
			defValue = "" + kv.get(key);
		}
		return defValue;
	}

	public static void setValue(String key, String value) {
		editor.putString(key, value);
		editor.commit();
	}
}
