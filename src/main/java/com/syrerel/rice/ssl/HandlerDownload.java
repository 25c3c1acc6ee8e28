/*
 * Downloads one file described by a JSON option into the attachment directory and shows its
 * progress in a status-bar notification. execService reads url and name and checks that the target
 * path stays inside that directory. initNotification then posts the notification, creates
 * MyHandler and starts the transfer. Http callbacks only post END, PROGRESS or ERROR messages, and
 * MyHandler applies them to the shared views, notification and nm fields on its looper. On
 * completion setEvent replaces the click action so that tapping opens the file with a viewer
 * chosen by its MIME type.
 */
package com.syrerel.rice.ssl;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.syrerel.rice.IncUtil;
import com.syrerel.rice.Mime;
import com.syrerel.rice.R;
import com.syrerel.rice.comm.AdmsLog;
import com.syrerel.rice.plugins.Apath;
import com.syrerel.rice.plugins.DocView;
import com.syrerel.rice.plugins.Http;

import java.io.File;
import java.io.OutputStream;

import org.json.JSONObject;

/**
 * 文件下载类
 * 
 */
@SuppressLint("HandlerLeak")
public class HandlerDownload {
	private Context context;
	private NotificationManager nm;
	private Notification notification;
	private RemoteViews views;// 显示的下载的view
	/**
	 * One fixed id means every download updates and cancels the same notification entry, so a
	 * second download replaces the display of the first.
	 */
	private final int notificationId = 33878560;
	private MyHandler myHandler;// 与界面交互的handler
	private static final int END = 1;// 完成
	private static final int PROGRESS = 3;// 已完成的百分比
	private static final int ERROR = -1;// 出错
	/**
	 * Last percentage posted as PROGRESS, used to throttle updates to steps of at least ten.
	 */
	private int lastStep = 0;
	private JSONObject option = null;
	private String url = "";
	private String name = "";
	private String path = "";

	/**
	 * 初始化通知，构造函数
	 * 
	 * @param c
	 */
	public HandlerDownload(Context c) {
		this.context = c;
	}

	public void execService(String _option) {
		try {
			option = new JSONObject(_option);
			url = IncUtil.JGet(option, "url", "");
			name = IncUtil.JGet(option, "name", "");
			// name comes straight from the caller and may contain separators or ".." segments,
			// which the check below catches.
			path = Apath.getAttach() + name;
			// Throwing here skips initNotification, so a rejected name shows no notification and
			// starts no download; the exception is only printed.
			if (!isInsideAttach(path)) {
				throw new IllegalArgumentException("invalid file name: " + name);
			}
			initNotification();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 判断文件路径是否位于附件目录内
	 */
	private boolean isInsideAttach(String filePath) throws java.io.IOException {
		// Both paths are made canonical so that "..", "." and links resolve before comparison; for
		// example, name "../x" resolves outside base and fails.
		String base = new File(Apath.getAttach()).getCanonicalPath();
		// The trailing separator stops a sibling such as "attach2/f" from matching a base of
		// "attach" by plain prefix.
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		String target = new File(filePath).getCanonicalPath();
		return target.startsWith(base);
	}

	/**
	 * 开始下载
	 */
	private void startDownload() {
		Http.HttpInterface mface = new Http.HttpInterface() {
			public void mBack(String result) {
				AdmsLog.d(result);
				Message message = myHandler.obtainMessage(END, 0);
				myHandler.sendMessage(message);
			}

			public void mError(String message) {
				AdmsLog.d(message);
				Message msg = myHandler.obtainMessage(ERROR, message);
				myHandler.sendMessage(msg);
			}

			public void mInfos(String message) {
				try {
					String[] args = message.split("/");
					// The message has the form "done/total", so "30/200" gives 15; integer
					// division truncates, and a zero total or malformed text throws and is only
					// printed.
					int curStep = (Integer.parseInt(args[0]) * 100)/ Integer.parseInt(args[1]);
					// Posts only when ten points have passed since the last post: after 0, a value
					// of 15 goes out, 22 is skipped and 25 goes out.
					if ((curStep - lastStep) >= 10) {
						lastStep = curStep;
						Message msg = myHandler.obtainMessage(PROGRESS, curStep);
						myHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			public void mWrite(OutputStream os) {
			}

		};
		Http.getFile(url, mface, path);
	}

	/**
	 * 自定义handler
	 * 
	 */
	class MyHandler extends Handler {

		private Context context;

		public MyHandler(Looper lp, Context c) {
			super(lp);
			context = c;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg == null)
				return;
			switch (msg.what) {
			case END:
				// 下载成功
				views.setTextViewText(R.id.update_tvProcess, "下载完成");
				setEvent();
				notification.icon = android.R.drawable.stat_sys_download_done;
				notification.contentView = views;
				nm.notify(notificationId, notification);
				// Drops the handler reference once the download has finished.
				myHandler = null;
				Toast.makeText(context, "下载完成[ " + name + " ]", Toast.LENGTH_SHORT).show();
				break;
			case PROGRESS:
				int progStep = (Integer) msg.obj;
				views.setTextViewText(R.id.update_tvProcess, "已完成 " + progStep + "%");
				views.setProgressBar(R.id.update_pbDownload, 100, progStep, false);
				notification.contentView = views;
				nm.notify(notificationId, notification);
				break;
			case ERROR:
				// 下载出错
				Toast.makeText(context, "下载失败[ " + msg.obj.toString() + "]", Toast.LENGTH_SHORT).show();
				nm.cancel(notificationId);
				break;
			}
		}
	}

	/**
	 * 初始化通知
	 */
	private void initNotification() {
		nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification();
		notification.icon = android.R.drawable.stat_sys_download;
		notification.tickerText = "下载[ " + name + " ]";
		notification.when = System.currentTimeMillis();
		notification.defaults = Notification.DEFAULT_LIGHTS;

		views = new RemoteViews(context.getPackageName(), R.layout.service_down_progress_bar);
		views.setTextViewText(R.id.update_tiProcess, name);
		notification.contentView = views;

		Intent open = new Intent(context, DocView.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, open, 0);
		notification.setLatestEventInfo(context, "", "", contentIntent);
		nm.notify(notificationId, notification);

		// The handler takes the looper of the thread that called execService, so all notification
		// updates run on that thread.
		myHandler = new MyHandler(Looper.myLooper(), context);
		// Posts 0% first so the bar appears before any data arrives.
		Message message = myHandler.obtainMessage(PROGRESS, 0);
		myHandler.sendMessage(message);
		//开始下载
		startDownload();
	}

	/**
	 * 下载完成后的事件
	 */
	private void setEvent() {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.setAction(Intent.ACTION_VIEW);
		String type = Mime.getMime(name);
		intent.setDataAndType(Uri.fromFile(new File(path)), type);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
		// Auto-cancel makes the finished notification disappear when it is tapped.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.setLatestEventInfo(context, "", "", contentIntent);
	}
}
