/*
 * Settings screen whose switches write to Config at once when tapped. The server address is
 * checked only when the user leaves, by the back key or the title-bar button. checkSetting stores
 * the address and probes it with NetWork; only a connected result closes the screen. The reminder
 * style is picked in SetOptions, and onActivityResult stores the choice and reruns initStatue so
 * the screen shows it.
 */
package com.syrerel.rice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrerel.rice.comm.AdmsLog;
import com.syrerel.rice.lib.NetWork;
import com.syrerel.rice.lib.SacApp;
import com.syrerel.rice.plugins.Apath;
import com.syrerel.rice.plugins.InnerIp;
import com.syrerel.rice.plugins.NewPage;
import com.syrerel.rice.weight.DialogListener;
import com.syrerel.rice.weight.SacDialog;
import com.syrerel.rice.weight.SacProgressBar;

import java.util.Arrays;

import org.json.JSONObject;

public class Set extends Activity {
	/**
	 * These fields mirror Config values and are reloaded by initStatue.
	 */
	private boolean mSavePassword = false;
	
	private boolean mAutoAccept = true;
	
	private String mAutoAcceptStyle;
	
	/**
	 * Each code is sent both as the request code and as the "Reqeustcode" extra.
	 */
	protected final int REQEUST_ACCEPT_STYLE=100;
	protected final int REQEUST_MENU_STYLE=101;
	protected final int REQUEST_PASSWORD_UPDATE=102;
	
