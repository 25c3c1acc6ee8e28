/*
 * Runs as a started Android service with no binding. Each start command reads an "event" extra:
 * "download" hands the "option" string to a new HandlerDownload, and any other value starts the
 * single IQService created in onCreate. That same IQService is stopped in onDestroy, so it lives
 * exactly as long as the service.
 */
package com.syrerel.rice.ssl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.syrerel.rice.comm.AdmsLog;
import com.syrerel.rice.iq.IQService;

/**
 * 拉取消息服务: 启动IQService推送消息接收; event="download"时按option({name,url})下载文件
 */
public class pullService extends Service {
	private IQService mIQ = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// IQService的Handler须在有Looper的主线程上创建
		mIQ = new IQService(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With START_STICKY the system may restart the service with a null intent; that gives a
		// null event, which falls to the else branch and starts IQService again.
		String event = intent == null ? null : intent.getStringExtra("event");
		AdmsLog.d("pullService event=" + event);
		if ("download".equals(event)) {
			// event equals "download" here, so intent is known to be non-null.
			new HandlerDownload(this).execService(intent.getStringExtra("option"));
		} else {
			mIQ.startService();
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		mIQ.stopService();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
