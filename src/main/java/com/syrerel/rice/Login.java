/*
 * Hosts the login web page and carries out the login it asks for. The page calls userLogin with a
 * JSON object of credentials, and NetWork.testAddressForMia then decides the path. If the server
 * is reachable, login posts a form to /mia/sysService; otherwise localLogin checks the credentials
 * against the "loginparam" saved by the last online login. Success ends in showMain, which opens
 * Explorer and closes this activity. Failures go back to the page through callBack. Progress and
 * update events from worker callbacks are posted as messages to _handler, which does all dialog
 * and navigation work on its own thread.
 */
package com.syrerel.rice;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.syrerel.im.ImAction;
import com.syrerel.im.ImManager;
import com.syrerel.im.ImUtils;
import com.syrerel.mqtt.MqttUtils;
import com.syrerel.rice.comm.AdmsLog;
import com.syrerel.rice.lib.NetWork;
import com.syrerel.rice.lib.SacApp;
import com.syrerel.rice.plugins.Cookie;
import com.syrerel.rice.plugins.Http;
import com.syrerel.rice.plugins.Update;
import com.syrerel.rice.webkit.WebPageActivity;
import com.syrerel.rice.webkit.Webs;
import com.syrerel.rice.weight.DialogListener;
import com.syrerel.rice.weight.ProgressListener;
import com.syrerel.rice.weight.SacDialog;
import com.syrerel.rice.weight.SacProgressBar;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends WebPageActivity implements ProgressListener {
	//--app
	public AdmsApp app = null;
	/**
	 * 自动登录
	 */
	boolean mAuto = false;
	
	/**
	 * Read once from the "offline" Config flag, which login stores from the server's dataset.
	 * Offline login is only allowed when it is true.
	 */
	boolean mOffline=false;
	
	/**
	 * Credentials from the latest userLogin call. getLoginUrl and localLogin read them, and
	 * autoSevePassword stores them after the server accepts them.
	 */
	String mUserid="",mPassword="",mImagecode="";

	/**
	 * mUpdateListener passes Update's "what" codes straight to p, so these constants and Update's
	 * codes share one number space.
	 */
	public static final int APP_UPDATE_RETURN = 31;
	public static final int APP_UPDATE_ERROR = 32;
	public static final int EXIT_APP = 35;

	public static final int DIALOG_MESSAGE = 21;
	public static final int DIALOG_CLOSE = 23;
	
	/**
	 * A Handler built with no Looper argument is bound to the looper of the thread that creates
	 * it. Messages sent through p therefore run there, whichever thread the network or update
	 * callback used.
	 */
	private final Handler _handler = new Handler() {
		@Override
		public void handleMessage(Message m) {
		    switch (m.what) {
			case APP_UPDATE_RETURN:
				closeProgress();
				// The update step has finished, so the overlay is closed before showMain leaves
				// this activity.
				showMain();
				
				break;
			case APP_UPDATE_ERROR:
				updateError();
				break;
			case DIALOG_MESSAGE:
				// m.obj must not be null; p always stores a String, possibly empty.
				showProgress(m.obj.toString());
				break;
			case DIALOG_CLOSE:
				closeProgress();
				break;
			case EXIT_APP:
				app.exit();
    			
    			break;
			default:
				break;
		    }

		}
	};
	
	private SacProgressBar progress = null;

	@Override
	public void StubOnCreate(Bundle savedInstanceState) {
		setContentView(R.layout.login);
		app = (AdmsApp) getApplication();
		
		mAuto = Config.getSavePassword();
		mOffline= Config.getBoolean("offline", false);
		// Removes whatever the login layout placed in the content container and puts the shared
		// mPage web view there instead.
		RelativeLayout layout1=(RelativeLayout) this.findViewById(R.id.content);
		layout1.removeAllViews();
		layout1.addView(mPage);
		
		mPage.loadUrl("file://"+AdmsApp.getLoginUrl());
		Cookie.cleanTempCookie();
		AdmsApp.net_timer_laster=0;
	}
	
	@Override
	public void userLogin(String opt) {	
		try {
			JSONObject mR=new JSONObject(opt);
			mUserid=IncUtil.JGet(mR, "userid","");
			mPassword=IncUtil.JGet(mR, "password","");
			mImagecode=IncUtil.JGet(mR, "imagecode","");
			p(DIALOG_MESSAGE,"正在连接服务...");
			NetWork _n=new NetWork(this);
			_n.testAddressForMia(new NetWork.NetWorkListener() {
				@Override
				public void Action(int code) {
					if(NetWork.CONNECTED==code){						
						login();
					}else{
						localLogin();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			// A parse failure is reported to the page with code -1 and the exception text.
			callBack(-1, e.getMessage());
		}
	}
	
	/**
	 * There are three outcomes. If offline use is off, the page gets a network error. If no login
	 * was ever saved, it gets the "offline first" message. Otherwise both fields must exactly
	 * match the saved "user" object.
	 */
	private void localLogin(){
		if(mOffline){
			String _tR=Config.getString("loginparam", "");
			if(_tR.equals("")){
				callBack(-1, get(R.string.app_offine_first));
			}else{
				JSONObject mL;
				try {
					mL = new JSONObject(_tR).getJSONObject("user");
					String mUser = mL.getString("userid");
					String mPass = mL.getString("password");
					if(mUserid.equals(mUser)&& mPassword.equals(mPass)){
						app.sysNotice(R.drawable.offline, "脱机模式", "温馨提示",
								"当前脱机运行，请及时连网同步到服务器");
						showMain();
					}else{
						callBack(-1,"帐号、密码错误");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					callBack(-1, get(R.string.app_offine_first));
				}
			}
		}else{
			callBack(-1, get(R.string.app_network_data_error));
		}
	}
	
	private void login(){
		p(DIALOG_MESSAGE,"正在登录...");
		Http.HttpInterface mFace=new Http.HttpInterface(){
			@Override
			public void mBack(String result) {
				try {
					AdmsLog.e("登录返回结果:"+result);
					JSONObject mR=new JSONObject(result);
					// Only "-1" and "1" are handled; any other code sends no reply to the page.
					String code=IncUtil.NULL(mR.getString("code"), "-1");
					if(code.equals("-1")){
						callBack(-1, IncUtil.NULL(mR.getString("message")));
					}else if(code.equals("1")){
						// Marked logged in before the dataset is checked.
						AdmsApp.logined=true;
						autoSevePassword();
						mR = mR.getJSONObject("dataset");// 返回的内容
						if(mR==null){
							callBack(-1, "读取验证内容失败");
						}else{
						    // This copy of the dataset becomes "loginparam", whose "user" object
						    // localLogin compares against when the server can't be reached later.
						    JSONObject ps=new JSONObject(mR.toString());	
						    Config.setValue("pushport", IncUtil.JGet(mR, "pushport", "-1"));
						    
						    Config.setValue("loginparam", ps.toString());
						    Config.setValue("offline", Boolean.valueOf(IncUtil.NULL(mR.getString("offline"), "false")));
							// The update step reports through mUpdateListener. An
							// APP_UPDATE_RETURN code leads to showMain, and APP_UPDATE_ERROR leads
							// to the retry dialog.
							Update.UpdateVersion(Login.this,mR,mUpdateListener);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					callBack(-1, "登录失败["+e.getMessage()+"]");
				}
			}

			@Override
			public void mError(String message) {
				AdmsApp.logined=false;
				callBack(-1,message);
			}

			@Override
			public void mInfos(String message) {
			}

			@Override
			public void mWrite(OutputStream os) {
				try {
					// Http calls this to fill the request body with the UTF-8 bytes of the form
					// string.
					os.write(getLoginUrl().getBytes("UTF-8"));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		// the login parameters, password among them, go in the request body, not in the address
		AdmsLog.e("登录地址:"+AdmsApp.getHost()+"/mia/sysService");
		Http.getContent(AdmsApp.getHost()+"/mia/sysService", mFace);
	}

	private Update.UpdateListener mUpdateListener = new Update.UpdateListener() {
		@Override
		public void message(int what, String message) {
    		p(what,message);
		}
	};	
	
	/**
	 * Reached from a finished update, from a passed offline check, or from ignoring an update
	 * error. It starts IM, opens Explorer as a new task, finishes this activity, then starts the
	 * MQTT service.
	 */
	protected void showMain(){	
		AdmsLog.e("1---showMain");
		//--启动IM
		Imlogin();
		AdmsApp.logined=true;
		
		Intent intent = new Intent(this, Explorer.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    AdmsApp.startActivity(this, intent);
	    finish();
	    MqttUtils.startMqttService(this);
	}
	
	/**
	 * 获得登录参数(表单格式, 随请求体提交)
	 * @return
	 */
	private String getLoginUrl() throws UnsupportedEncodingException {
		// Builds a form body such as "_at=login&_userid=a%40b&_password=...&_os=android...". Only
		// userid, password, model and image code are URL-encoded; the other values are appended as
		// they are.
		StringBuffer uri=new StringBuffer();
		uri.append("_at=login");
		uri.append("&_userid="+URLEncoder.encode(mUserid, "UTF-8"));
		uri.append("&_password="+URLEncoder.encode(mPassword, "UTF-8"));
		uri.append("&_imei="+AdmsApp.getIMEI(Login.this));
		uri.append("&_os=android");
		uri.append("&_version="+AdmsApp.VERSION);
		uri.append("&_number="+AdmsApp.getLineNumber(Login.this));
		uri.append("&_model="+URLEncoder.encode(android.os.Build.MODEL, "UTF-8"));
		uri.append("&_res="+Config.getString("webres","-1"));
		uri.append("&_tlate="+Config.getString("_tlate","-1"));
		uri.append("&_imagecode="+URLEncoder.encode(mImagecode, "UTF-8"));		
		return uri.toString();
	}

	/**
	 * Called only after code "1": the userid goes to Config and the password to SacApp.
	 */
	private void autoSevePassword(){
		mAuto = Config.getSavePassword();
		Config.setValue("userid", mUserid);
		SacApp.setPassword(mPassword);
	}
	
	/**
	 * Hands the code and text to _handler rather than touching the UI directly.
	 */
	private void p(int code,String message) {
		Message msg = new Message();
		msg.what = code;
		msg.obj = message;
		_handler.sendMessage(msg);
	}
	
    /**
     * The Cancel button, labelled to ignore the error, continues to showMain. Confirm, labelled to
     * log in again, does nothing, so the user stays on the login page.
     */
    private void updateError(){
    	SacDialog dialog=  SacDialog.Show(Login.this, new DialogListener() {
			
			@Override
			public void Confirm() {
			}
			@Override
			public void Cancel() {
				showMain();
			}
		},"更新资源异常，是否重新登录", "同步异常", R.drawable.dialog_error);
    	dialog.setBtnName(false, "忽略异常");
    	dialog.setBtnName(true, "重新登录");
    }
    
    /**
     * The bar is created on first use and reused, so repeated messages only change its text.
     */
    private void showProgress(String message) {
	if(progress==null){
		progress = SacProgressBar.Show(this,this);
	};
	if (!progress.isShowing()) {
	    progress.show();
	}

	progress.setMessage(message);
    }

    private void closeProgress() {
	if (progress != null) {
	    progress.dismiss();
	}
	// Cleared so the next showProgress creates a fresh bar.
	progress=null;
    }

	private String get(int id) {
		return getResources().getString(id);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back exits the whole app instead of returning to an earlier screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			app.exit();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * 
	 * @param code 返回的值
	 * @param message 需要返回的消息
	 */
	private void callBack(int code,String message){
		p(DIALOG_CLOSE, "");
		JSONObject mR=new JSONObject();
		IncUtil.JPut(mR, "code", code);
		IncUtil.JPut(mR, "message", message);
		sendMessage(Webs.JSCRIPT_CALL,"window.userLogin__("+mR.toString()+")");
	}

	@Override
	public void Cancel() {
    		p(DIALOG_CLOSE, "");
		
	}
	
    /**
     * Sets the IM identity, registers connAction, then logs in to the server address on port 5222.
     * Any exception from the login call is swallowed.
     */
    public void Imlogin(){
    	 ImManager.set("im.qyid", "1");    	   
    	 ImManager.set("im.userid",app.getUserId_2());    	   
    	 ImManager.set("im.username","");    	   
    	 ImManager.Im.regeditAction(connAction);
    	 try{
	    	 String host=SacApp.getServerAddress();
	    	 ImManager.Im.login(host,5222,app.getUserId_2(),app.getPassword());
    	 }catch(Exception e){
    		 
    	 }
   }
    
    /**
     * what 2 reports a successful connection and what 1 a failure; other values show nothing.
     */
    private ImAction connAction = new ImAction() {	
    	@Override
    	public boolean callBack(int what, Object info) {
    		if (what == 2) {// 登录成功
    			ImUtils.alert(Login.this, "连接成功");
    		}
    		if (what == 1) {// 登录失败
    			ImUtils.alert(Login.this, "连接失败");
    		}
    		return false;
    	}	
    };
	
}
