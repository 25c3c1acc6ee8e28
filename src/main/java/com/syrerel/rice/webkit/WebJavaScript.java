/*
 * Bridges web-page requests to native Android features: dialogs, activities, HTTP, local storage,
 * cookies, SQLite, location and app settings. Most methods take plain or JSON option strings. They
 * answer asynchronously by building a script such as window.name(json) and handing it to callJS.
 * Requests that touch the hosting screen are posted as coded messages to the handler given at
 * construction. Activity-launching methods first store the context, or this bridge, in
 * AdmsApp.mApp under a fresh unique key and pass that key as the call.unique extra to the started
 * activity.
 */
package com.syrerel.rice.webkit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.EditText;

import com.syrerel.rice.AdmsApp;
import com.syrerel.rice.Config;
import com.syrerel.rice.FileView;
import com.syrerel.rice.IncUtil;
import com.syrerel.rice.Provider.LocalStorage;
import com.syrerel.rice.Provider.SQLiteProvider;
import com.syrerel.rice.R;
import com.syrerel.rice.comm.AdmsLog;
import com.syrerel.rice.comm.BaiduMapsView;
import com.syrerel.rice.lib.NetWork;
import com.syrerel.rice.lib.Sac;
import com.syrerel.rice.lib.SacApp;
import com.syrerel.rice.plugins.Cookie;
import com.syrerel.rice.plugins.DocView;
import com.syrerel.rice.plugins.Http;
import com.syrerel.rice.plugins.NewPage;
import com.syrerel.rice.plugins.Numberer;
import com.syrerel.rice.plugins.Picker;
import com.syrerel.rice.plugins.Submit;
import com.syrerel.rice.plugins.barcode.Scanner;
import com.syrerel.rice.plugins.filemanager.AdmsImageFile;
import com.syrerel.rice.plugins.filemanager.AdmsImageXc;
import com.syrerel.rice.plugins.gprs.GPRSLocation;
import com.syrerel.rice.plugins.gprs.GPSService;
import com.syrerel.rice.plugins.gprs.NWLocation;
import com.syrerel.rice.plugins.video.Recorder;
import com.syrerel.rice.plugins.video.Stt;
import com.syrerel.rice.plugins.video.Video;
import com.syrerel.sdk.util.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is bound to one context and one handler; every method reuses both, so the context
 * must outlive the page that calls in.
 */
public class WebJavaScript { 
	
	/**
	 * Used both as a plain Context and, in several methods, cast to Activity or WebPageActivity,
	 * so those methods fail with a ClassCastException if it is neither.
	 */
	private Context mCtx            = null;
	private Handler mHandler        = null;
	
	/**
	 * These three values become the code field of the JSON given to miaPost callbacks: 0 for
	 * progress info, 1 for success, -1 for failure.
	 */
	private final int HTTP_INFO     = 0;
	private final int HTTP_OK       = 1;
	private final int HTTP_ERROR    = -1; 
	
	public WebJavaScript(Context context, Handler handler) { 
		mCtx     = context;
		mHandler = handler;
	} 

	/**
	 * Wraps the code and text with IncUtil.Message and queues it, so the handler's thread does the
	 * screen work rather than the caller's thread.
	 */
	private void sendMessage(int code, String args) {
		mHandler.sendMessage(IncUtil.Message(code, args));
	}
	
	
	/**
	 * Routes the script through SacApp.appHandler to the context's callJS method; every result in
	 * this class reaches the page this way.
	 */
	public void callJS(Object script) {
		SacApp.appHandler.callMethod(mCtx, "callJS", script);
	}
	
