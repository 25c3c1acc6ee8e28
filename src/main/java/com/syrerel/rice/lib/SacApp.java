/*
 * Holds process-wide state for the app as its Application subclass: onCreate stores the instance
 * in mApp and runs init, which builds Config, sets up cache paths, GPS, the IM manager, the server
 * host and the sound pool. Other classes then use static fields and helpers, such as getHost and
 * the page URL builders, while saved values such as the host, password and login day go through
 * Config. The keyed object store, notifications in two fixed slots, activity transitions, cache
 * deletion and device checks all share this one instance. Static helpers that read mApp therefore
 * work only after onCreate has run.
 */
package com.syrerel.rice.lib;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.syrerel.im.ImDesk;
import com.syrerel.im.ImManager;
import com.syrerel.im.plugins.TipHelper;
import com.syrerel.rice.Config;
import com.syrerel.rice.Explorer;
import com.syrerel.rice.R;
import com.syrerel.rice.comm.AdmsLog;
import com.syrerel.rice.plugins.Apath;
import com.syrerel.rice.plugins.gprs.GPSService;
import com.syrerel.rice.webkit.WebPageActivity;
import com.syrerel.sdk.ui.AdmsHandler;
import com.syrerel.sdk.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class SacApp extends Application {

	public static String VERSION = "mia2.1_20140528";

	public static final String ADMS_DNS = "http://www.vendor.example/cr/getReg.jsp";
	public static String ADMS_CLIENT_IP = "192.168.1.249:8288";

	public static String RES = "-1";

	public static String packageVersion = "AdmsMobile";
	/**
	 * 认证服务
	 */
	public static final String miaService = "/mia/miaService";
	/**
	 * 数据服务
	 */
	public static final String dataService = "/mia/dataService";

	/**
	 * 核心服务
	 */
	public static final String sysService = "/mia/sysService";
	/**
	 * Current server base URL. It stays empty until setHost runs, and until then getHost falls
	 * back to the tempHost saved in Config.
	 */
	private static String Host = "";
	/**
	 * Password kept for this run only. getPassword returns it when Config holds none, and
	 * mfhClearLoginTime empties it.
	 */
	private static String sessionPassword = "";

	public static boolean logined = false;

	public static String LocalDemo = "";

	public static final int ADMS_MESSAGE_FLAG = 20110101;
	public static final String LOGIN_TIMEOUT = "loginTimeout";

	//上传文件连接地址
	public static final String ADMS_CRM_UPFILE = "/service/im/fileUpload.jsp";
	//上传头像连接地址
	public static final String ADMS_UPTOUIMG = "/service/im/avatar.jsp";

	public static String APNName = "";

	public static int SCREEN_WIDTH = 0;
	public static int SCREEN_HEIGHT = 0;
	public static Vector<Object> cacheTempJavaScriptData = new Vector<Object>();

	/**
	 * Set in onCreate. Static members such as MediaPlayer and checkDevicePad read it, so they
	 * throw a NullPointerException if called before that.
	 */
	public static SacApp mApp = null;
	public static String httpScam = "http://";
	public static long net_timer_laster = 0;
	public static long spaceTime = 5;
	public static String newworkinfo = "";

	/**
	 * Activity whose class getExplorerClass reports. While it is null, isActivity returns false
	 * and notification intents have no target class.
	 */
	public Context mContext = null;

	public Explorer mExplorer = null;
	public WebPageActivity weba = null;

	/**
	 * Backs getObject, setObject and removeObject. Hashtable rejects null keys and values, so
	 * setObject with a null id or object throws NullPointerException.
	 */
	private Hashtable<String, Object> stackObject = new Hashtable<String, Object>();

	public static final int notification_id = 19822439;
	public static final int notification_xd = 19832439;

	public static boolean ADMS_SHOWINTENT_PHOTO_FLAG = true;

	public static boolean hasXmpp = false;

	/**
	 * Milliseconds per day (86,400,000, which fits in an int). It turns the clock into whole days
	 * since the epoch for the login timeout.
	 */
	public static final int ONE_DAY = 1000 * 3600 * 24;

	public static final double padScrrenSize = 6.5; //平板屏幕尺寸限制

	public static AdmsHandler appHandler = new AdmsHandler();


	@Override
	public void onCreate() {
		AdmsLog.d("SacApp is loading...");
		// mApp must be set before init, because initAudio loads its sounds through mApp.
		mApp = this;
		init();
	}

	/**
	 * 获取值;
	 */
	public Object getObject(String id) {
		if (id == null) {
			return null;
		}
		// Returns null for a null or unknown id.
		return (stackObject.containsKey(id)) ? stackObject.get(id) : null;
	}

	/**
	 * 存入值 ;
	 */
	public void setObject(String id, Object obj) {
		stackObject.put(id, obj);
	}

	/**
	 * 移除值 ;
	 */
	public void removeObject(String id) {
		// Null and empty ids are ignored, so a null never reaches Hashtable, which would throw on
		// it.
		if (id == null || id.equals("")) {
			return;
		}
		if (stackObject.containsKey(id)) {
			stackObject.remove(id);
		}
	}

	/**
	 * 获取登陆URL
	 */
	public static String getLoginUrl() {
		return Apath.getWeb() + "res/bin/_login/index.htm";
	}

	/**
	 * 获取首页admsURL
	 */
	public static String getHomeUrl() {
		return Apath.getWeb() + "res/bin/_menu/index.htm";
	}

	/**
	 * 获取错误URL
	 */
	public static String getErrorUrl() {
		return Apath.getWeb() + "res/bin/error.htm";
	}

	/**
	 * 获取消息URL
	 */

	public static String getMessageUrl() {
		return Apath.getWeb() + "res/bin/message.htm";
	}

	public String getUserId_2() {
		return Config.getString("userid", "");
	}

	public String getClientId() {
		return Config.getString("client", "");

	}

	public String getPassword() {
		String password = Config.getString("password", "");
		// The saved password wins. When Config holds "", the copy from setPassword is returned,
		// and that copy is also "" after mfhClearLoginTime.
		return password.equals("") ? sessionPassword : password;
	}

	/**
	 * 登录密码: 设置了保存密码才存入配置, 否则只留在本次运行中
	 */
	public static void setPassword(String password) {
		sessionPassword = password;
		// Memory always gets the password. Config gets it only when saving is on; otherwise Config
		// gets "", which wipes any earlier saved password.
		Config.setValue("password", Config.getSavePassword() ? password : "");
	}

	/**
	 * 自定网络端口dns
	 *
	 * @param host
	 */
	public static void setHost(String host) {
		AdmsLog.d("setHost:" + host);
		if (!StringUtils.isAbsoluteUrl(host))
			Host = "http://" + host;
		else
			Host = host;
		try {
			URL myurl = new URL(Host);
			httpScam = myurl.getProtocol();
		} catch (Exception e) {

		}
		// 保存地址配置
		Config.setValue("tempHost", Host);
	}

	public static String getServerAddress() {
		String ret = "";
		try {
			String surl = getHost();
			java.net.URL myurl = new java.net.URL(surl);
			// Returns "" when the stored host is empty or cannot be parsed, because the exception
			// is swallowed.
			ret = myurl.getHost();
		} catch (Exception e) {

		}
		return ret;
	}

	public static String getServerPort() {
		String ret = "";
		try {
			String surl = getHost();
			java.net.URL myurl = new java.net.URL(surl);
			ret = myurl.getHost() + ":" + myurl.getPort();
		} catch (Exception e) {

		}
		return ret;
	}

	public static String getProtocol() {

		return "http://";
	}

	public static String getHost() {
		// On the first read with Host still empty, the last host saved in Config is taken and kept
		// in memory.
		if (Host.equals("")) {
			Host = Config.getString("tempHost", "");
		}
		return Host;
	}

	/**
	 * 在后台线程中将域名解析为IP地址,并用其更新Host
	 *
	 * @param domain
	 */
	private void convertIp(final String domain) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					StringBuffer sb = new StringBuffer();
					String s = domain.startsWith("http") ? domain : "" + domain;
					URL url = new URL(s);
					InetAddress address = InetAddress.getByName(url.getHost());
					sb.append(getProtocol()).append(address.getHostAddress());
					if (url.getPort() > 0) {
						sb.append(":").append(url.getPort());
					}
					sb.append(url.getPath());
					Host = sb.toString();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	public void Alert(String s) {
		Toast.makeText(this, s, Toast.LENGTH_LONG).show();
	}

	public void init() {
		String name = getManifest("package.Name");

		// replaceFirst takes a regex, so each "." matches any character. For example,
		// "com.syrerel.rice" becomes "rice" and packageVersion becomes "adms_rice".
		name = name.replaceFirst("com.syrerel.", "");
		packageVersion = "adms_" + name;

		// Config is created here, before the first Config read further down in this method.
		new Config(SacApp.this);
		File fs = getFilesDir();
		String ls = "" + fs;
		// "" + fs passes the files directory as its path string.
		Apath.getCachePath(ls);

		// The server address set in Settings ("client") wins over the built-in ADMS_CLIENT_IP.
		String address = Config.getString("client", "");
		if (address.equals("")) address = ADMS_CLIENT_IP;
		initAPNName();
		// 初始化GPS服务
		new GPSService(SacApp.this);

		ImManager.instance(SacApp.this);

		// Runs on every start, so the saved tempHost is overwritten. getHost falls back to
		// tempHost only while Host is empty.
		setHost(address);

		initAudio();
	}

	public String getAPNName() {
		return APNName;
	}

	public void initAPNName() {
		try {
			NetWork nw = new NetWork(this);
			// On any failure the APN name falls back to "".
			APNName = nw.getMobileName();
		} catch (Exception e) {
			APNName = "";
			e.printStackTrace();
		}
	}

	/**
	 * 网络检测接口
	 *
	 * @return 20000:有网络 20001:米有网络
	 */
	public int isNetworkAvailable() {
		// Starts as closed, so a missing service, a null list or an exception all report no
		// network.
		int flags = Sac.SAC_NET_WORK_CLOSE;
		try {
			// 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
			ConnectivityManager connectivity = (ConnectivityManager) getApplicationContext()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				// 获取网络连接管理的对象
				NetworkInfo[] info = connectivity.getAllNetworkInfo();
				if (info != null) {
					for (int i = 0; i < info.length; i++) {
						if (info[i].getState() == NetworkInfo.State.CONNECTED) {
							// The first network found in the CONNECTED state decides the result;
							// networks that are connecting or disconnected do not count.
							return flags = Sac.SAC_NET_WORK_DOING;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flags;
	}

	/**
	 * 退出应用
	 */
	public void exit() {
		try {
			// mfhClearLoginTime already resets these account keys and sets the login day to "0",
			// which mfhCheckLoginTimeout treats as timed out.
			mfhClearLoginTime();
			Config.setValue("loginparam", "{}");
			Config.setValue("userid", "");
			Config.setValue("password", "");
			cancelProcess(notification_id);
			cancelProcess(notification_xd);
			cleanCache();
			// Killing the process comes last so the settings and cache steps run first. An
			// exception in any earlier step skips the kill and is only logged.
			android.os.Process.killProcess(android.os.Process.myPid());
		} catch (Exception e) {
			AdmsLog.e("", e);
		}
	}

	/**
	 * 清理缓存
	 */
	public void cleanCache() {
		try {
			File f = new File(Apath.getAttach());
			// deleteDir removes files only, so the attachment folder and its subfolders remain,
			// empty.
			this.deleteDir(f);

			// 删除_tmp_开始的临时文件
			File f1 = new File(Apath.getWebBin());
			File[] files = f1.listFiles();
			// If the web bin folder is missing, listFiles returns null and the loop throws; the
			// catch logs it.
			for (File mf : files) {
				// Only plain files whose names start with _tmp_ are deleted; other files and all
				// folders stay.
				if (mf.isFile() && mf.getName().startsWith("_tmp_"))
					mf.delete();
			}
		} catch (Exception e) {
			AdmsLog.e("", e);
		}
	}

	/**
	 * 清理缓存
	 */
	public void cleanCacheRes() {
		try {
			// Empties the whole res/ tree under the web root, including the pages that the URL
			// getters above point to.
			File f = new File(Apath.getWeb() + "res/");
			this.deleteDir(f);
		} catch (Exception e) {
			AdmsLog.e("", e);
		}
	}

	/**
	 * 清除文件夹;
	 *
	 * @param f
	 */
	public void deleteDir(File f) {

		// Recurses into subfolders but deletes files only. A plain file passed in is left
		// untouched, and no directory is removed.
		if (f.isDirectory()) {
			File[] files = f.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDir(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
	}

	/**
	 * 启动Activity
	 *
	 * @param activity
	 * @param intent
	 */
	public static void startActivity(Activity activity, Intent intent) {
		activity.startActivity(intent);
		// overridePendingTransition must follow startActivity or finish directly to replace the
		// system animation. Opening here slides with push_right; exitActivity closes with
		// push_left.
		activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	/**
	 * 启动Activity含返回结果
	 *
	 * @param activity
	 * @param intent
	 */
	public static void startForActivity(Activity activity, int requestCode, Intent intent) {
		activity.startActivityForResult(intent, requestCode);
		activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	/**
	 * 退出Activity
	 *
	 * @param activity
	 */
	public static void exitActivity(Activity activity) {
		activity.finish();
		activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	/**
	 * 获取本机号码(当前总是返回空串)
	 */
	public static String getLineNumber(Context context) {
		String number = null;
		if (number == null || number.equals("")) {
			number = "";
		}
		return number;
	}

	/**
	 * 取消进度条页面
	 */
	public void cancelProcess(int notification_id) {
		NotificationManager notificationManager = getManager();
		notificationManager.cancel(notification_id);
	}

	/**
	 * 消息处理
	 */
	public void hiddemProcess() {
		String RO = getResources().getString(R.string.systitle);
		// Clears the system notice slot, then puts a persistent notice that opens the mContext
		// activity in the main slot. FLAG_NO_CLEAR keeps that notice from being swiped away.
		cancelProcess(notification_xd);
		final int icon = R.drawable.icon;
		String content = "正在运行中...";
		String title = RO;
		String tickertext = RO;
		final Notification notification = new Notification(icon, tickertext, System.currentTimeMillis());
		Intent noticeintent = new Intent().setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		noticeintent = new Intent(this, getExplorerClass());
		final PendingIntent pt = PendingIntent.getActivity(this, 0, noticeintent, 0);
		notification.setLatestEventInfo(this, title, content, pt);
		notification.flags |= Notification.FLAG_NO_CLEAR;
		getManager().notify(notification_id, notification);
	}

	/**
	 * 消息处理
	 */
	public void hiddemProcess(String ID, String title, String content, Class<?> cls, String jid) {
		// ID is used as the ticker text.
		showNotification(R.drawable.icon, ID, title, content, cls, jid);
	}

	/**
	 * 取消进度条页面
	 */
	public void cancelProcess() {
		// Same as cancelProcess(notification_id).
		NotificationManager notificationManager = getManager();
		notificationManager.cancel(notification_id);
	}

	/**
	 * 消息处理
	 */
	public void showNotification(int icon, String tickertext, String title, String content, Class<?> cls, String jid) {
		AdmsLog.e("showNotification");
		final Notification notification = new Notification(icon, tickertext, System.currentTimeMillis());
		Intent noticeintent = new Intent();
		noticeintent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The target activity receives jid as the extra named Notifi.
		noticeintent.putExtra("Notifi", jid);

		try {
			noticeintent.setClass(this, cls);
		} catch (Exception e) {
			noticeintent = new Intent(this, cls);
		}

		// One-shot with request code 0, so the pending intent works for a single tap; an untapped one takes
		// this message's extras.
		final PendingIntent pt = PendingIntent.getActivity(this, 0, noticeintent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(this, title, content, pt);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// Posts in the same slot as hiddemProcess(), so a message replaces the running notice;
		// auto-cancel then removes it when tapped.
		getManager().notify(notification_id, notification);
	}

	/**
	 * 系统消息 处理
	 *
	 * @param icon
	 * @param tickertext
	 * @param title
	 * @param content
	 */
	public void sysNotice(int icon, String tickertext, String title, String content) {
		AdmsLog.e("sysNotice");
		// Clears the main slot before posting in the second slot, so after a system notice only
		// the second slot is filled.
		cancelProcess(notification_id);
		final Notification notification = new Notification(icon, tickertext, System.currentTimeMillis());

		Intent noticeintent = new Intent();
		noticeintent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		try {
			noticeintent.setClass(this, getExplorerClass());
		} catch (Exception e) {
			noticeintent = new Intent(this, getExplorerClass());
		}
		final PendingIntent pt = PendingIntent.getActivity(this, 0, noticeintent, 0);
		notification.setLatestEventInfo(this, title, content, pt);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		getManager().notify(notification_xd, notification);
	}

	private NotificationManager getManager() {
		return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	/**
	 * 获得和当前系统的手机IMEI码
	 */
	public static String getIMEI(Context context) {
		String number = "";
		try {
			TelephonyManager tManager = (TelephonyManager) context.getSystemService("phone");
			// getDeviceId may return null, which is passed through. A missing service or a thrown
			// exception yields "".
			number = tManager.getDeviceId();
		} catch (Exception e) {
		}
		return number;
	}

	/**
	 * 判断是否在APP中
	 */
	public boolean isActivity() {
		boolean inApp = false;
		AdmsLog.e("isActivity");
		if (mContext == null) {
			return inApp;
		}

		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Scans up to 100 running tasks and reports true when any task has the mContext activity
		// on top.
		List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(100);
		if (taskList != null) {
			for (ActivityManager.RunningTaskInfo task : taskList) {
				if (getExplorerClass() == null)
					break;
				if (task.topActivity.getClassName().equals(getExplorerClass().getName())) {
					inApp = true;
					break;
				}
			}
		}
		return inApp;
	}

	/**
	 * 判断是否是聊窗模式
	 */
	public boolean isChatActivity() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(100);
		String pname = getPackageName();
		if (taskList != null) {
			for (ActivityManager.RunningTaskInfo task : taskList) {
				// Class and package must both match, so an ImDesk on top of another package's task
				// does not count.
				if (task.topActivity.getClassName().equals(ImDesk.class.getName())
						&& task.topActivity.getPackageName().equals(pname)) {
					return true;
				}
			}
		}
		return false;
	}

	public static String time() {
		return DateFormat.format("yyyy-MM-dd kk.mm.ss", new Date()).toString();
	}

	/**
	 * 创建桌面快捷方式
	 */
	public void createShortcut() {
	}

	/**
	 * 删除桌面快捷方式
	 */
	public void delShortcut() {

	}

	/**
	 * 从manifest获取基本的属性信息,如版本号 ; package.versionName, package.versionCode,
	 * package.Name
	 */
	public String getManifest(String info) {
		PackageManager manager = this.getPackageManager();
		String msg = "";
		try {
			PackageInfo mPackageInfo = manager.getPackageInfo(getPackageName(), 0);
			// An unknown key leaves msg as "", and so does a missing package.
			if (info.equals("package.Name")) {
				msg = mPackageInfo.packageName;
			}
			if (info.equals("package.versionCode")) {
				msg = String.valueOf(mPackageInfo.versionCode);
			}
			if (info.equals("package.versionName")) {
				msg = mPackageInfo.versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return msg;
	}

	/**
	 * 是否是测试客户端
	 */
	public boolean getIsDemo() {
		String _mdemo = getClientId().trim();
		boolean ret = false;
		// Client ids starting with demo switch to local demo pages. "demo" sets LocalDemo to
		// "demo", while "demo1" sets it to "1" through substring(4); other ids leave LocalDemo
		// unchanged.
		if (_mdemo.startsWith("demo")) {
			ret = true;
			// 如果输入demo这样，默认用这个包的名称；
			if (_mdemo.equals("demo"))
				LocalDemo = "demo";
			// 如果用demo1或者其他名称，包名称demo1；
			else {
				LocalDemo = _mdemo.substring(4);
			}
		}
		return ret;
	}

	public String getLocalDemoRoot() {
		// Uses the LocalDemo set by the last getIsDemo call. Before any such call it is "", so the
		// path points at the demo root itself.
		return "file://" + Apath.getDemo() + LocalDemo + "/";
	}

	public String getLocalDemoMain() {
		// 默认登陆页面
		return ("file://" + Apath.getDemo() + LocalDemo + "/bin/index.htm");

	}

	public String getLocalDemoAlert() {
		return ("file://" + Apath.getDemo() + LocalDemo + "/bin/alert.htm");

	}

	public static String getVersion() {
		String cmd = "cat /proc/version";
		String result = "";
		String line = "";
		try {
			result = execShell(cmd);
			if (result != null && result.length() != 0) {
				int sta = result.indexOf("version ");
				line = result.substring(sta += "version ".length());
				line = line.substring(0, line.indexOf(" "));
				result += line;
			}
		} catch (Exception e) {
			result = "";
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 执行shell指令
	 *
	 * @param cmd
	 * @return 指令的输出
	 */
	public static String execShell(String cmd) {
		String result = "";
		try {
			Process p = Runtime.getRuntime().exec(cmd);
			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line = null;
			while ((line = reader.readLine()) != null) {
				result += line;
			}

			reader.close();
			p.destroy();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 事件提醒;
	 */
	public static void MediaPlayer() {
		String type = Config.getString("pushstyle", "");
		// pushstyle picks the alert: "2" vibrates and plays a sound, "3" only vibrates, and "1",
		// "" or any other value only plays a sound.
		if ("2".equals(type) || "3".equals(type)) {
			TipHelper.Vibrate();
		}
		if ("1".equals(type) || !"3".equals(type)) {
			// 声音才有2秒的间隔。。。。
			mApp.playSound("1");
		}
	}

	/**
	 * Single pool for the app, filled by initAudio during init; playSound relies on it.
	 */
	SoundPool sp = null;
	int intAudioOffice = -1;
	int intAudioClass = -1;
	/**
	 * Maps the type passed to playSound to a loaded sound id. Only "1" and "3" are filled.
	 */
	HashMap<String, Integer> cachedSound = new HashMap<String, Integer>();

	/**
	 * 初始化语音
	 */
	void initAudio() {
		// 缓存设置最大加载1个声音下去
		this.sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		intAudioOffice = sp.load(mApp, R.raw.au_office, 1);
		intAudioClass = sp.load(mApp, R.raw.au_office, 1);
		cachedSound = new HashMap<String, Integer>();
		// SoundPool.load returns at once and loads in the background, so a play right after start
		// may be silent.
		cachedSound.put("1", sp.load(mApp, R.raw.au_office, 1));
		cachedSound.put("3", sp.load(mApp, R.raw.au_class, 1));
	}

	long lastPlay = 0;

	public synchronized void playSound(String type) {
		try {
			// A call within 2000 ms of the last sound returns early. For example, with plays at 0
			// ms and 1500 ms the second is dropped, and a third at 2100 ms plays.
			if (System.currentTimeMillis() - lastPlay < 2000) {
				AdmsLog.e("提示声音播放-间隔时间太短");
				return;
			}

			// Unknown types do nothing and leave lastPlay unchanged.
			if (cachedSound.get(type) != null) {
				AudioManager am = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
				float audioMaxVolumn = am.getStreamMaxVolume(AudioManager.STREAM_RING);
				float audioCurrentVolumn = am.getStreamVolume(AudioManager.STREAM_RING);
				// Volume follows the ring stream level; for example, 5 of 7 gives about 0.714 for
				// both channels, while the pool plays on the music stream.
				float volumnRatio = audioCurrentVolumn / audioMaxVolumn;
				AdmsLog.e(volumnRatio);
				sp.play(cachedSound.get(type), // 播放资源ID
						volumnRatio,// 左声道 0.0f 最小 1.0f 最大
						volumnRatio,// 右声道
						1, 0, 1f);
				// Only a sound that actually plays restarts the 2-second window.
				lastPlay = System.currentTimeMillis();
			}
		} catch (Exception e) {
			AdmsLog.e(e.getMessage());
		}

	}

	Class getExplorerClass() {
		// Returns null while mContext is unset.
		return mContext == null ? null : mContext.getClass();
	}


	/**
	 * 验证客户端类型是否为平板;
	 *
	 * @return true:为平板;false:不是平板
	 */
	public static boolean checkDevicePad() {
		boolean isPad = false;
		// The diagonal is measured once and cached in deviceScreenSize, which starts at -1.
		if (deviceScreenSize > 0) {
			isPad = deviceScreenSize > padScrrenSize;
		} else {
			WindowManager wm = (WindowManager) mApp.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			DisplayMetrics dm = new DisplayMetrics();
			display.getMetrics(dm);
			double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
			double y = Math.pow(dm.heightPixels / dm.ydpi, 2);

			// Diagonal in inches from pixels over dpi. For example, 1080x1920 at 480 dpi gives
			// 2.25 and 4 inches, so sqrt(5.0625 + 16) ≈ 4.59, below 6.5 and not a pad.
			deviceScreenSize = Math.sqrt(x + y);// 屏幕尺寸
			AdmsLog.e("屏幕尺寸为:" + deviceScreenSize);
			isPad = (deviceScreenSize >= padScrrenSize);// 屏幕尺寸超过平板的值
		}

		return isPad;
	}

	/**
	 * 平板设备设置为横屏;
	 *
	 * @param act
	 */
	public static void setPadToLandscope(Activity act) {
		if (checkDevicePad()) {
			if (act != null)
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	public static double deviceScreenSize = -1;

	public static boolean mfhCheckLoginTimeout() {
		boolean bRet = true;
		// The loop body runs once, and each break jumps straight to the return.
		do {
			// The stored value is a day count since the epoch. A missing or unparsable value, or
			// one below 1 (such as "0" from mfhClearLoginTime), counts as timed out.
			String sTo = Config.getString(LOGIN_TIMEOUT, "-1");
			int to = -1;
			try {
				to = Integer.parseInt(sTo);
			} catch (Exception ex) {
			}
			if (to < 1)
				break;
			int iNow = (int) (System.currentTimeMillis() / ONE_DAY);

			// A login stays valid for fewer than 1400 days (4 * 350). For example, saved day 100
			// and today 250 differ by 150, so the result is false.
			if (iNow - to < 4 * 350) {
				bRet = false;
				break;
			}
		} while (false);
		return bRet;
	}

	public static void mfhSetLoginTime() {
		// Whole days since the epoch, the unit that mfhCheckLoginTimeout compares against.
		int iNow = (int) (System.currentTimeMillis() / ONE_DAY);
		Config.setValue(LOGIN_TIMEOUT, iNow + "");
	}

	public static void mfhClearLoginTime() {
		Config.setValue(LOGIN_TIMEOUT, "0");
		Config.setValue("loginparam", "{}");
		Config.setValue("userid", "");
		Config.setValue("password", "");
		sessionPassword = "";
	}

	// 微信分享
	public void wx_fx(Activity act, String strJson) {
	}

	public void alipay(Activity act, String strJson) {
	}

	public void wxpay(Activity act, String strJson) {
	}
}
