/*
 * Password-change screen. checkInput validates the three fields against the password the app
 * holds, then asks for confirmation through SacDialog. On confirm, sendUpdate posts the user id,
 * old password and new password, each Base64-encoded and then URL-encoded, to the updatepassword
 * service. callback reads the JSON reply, and on code "1" stores the new password and closes the
 * screen. curString and newString carry the typed values from validation through to the reply
 * handling.
 */
package com.syrerel.rice;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syrerel.rice.b64.Base64;
import com.syrerel.rice.lib.SacApp;
import com.syrerel.rice.plugins.Http;
import com.syrerel.rice.weight.DialogListener;
import com.syrerel.rice.weight.SacDialog;
import com.syrerel.rice.weight.SacProgressBar;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class SetPwd extends Activity {
	private String newString = "";
	private String curString = "";
	private SacProgressBar progress = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setupdatepwd);
		
		Button leftBtn = (Button) this.findViewById(R.id.bar_button_left);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
		leftBtn.setText(R.string.sys_set);
		leftBtn.setVisibility(View.VISIBLE);
		
		TextView title = (TextView) this.findViewById(R.id.titlebar_txt);
		title.setText(R.string.title_update_password);
		
		Button saveBtn = (Button) this.findViewById(R.id.set_pwd_save);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				checkInput();
			}
		});
		
		TextView tip =  (TextView) this.findViewById(R.id.set_pwd_tip);
		tip.setText("密码由数字或字符组成，区分大小写(不能包含空格)");
	}
	
	/**
	 * Checks run in a fixed order: empty current, empty new, empty confirm, current password
	 * mismatch, then new and confirm mismatch. The first failure shows an alert, focuses the field
	 * involved and stops.
	 */
	private void checkInput() {
		EditText curPwd =  (EditText) this.findViewById(R.id.set_pwd_cur);
		EditText newPwd =  (EditText) this.findViewById(R.id.set_pwd_new);
		EditText chePwd =  (EditText) this.findViewById(R.id.set_pwd_check);
		
		curString = curPwd.getText().toString();
		newString = newPwd.getText().toString();
		String cheString = chePwd.getText().toString();
		
		if (curString.equals("")){
			AdmsApp.mApp.Alert("请输入当前密码");
			curPwd.requestFocus();
			return;
		}
		
		if (newString.equals("")){
			AdmsApp.mApp.Alert("请输入新密码");
			newPwd.requestFocus();
			return;
		}
		
		if (cheString.equals("")){
			AdmsApp.mApp.Alert("请输入确认密码");
			chePwd.requestFocus();
			return;
		}
		
		// Compared with the locally held password, so a wrong current password never reaches the
		// server.
		if (!curString.equals(AdmsApp.mApp.getPassword())){
			AdmsApp.mApp.Alert("当前密码不正确");
			curPwd.setText("");
			curPwd.requestFocus();
			return;
		}
		
		if (!newString.equals(cheString)){
			AdmsApp.mApp.Alert("确认密码不正确");
			chePwd.setText("");
			chePwd.requestFocus();
			return;
		}
		Update();
	}
	
	private void Update(){
		SacDialog.Show(this, new DialogListener(){

			@Override
			public void Cancel(){
				
			}
			@Override
			public void Confirm() {
				sendUpdate();				
			}
			
		}, "确认修改");
	}
	
	private void sendUpdate(){
		// The progress bar shown here is closed only in callback, on both the success and error
		// paths.
		progress = SacProgressBar.Show(this);
		progress.setMessage("正在处理...");

		String param = "";
		try {
			// 表单格式随请求体提交, Base64 中的 + / = 需经 URL 编码
			param = "_userid="+URLEncoder.encode(Base64.encode(AdmsApp.mApp.getUserId_2()), "UTF-8");
			param += "&_oldPwd="+URLEncoder.encode(Base64.encode(curString), "UTF-8");
			param += "&_newPwd="+URLEncoder.encode(Base64.encode(newString), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Copied into a final local so the anonymous HttpInterface can read it. If encoding
		// throws, it holds only the part built before the failure.
		final String body = param;
		
		String url = AdmsApp.getHost()+"/mia/sysService?_at=updatepassword";
		Http.HttpInterface mface = new Http.HttpInterface(){

			@Override
			public void mBack(String result) {
				callback(1,result);
			}

			@Override
			public void mError(String message) {
				callback(-1,message);
			}

			@Override
			public void mWrite(OutputStream os) {
				try {
					// Writes the form string as UTF-8 bytes to the stream passed to mWrite.
					os.write(body.getBytes("UTF-8"));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void mInfos(String message){

			}
		};
		Http.getContent(url, mface);
	}
	
	/**
	 * code is 1 when called from mBack with the reply body, and -1 when called from mError with an
	 * error message.
	 */
	private void callback(int code,String message){
		progress.close();
		if (code==-1){
			AdmsApp.mApp.Alert(message);
		}else{
			try{
				JSONObject mR = new JSONObject(message);
				// Success requires the code field to be the string "1". A missing field defaults
				// to "" and is handled like any other failure.
				if (IncUtil.JGet(mR, "code", "").equals("1")){
					AdmsApp.mApp.Alert(IncUtil.JGet(mR, "message", ""));
					// Stores the new password, which later changes compare the current password
					// against.
					SacApp.setPassword(newString);
					finish();
				}else{
					AdmsApp.mApp.Alert(IncUtil.JGet(mR, "message", ""));
				}
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
	}
}
