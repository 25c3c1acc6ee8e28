/*
 * Collects device location fixes for a web page and posts each one to a server, keeping failed
 * posts in SQLite for a later upload. start reads the page's JSON options, picks the update
 * interval and registers locationListener on the GPS provider, or on the network provider when GPS
 * is absent or disabled. Each fix goes through updateToNewLocation into mContent and then send(),
 * which posts on a background thread and calls insert() when the post fails or the server answers
 * code -1. Results reach the page as a call to window.<back>(...) through sendBack, which targets
 * whichever host was last passed in. Lm doubles as the running flag: while it is non-null, start
 * refuses, and stop and isDoing read it.
 */
package com.syrerel.rice.plugins.gprs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.syrerel.rice.AdmsApp;
import com.syrerel.rice.Config;
import com.syrerel.rice.Explorer;
import com.syrerel.rice.IncUtil;
import com.syrerel.rice.Provider.DBProvider;
import com.syrerel.rice.comm.AdmsLog;
import com.syrerel.rice.lib.SacBrowser;
import com.syrerel.rice.webkit.WebPageActivity;
import com.syrerel.rice.webkit.Webs;
import com.syrerel.sdk.net.AdmsHttpClient;
import com.syrerel.sdk.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GPSService {
	
	/**
	 * Static handle that every constructor call overwrites, so it points to the most recently
	 * created instance.
	 */
	public static GPSService Service = null;

	private Context mCtx = null;

	private LocationManager Lm = null;

	/**
	 * Minimum time between updates in milliseconds, passed to requestLocationUpdates; start sets
	 * it before any registration.
	 */
	private int timeSpace = 600 * 1000;
	
	/**
	 * Minimum distance between updates in meters.
	 */
	private int lengSpace = 1;

	/**
	 * Only new fixes do any work; provider and status changes are just logged.
	 */
	LocationListener locationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			updateToNewLocation(location);
		}

		@Override
		public void onProviderDisabled(String provider) {
			AdmsLog.d(provider);
		}

		@Override
		public void onProviderEnabled(String provider) {
			AdmsLog.d(provider);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			AdmsLog.d(provider + " " + status);
		}

	};

	private String mUserid = "";

	private String mQyid = "";

	private String mWorkid = "";

	private String mUrl = "";

	/**
	 * Holds the JSON text that the next post or cache write uses: one fix from
	 * updateToNewLocation, or the whole cached array in sendCache.
	 */
	private String mContent = "";

	private String mCallBack = "";

	/**
	 * Host that receives callbacks; it is replaced on every public call.
	 */
	private Object mActivity = null;

	public GPSService(Context ctx) {
		mCtx = ctx;
		Service = this;
	}

	/**
	 * Each host type takes the script under its own message code; a host of any other type gets
	 * nothing.
	 */
	private void sendBack(String javascript) {
		if (mActivity instanceof Explorer) {
			((Explorer) mActivity).sendMessage(SacBrowser.APP_CALL_JSCRIPT, javascript);
		}
		
		if(mActivity instanceof WebPageActivity){
			((WebPageActivity) mActivity).sendMessage(Webs.JSCRIPT_CALL, javascript);
		}
	}

	/**
	 * The options need the keys back, qyid, workId and postUrl, and a missing key ends in a false
	 * callback. The optional time key is in seconds.
	 */
	public void start(String opt, Object activity) {
		try {
			mActivity = activity;

			JSONObject json = new JSONObject(opt);
			mCallBack = json.getString("back");
			mUserid = AdmsApp.mApp.getUserId_2();
			mQyid = json.getString("qyid");
			mWorkid = json.getString("workId");
			
			mUrl = json.getString("postUrl");
			mUrl = StringUtils.buildAbsoluteUrl(mUrl);

			String time = IncUtil.JGet(json, "time", "");

			// Interval choice, for example: time "30" gives 30000 ms. With no time, the flag "0"
			// reads gps.timespace.bx (default 120 s, so 120000 ms), the flag "1" reads
			// gps.timespace.cz (default 600 s), and any other flag gives 120000 ms.
			if (time.equals("")) {

				String flag = Config.getString("gps.sbfx", "");
				
				if (flag.equals("0")) {
					timeSpace = Config.getIntExt("gps.timespace.bx", 2 * 60) * 1000;
				} else if (flag.equals("1")) {
					timeSpace = Config.getIntExt("gps.timespace.cz", 10 * 60) * 1000;
				}else {
					timeSpace = 2 * 60 * 1000;
				}

			} else {
				timeSpace = Integer.parseInt(time) * 1000;
			}

		} catch (JSONException e) {
			e.printStackTrace();
			sendBack("window." + mCallBack + "(false);");
			return;
		}

		// A second start while collecting reports false and keeps the existing registration.
		if (Lm != null) {
			AdmsLog.i("采集正在进行中...");
			sendBack("window." + mCallBack + "(false);");
		} else {
			Lm = (LocationManager) mCtx
					.getSystemService(Context.LOCATION_SERVICE);
			try {
				openGpsModule();
			} catch (Exception e) {
				e.printStackTrace();
				// Clearing Lm lets a later start try again.
				Lm = null; // 未开始采集, 如缺少定位权限
				sendBack("window." + mCallBack + "(false);");
			}
		}
	}

	/**
	 * Updates come from GPS only when the device has that provider and it is enabled; otherwise
	 * the network provider is tried.
	 */
	private void openGpsModule() {
		boolean hasGps = hasProvider(LocationManager.GPS_PROVIDER);
		if (hasGps) {
			if (Lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				Lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
						timeSpace, lengSpace, locationListener);

				sendBack("window." + mCallBack + "(true);");
			} else {
				openGpsNetWork();
			}
		} else {
			openGpsNetWork();
		}
	}

	/**
	 * When the network provider is absent or disabled, start reports false and Lm is cleared, so
	 * nothing counts as running.
	 */
	private void openGpsNetWork() {
		boolean hasNetwork = hasProvider(LocationManager.NETWORK_PROVIDER);

		if (hasNetwork) {
			if (Lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				Lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
						timeSpace, lengSpace, locationListener);

				sendBack("window." + mCallBack + "(true);");
			} else {
				sendBack("window." + mCallBack + "(false);");

				Lm = null;
			}
		} else {
			sendBack("window." + mCallBack + "(false);");
			Lm = null;
		}
	}

	/**
	 * Unregisters the listener if collection is running, then clears Lm and reports true.
	 */
	public void stop(String opt, Object activity) {
		try {
			mActivity = activity;
			mCallBack = new JSONObject(opt).getString("back");
		} catch (JSONException e) {
			e.printStackTrace();

			sendBack("window." + mCallBack + "(false);");
		}

		if (Lm != null && locationListener != null) {
			Lm.removeUpdates(locationListener);
		}

		Lm = null;

		sendBack("window." + mCallBack + "(true);");
	}

	/**
	 * Reports true exactly when Lm is set, meaning updates are registered.
	 */
	public void isDoing(String opt, Object activity) {
		try {
			mActivity = activity;
			mCallBack = new JSONObject(opt).getString("back");
		} catch (JSONException e) {
			e.printStackTrace();

			sendBack("window." + mCallBack + "(false);");
		}

		if (Lm == null) {
			sendBack("window." + mCallBack + "(false);");
		} else {
			sendBack("window." + mCallBack + "(true);");
		}
	}

	/**
	 * The cached fixes are placed in the call as a JSON array literal; query gives "[]" when the
	 * cache is empty.
	 */
	public void getCache(String opt, Object activity) {
		try {
			mActivity = activity;
			mCallBack = new JSONObject(opt).getString("back");

			sendBack("window." + mCallBack + "(" + query() + ");");
		} catch (JSONException e) {
			e.printStackTrace();

			sendBack("window." + mCallBack + "([]);");
		}
	}

	/**
	 * Uploads the cache; sendCache sends the callback result itself.
	 */
	public void submitCache(String opt, Object activity) {
		try {
			mActivity = activity;

			mCallBack = new JSONObject(opt).getString("back");
		} catch (JSONException e) {
			e.printStackTrace();

			sendBack("window." + mCallBack + "(false);");
		}

		sendCache();
	}

	// Returns whether the device offers the given location provider.
	private boolean hasProvider(String module) {
		// getAllProviders lists providers whether or not they are enabled, so callers still check
		// isProviderEnabled.
		List<String> providers = Lm.getAllProviders();
		boolean found = false;
		for (String provider : providers) {
			if (provider.equals(module)) {
				found = true;
				break;
			}
		}

		return found;
	}

	/**
	 * Swallows JSONException, so a value that cannot be stored just leaves the key out.
	 */
	private void put(JSONObject m, String key, Object value)
	{
		try
		{
			m.put(key, value);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds one record per fix, with the time in Unix seconds and the coordinates as text. For
	 * example, lat 31.2 and lng 121.5 become "lat":"31.2","lng":"121.5".
	 */
	private void updateToNewLocation(Location location) {

		if (location != null) {
			String _longitude = isNull(location.getLongitude()); // 经度
			String _latitude = isNull(location.getLatitude()); // 纬

			JSONObject mC = new JSONObject();
			put(mC, "coodtype","gcj02");
			put(mC, "userid",mUserid);
			put(mC, "lat",_latitude);
			put(mC, "lng",_longitude);
			put(mC, "time",System.currentTimeMillis() / 1000);
			put(mC, "qyid",mQyid);
			put(mC, "workid",mWorkid);
			mContent = mC.toString();
			send();
		} else {
			AdmsLog.d(location);
		}
	}
	
	/**
	 * Returns the trimmed text of o, or "" for null.
	 */
	private String isNull(Object o){
		if (o == null){
			return "";
		}else{
			return String.valueOf(o).trim();
		}
	}

	/**
	 * The single record goes out wrapped in a one-element array in the form field datas, next to
	 * at=cjzb and a timestamp in seconds, with 5 s timeouts. The fix is cached when the server
	 * answers code -1 or when anything throws, including a body that is not JSON or has no code.
	 * Any other code drops the fix.
	 */
	private void send() {
		new Thread() {
			public void run() {
				HttpClient client = AdmsHttpClient.getHttpClient();
				try {
					JSONArray mDatas = new JSONArray();
					mDatas.put(new JSONObject(mContent));

					client.getParams().setParameter(
							CoreConnectionPNames.SO_TIMEOUT, 5000);
					client.getParams().setParameter(
							CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
					
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("at", "cjzb"));
					params.add(new BasicNameValuePair("timestamp", ""
							+ (System.currentTimeMillis() / 1000)));
					params.add(new BasicNameValuePair("datas", mDatas
							.toString()));

					HttpPost httppost = new HttpPost(mUrl);
					httppost.setEntity(new UrlEncodedFormEntity(params,
							HTTP.UTF_8));

					HttpResponse response = client.execute(httppost);

					String body = EntityUtils.toString(response.getEntity(),
							HTTP.UTF_8);

					AdmsLog.d(body);
					
					JSONObject mR = new JSONObject(body);
					int c = mR.getInt("code");
					if (c == -1) {
						insert();
					}
				} catch (Exception e) {
					insert();
					e.printStackTrace();
				} finally {
					// Runs after every attempt, successful or not, so each post gets a fresh
					// client.
					client.getConnectionManager().shutdown();
				}
			}
		}.start();
	}

	/**
	 * Reads the whole cache. An empty cache reports true without touching the network. Otherwise
	 * the array is posted in one request, and only a code other than -1 reports true and calls
	 * delete.
	 */
	private void sendCache() {
		mContent = query();

		if (mContent.equals("") || mContent.equals("[]")) {
			sendBack("window." + mCallBack + "(true);");
		} else {
			new Thread() {
				public void run() {
					HttpClient client = AdmsHttpClient.getHttpClient();
					try {
						client.getParams().setParameter(
								CoreConnectionPNames.SO_TIMEOUT, 5000);
						client.getParams().setParameter(
								CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);

						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("at", "cjzb"));
						params.add(new BasicNameValuePair("timestamp", ""
								+ (System.currentTimeMillis() / 1000)));
						params.add(new BasicNameValuePair("datas", mContent));

						HttpPost httppost = new HttpPost(mUrl);
						httppost.setEntity(new UrlEncodedFormEntity(params,
								HTTP.UTF_8));

						HttpResponse response = client.execute(httppost);

						String body = EntityUtils.toString(response.getEntity(),
								HTTP.UTF_8);

						JSONObject mR = new JSONObject(body);
						int c = mR.getInt("code");
						if (c == -1) {
							sendBack("window." + mCallBack + "(false);");
						} else {
							sendBack("window." + mCallBack + "(true);");
							delete();
						}
					} catch (Exception e) {
						sendBack("window." + mCallBack + "(false);");

						e.printStackTrace();
					} finally {
						client.getConnectionManager().shutdown();
					}
				}
			}.start();
		}

	}

	/**
	 * Row key JLID joins qyid and workId with "_", so qyid "a" and workId "7" give "a_7". CJSJ is
	 * the insert time in milliseconds, stored as text. Errors are logged and the database is
	 * closed either way.
	 */
	private void insert() {
		AdmsLog.i("缓存坐标点...." + mContent);

		SQLiteDatabase sdb = DBProvider.open(mCtx);
		try {
			ContentValues values = new ContentValues();
			values.put("JLID", mQyid + "_" + mWorkid);
			values.put("CJSJ", System.currentTimeMillis() + "");
			values.put("BODY", mContent);

			sdb.insert(TABLE, "", values);

			values.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
		DBProvider.close(sdb);
	}

	/**
	 * Rows come back in CJSJ order. That text sorts the same as the numbers while they keep the
	 * same digit count. A row whose BODY is not valid JSON stops the loop, and the rows parsed
	 * before it are returned.
	 */
	private String query() {
		JSONArray body = new JSONArray();
		SQLiteDatabase sdb = DBProvider.open(mCtx);
		try {
			String sql = "SELECT * FROM GPSLOG ORDER BY CJSJ";
			Cursor c = sdb.rawQuery(sql, new String[] {});
			while (c != null && c.moveToNext()) {
				JSONObject mline = new JSONObject(c.getString(c
						.getColumnIndex("BODY")));

				body.put(mline);
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		DBProvider.close(sdb);

		return body.toString();
	}

	/**
	 * Reports true if no exception was thrown. It is called only after the server accepts an
	 * upload.
	 */
	private boolean delete() {
		SQLiteDatabase sdb = DBProvider.open(mCtx);
		boolean isOk = false;
		try {
			sdb.delete(TABLE, "", new String[] {});
			isOk = true;
		} catch (Exception e) {
			isOk = false;
		}
		DBProvider.close(sdb);
		return isOk;
	}

	/**
	 * Same table name that query spells out inline.
	 */
	private final String TABLE = "GPSLOG";

}
