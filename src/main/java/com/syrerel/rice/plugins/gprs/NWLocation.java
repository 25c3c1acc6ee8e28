/*
 * Gets location through LocationClient and hands a JSON result either to a GPSListenert or to the
 * hosting screen's JavaScript. The constructor turns Wi-Fi on if it is off and registers two
 * listeners: each change notification calls getLocation, and each received string goes to
 * requestUpdateLocation. It then starts the client in background mode with a 3 s interval.
 * requestUpdateLocation reshapes the raw result into {code, message, content} and callBack
 * delivers it. Without a listener, callBack also calls destroy, so one result ends the session;
 * with a listener, results keep arriving until destroy is called.
 */
package com.syrerel.rice.plugins.gprs;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.syrerel.im.view.ChatView;
import com.syrerel.rice.Explorer;
import com.syrerel.rice.lib.SacBrowser;
import com.syrerel.rice.webkit.WebPageActivity;
import com.syrerel.rice.webkit.Webs;
import com.baidu.location.LocServiceMode;
import com.baidu.location.LocationChangedListener;
import com.baidu.location.LocationClient;
import com.baidu.location.ReceiveListener;

import org.json.JSONObject;

public class NWLocation
{
	private LocationClient mLocation = null;

	private Context mCtx = null;

	private GPSListenert mListener = null;

	private static final String CoorType = "bd09ll";

	/**
	 * Address parts requested from the client, separated by "|".
	 */
	private static final String AddrType = "country|province|city|district|street|street_number";

	/**
	 * Interval between location updates in milliseconds.
	 */
	private static final int TimeSpan = 3 * 1000;
	
	/**
	 * Result object rebuilt for each received string.
	 */
	JSONObject mR = null;

	public NWLocation(Context context)
	{
		this(context, null);
	}

	/**
	 * Without a listener, the host shows a progress message that callBack later closes.
	 */
	public NWLocation(Context context, GPSListenert listenert)
	{
		mListener = listenert;
		mCtx = context;
		WifiManager wM = (WifiManager) mCtx.getSystemService(Context.WIFI_SERVICE);
		if (!wM.isWifiEnabled()) {
			wM.setWifiEnabled(true);
		}
		mLocation = new LocationClient(mCtx);

		// 注册位置更新监听
		mLocation.addLocationChangedlistener(new LocationChangedListener()
		{
			public void onLocationChanged()
			{
				mLocation.getLocation();
			}
		});

		// 注册位置取用返回
		mLocation.addRecerveListener(new ReceiveListener()
		{
			public void onReceive(final String result)
			{
				requestUpdateLocation(result);
			}
		});

		mLocation.setProdName("www.app.example");
		mLocation.setAddrType(AddrType);
		mLocation.setCoorType(CoorType);

		mLocation.openGPS();
		mLocation.setServiceMode(LocServiceMode.Background);// 后台定位
		mLocation.setTimeSpan(TimeSpan);
		mLocation.start();

		if (mListener == null) {
			if (mCtx instanceof WebPageActivity) {
				((WebPageActivity) mCtx).sendMessage(Webs.SHOW_PROGRESS, "获取位置...");
			}

			if (mCtx instanceof Explorer) {
				((Explorer) mCtx).sendMessage(SacBrowser.PROGRESS_BAR, "获取位置...");
			}

		}
	}

	/**
	 * Starts a one-shot lookup whose result goes to the context's JavaScript or view.
	 */
	public static void getLocation(Context context)
	{
		new NWLocation(context);
	}

	/**
	 * Null input is ignored. code starts as "1" and becomes "-1", with the exception message, when
	 * result.error is not "161" or a needed field is missing. On success, longitude comes from
	 * point.x, latitude from point.y and accuracy from radius, while altitude, speed and bearing
	 * are left blank.
	 */
	private void requestUpdateLocation(final String args)
	{
		if (args != null) {
			mR = new JSONObject();
			put(mR, "code", "1");
			put(mR, "message", "成功获取位置");

			try {
				JSONObject mT = new JSONObject();

				JSONObject mC = new JSONObject(args);
				if (mC.getJSONObject("result").getString("error").equals("161")) {
					put(mT, "time", mC.getJSONObject("result").getString("time"));

					JSONObject mCt = mC.getJSONObject("content");
					put(mT, "altitude", "");
					put(mT, "accuracy", mCt.getString("radius"));
					put(mT, "speed", "");
					put(mT, "bearing", "");

					put(mT, "coortype", CoorType);
					
					JSONObject mP = mCt.getJSONObject("point");

					put(mT, "longitude", mP.getString("x"));
					put(mT, "latitude", mP.getString("y"));

					put(mT,"address", mCt.getJSONObject("addr"));

					put(mR, "content", mT);
				} else {
					throw new Exception("获取失败，请重新请求");
				}

			}
			catch (Exception e) {
				e.printStackTrace();
				put(mR, "code", "-1");
				put(mR,"message", e.getMessage());
			}

			callBack(mR.toString());

		}

	}
	
	private void put(JSONObject object, String key, Object value)
	{
		try
		{
			object.put(key, value);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * A context that is neither WebPageActivity nor Explorer is cast to ChatView, which gets the
	 * raw result instead of a script call.
	 */
	private void callBack(String result)
	{
		if (mListener != null) {
			mListener.recevice(result);
		} else {
			String jsBack = "window.locationCallBack__(" + result + ")";
			if (mCtx instanceof WebPageActivity) {
				((WebPageActivity) mCtx).sendMessage(Webs.CLOSE_PROGRESS, jsBack);
				((WebPageActivity) mCtx).sendMessage(Webs.JSCRIPT_CALL, jsBack);

				destroy();
			} else if (mCtx instanceof Explorer) {
				Explorer mExp = (Explorer) mCtx;
				mExp.sendMessage(SacBrowser.PROGRESS_BAR_CLOSE, "");
				mExp.sendMessage(SacBrowser.APP_CALL_JSCRIPT, jsBack);

				destroy();
			} else {
				((ChatView) mCtx).showLocation(result);
				destroy();
			}
		}
	}

	/**
	 * Any failure here is caught and logged, including a repeat call after mLocation has been
	 * cleared.
	 */
	protected void destroy()
	{
		try
		{
			mLocation.removeLocationChangedLiteners();
			mLocation.removeReceiveListeners();

			mLocation.closeGPS();
			mLocation.stop();
			mLocation = null;
		}
		catch (Exception e)
		{
			e.printStackTrace(System.err);
		}
	}

	/**
	 * Receives each result as JSON text.
	 */
	public static interface GPSListenert
	{
		public void recevice(final String result);
	}
}