	/**
	 * The error JSON is built before parsing so the catch block can report it. Any parse failure,
	 * a missing type, or a failed start removes the registered context again and answers
	 * window.AdmsVideoCallBack__ with code -1. Type 2 opens Recorder; any other number, e.g. 1,
	 * opens Video.
	 */
	public void admsVideo(String option) {
		String callUnique = IncUtil.getUnique();
		AdmsApp.mApp.setObject(callUnique, mCtx);
		Intent i  =  new Intent();
		JSONObject mE = new JSONObject();
		try {
			mE.put("code", "-1");
			mE.put("message", "读取参数失败");
			JSONObject mR = new JSONObject(option);
			if (mR.getInt("type") == 2) {
				i.setClass(mCtx, Recorder.class);
			} else {
				i.setClass(mCtx, Video.class);
			}
			i.putExtra("admsVideo.option", mR.toString());
			i.putExtra("call.unique", callUnique);
			mCtx.startActivity(i);
		} catch (Exception e) {
			AdmsLog.e(option, e);
			e.printStackTrace();
			AdmsApp.mApp.removeObject(callUnique);
			callJS("window.AdmsVideoCallBack__(" + mE.toString() + ")");
		}
	}
	
	/**
	 * Ignores the name and only posts JSCRIPT_DISABLED to the handler.
	 */
	public void playAudio(String autioName) {
		sendMessage(Webs.JSCRIPT_DISABLED, "");
	}
	
	/**
	 * Registers the context under a unique key before starting Scanner, which receives the key as
	 * call.unique.
	 */
	public void admsScan() {
		String unique = IncUtil.getUnique();
		AdmsApp.mApp.setObject(unique, mCtx);
		Intent i =  new Intent(mCtx,Scanner.class);
		i.putExtra("call.unique", unique);
		mCtx.startActivity(i);
	}

	/**
	 * Type 3 uses NWLocation; every other value, including 0 or negatives, is passed unchanged to
	 * GPRSLocation.
	 */
	public void location(int type) {
		if (type == 3) {
			NWLocation.getLocation(mCtx);
		} else {
			GPRSLocation.getLoction(mCtx, type);
		}
	}
	
