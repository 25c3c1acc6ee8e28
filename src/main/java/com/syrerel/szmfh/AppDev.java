/*
 * Sets the framework's static settings before the application starts, and routes the app's share,
 * Alipay and WeChat pay hooks to their helper classes.
 */
package com.syrerel.szmfh;

import android.app.Activity;

import com.syrerel.alipay.ALIPay;
import com.syrerel.rice.AdmsApp;
import com.syrerel.rice.lib.SacApp;
import com.syrerel.rice.plugins.NewPage;
import com.syrerel.szmfh.wxapi.WXPayEntryActivity;

public class AppDev extends AdmsApp {
	static{
		SacApp.VERSION = "mfh2016022101"; // 版本写在这里
		SacApp.ADMS_CLIENT_IP =  "203.0.113.152:3000";
		SacApp.hasXmpp = true; // 即时通讯
		
     	//是否显示导航条
		NewPage.isShowNaviBar = false;
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void wx_fx(Activity act,String jstr) {		
		WXPayEntryActivity.wxShareLink(act, jstr);
	}
	@Override
	public void alipay(Activity act, String info) {		
		ALIPay pay = new ALIPay(act);
		pay.pay(info);
	}
	
	@Override
	public void wxpay(Activity act, String info) {
		WXPayEntryActivity.pay(act, info);
	}
}
