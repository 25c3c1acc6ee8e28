/*
 * Listens for system broadcasts. A connectivity change is re-sent as the app's own
 * "network.conn.change" broadcast, carrying whether WiFi or mobile data is connected. Boot
 * completion starts the pull service named by Sac.ACTION_SSL_PULL_SERVICE.
 */
package com.syrerel.rice.ssl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.State;

import com.syrerel.rice.AdmsApp;
import com.syrerel.rice.comm.AdmsLog;
import com.syrerel.rice.lib.Sac;

public class Receiver extends BroadcastReceiver {

	public void onReceive(Context context, Intent anIntent) {
		String action = anIntent.getAction();
		AdmsLog.d(action);
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			// 自己定义广播发送以方便与界面交互
			Intent intent = new Intent("network.conn.change");
			// The extra is computed at receive time, so listeners get the state as it stood when
			// this broadcast arrived.
			intent.putExtra("network.state", networkActivity(context));
			context.sendBroadcast(intent);
		}
		if(action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			//启动拉取消息服务
        	context.startService(new Intent(Sac.ACTION_SSL_PULL_SERVICE).setClassName(context, Sac.ACTION_SSL_PULL_SERVICE));
        }
	}

	/**
	 * 查看手机网络连接情况
	 * 
	 * @param context
	 * @return false 网络错误
	 */
	private boolean networkActivity(Context context) {
		boolean isOK = false;
		try {
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// WiFi and mobile each set isOK on their own, so either one being connected yields
			// true; an exception in either lookup keeps the result reached so far and skips
			// initAPNName.
			State state = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
			// 判断WIFI网络是否可
			if (State.CONNECTED == state) {
				isOK = true;
			}
			// 判断GPRS网络是否可用
			state = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
			if (State.CONNECTED == state) {
				isOK = true;
			}
			AdmsApp.mApp.initAPNName();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isOK;
	}
}