	/**
	 * Both x and y must be present as JSON strings; a missing key or bad JSON is only printed, and
	 * no map opens.
	 */
	public void mapView(String opts) {
		try {
			JSONObject mJ = new JSONObject(opts);
			Intent i = new Intent(mCtx, BaiduMapsView.class);
			i.putExtra("X", mJ.getString("x"));
			i.putExtra("Y", mJ.getString("y"));
			mCtx.startActivity(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Uses the default page callback name cbGetNetworkType__.
	 */
	public void getNetWorkInfo(boolean needbar) {
		getNetWorkInfo(needbar, "cbGetNetworkType__");
	}
	
	/**
	 * Reuses the last result while fewer whole 5-minute intervals have passed than
	 * AdmsApp.spaceTime. Example: a successful test 12 minutes ago gives 720000 / 300000 = 2,
	 * which is below 5, so the cached info is returned. After a failed test spaceTime is 0, so the
	 * next call always retests. With no network at all, the page gets code '0' at once.
	 */
	public void getNetWorkInfo(boolean needbar, String callback) {
		if(SacApp.mApp.isNetworkAvailable()!=Sac.SAC_NET_WORK_DOING){
			callJS("window." + callback + "({'code':'0', 'desc':'无网络'});");
		} else {
			long curNetWorkTime = (new Date()).getTime();
			// Integer division counts whole 5-minute periods since the last test; a zero timestamp
			// means no test yet and is excluded by the check below.
			long spac = (curNetWorkTime-AdmsApp.net_timer_laster)/(1000*60*5);
			if ((AdmsApp.net_timer_laster > 0) && (spac < AdmsApp.spaceTime)) {
				callJS("window." + callback + "(" + AdmsApp.newworkinfo +")");
			} else {
				if(needbar) {
					sendMessage(Webs.SHOW_PROGRESS,"测试服务连接...");
				}
				(new NetWork(mCtx)).testAddressForJavaScript(new NetWork.NetWorkListener(){
					public void Action(int code) {
						// The test time and interval are recorded before the result is parsed, so
						// even an unparsable reply resets the cache window.
						AdmsApp.net_timer_laster = (new Date()).getTime();
						if(code == NetWork.CONNECTED)
							  AdmsApp.spaceTime = 5;
						else
							  AdmsApp.spaceTime = 0;
						sendMessage(Webs.CLOSE_PROGRESS,"");
						JSONObject mR = new JSONObject();
						try {
							mR = new JSONObject((new NetWork(mCtx)).getNetWorkInfo());
							// On a network error the info JSON is kept but its code is forced to
							// "0", matching the no-network answer.
							if(code==NetWork.ERROR) mR.put("code", "0");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Cached as a string so later calls within the window can splice it
						// straight into the callback script.
						AdmsApp.newworkinfo = mR.toString();
						callJS("window." + callback + "(" + mR.toString() + ");");
					}
				});
			}
		}
	}
	
	public void delFile(String path) {
		sendMessage(Webs.FILE_DEL, path);
	}
	
	public void fileDownload(String jsonOpts) {
		sendMessage(Webs.FILE_DOWNLOAD, jsonOpts);
	}
	
	/**
	 * Fixed answer; no cache is read.
	 */
	public String getCacheData() {
		return "未支持的API";
	}
	
	public void openUrl(String _url) {
		sendMessage(Webs.OPEN_PAGE,_url);
	}
	
	public String getHost() {
		return AdmsApp.getHost();
	}

	public void back() {
		sendMessage(Webs.GOBACK, "");
	}
	
	/**
	 * Shows an unsupported-method alert and does nothing else; login, getMessage, setMessage and
	 * delMessage behave the same.
	 */
	public void home() {
		AdmsApp.mApp.Alert("不支持该方法");
	}
	
	public void login() {
		AdmsApp.mApp.Alert("不支持该方法");
	}
	
	/**
	 * The URL goes to the system through ACTION_VIEW, so whichever app handles its scheme opens
	 * it, outside this page.
	 */
	public void openWebPage(String url) {
		Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		mCtx.startActivity(it);
	}
	
	/**
	 * Posts to the URL after appSysParam adds the user parameters; every progress, error and
	 * success report from Http goes through ajaxBack to the named window callback.
	 */
	public void miaPost(String url, final String sendData, final String callback) {
		Http.HttpInterface mFace = new Http.HttpInterface() {
			public void mInfos(String message) {
				ajaxBack(callback, HTTP_INFO, message);
			}
			public void mError(String message) {
				ajaxBack(callback, HTTP_ERROR, message);
			}
			public void mBack(String message) {
				ajaxBack(callback, HTTP_OK, message);
			}
			public void mWrite(OutputStream os) {
				try {
					// A blank or whitespace-only body writes nothing; otherwise the body is sent
					// as UTF-8 bytes. Write failures are only printed.
					if (!sendData.trim().equals("")) {
						os.write(sendData.getBytes("UTF-8"));
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		Http.getContent(appSysParam(url), mFace);
	}
	
	/**
	 * Reads url, back and the nested mulit object's other, data and file. If parsing fails
	 * partway, the missing values stay empty and the upload still runs. An empty url then becomes
	 * ?1=1 plus the user parameters.
	 */
	public void miaMulti(String opts) {
		String mUrl  = "";
		String mBack = "";
		String other = "";
		String data  = "";
		String file  = ""; 
		try { 
			JSONObject mP = new JSONObject(opts);
			mUrl  = IncUtil.JGet(mP, "url", "");
			mBack = IncUtil.JGet(mP, "back", "");
			JSONObject mMulit = mP.getJSONObject("mulit");
			other = IncUtil.JGet(mMulit, "other", "");
			data  = IncUtil.JGet(mMulit, "data", "");
			file  = IncUtil.JGet(mMulit, "file", "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		Submit.upLoads(mCtx, appSysParam(mUrl), other, data, file, mBack);
	}	

	/**
	 * Appends each user parameter only if its &name= marker is absent. Example: /a.jsp?x=2 becomes
	 * /a.jsp?x=2&_userid=u&_admsType=android&_password=p. A URL without ? first gets ?1=1 so every
	 * later parameter can start with &.
	 */
	private String appSysParam(String targetUrl) { 
		String url = targetUrl;
		if (StringUtils.isExternalUrl(url)) {                                   //用户凭据只发往应用服务器
			return url;
		}
		if (url.indexOf("?") == -1) {
			url += "?1=1";
		}
		if (url.indexOf("&_userid=") == -1) {                                   //用户Id不要随意更改
			url += "&_userid=" + Uri.encode(getSys("_userid", ""));
		}
		if (url.indexOf("&_admsType=") == -1) {                                   //手机客户端类型不要随意更改
			url += "&_admsType=" + getSys("_os", "");
		}
		if (url.indexOf("&_password=") == -1) {                                 //用户密码不要随意更改
			url += "&_password=" + Uri.encode(getSys("_password", ""));
		}
		return url;
	}
	
	/**
	 * Synchronized so replies arriving from several HTTP callbacks are built and sent one at a
	 * time. A JSON success reply passes through and gets code 1 only if it has none. A non-JSON
	 * reply such as abc becomes {"code":1,"message":"","dataset":"abc"}. Info gets code 0 with the
	 * text as message; errors get code -1, the message and an empty dataset.
	 */
	private synchronized void ajaxBack(String callback, int state, String message) {
		JSONObject mR = new JSONObject();
		try {
			if(state == HTTP_OK){
				 if(IncUtil.isJson(message)) {
				      mR = new JSONObject(message);
				      if(!mR.has("code")) mR.put("code", state);
				 } else {
					  IncUtil.JPut(mR,"code",state);
					  IncUtil.JPut(mR,"message","");
					  IncUtil.JPut(mR,"dataset",message);
				 }
			} else if(state == HTTP_INFO) {
				 IncUtil.JPut(mR,"code",state);
				 IncUtil.JPut(mR,"message", message);
			} else {
				IncUtil.JPut(mR,"code",state);
				IncUtil.JPut(mR,"message",message);
				IncUtil.JPut(mR,"dataset","");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		callJS("window." + callback + "(" + mR.toString() + ")");
	}
	
	/**
	 * Turns the URL into an absolute one before handing it to FileView; attach does the same.
	 */
	public void AdmsAttach(String mUrl, String pix) {
		String _url =  StringUtils.buildAbsoluteUrl(mUrl);
		FileView.instance(mCtx, _url, pix);
	}
	
	/**
	 * Posts a Picker to the handler so it runs on the handler's thread with the mask and callback
	 * name.
	 */
	public void getDate(String mask, String callback) {
		mHandler.post(new Picker(mCtx,mask,callback));
	}
	
	/**
	 * Reserved keys come from live app state, not Config: user id, password, login flag, the fixed
	 * os value android, host and IMEI. _loginparam returns only the other object of the stored
	 * loginparam JSON, or {} if it is absent or unparsable. Any other key reads Config with the
	 * given default.
	 */
	public  String getSys(String key, String defaultValue) {
		String result;
		if(key.equals("_userid")) {
			result = AdmsApp.mApp.getUserId_2();
		} else if(key.equals("_password")) {
			result = AdmsApp.mApp.getPassword();
		} else if(key.equals("_logined")) {
			result = Boolean.toString(AdmsApp.logined);
		} else if(key.equals("_os")) {
			result = "android";
		} else if(key.equals("_host")) {
			result = AdmsApp.getHost();
		} else if("_imei".equals(key)) {
			result = SacApp.getIMEI(mCtx);
		} else if(key.equals("_loginparam")) {
			try {
				JSONObject param = new JSONObject(Config.getString("loginparam", "{}"));
				result = param.has("other") ? param.getJSONObject("other").toString() : "{}";
			} catch (Exception e) {
				e.printStackTrace();
				result = "{}";
			}
		} else {
			result = Config.getString(key, defaultValue);
		}
		return result;
	} 
	
	public void openFileDialog(String callBack) {
		sendMessage(Webs.FILE_DIALOG, callBack);
	}
	
	/**
	 * A null or blank URL falls back to the default upload page, and both cases are made absolute
	 * before upload. Unlike miaMulti, no user parameters are appended.
	 */
	public void Submit(String mUrl, String extContent, String elContent, String filePath, String function) {
		String mHostUrl = mUrl;
		if (mUrl == null || mHostUrl.trim().equals("")) {
			mHostUrl = "/moa/bin/upform.jsp";
		}
		mHostUrl = StringUtils.buildAbsoluteUrl(mHostUrl);
		Submit.upLoads(mCtx, mHostUrl, extContent, elContent, filePath, function);
	}
	
	public void addLeftButton(String title) {
		sendMessage(Webs.ADD_BUTTON_LEFT, title);
	}
	
	public void delLeftButton() {
		sendMessage(Webs.DEL_BUTTON_LEFT, "");
	}
	
	public void addRightButton(String title) {
		sendMessage(Webs.ADD_BUTTON_RIGHT, title);
	}
	
	public void delRightButton() {
		sendMessage(Webs.DEL_BUTTON_RIGHT, "");
	}
	
	public void setTitle(String title) {
		sendMessage(Webs.RECEIVED_TITLE, title);
	}
	
	/**
	 * Only logs; the argument has no effect, as in setToolBar.
	 */
	public void setTopBar(String trueOrfalse) {
		AdmsLog.d("setTopBar");
	}
	
	public void setToolBar(String trueOrfalse) {
		AdmsLog.d("setToolBar");
	}
	
	public void dialog(String jsonOpts) {
		sendMessage(Webs.SHOW_DIALOG, jsonOpts);
	}

	public void showProgress(String message) {
		sendMessage(Webs.SHOW_PROGRESS, message);
	}

	public void closeProgress() {
		sendMessage(Webs.CLOSE_PROGRESS, "");
	}
	
	/**
	 * number and text are both required even for a call, because getString throws on a missing key
	 * and the whole request is then dropped. Type 1 dials and type 2 sends a message; any other
	 * type does nothing. Results always go to numberor__.
	 */
	public void numberor(String jsonOpt) {
		try {
			JSONObject mP = new JSONObject(jsonOpt);
			int type = mP.getInt("type");
			String number = mP.getString("number");
			String bodyText = mP.getString("text");
			String callback = "numberor__";
			if (type == 1) {
				Numberer.instance(mCtx).Tel(number, callback);
			}
			if (type == 2) {
				Numberer.instance(mCtx).Sms(number, bodyText, callback);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A missing item is returned as an empty string rather than null.
	 */
	public String getItem(String id) {
		return IncUtil.NULL(new LocalStorage(mCtx).getItem(id), "");
	}

	/**
	 * The long results of setItem and removeItem come straight from LocalStorage, and a new
	 * LocalStorage is made on each call.
	 */
	public long setItem(String id, String data) {
		return new LocalStorage(mCtx).setItem(id, data);
	}

	public long removeItem(String id) {
		return new LocalStorage(mCtx).removeItem(id);
	}
	
	public void removeAll() {
		new LocalStorage(mCtx).removeAll();
	}
	
	
	public String getCookie(String key) {
		return new Cookie(mCtx).getCookie(key);
	}
	
	public void setCookie(String key, String value) {
		new Cookie(mCtx).setCookie(key, value);
	}
	
	public void delCookie(String key) {
		new Cookie(mCtx).delCookie(key);
	}
	
	/**
	 * The temporary cookie methods use Cookie's static calls and need no context, unlike the
	 * stored cookie methods above.
	 */
	public String getTmpCookie(String key) {
		return Cookie.getTempCookie(key);
	}
	
	public void setTmpCookie(String key, String value) {
		Cookie.setTempCookie(key, value);
	}
	
	public void delTmpCookie(String key) {
		Cookie.delTempCookie(key);
	}
	
	/**
	 * All four SQLite calls share the provider from SQLiteProvider.get for this context; the
	 * option string is passed on unparsed.
	 */
	public void SQLiteExecute(String option) {
		SQLiteProvider.get(mCtx).execute(option);
	}
	
	public void SQLiteBatch(String option) {
		SQLiteProvider.get(mCtx).executeBatch(option);
	}
	
	public void SQLiteQuery(String option) {
		SQLiteProvider.get(mCtx).executeQuery(option);
	}
	
	public void SQLiteClose(String dbName) {
		SQLiteProvider.get(mCtx).close(dbName);
	}
	
	/**
	 * The recognizer always reports to cbRecognizer__; the page cannot pick the callback.
	 */
	public void openRecognizer() {		
		String unique = IncUtil.getUnique();
		AdmsApp.mApp.setObject(unique, mCtx);
		Intent intent = new Intent(mCtx, Stt.class);
		intent.putExtra("callback", "cbRecognizer__");
		intent.putExtra("call.unique", unique);
		mCtx.startActivity(intent);		
	}
	
	public void getMessage() {
		AdmsApp.mApp.Alert("不支持该方法");
	}

	public void setMessage(String id,String flag) {
		AdmsApp.mApp.Alert("不支持该方法");
	}

	public void delMessage(String id) {
		AdmsApp.mApp.Alert("不支持该方法");
	}
	
	public void attach(String url, String fileExt) {
		String _url =  StringUtils.buildAbsoluteUrl(url);
		FileView.instance(mCtx, _url, fileExt);
	}
	
	public void showTopRightMenu(String opts) {
		sendMessage(Webs.SHOW_TOP_RIGHT_MENU, opts);
	}
	
	public void showTopDownMenu(String opts) {
		sendMessage(Webs.SHOW_TOP_MENU, opts);
	}
	
	public void showBottomMenu(String opts) {
		sendMessage(Webs.SHOW_BOTTOM_MENU, opts);
	}
	
	
	public void docView(String opts) {
		String unique = IncUtil.getUnique();
		AdmsApp.mApp.setObject(unique, mCtx);
		Intent intent = new Intent(mCtx,DocView.class);
		intent.putExtra("opts", opts);
		intent.putExtra("call.unique",unique);
		mCtx.startActivity(intent);
	}
	
	/**
	 * Defers the work to doShowModeDialog through SacApp.appHandler instead of running it
	 * directly.
	 */
	public void showModeDialog(String opts) {
		SacApp.appHandler.callMethod(this, "doShowModeDialog", opts);
	}
	
	
	/**
	 * Registers this bridge, not the context, under the key, so the new page is matched to this
	 * bridge. mCtx must be a WebPageActivity, because its current page URL is passed as root.
	 */
	public void doShowModeDialog(Object opts) {
		String callUnique = IncUtil.getUnique();
		AdmsApp.mApp.setObject(callUnique, this);
		Intent intent = new Intent(mCtx, NewPage.class);
		intent.putExtra("opts", ""+opts);
		intent.putExtra("root",((WebPageActivity)mCtx).mPage.getUrl());
		intent.putExtra("call.unique", callUnique);
		AdmsApp.startActivity((Activity) mCtx, intent);
	}
	
	
	/**
	 * Inserts at index 0, so the newest return value is always first in the shared cache.
	 */
	public void setReturnValue(String returnValue) {
		AdmsApp.cacheTempJavaScriptData.insertElementAt(returnValue, 0);
	}
	
	public void closeWindow() {
		AdmsApp.exitActivity((Activity) mCtx);
	}
	
	/**
	 * Not cancelable, and the key listener consumes every key, including back, so only OK or
	 * Cancel closes it. They answer window.showConfirm__ with true or false.
	 */
	public void showConfirm(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
		builder.setTitle(R.string.systitle);
		builder.setIcon(R.drawable.icon);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String jsScript = "window.showConfirm__(true)";
				callJS(jsScript);
			}
		});
		builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String jsScript = "window.showConfirm__(false)";
				callJS(jsScript);
			}
		});
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return true;
			}
		});
		builder.setCancelable(false);
		builder.create();
		builder.show();
	}
	
	/**
	 * Same lock-down as showConfirm; the single OK button always reports true.
	 */
	public void showAlert(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
		builder.setTitle(R.string.systitle);
		builder.setIcon(R.drawable.icon);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String jsScript = "window.showAlert__(true)";
				callJS(jsScript);
			}
		});
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return true;
			}
		});
		builder.setCancelable(false);
		builder.create();
		builder.show();
	}
	
