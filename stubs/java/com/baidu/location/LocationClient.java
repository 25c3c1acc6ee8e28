package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Stand-in for the Baidu location SDK's LocationClient: hands on to Android's LocationManager (GPS
 * when opened, and network). start() takes the newest last known fix and asks for updates; each fix
 * tells the LocationChangedListeners, and getLocation() answers the ReceiveListeners with
 * {"result":{"error","time"},"content":{"point":{"x","y"},"radius","addr":{...}}}. "error" is "161"
 * for a fix and "-1" when none is to be had; "addr" holds the setAddrType names ("|" separated),
 * filled by Android's Geocoder when present. Coordinates are the device's own (WGS84), not moved
 * into the coordinate type asked for. Callbacks run on the main looper.
 */
public class LocationClient {

	private static final String[] ADDR = { "country", "province", "city", "district", "street",
			"street_number", "detail" };

	private Context mCtx;
	private LocationManager mLm;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private List<LocationChangedListener> mChanged = new ArrayList<LocationChangedListener>();
	private List<ReceiveListener> mReceive = new ArrayList<ReceiveListener>();
	private String mProdName = "";
	private String mAddrType = "";
	private String mCoorType = "";
	private boolean mGps = false;
	private LocServiceMode mMode = null;
	private int mTimeSpan = 0;
	private Location mLast = null;

	private LocationListener mListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			mLast = location;
			if (mMode != LocServiceMode.Background)
				mLm.removeUpdates(this);
			changed();
		}
	};

	public LocationClient(Context context) {
		mCtx = context;
		mLm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void addLocationChangedlistener(LocationChangedListener listener) {
		mChanged.add(listener);
	}

	public void addRecerveListener(ReceiveListener listener) {
		mReceive.add(listener);
	}

	public void removeLocationChangedLiteners() {
		mChanged.clear();
	}

	public void removeReceiveListeners() {
		mReceive.clear();
	}

	// 产品名与坐标类型只是记下：这里没有服务器可报，也不换算坐标
	public void setProdName(String name) {
		mProdName = name;
	}

	public void setCoorType(String type) {
		mCoorType = type;
	}

	public void setAddrType(String type) {
		mAddrType = type;
	}

	// 在下次 start() 时生效
	public void openGPS() {
		mGps = true;
	}

	public void closeGPS() {
		mGps = false;
	}

	public void setServiceMode(LocServiceMode mode) {
		mMode = mode;
	}

	public void setTimeSpan(int span) {
		mTimeSpan = span;
	}

	/**
	 * With neither a last known fix nor an enabled provider, the listeners are told once, so
	 * getLocation() reports the failure.
	 */
	public void start() {
		List<String> providers = new ArrayList<String>();
		if (mGps)
			providers.add(LocationManager.GPS_PROVIDER);
		providers.add(LocationManager.NETWORK_PROVIDER);
		boolean listening = false;
		for (String p : providers) {
			try {
				Location l = mLm.getLastKnownLocation(p);
				if (l != null && (mLast == null || l.getTime() > mLast.getTime()))
					mLast = l;
				if (mLm.isProviderEnabled(p)) {
					mLm.requestLocationUpdates(p, mTimeSpan, 0, mListener, Looper.getMainLooper());
					listening = true;
				}
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
		if (mLast != null || !listening) {
			mHandler.post(new Runnable() {
				public void run() {
					changed();
				}
			});
		}
	}

	public void stop() {
		mLm.removeUpdates(mListener);
	}

	/**
	 * The address lookup may block, so the text is made on a worker thread and handed to the
	 * listeners registered at that time on the main looper.
	 */
	public void getLocation() {
		final Location l = mLast;
		new Thread() {
			@Override
			public void run() {
				final String result = toJson(l);
				mHandler.post(new Runnable() {
					public void run() {
						for (ReceiveListener r : new ArrayList<ReceiveListener>(mReceive))
							r.onReceive(result);
					}
				});
			}
		}.start();
	}

	private void changed() {
		for (LocationChangedListener c : new ArrayList<LocationChangedListener>(mChanged))
			c.onLocationChanged();
	}

	private String toJson(Location l) {
		JSONObject r = new JSONObject();
		try {
			JSONObject res = new JSONObject();
			res.put("error", l == null ? "-1" : "161");
			res.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(
					new Date(l == null ? System.currentTimeMillis() : l.getTime())));
			r.put("result", res);
			if (l != null) {
				JSONObject p = new JSONObject();
				p.put("x", String.valueOf(l.getLongitude()));
				p.put("y", String.valueOf(l.getLatitude()));
				JSONObject c = new JSONObject();
				c.put("point", p);
				c.put("radius", String.valueOf(l.getAccuracy()));
				c.put("addr", address(l));
				r.put("content", c);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return r.toString();
	}

	// 按 setAddrType 列出的名称填地址，Geocoder 不在或查不到时为空对象
	private JSONObject address(Location l) {
		JSONObject a = new JSONObject();
		try {
			if (!Geocoder.isPresent())
				return a;
			List<Address> list = new Geocoder(mCtx).getFromLocation(l.getLatitude(), l.getLongitude(), 1);
			if (list == null || list.isEmpty())
				return a;
			Address d = list.get(0);
			String[] v = { d.getCountryName(), d.getAdminArea(), d.getLocality(), d.getSubLocality(),
					d.getThoroughfare(), d.getSubThoroughfare(), d.getAddressLine(0) };
			for (String k : mAddrType.split("\\|")) {
				int i = Arrays.asList(ADDR).indexOf(k);
				if (i >= 0)
					a.put(k, v[i] == null ? "" : v[i]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return a;
	}
}
