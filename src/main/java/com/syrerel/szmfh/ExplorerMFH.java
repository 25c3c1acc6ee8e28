/*
 * Hosts the shop's web pages inside the framework browser activity. It loads local HTML files from
 * the web resource folder, hides the default title bar and tints a translucent status bar.
 * mfhCheckLogin either answers the page's login check at once through JavaScript, or stores itself
 * under a unique key and opens LoginMFH, which looks that key up to send the result back. The
 * bottom toolbar is a ToolbarMFH, whose buttons call loadPage and mfhCheckLogin by name. Both
 * resume hooks turn off the push and chat badge flags.
 */
package com.syrerel.szmfh;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.syrerel.rice.AdmsApp;
import com.syrerel.rice.Config;
import com.syrerel.rice.Explorer;
import com.syrerel.rice.IncUtil;
import com.syrerel.rice.comm.AdmsLog;
import com.syrerel.rice.lib.SacApp;
import com.syrerel.rice.plugins.Apath;

import java.io.File;

public class ExplorerMFH extends Explorer{

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTranslucentStatus();
	}


	@SuppressLint("InlinedApi")
	void setTranslucentStatus(){
	     // The translucent status flag exists only from API 19. On older versions the tint manager
	     // below is still set up.
	     if (Build.VERSION.SDK_INT >= 19) {
	       	Window win = getWindow();
	       	WindowManager.LayoutParams winParams = win.getAttributes();
	       	final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
	       	winParams.flags |= bits;
	       	win.setAttributes(winParams);   
	     } 
	     
	        SystemBarTintManager tintManager = new SystemBarTintManager(this);
	     // enable status bar tint  
	        tintManager.setStatusBarTintEnabled(true);
	        // set a custom alpha for the status bar  
	        tintManager.setStatusBarAlpha(0.6f);
	        tintManager.setStatusBarTintResource(R.color.statusbarColor);
	}
	
	public void mfhCheckLogin(){
		// This is the callback shape the page also gets from LoginMFH, where code 1 means logged
		// in. It is sent directly while the login timeout has not expired.
		String strCallback = "var data__ = {'code':1, 'message':''};  window['mfh_checkLogin__'] (data__);";
		if(!SacApp.mfhCheckLoginTimeout()){
			execJs(strCallback);
		}else{
			//have to check login
			try{
				String callUnique = IncUtil.getUnique();
				// The key lets LoginMFH look up this activity later and send the login result back
				// to it.
				AdmsApp.mApp.setObject(callUnique, this);
				Intent i = new Intent( this,LoginMFH.class);
				i.putExtra("call.unique", callUnique);
				AdmsApp.startActivity(this, i);
				
			}catch (Exception e) {
				
			}
		}
	}
	
	@Override
	public void login() {		
		loadPage("mfh_sy.htm");
	}
	
	@Override
	public void loadMainPage() {
		loadPage("mfh_sy.htm");
	}
	
	public void loadPage(Object file) {
		// For example, "mfh_sy.htm" resolves to Apath.getWeb() + "res/bin/mfh_sy.htm". The page
		// opens only if that path is an existing regular file.
		String mUrl = Apath.getWeb() + "res/bin/" + file.toString();
		//隐藏默认标题栏
		RelativeLayout Toplayout = (RelativeLayout)findViewById(R.id.top);
		Toplayout.setVisibility(View.GONE);
		File f = new File(mUrl);
		if(f.exists() && f.isFile()){
			sendMessage(OPEN_PAGE, "file://" + mUrl);
		}else{
			app.Alert("指定文件不存，尝试重新登录恢复运行环境...");
			// Setting webres to -1 resets the script state. LoginMFH sends this value as _res, so
			// the next login reports -1.
			Config.setValue("webres", "-1");	
		}
	}
	
	@Override
	public void cbReceive(Context context, Intent intent) { //不要处理这里的显示
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
			String reason = intent.getStringExtra("reason");
			// Home key presses arrive as a close-system-dialogs broadcast whose reason extra is
			// "homekey".
			if (reason != null && reason.equals("homekey")) {			
				app.hiddemProcess();	
			}		
		}
		if (action.equals("push.new.message.action")) {
			// pushstyle defaults to "1", so the notification sound plays unless it has been set to
			// another value.
			if (Config.getString("pushstyle", "1").equals("1")) {
				super.mMessage.callPlayNotifyVoice();
			}
		}
	}
	
	/**
	 * 底部系统栏
	 */
	@Override
	public void initTools() {
		AdmsLog.e("1---initTools");
		toolsBar = new ToolbarMFH(ExplorerMFH.this);
		toolsBar.init();
		
		View isShow = findViewById(R.id.top);
		if (isShow != null) {
			isShow.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onPostResume() {
		// mMessage can be null here, hence the guard. The badge flags are cleared before the base
		// class handles the resume.
		if(mMessage !=null) {
			mMessage.badgePushEnabled = false;
			mMessage.badgeChatEnabled = false;
		}
		super.onPostResume();
	
	}
	
	@Override
	protected void onResume() {
		if(mMessage !=null) {
			mMessage.badgePushEnabled = false;
			mMessage.badgeChatEnabled = false;
		}
		
		super.onResume();
	
		
		
	}
	
	@Override
	protected void setTitleBar(String isShowOrHidden) {
		RelativeLayout Toplayout = (RelativeLayout)findViewById(R.id.top);
	if(Toplayout !=null)
			Toplayout.setVisibility(View.GONE);
	}
}
