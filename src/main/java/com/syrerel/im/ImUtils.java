package com.syrerel.im;

import android.content.Context;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * im 常用工具类
 */
public class ImUtils {


	/**
	 * 时间格式yyyy-MM-dd
	 * 
	 * @return
	 */
	public static String getDate() {
		return getDate("yyyy-MM-dd");
	}

	/**
	 * 得到当前时间 HH:mm:ss
	 * 
	 * @return HH:mm:ss;
	 */
	public static String getTime() {
		return getDate("HH:mm:ss");
	}

	/**
	 * 得到当前日期
	 * 
	 * @param mask
	 *            时间格式
	 * @return
	 */
	public static String getDate(String mask) {
		SimpleDateFormat sdf = new SimpleDateFormat(mask);
		// The zone is fixed at GMT+8 whatever the device setting, so on a device in another zone
		// the result differs from the local clock.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		return sdf.format(new Date());
	}

	/**
	 * 判断json解析后为Null
	 * 
	 * @param O
	 * @param S
	 * @return
	 */
	public static String Null(Object O, String S) {
		// Only a null reference yields the default S. Any other object, empty or not, goes through
		// toString().
		return (O != null ? O.toString() : S);
	}

	/**
	 * 根据jid获取name 或jid
	 * 
	 * @param jid
	 * @param argsss
	 *            name|jid
	 * @return
	 */
	public static String get(String jid, String argsss) {
		String name = "";
		// For "u1@srv/pc", "name" gives "u1" and "jid" gives "srv". With no '@', or any other
		// argsss, the result is "". A null jid throws.
		int j = jid.indexOf("@");
		if (argsss.equals("name") && j > -1) {
			name = jid.substring(0, j);
		} else if (argsss.equals("jid") && j > -1) {
			name = jid.substring(j + 1, jid.length());
			// The check is > 0, so a '/' directly after the '@' is not cut.
			if(name.indexOf("/")>0){
				name = name.substring(0,name.indexOf(
						"/"));
			}
		} else {
			name = "";
		}
		return name;
	}

	/**
	 * 获取名称
	 * 
	 * @param jid
	 * @return
	 */
	public static String getName(String jid) {
		return ImUtils.get(jid, "name");
	}
	
	/**
	 * 获取强制登录标识
	 * 
	 * @param jid
	 * @return
	 */
	public static String getRes(String jid) {
		// This uses the last '/', so "u1@srv/a/pc" gives "pc". With no slash the result is "".
		int index = jid.lastIndexOf("/");
		return index > -1 ? jid.substring(index+1, jid.length()) : "";
	}
	

	/**
	 * 弹出消息
	 * 
	 * @param cx
	 * @param info
	 */
	public static void alert(Context cx, String info) {
		Toast.makeText(cx, info, Toast.LENGTH_SHORT).show();
		
	}

}
