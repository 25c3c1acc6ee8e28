/*
 * Wraps the system connectivity and Wi-Fi services to report whether a network is up, its kind and
 * its name. It also runs reachability checks that report integer codes to a NetWorkListener.
 * testNetWork answers CONNECTED at once when a network is available; otherwise it shows a dialog
 * that reports CANCEL or opens the wireless settings. testAddressForJavaScript probes the
 * configured client server on a background thread and relays CONNECTED or ERROR through the
 * Handler. testAddressForMia wraps it and stores the host on success. Each test call replaces the
 * shared mListener.
 */
package com.syrerel.rice.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import com.syrerel.rice.AdmsApp;
import com.syrerel.rice.Config;
import com.syrerel.rice.IncUtil;
import com.syrerel.rice.R;
import com.syrerel.rice.comm.AdmsLog;
import com.syrerel.rice.weight.DialogListener;
import com.syrerel.rice.weight.SacDialog;
import com.syrerel.sdk.net.AdmsHttpClient;

import org.json.JSONObject;

public class NetWork {

	/**
	 * Codes passed to NetWorkListener.Action. RESULT_CODE is the request code used when opening
	 * the wireless settings.
	 */
	public static final int ERROR = 80003;

	public static final int CANCEL = 80002;

	public static final int CONNECTED = 80001;

	public static final int RESULT_CODE = 80004;

	public interface NetWorkListener {
		public void Action(int code);
	}

	private Context context = null;

	private ConnectivityManager mManager = null;

	/**
	 * Bound to the creating thread's Looper, so background results reach the current mListener on
	 * that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mListener.Action(msg.what);
		}
	};

	/**
	 * A no-op default, so the Handler and the dialog always have a listener to call.
	 */
	private NetWorkListener mListener = new NetWorkListener() {
		@Override
		public void Action(int code) {
		}
	};

	public NetWork(Context ctx) {
		this.context = ctx;
		this.mManager = (ConnectivityManager) this.context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public boolean enabled() {
		// True when the system returned a ConnectivityManager. The other query methods use
		// mManager without this check.
		return (null != mManager);
	}

	public boolean isAvailable() {
		NetworkInfo info = mManager.getActiveNetworkInfo();
		return null != info && info.isAvailable();
	}

	public boolean state() {
		NetworkInfo info = mManager.getActiveNetworkInfo();
		// Stricter than isAvailable: the active network must be in the CONNECTED state.
		return null != info
				&& info.getState() == NetworkInfo.State.CONNECTED;
	}

	public String getType() {
		NetworkInfo info = mManager.getActiveNetworkInfo();
		if (null == info) {
			return "";
		}
		int intType = info.getType();
		if (intType == ConnectivityManager.TYPE_MOBILE) {
			return "3g";
		} else if (intType == ConnectivityManager.TYPE_WIFI) {
			return "wifi";
		} else {
			// An empty string means there is no active network. Other types come back as their
			// numeric constant, for example "9" for TYPE_ETHERNET.
			return intType + "";
		}
	}

	public String getMobileName() {
		NetworkInfo info = mManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (null != info && info.isAvailable()) {
			NetworkInfo.State state = info.getState();
			if (NetworkInfo.State.CONNECTED == state) {
				// Returns the mobile network's extra info, or an empty string when it is null.
				return IncUtil.NULL(info.getExtraInfo(), "");
			}
		}
		return "";
	}

	public String getWifiName() {
		WifiManager wifi = (WifiManager) this.context
				.getSystemService(Context.WIFI_SERVICE);
		if (null == wifi) {
			return "";
		} else {
			return wifi.getConnectionInfo().getSSID();
		}
	}

	public String getNetWorkInfo() {
		JSONObject mI = new JSONObject();
		try {
			mI.put("code", "0");
			mI.put("desc", "网络连接未发现");
			// The result is code "0" when there is no usable network, "1" for mobile, "2" for
			// Wi-Fi and the number 3 for anything else. For Wi-Fi it gives
			// {"code":"2","desc":"wifi"}.
			if (this.enabled() && this.isAvailable()) {
				String type = getType();
				if (type.equals("3g")) {
					mI.put("code", "1");
				} else if (type.equals("wifi")) {
					mI.put("code", "2");
				} else {
					mI.put("code", 3);
				}
				mI.put("desc", type);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mI.toString();
	}

	public void testNetWork(NetWorkListener netWorkListener) {
		this.mListener = netWorkListener;
		if (this.enabled() && this.isAvailable()) {
			// Called synchronously on the caller's thread, unlike the results of
			// testAddressForJavaScript.
			this.mListener.Action(CONNECTED);
			return;
		}
		showNetWorkConfirm();
	}
	
	public void testAddressForMia(final NetWorkListener netWorkListener){
		NetWorkListener mMiaListener = new NetWorkListener(){
			@Override
			public void Action(int code) {
				AdmsLog.e(code);
				// Only CONNECTED stores the configured client address as the SacApp host. Every
				// code is still forwarded.
				if(code == CONNECTED){
					SacApp.setHost(Config.getString("client", ""));
				}
				netWorkListener.Action(code);
			}
			
		};
		testAddressForJavaScript(mMiaListener);
	}

	public void testAddressForJavaScript(final NetWorkListener netWorkListener) {
		this.mListener = netWorkListener;
		if (!this.state()) {
			// Even this early failure is delivered through the Handler, so the listener always
			// runs after this method returns.
			handler.sendEmptyMessage(NetWork.ERROR);
			return;
		}
		Thread thread = new Thread() {
			@Override
			public void run() {
				String mServerIp = "";
				try{
					mServerIp = Config.getString("client", "");
					// An empty setting falls back to the default client address and saves it for
					// later calls.
					if(mServerIp.equals("")){
						mServerIp = SacApp.ADMS_CLIENT_IP;
						Config.setValue("client", mServerIp);
					}
					if(mServerIp.indexOf("http") == -1){
						mServerIp = SacApp.getProtocol()+mServerIp;
					}
					// Any exception from the probe reports ERROR.
					AdmsHttpClient.testConnect(mServerIp);
					handler.sendEmptyMessage(NetWork.CONNECTED);
				}catch (Exception e){
					e.printStackTrace();
					handler.sendEmptyMessage(NetWork.ERROR);
				}
			}
		};
		thread.start();
	}

	private void showNetWorkConfirm() {
		SacDialog mDialog = SacDialog.Show(this.context, new DialogListener() {
			@Override
			public void Cancel() {
				mListener.Action(CANCEL);
			}

			@Override
			public void Confirm() {
				showNetWorkSeting();
			}

		}, get(R.string.app_network_close), null, R.drawable.dialog_warning);
		// The dialog cannot be dismissed, so the user must pick a button. Confirm reports no code;
		// it only opens the settings.
		mDialog.setCancelable(false);
		mDialog.setBtnName(true, "设置");
		mDialog.setBtnName(false, "跳过");
	}

	private String get(int id) {
		return this.context.getResources().getString(id);
	}

	private void showNetWorkSeting() {
		Intent in = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
		// The cast requires the Context passed to the constructor to be an Activity.
		AdmsApp.startForActivity((Activity) this.context, RESULT_CODE, in);
	}
}
