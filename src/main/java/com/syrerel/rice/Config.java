/*
 * Wraps one app-wide SharedPreferences file in static accessors for login, push, style, menu and
 * GPS settings. The constructor must run once before any static getter or setter is used, because
 * it fills the static sp and editor fields that every other method reads and writes. It also seeds
 * the save-password flag. Values are written through setValue, which commits at once, and read
 * back through the typed getters.
 */
package com.syrerel.rice;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * 以shareprfence方式读取配置信息
 */
public class Config {

	private static SharedPreferences.Editor editor;
	private static SharedPreferences sp = null;
	public static final String LXBB = "_tlate";
	public static final String RES = "webres";
	public static final String CONTEXT_RES = "commres";
	public static final String OFF_LINE = "offline";
	public static final String CLIENT = "client";
	public static final String INITSHORTCUT = "initshortcut";
	public static final String SHORTCUT = "shortcut";
	public static final String STYLE = "style";
	public static final String USERID = "userid";
	public static final String PASSWORD = "password";

	public static final String LOGION_PARAM = "loginparam";
	public static final String LOGIN_RESULT = "login.result";
	//设置密码保存属性名
	public static final String SAVElOGINPASSWORD = "saveloaded";
	// /////// 推送开关
	public static final String KEY_PUSH_BADGE = "push.badge";
    //推送端口
    public static final String  PUSHPORT       = "pushport";
    //推送风格
    public static final String  PUSHSTYLE     = "pushstyle";
    //推送是否接受
    public static final String PUSHACCEPT      = "pushaccept";

	public static final String TOOL_MENU = "tool.menu";
	
	public static final String GPS_SBFX = "gps.sbfx";
	public static final String GPS_TIMESPACE_BX = "gps.timespace.bx";
	public static final String GPS_TIMESPACE_CZ = "gps.timespace.cz";

	public Config(Context context) {
		// Android names its default preferences file the package name plus "_preferences", so
		// values here are shared with the default preferences.
		String preferName = context.getPackageName() + "_preferences";
		sp = context.getSharedPreferences(preferName, Context.MODE_PRIVATE);
		editor = sp.edit();

		initConfig();
	}

	void initConfig() {
		// Writes only when the key is absent, so a stored false survives later constructions.
		if (!sp.getAll().containsKey(SAVElOGINPASSWORD)) {
			setSavePassword(true);
		}
	}

	public static boolean getBoolean(String key, boolean defValue) {
		return sp.getBoolean(key, defValue);
	}

	public static String getString(String key, String defValue) {
		// Reads the whole map so a value of any stored type comes back as text; for example, an
		// int 5 becomes "5" and a boolean becomes "true".
		Map<String, ?> kv = sp.getAll();
		if (kv.containsKey(key)) {
			Object val = kv.get(key);
			defValue = "" + val;
		}
		return defValue;
	}

	public static int getInt(String key, int defValue) {
		return sp.getInt(key, defValue);
	}

	public static int getIntExt(String key, int defValue) {

		try {
			// Meant for ints stored as strings. A missing or empty value falls back to defValue. A
			// non-numeric string, or an entry that is not a string, throws and is caught, which
			// also leaves defValue.
			String value = sp.getString(key, "");
			if (value.equals("")) {
				value = "" + defValue;
			}
			defValue = Integer.parseInt(value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return defValue;
	}

	public static void setValue(String key, Object o) {

		if (o instanceof Boolean) {
			editor.putBoolean(key, (Boolean) o);
		}
		if (o instanceof Float) {
			editor.putFloat(key, (Float) o);
		}
		if (o instanceof String) {
			editor.putString(key, (String) o);
		}
		if (o instanceof Long) {
			editor.putLong(key, (Long) o);
		}
		if (o instanceof Integer) {
			editor.putInt(key, (Integer) o);
		}
		// Commit still runs when o is null or of a type not handled above, and in that case
		// nothing changes.
		editor.commit();
	}

	public static boolean getSavePassword() {
		return Config.getBoolean(Config.SAVElOGINPASSWORD, true);
	}

	public static void setSavePassword(boolean b) {
		Config.setValue(Config.SAVElOGINPASSWORD, b);
	}

}
