/*
 * Builds and inspects URLs relative to SacApp's host. appendSysParamToUrl rewrites a URL's query
 * into one Base64 _qString parameter: parseKV reads the existing pairs, unpacking any earlier
 * _qString, appendSysParam adds user id, password and platform, and toQString encodes them.
 */
package com.syrerel.sdk.util;

import com.syrerel.rice.b64.Base64;
import com.syrerel.rice.lib.SacApp;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class StringUtils {
	/**
	 * 生成完整网络请求路径
	 * @param url
	 * @return
	 */
	public static String buildAbsoluteUrl(String url) {
		if (!isAbsoluteUrl(url)) {
			url = SacApp.getHost()+url;
		}
		return url;
	}
	
	/**
	 * 判断是否为完整路径
	 * @param url
	 * @return
	 */
	public static boolean isAbsoluteUrl(String url) {
		boolean result = false;
		if (url == null) {
			return false;
		}
		url = url.toLowerCase(Locale.CHINA);
		if (url.startsWith("http://") || url.startsWith("javascript:")
				|| url.startsWith("https://") || url.startsWith("file://")) {
			result = true;
		}
		return result;
	}
	/**
	 * 是否为外部网页(http/https 且不在应用服务器上): 外部网页交给系统浏览器, 不在带 adms 接口的 WebView 中打开
	 * @param url
	 * @return
	 */
	public static boolean isExternalUrl(String url) {
		String u = url.toLowerCase(Locale.CHINA);
		return (u.startsWith("http://") || u.startsWith("https://"))
				&& !(u + "/").startsWith(SacApp.getHost().toLowerCase(Locale.CHINA) + "/");
	}
	/**
	 * 网址追加系统参数
	 * @param url
	 * @return
	 */
	public static String appendSysParamToUrl(String url){
		String ret=url;
		int ind=ret.indexOf("?");
		String p1=url;
		String p2="";
		// For page.html?a=1, p1 is page.html and p2 is a=1; without a ? the query is empty.
		if(ind>0){
			p1=ret.substring(0, ind);
			p2=ret.substring(ind+1);
		}
		ret=p1+"?"+appendSysParam(p2);
		return ret;
	}
	/**
	 * 追加系统参数
	 * @param src
	 * @return
	 */
	public static String appendSysParam(String src){
		
		
		Map<String,String> kvs=parseKV(src);
		// put overwrites any same-named pair from the caller.
		kvs.put("_userid", SacApp.mApp.getUserId_2());
		kvs.put("_password", SacApp.mApp.getPassword());
		kvs.put("_admsType", "android");
		return toQString(kvs);
	}
	/**
	 * map 转 _qString 参数
	 * @param kvs
	 * @return
	 */
	static String toQString(Map<String,String> kvs){
		StringBuffer sb=new StringBuffer();
		for(String k:kvs.keySet()){
			// Each pair, even the first, gets a leading &, in HashMap order.
			sb.append("&").append(k).append("=").append(kvs.get(k));
		}
		return "_qString="+Base64.encode(sb.toString());
	}
	/**
	 * 将字符串转化成map
	 * @param src
	 * @return
	 */
	static Map<String,String> parseKV(String src){
		Map<String,String> data=new HashMap<String, String>();
		if(src==null)return data;
		parseKV(data, src);
		String qs=data.get("_qString");
		if(qs!=null){
			qs=Base64.decode(qs);
			// Decoded pairs overwrite plain ones with the same key.
			parseKV(data, qs);	
			data.remove("_qString");
		}
		return data;
	}
	
	static void parseKV(Map<String,String> data,String ps){
		if(ps==null)return;
		String[] kvs=ps.split("&");
		for(String s:kvs){
			// Splitting at the first = keeps values like b=c whole; pieces without = are dropped.
			String[] tmp=s.split("=", 2);
			if(tmp.length>=2){
				data.put(tmp[0], tmp[1]);
			}
		}
	}
}
