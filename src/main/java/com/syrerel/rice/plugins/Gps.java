/*
 * Starts a location client with a 5-second interval, takes the first result text it delivers,
 * pulls time, x, y and detail out of it, and reports them as one comma-joined string. The change
 * listener asks the client for a location, and the receive listener passes the raw text to
 * requestUpdateLocation. callBack runs destroy before reporting, which removes both listeners and
 * nulls mLocation, so each instance serves one reading. The string goes to a GPSListenert when one
 * is set; otherwise it goes to the page function named by the caller on the Explorer context.
 */
package com.syrerel.rice.plugins;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.syrerel.rice.Explorer;
import com.syrerel.rice.lib.SacBrowser;
import com.baidu.location.LocServiceMode;
import com.baidu.location.LocationChangedListener;
import com.baidu.location.LocationClient;
import com.baidu.location.ReceiveListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Gps {

	private Gps.GPSListenert mListener; 
	private LocationClient mLocation = null;
	private String callBack = "";
	private Context mCtx = null;
	/**
	 * Holds the last parsed reading; it is rebuilt from scratch for each result.
	 */
	private StringBuffer sb = new StringBuffer();

	public static void getLocation(Context context, String fName) {
		new Gps(context, fName);
	}

	/**
	 * Delegates with an empty function name, so no progress message is sent; the listener is only
	 * stored after the client has started.
	 */
	public Gps(Context context, GPSListenert listenert) {
		this(context, "");
		mListener = listenert;
	}
	
	/**
	 * Switches Wi-Fi on if it is off before starting. Without a listener, the context must be an
	 * Explorer, which receives SacBrowser.PROGRESS_BAR.
	 */
	public Gps(Context context, String fName) {
		this.mListener = null;
		callBack = fName;
		mCtx = context;
		WifiManager wM = (WifiManager) mCtx.getSystemService(Context.WIFI_SERVICE);
		if (!wM.isWifiEnabled())
			wM.setWifiEnabled(true);
		mLocation = new LocationClient(mCtx);
		mLocation.addLocationChangedlistener(new LocationChangedListener() {

			@Override
			public void onLocationChanged() {
				mLocation.getLocation();
			}
		});

		mLocation.addRecerveListener(new ReceiveListener() {

			@Override
			public void onReceive(String result) {
				requestUpdateLocation(result);
			}
		});

		mLocation.setProdName("www.locator.example");
		mLocation.setAddrType("detail");
		mLocation.setCoorType("gcj02");
		mLocation.openGPS();
		mLocation.setServiceMode(LocServiceMode.Background);
		// The reporting interval is given in milliseconds (5000 = 5 s).
		mLocation.setTimeSpan(5000);
		mLocation.start();
		if (!"".equals(callBack)) // 带监听器时 mListener 在此之后才设
			((Explorer) mCtx).sendMessage(SacBrowser.PROGRESS_BAR, "正在定位...");
	}

	private void requestUpdateLocation(String args) {
		if (args != null) {
			sb = new StringBuffer();
			// A key missing from args still yields an empty field, so the result always has four
			// comma-separated fields, e.g. "t1,,,".
			sb.append(getKey("time", ",", args));
			sb.append("," + getKey("x", ",", args));
			sb.append("," + getKey("y", ",", args));
			sb.append("," + getKey("detail", ",", args));
			callBack();
		}
	}

	private void callBack() {
		// Stopping first removes the listeners, so a later result cannot cause a second report.
		destroy();
		if (mListener != null) {
			mListener.recevice(sb.toString());
		} else {
			Explorer mAexplorer = (Explorer) mCtx;
			// JSONObject.quote turns the reading into an escaped, quoted string literal, so the
			// page function gets one string argument.
			String jscript = "javascript:" + callBack + "(" + JSONObject.quote(sb.toString()) + ")";
			mAexplorer.execJs(jscript);
			mAexplorer.sendMessage(SacBrowser.PROGRESS_BAR_CLOSE, "");//发送关闭对话框消息
		}
	}

	// 从结果文本中取出 "key":value 的最后一个值，去掉引号和右花括号
	private String getKey(String sStr, String eStr, String source) {
		String res = "";
		String s = "\"" + sStr + "\":";
		// Example: for source {"x":"1.5","detail":"d"} and key "detail", the pattern matches
		// "detail":"d"}, on the text with a comma appended. Cutting the prefix and the trailing
		// comma leaves "d"}, and removing quotes and braces gives d. A value stops at its first
		// comma.
		Pattern p = Pattern.compile(s + "[^,]*" + ",");
		Matcher m = p.matcher(source + ",");
		while (m.find()) {
			res = m.group().substring(s.length(), m.group().length() - 1);
		}
		if (!"".equals(res))
			res = res.replace("\"", "").replace("}", "");
		return res.trim();
	}

	/**
	 * Each failure is only logged; on a second call mLocation is already null, so the call throws
	 * and is caught.
	 */
	protected void destroy() {
		try {
			mLocation.removeLocationChangedLiteners();
			mLocation.removeReceiveListeners();
			mLocation.closeGPS();
			mLocation.stop();
			mLocation = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static interface GPSListenert {
		void recevice(String data);
	}
}
