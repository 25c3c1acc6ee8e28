/*
 * Lets the user edit their signature, starting from the current text and with the keyboard shown.
 * It reads a Users object from the "Userid" extra and prefills its sign text. On send, it posts
 * the trimmed text as "sign", with the user's id, to the "SingleSignChange" call. The activity
 * closes when the success callback arrives; errors are only logged.
 */
package com.syrerel.im.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.syrerel.im.ImManager;
import com.syrerel.im.entry.Users;
import com.syrerel.im.plugins.ImUrlApi;
import com.syrerel.im.plugins.Imback;
import com.syrerel.rice.AdmsApp;
import com.syrerel.rice.R;
import com.syrerel.rice.comm.AdmsLog;
import com.syrerel.rice.comm.BaseActivity;

import org.json.JSONObject;

/**
 * 修改个性签名
 */
public class GxqmView extends BaseActivity{
	EditText	gxqm= null;
	Users mU = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.zhset);
		// mU and its sign must be non-null, since both are read right below.
		mU = (Users)getIntent().getSerializableExtra("Userid");
		Button back = (Button) this.findViewById(R.id.chat_back);
		back.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						GxqmView.this.finish();
					}
				});
		gxqm =(EditText) findViewById(R.id.crm_qm);
		gxqm.setText(mU.sign);
		// Selects the whole existing signature so typing replaces it.
		gxqm.setSelection(0,mU.sign.length());
		gxqm.requestFocus();
		gxqm.setFocusable(true);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		Button send = (Button) this.findViewById(R.id.crm_send);
		send.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				String msg = gxqm.getText().toString().trim();
				upGxqm(msg);
			}
		});
	}
	
	public void upGxqm(final String msg){
		try {
			JSONObject parent = new JSONObject();
			parent.put(ImManager.USERID, AdmsApp.mApp.getUserId_2());
			parent.put("sign", msg);
			ImUrlApi.ContentUrl("SingleSignChange", parent, new Imback() {
				@Override
				public void mBack(JSONObject js) {
					cbgxqm(js,msg);
				}
				@Override
				public void mError(JSONObject js) {
					AdmsLog.e(js==null?"":js.toString());
				} 
			});
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void cbgxqm(JSONObject j,String msg){
		finish();
	}
	@Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {   
	  // Back and home close the screen, and every key returns true, so all other keys are consumed
	  // as well.
	  if( keyCode==KeyEvent.KEYCODE_BACK || keyCode==KeyEvent.KEYCODE_HOME ){
		  GxqmView.this.finish();
		  }
	  return true; 
	 }
	/**
	 * Starts the given activity; a positive num slides it in from the left, otherwise from the
	 * right.
	 */
	public void showSaveView(Class<?> cls,int num) {
		Intent intent = new Intent(this, cls);
		startActivity(intent);
		if(num>0){
		overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
		}else{
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		}}

	
}
