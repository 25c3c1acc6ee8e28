/*
 * Performs the login request on a background thread, stores the session details on success, and
 * reports the outcome to the web page as a JavaScript callback. The caller stored under
 * callUnique, such as ExplorerMFH in mfhCheckLogin, gets the result through callJS dispatched by
 * appHandler. A successful login also starts the MQTT service. showMain is a separate path that
 * opens ExplorerMFH directly.
 */
package com.syrerel.szmfh;

import android.content.Intent;

import com.syrerel.mqtt.MqttUtils;
import com.syrerel.rice.AdmsApp;
import com.syrerel.rice.Config;
import com.syrerel.rice.Login;
import com.syrerel.rice.comm.AdmsLog;
import com.syrerel.rice.lib.SacApp;
import com.syrerel.sdk.net.AdmsHttpClient;

import java.net.URLEncoder;

import org.json.JSONObject;

public class LoginMFH extends Login{
	protected void showMain(){
		AdmsApp.logined = true;
		Intent mainIntent = new Intent(LoginMFH.this, ExplorerMFH.class);
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		AdmsApp.startActivity(this, mainIntent);
        finish();
        
        MqttUtils.startMqttService(this);
	}
	
	@Override
	public void userLogin(final String strJson) {
		// Runs on its own thread because the HTTP post blocks until the server answers.
		new Thread(){
			public void run() {
				doUserLogin(strJson);
			}
		}.start();
	}

	
	public void doUserLogin(Object strJson) {
		try{
			JSONObject json = new JSONObject(strJson.toString());
			String u = json.getString("userid");
			String p = json.getString("passwd");
			
			// 登录参数(含密码)以表单随请求体提交, 不放在地址中
			String mUrl = AdmsApp.getHost() + "/mfh/service/mobile/login";
			String form = "_action=checkUser&_userid=" + URLEncoder.encode(u, "UTF-8")
					+ "&_password=" + URLEncoder.encode(p, "UTF-8")
					+ "&_os=" + "android"
					+ "&_version=" + SacApp.VERSION
					+ "&_imei=" + SacApp.getIMEI(this)
					+ "&_number=1&_model=1"
					+ "&_res=" + Config.getString("webres", "-1")//资源版本号
					+ "&_tlate=1";//需要转换模板
			String ret = AdmsHttpClient.postString(mUrl, form);
			JSONObject json1 = new JSONObject(ret);
			
			AdmsLog.e(ret);
			
			// code 1 means the credentials were accepted. msg is then saved as loginparam, and the
			// user id and password are kept.
			if(json1.getInt("code") == 1){
				//用户登录成功
				SacApp.mfhSetLoginTime();
				Config.setValue("loginparam", json1.get("msg").toString());
				Config.setValue("userid",  u);
				SacApp.setPassword(p);
				//设置登录标志
				AdmsApp.logined = true;
				//通知上一个页面
				String strCallback = "var data__ = {'code':1, 'message':''};  window['userLogin__'] (data__);";
				
				// The success result goes both to this activity's page and, through appHandler, to
				// the caller found under callUnique.
				exceJs(strCallback);
				
				Object mObject = AdmsApp.mApp.getObject(callUnique);
				AdmsLog.e("caller-->" + mObject);
				AdmsLog.e("caller-->" + strCallback);
				SacApp.appHandler.callMethod(mObject, "callJS", strCallback);
				
				finish();
				MqttUtils.startMqttService(this);
			}else{
				String strCallback = "var data__ = {'code':-1, 'message':'帐号或密码错误'};  window['userLogin__'] (data__);";
				Object mObject = AdmsApp.mApp.getObject(callUnique);
				
				AdmsLog.e("caller-->" + mObject);
				AdmsLog.e("caller-->" + strCallback);
				
				// On rejection the callback targets this activity, and the stored caller is only
				// logged.
				SacApp.appHandler.callMethod(LoginMFH.this, "callJS", strCallback);
			}
		}catch(Exception e){
			AdmsLog.e(e.getMessage());
			//连不上服务或答复不是JSON: 也回复页面
			String strCallback = "var data__ = {'code':-1, 'message':'" + getString(R.string.app_network_data_error) + "'};  window['userLogin__'] (data__);";
			SacApp.appHandler.callMethod(LoginMFH.this, "callJS", strCallback);
		}
	}
	
}