	/**
	 * Only the back key is consumed here, so other keys still reach the text field. OK returns the
	 * typed text and Cancel returns an empty result, both as {"result":...}.
	 */
	public void showPrompt(String title, String message, String defaultValue) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setIcon(R.drawable.icon);
		final EditText et = new EditText(mCtx);
		et.setSingleLine();
		et.setText(defaultValue);
		builder.setView(et);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				JSONObject mR = new JSONObject();
				try {
					mR.put("result", et.getText().toString());
					String jsScript = "window.showPrompt__(" + mR.toString() + ")";
					callJS(jsScript);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				JSONObject mR = new JSONObject();
				try {
					mR.put("result", "");
					String jsScript = "window.showPrompt__(" + mR.toString() + ")";
					callJS(jsScript);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return keyCode == KeyEvent.KEYCODE_BACK ? true : false;
			}
		});
		builder.setCancelable(false);
		builder.create();
		builder.show();
	}
	
	public void showConfig() {
		sendMessage(Webs.SHOW_CONFIG,"");
	}
	
	
	/**
	 * Stores the activity on SacApp.mApp.weba before starting AdmsImageFile; mCtx must be a
	 * WebPageActivity.
	 */
	public void xzImage() {
		SacApp.mApp.weba =(WebPageActivity) mCtx;
		Intent intent =new Intent();
		intent.setClass(mCtx, AdmsImageFile.class);
		mCtx.startActivity(intent);
	}
	
	public void userLogin(String opt) {
		sendMessage(Webs.USER_LOGIN,opt);
	}
	
	/*GPS服务*/
	public void zbcj_qd(String opt) {
		GPSService.Service.start(opt, mCtx);
	}
	
	public void zbcj_zz(String opt) {
		GPSService.Service.stop(opt, mCtx);
	}
	
	public void zbcj_zt(String opt) {
		GPSService.Service.isDoing(opt, mCtx);
	}
	
	public void zbcj_cx(String opt) {
		GPSService.Service.getCache(opt, mCtx);
	}
	
	public void zbcj_tj(String opt) {
		GPSService.Service.submitCache(opt, mCtx);
	}
	
	public void viewImage(String params) {  
		AdmsLog.e(params);
		SacApp.appHandler.callMethod(mCtx, "showIntnetPhoto", params);
	}
	
	/**
	 * The page's JSON array is wrapped with flag FX. If the array fails to parse, the message is
	 * still posted, carrying only the flag.
	 */
	public void showImageFiles(String opts) {
		AdmsLog.d(opts);
		JSONObject mOpts = new JSONObject();
		try {
			mOpts.put("flag", "FX");
			mOpts.put("imgs", new JSONArray(opts));
		} catch (Exception e) {
			e.printStackTrace();
		}
		sendMessage(Webs.VIEW_IMAGE, mOpts.toString());
	}
	
	public void showGallery(String opts) {
		String callUnique = IncUtil.getUnique();
		AdmsApp.mApp.setObject(callUnique, mCtx);
		Intent intent = new Intent();
		intent.setClass(mCtx, AdmsImageXc.class); 
		intent.putExtra("opts", opts);
		intent.putExtra("call.unique", callUnique);
		mCtx.startActivity(intent);
	}
	
	//调起第三方app接口
	
	public void callThirdApp(String packageName){
		AdmsLog.e("callThirdApp");
		String strCallback = "window.cbCallThirdApp__(true)";
		try {
			Intent intent = mCtx.getPackageManager().getLaunchIntentForPackage(packageName);
			if (null == intent) {
				    throw new Exception("不能启动:" + packageName);
			} else {
				 mCtx.startActivity(intent);
			}
		} catch(Exception e) {
			 strCallback = "window.cbCallThirdApp__(false)";
		}
		callJS(strCallback);
	}
	
	//缓存并调起app接口
	
	public void cacheAndOpenAttach(String mUrl, String fileName) {
		String _url =  StringUtils.buildAbsoluteUrl(mUrl);
		FileView.cacheAndOpenAttach(mCtx, _url, fileName);
	}
	
	//自动登录状态检查
	
	public void  mfh_checkLogin() { 
		SacApp.appHandler.callMethod(mCtx, "mfhCheckLogin");
	}
	
	/**
	 * Reports code 1 unless SacApp says the login has timed out, in which case it reports -1.
	 */
	public void mfh_validLogin() { 
		String strCallback = "window['mfh_validLogin__']({'code':'1', 'message':'已登录'});";
		if(SacApp.mfhCheckLoginTimeout()) {
			strCallback = "window['mfh_validLogin__']({'code':'-1', 'message':'未登录'});";
		}
		callJS(strCallback);
	}
	
	public void mfh_clearLogin() {
		SacApp.mfhClearLoginTime();
		String strCallback = "window['mfh_clearLogin__']({'code':'1', 'message':'成功'});";
		callJS(strCallback);
	}
	//桌面角标
	public  void setBadges(String strJson) {
		SacApp.appHandler.callMethod(SacApp.mApp.mContext, "setBadges", strJson);
 	 }
	
	//微信分享
	public void wx_fx(String strJson) {
		SacApp.mApp.wx_fx((Activity) mCtx, strJson);
	}
	//支付宝
	public void alipay(String strJson) {
		SacApp.mApp.alipay((Activity) mCtx, strJson);
	}
	
	//微信支付
	public void wxpay(String strJson) {
		SacApp.mApp.wxpay((Activity) mCtx, strJson);
	}
	//获取配置
	public void getConfig() {
		JSONObject json = new JSONObject();
		try {
			JSONObject mp  = new JSONObject();
			mp.put("domain", Config.getString("client", AdmsApp.ADMS_CLIENT_IP)); 
			mp.put("pushaccept", Config.getBoolean("pushaccept", true));
			mp.put("savepassword", Config.getSavePassword());
			mp.put("apkversion", SacApp.VERSION);
			mp.put("resversion", Config.getString("commres", "-1"));
			mp.put("moduleversion", Config.getString("webres","-1"));
			mp.put("token", AdmsApp.getIMEI(mCtx));
			json.put("code", 1);
			json.put("msg", mp);
		} catch (Exception e) { 
			IncUtil.JPut(json, "code", -1);
			IncUtil.JPut(json, "msg", "获取参数失败");
		}
		String jsBack = "var config_getData__="+json.toString()+";window.config_get__(config_getData__);";
		callJS(jsBack);
	}
	//配置设置
	public void setConfig(String strJson) {
		JSONObject mR = new JSONObject();
		try {
			mR.put("code", 1);
			mR.put("msg", "参数已设置");
			JSONObject mp  = new JSONObject(strJson);
			String name = mp.getString("name");
			if(name.equals("domain")) {
				String value = mp.getString("value");
				if(value.equals("")) value = AdmsApp.ADMS_CLIENT_IP;
				Config.setValue("client", value); 
				AdmsApp.setHost(value);
			} else if(name.equals("pushaccept")) {
				Config.setValue("pushaccept", mp.getBoolean("value"));
			} else if(name.equals("savepassword")) {
				Config.setSavePassword(mp.getBoolean("value"));
			}
		} catch (JSONException e) {
			IncUtil.JPut(mR, "code", -1);
			IncUtil.JPut(mR, "msg", "参数设置失败");
			e.printStackTrace();
		}
		String jsBack = "window.config_set__("+mR.toString()+")";
		callJS(jsBack);
	}
}