	private EditText mServerIp,mUserid;
	private SacProgressBar mProgress = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.set);
		TextView mTitle = (TextView) findViewById(R.id.titlebar_txt);
		mTitle.setText(R.string.sys_set);
		Button leftBtn = (Button) findViewById(R.id.bar_button_left);		
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				checkSetting();					
			}
		});
		leftBtn.setText("返回");		
		leftBtn.setVisibility(View.VISIBLE);
		initStatue();
	}

	/**
	 * Rereads Config and rebinds every view and listener, so it is safe to call again after a
	 * result returns.
	 */
	protected void initStatue(){
		mSavePassword = Config.getSavePassword();
		mAutoAccept = Config.getBoolean("pushaccept", true);
		mAutoAcceptStyle = Config.getString("pushstyle","1");
		mServerIp=(EditText) findViewById(R.id.server_address);
		mServerIp.setText(Config.getString("client", AdmsApp.ADMS_CLIENT_IP));
		mUserid=(EditText) findViewById(R.id.login_userid);
		mUserid.setText(Config.getString("userid",""));
		final ImageView mSavePasswrod=(ImageView) findViewById(R.id.auto_save_password);
		changeSwitchImage(mSavePasswrod,(mSavePassword?R.drawable.switch_on:R.drawable.switch_off));
		mSavePasswrod.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the flag, swaps the switch image and saves at once; no later step needs to
				// save it.
				mSavePassword = !mSavePassword;
				int imageid=R.drawable.switch_off;
				if (mSavePassword)
				{
					imageid = R.drawable.switch_on;
				}
				changeSwitchImage(mSavePasswrod, imageid);
				Config.setSavePassword(mSavePassword);
			}
		});	
		//-- auto accept
		final ImageView mAccept = (ImageView) findViewById(R.id.auto_accept);
		changeSwitchImage(mAccept,(mAutoAccept?R.drawable.switch_on:R.drawable.switch_off));
		mAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAutoAccept = !mAutoAccept;
				int imageid=R.drawable.switch_off;
				if (mAutoAccept)
				{
					imageid = R.drawable.switch_on;
				}
				changeSwitchImage(mAccept, imageid);	
				Config.setValue("pushaccept", mAutoAccept);
			}
		});
		RelativeLayout mLayout = (RelativeLayout) findViewById(R.id.message_style_layout);
		mLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showOption(REQEUST_ACCEPT_STYLE,"提醒设置", R.array.ssl_push_text,
						R.array.ssl_push_value, mAutoAcceptStyle);
			}
		});
		TextView mSound= (TextView) findViewById(R.id.set_sound_value);
		// Finds the stored style's index in the value array and shows the text at the same index.
		// For example, with values {"1","2"} and style "2", index 1 is used. The two arrays must
		// be parallel, and the stored style must be one of the values.
		mSound.setText(Decode(R.array.ssl_push_text,Arrays.asList(getResources().getStringArray(R.array.ssl_push_value)).indexOf(mAutoAcceptStyle)));
		
		LinearLayout pLayout= (LinearLayout) findViewById(R.id.update_password_layout);
		// The password-change row is only shown and wired once a login has succeeded.
		if(AdmsApp.logined){
			pLayout.setVisibility(View.VISIBLE);
			pLayout.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					showPwdUpdate();
				}
			});
			
		}
	}
	
	/**
	 * SetOptions gets array resource ids, not arrays, plus the current value to mark.
	 */
	protected void showOption(int requestCode,String title,int keys,int values,String defvalue){
		Intent intent=new Intent(Set.this,SetOptions.class);
		intent.putExtra("Keys", keys);
		intent.putExtra("Values", values);
		intent.putExtra("Title",title);
		intent.putExtra("DefValue",defvalue);
		intent.putExtra("Reqeustcode", requestCode);
		AdmsApp.startForActivity(Set.this,requestCode, intent);
	}
	
	protected void showPwdUpdate(){
		AdmsApp.startActivity(Set.this, new Intent(Set.this, SetPwd.class));
	}
	
	protected void changeSwitchImage(ImageView view, int imageId) {
		view.setImageResource(imageId);
	}
		
	/**
	 * index must lie within the array.
	 */
	protected String Decode(int resid,int index){
		String[] _tv=getResources().getStringArray(resid);
		return _tv[index];
	}
	
	/**
	 * An empty field falls back to SacApp.ADMS_CLIENT_IP. A non-empty field is used as typed,
	 * whichever branch matches. If both are empty a dialog asks for an address. Otherwise the
	 * address is stored under "client" before the probe starts.
	 */
	protected void checkSetting() {
		String mIP=mServerIp.getText().toString().trim();
		String curAddress="";
		String f_dns=SacApp.ADMS_CLIENT_IP;
		if (mIP.equals(""))
		{
			if (f_dns.equals("")) {
					curAddress = "";
			}else
			{
					curAddress=f_dns;
			}
		}else
		{
			if ((InnerIp.isInnerIP(mIP))) 
			{
				curAddress = mIP;
			} else if ((mIP.indexOf("demo") > -1)||(mIP.indexOf("acmesoft") > -1)) 
			{
				curAddress = mIP;
			}else
			{
				curAddress = mIP;
			}
		}
		if (curAddress.equals(""))
		{
			comfirm("服务器地址必须设置");
		}else
		{
			mProgress = SacProgressBar.Show(this);
			mProgress.setMessage(getResources().getString(
					R.string.app_set_client_update));// 更新服务地址里
			Config.setValue("client", curAddress);
			NetWork _n=new NetWork(this);
			_n.testAddressForMia(new NetWork.NetWorkListener() {
				@Override
				public void Action(int code) {
					// The progress bar is closed for every result before the code is checked.
					if (mProgress != null && mProgress.isShowing()) {
						mProgress.close();
					}
					// CONNECTED leaves the screen and ERROR offers a retry. Any other code only
					// closes the bar, so the user stays here.
					if(code==NetWork.CONNECTED){
						exitSet();
					};
					if(code==NetWork.ERROR){
						comfirm("连接失败，请核查地址");
					}
				}
			});		
			
		}
	}
	
	/**
	 * "重置" (Confirm) does nothing, so the user can edit the address. "退出" (Cancel) saves and
	 * leaves, even though the address was not confirmed.
	 */
	protected void comfirm(String errorinfo) {
		SacDialog mDialog = SacDialog.Show(this, new DialogListener() {

			@Override
			public void Confirm() {
			}

			@Override
			public void Cancel() {
				exitSet();
			}
		},errorinfo);
		mDialog.setBtnName(true, "重置");// 确定
		mDialog.setBtnName(false, "退出");// 取消
	}
    
    /**
     * Stores the fields' trimmed text as typed, then closes the activity through AdmsApp.
     */
    protected void exitSet(){
		Config.setValue("userid",mUserid.getText().toString().trim());
		Config.setValue("client", mServerIp.getText().toString().trim());
		AdmsApp.exitActivity(this);
    }
    
    
    @Override
    public boolean onKeyDown(int keyCoder,KeyEvent event){
    	// Back goes through checkSetting, so leaving always tests the address first.
    	if(keyCoder==KeyEvent.KEYCODE_BACK){
    		checkSetting();
    		return false;
    	}else{
    		return super.onKeyDown(keyCoder, event);
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
    	if(data!=null){
    		Bundle b=data.getExtras();    		
    		switch(resultCode){
    			case REQEUST_ACCEPT_STYLE:
    				Config.setValue("pushstyle", b.getString("Value"));
    				break;
    			case REQEUST_MENU_STYLE:
    				Config.setValue("style", b.getString("Value"));
    			break;
    		}
			initStatue();
    	}
    }
    
    
	/**
	 * Opens the local password page in NewPage. This activity is registered with AdmsApp.mApp
	 * under a fresh unique key, and the key is passed as "call.unique". Any error is ignored.
	 */
	private void openXGMM(){
		try{
			JSONObject json=new JSONObject();
			json.put("title", "修改密码");
			String url="file://"+ Apath.getWeb()+"res/bin/xgma_1.htm";
			json.put("url", url);
			
			AdmsLog.e(json.toString());
			String callUnique=IncUtil.getUnique();
			AdmsApp.mApp.setObject(callUnique, Set.this);
			Intent intent = new Intent(Set.this,
					NewPage.class);
			intent.putExtra("opts", json.toString());
			intent.putExtra("call.unique", callUnique);			
			
			AdmsApp.startActivity(Set.this, intent);
		}catch(Exception e){
			
		}
	}
}
