/*
 * Lets the user name and create a group chat room. The create button checks the name and the
 * connection, then posts message 1. CreateQz then sends the room name and user id through
 * ImUrltion.CreateQz, and a successful reply makes mRoom fetch room info again. mImAction is
 * registered in onCreate and removed in onDestroy; it closes the screen when the IM layer reports
 * event 7.
 */
package com.syrerel.im.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.syrerel.im.ImAction;
import com.syrerel.im.ImManager;
import com.syrerel.im.ImUrltion;
import com.syrerel.im.plugins.Imback;
import com.syrerel.rice.AdmsApp;
import com.syrerel.rice.R;
import com.syrerel.rice.comm.AdmsLog;

import org.json.JSONObject;

/**
 * 创建群组
 */
public class Qzsq extends Activity {
	EditText qname = null;
	EditText qms = null;
	LinearLayout yqcy = null;
	Button czqz = null;
	boolean  iscj = false;
	String qusers = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.qzsq);
		// iscj comes from the intent and defaults to false when the extra is absent.
		iscj = getIntent().getBooleanExtra("iscj",false);
		qname = (EditText) findViewById(R.id.qname);
		qms = (EditText) findViewById(R.id.qms);
		czqz = (Button) findViewById(R.id.czqz);
		czqz.setText("创建该群");
		yqcy = (LinearLayout) findViewById(R.id.yqcy);
		// The invite-members row is hidden, so only the name field and the create button are in
		// use.
		yqcy.setVisibility(View.GONE);
		yqcy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			       
			}
		});
		czqz.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cjqz();
			}
		});
		
		Button mBtnBack = (Button) findViewById(R.id.chat_back);
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Qzsq.this.finish();
			}
		});
		ImManager.Im.regeditAction(mImAction);
	}

	
	/**
	 * 创建群组
	 */
	private void cjqz() {
		// An empty name does nothing. A valid name with no connection shows a short failure toast
		// instead of sending.
		if (qname.getText().toString().equals("")|| qname.getText() == null) {
		} else {
			if (ImManager.Im.isConnectioned()) {
				Message me = new Message();
				me.what = 1;
				me.obj = qname.getText().toString();
				handler.sendMessage(me);
			} else {
				Toast.makeText(this, "创建失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
	public Handler handler = new Handler() { 
		@Override
		public void handleMessage(Message msg) {
			 switch (msg.what) {
			 case 1:
				 CreateQz(msg.obj.toString());
				 break;
			 default:
				 break;
			 }
		}
	};
	public void CreateQz(final String name){
		try {
			JSONObject parent = new JSONObject();
			parent.put(ImUrltion.USERID, AdmsApp.mApp.getUserId_2());
			parent.put(ImUrltion.roomName, name);
			ImUrltion.CreateQz(ImUrltion.MUCCreate, parent, new Imback() {
				public void mBack(JSONObject js) {
					cbcreate(js);
				}

				public void mError(JSONObject js) {
					AdmsLog.e(js == null ? "" : js.toString());
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Only logs the reply and asks mRoom for room info; closing the screen is left to mImAction on
	 * event 7.
	 */
	public void cbcreate(JSONObject j) {
		AdmsLog.d("js1.." + j.toString());
		ImManager.Im.mRoom.GetMUCInfo();
	}
	
	
	private ImAction mImAction = new ImAction() {
		@Override
		public boolean callBack(int type, Object object) {
			switch (type) {
			case 7:
				finish();
				break;
			default:
				break;
			}
			return false;
		}
	};
	@Override
	protected void onDestroy() {
		ImManager.Im.removeAction(mImAction);
		super.onDestroy();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity and reports the key as handled; other keys get the default
		// handling.
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	 // Only an OK result for request code 3 is used, and its "users" extra goes into qusers. A
	 // null intent leaves qusers unchanged.
	 if (resultCode == RESULT_OK) {
	       switch (requestCode) {
	        case 3:
	            if (data != null) {
	            	qusers = data.getStringExtra("users");
	            }
	            break;
	        }
	     }
	}
}
