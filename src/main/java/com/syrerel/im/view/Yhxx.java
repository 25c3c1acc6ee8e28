/*
 * Shows a group chat's details for the Users passed in the intent and lets the current user leave
 * or dissolve that group. onCreate strips the resource part from the room jid, then getQzxx asks
 * the server for room info. cbQzxx stores the member list through ImProvider and posts the
 * subject, the description and the user's role to handler. The role message reaches Onexit, which
 * sets the label and the confirmation dialog for the backqz row. Confirming sends either a role
 * change or a destroy request, and both success callbacks leave the room, notify ImManager and
 * finish the activity.
 */
package com.syrerel.im.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrerel.im.ImAction;
import com.syrerel.im.ImConfig;
import com.syrerel.im.ImManager;
import com.syrerel.im.ImProvider;
import com.syrerel.im.ImUrltion;
import com.syrerel.im.entry.Users;
import com.syrerel.im.plugins.ImUrlApi;
import com.syrerel.im.plugins.Imback;
import com.syrerel.rice.AdmsApp;
import com.syrerel.rice.R;
import com.syrerel.rice.comm.AdmsLog;
import com.syrerel.rice.comm.BaseActivity;
import com.syrerel.rice.plugins.Http;

import java.io.OutputStream;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户信息界面
 *
 */
public class Yhxx extends BaseActivity
{
	private Users mU = null;
	TextView qms = null;
	TextView qgg = null;
	TextView exit=null;
	LinearLayout backqz=null;
	/**
	 * Handler() with no arguments binds to the looper of the thread that builds the activity, so
	 * the server callbacks can post here to update the views. what 0 fills qgg, 1 fills qms and 2
	 * passes a role string to Onexit.
	 */
	public Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 0:
				qgg.setText(msg.obj.toString());
				break;
			case 1:
				qms.setText(msg.obj.toString());
				break;
			case 2:
				Onexit(msg.obj.toString());
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.im_yhxx);

		// mU must be present in the intent; if it is missing, the next use of mU.name throws.
		mU = (Users) getIntent().getSerializableExtra("Users");

		((TextView) findViewById(R.id.viewtitle)).setText("聊天信息");

		TextView title = (TextView) findViewById(R.id.title);

		title.setText(mU.name);

		qms = (TextView) findViewById(R.id.qms);

		qgg = (TextView) findViewById(R.id.qgg);

		Button mBack = (Button) findViewById(R.id.viewback);

		mBack.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
		// This must run before getQzxx, because the MUCInfo request sends mU.jid. For example,
		// "room@conf/nick" becomes "room@conf".
		mU.jid = getUserJid(mU.jid);
		RelativeLayout qcy = (RelativeLayout) findViewById(R.id.qcy);

		qcy.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(Yhxx.this, Qcyxx.class);
				i.putExtra("Users", mU);
				startActivity(i);
			}
		});
		LinearLayout yqry = (LinearLayout) findViewById(R.id.yqry);

		yqry.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent mIntent = new Intent(Yhxx.this, AddUser.class);

				mIntent.putExtra("checkbox", true);
				mIntent.putExtra("Users", mU);

				startActivity(mIntent);
			}
		});
		LinearLayout Delelog = (LinearLayout) findViewById(R.id.delelog);
		Delelog.setVisibility(View.GONE);
		
		exit=(TextView)findViewById(R.id.exit);
		backqz=(LinearLayout)findViewById(R.id.backqz);
		
		getQzxx();

		// mImAction returns false for every code, so this registration adds a listener without
		// handling any event.
		ImManager.Im.regeditAction(mImAction);
	}

	public void getQzxx()
	{
		try
		{
			JSONObject js = new JSONObject();
			js.put(ImManager.USERID, ImConfig.getString("im.userid", ""));
			js.put("roomJid", mU.jid);

			// The mError callback is empty, so a failed request leaves the title fields unchanged.
			ImUrlApi.ContentUrl("MUCInfo", js, new Imback()
			{

				@Override
				public void mError(JSONObject js)
				{

				}

				@Override
				public void mBack(JSONObject js)
				{

					cbQzxx(js);
				}

			});

		}
		catch (JSONException e)
		{

			e.printStackTrace();
		}
	}

	public void cbQzxx(JSONObject js)
	{
		try
		{
			JSONArray mN = new JSONArray();

			String code = js.getString("code");

			// Only code "1" is handled; any other code leaves the screen as laid out.
			if (code.equals("1"))
			{
				// dataset and items arrive as JSON text and are parsed a second time. A missing
				// key throws JSONException, which skips the rest of this method, including the
				// member update.
				JSONObject j = new JSONObject(js.getString("dataset"));
				String desc = j.getString("desc");
				String qzjid = j.getString("jid");
				String name = j.getString("name");
				
				String subject = j.getString("subject");
				JSONArray ja = new JSONArray(j.getString("items"));

				for (int i = 0; i < ja.length(); i++)
				{
					JSONObject item = ja.getJSONObject(i);
					String jid= item.getString("jid");
					String name1 = item.getString("name");
					String role = item.getString("role");
					String userid=item.getString("userid");
					// Each member becomes a record keyed to the room jid, with the role stored
					// under both csgx and role.
					JSONObject mR = new JSONObject();

					mR.put("qzid", qzjid);

					mR.put("jid", jid);
					mR.put("userid", userid);
					mR.put("csgx", role);

					mR.put("nick", name1);
					mR.put("role", role);

					mN.put(mR);
				}

				AdmsLog.d("qjid::" + mU.jid);
				// 更新

				ImProvider.updateGroupUser(mU.jid, mN);
				sendText(0, subject);
				sendText(1, desc);
			
				// The role is looked up after updateGroupUser runs, and it reaches Onexit through
				// handler message 2.
				sendText(2, ImProvider.getUserRole(ImConfig.getString("im.userid", ""), mU.jid));
				
			}

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public String isShowyqry()
	{

		return "";
	}

	@Override
	public boolean onKeyDown(int keyCoder, KeyEvent event)
	{
		boolean mBack = true;
		// Back finishes the activity and returns true to consume the key; other keys go to the
		// superclass.
		if (keyCoder == KeyEvent.KEYCODE_BACK)
		{
			finish();

		}
		else
		{
			mBack = super.onKeyDown(keyCoder, event);
		}

		return mBack;
	}

	private ImAction mImAction = new ImAction()
	{
		public boolean callBack(int code, Object object)
		{

			return false;
		}
	};

	/**
	 * Empty strings are not posted, so a blank subject keeps qgg as it is. A null string would
	 * throw at length().
	 */
	public void sendText(int i, String contString)
	{
		if (contString.length() > 0)
		{
			Message msg = new Message();
			msg.what = i;
			msg.obj = contString;
			handler.sendMessage(msg);
		}
	}
	//解散群组按钮判断
	public void Onexit(String role)
	{
		
		AdmsLog.d("role::::"+role);
		// The roles "owner" and "admin" both get the dissolve dialog from isExet. Any other value,
		// including an empty role, gets the leave dialog from backgruop.
		if("owner".equals(role))
		{
			exit.setText("解散群组");
			backqz.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{

					isExet();
				}
			});
		}
		else if("admin".equals(role)){
			exit.setText("解散群组");
			backqz.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{

					isExet();
				}
			});
		}
		else{
			exit.setText("退出群组");
			backqz.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					
					backgruop();

				}
			});
		}
	}
	
	public void backgruop(){
		AlertDialog.Builder dlog = new AlertDialog.Builder(this);
		DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				tcgroup();
			}
		};
		DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();

			}
		};
		// The dialog cannot be cancelled, so the user must pick 否 or 是.
		dlog.setCancelable(false);
		dlog.setIcon(getResources().getDrawable(R.drawable.icon));
		dlog.setTitle(mU.name);
		dlog.setMessage("是否退出群组?");
		dlog.setNegativeButton("否", cancel);
		dlog.setPositiveButton("是", ok);
		dlog.show();
	}
	//退群
	public void tcgroup(){
		try
		{

			JSONObject parent = new JSONObject();

			parent.put( ImUrltion.USERID, AdmsApp.mApp.getUserId_2());
			
			parent.put(ImUrltion.ROOMJID, mU.jid);

			// The user jid is built as the user id, "@", and the service name of the current
			// connection.
			parent.put("userJid", AdmsApp.mApp.getUserId_2()+"@"+ImManager.Im.mConn.getServiceName());
			
			parent.put("role", ImProvider.getUserRole(ImConfig.getString("im.userid", ""), mU.jid));

			// The leave request goes through MUCSetRole and carries the role this user holds in
			// the room.
			ImUrltion.JsGroup(ImUrltion.MUCSetRole, parent, new Imback()
			{

				public void mBack(JSONObject js)
				{
				
					cbtcq(js);
				}

				public void mError(JSONObject error)
				{
					AdmsLog.e(error == null ? "" : error.toString());
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * The reply body is not read; any successful callback leaves the room, notifies ImManager and
	 * closes the screen.
	 */
	public void cbtcq(JSONObject j)
	{
		ImManager.Im.mRoom.leave(mU.jid);

		ImManager.Im.send(12, "");
		finish();
	}

	private void isExet()
	{
		AlertDialog.Builder dlog = new AlertDialog.Builder(this);
		DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				jsGruop();
			}
		};
		DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();

			}
		};
		dlog.setCancelable(false);
		dlog.setIcon(getResources().getDrawable(R.drawable.icon));
		dlog.setTitle(mU.name);
		dlog.setMessage("是否解散群组?");
		dlog.setNegativeButton("否", cancel);
		dlog.setPositiveButton("是", ok);
		dlog.show();
	}

	public void jsGruop(){
		try
		{

			JSONObject parent = new JSONObject();

			parent.put( ImUrltion.USERID, AdmsApp.mApp.getUserId_2());
			
			parent.put(ImUrltion.ROOMJID, mU.jid);
			
			// The dissolve request sends only the user id and the room jid.
			ImUrltion.JsGroup( ImUrltion.MUCDestroy, parent, new Imback()
			{

				public void mBack(JSONObject js)
				{
				
					cbJsq(js);
				}

				public void mError(JSONObject error)
				{
					AdmsLog.e(error == null ? "" : error.toString());
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void cbJsq(JSONObject j)
	{
		// The effects match cbtcq: the reply body is not read, and any successful callback leaves
		// the room, notifies ImManager and closes the screen.
		ImManager.Im.mRoom.leave(mU.jid);

		ImManager.Im.send(12, "");
		finish();
	}
	public IQ Gourpup(String jid)
	{

		// Builds a muc#owner destroy query with an empty reason, sent as type SET to mU.jid.
		IQ iq = new IQ()
		{
			public String getChildElementXML()
			{
				StringBuilder buf = new StringBuilder();
				buf.append("<query xmlns=\"http://jabber.org/protocol/muc#owner\">");
				buf.append("<destroy>");
				buf.append("<reason></reason>");
				buf.append("</destroy>");
				buf.append("</query>");
				return buf.toString();
			}
		};
		iq.setTo(mU.jid);
		iq.setType(IQ.Type.SET);
		return iq;
	}

	public void leave(String roomJid)
	{
		Http.HttpInterface mFace = new Http.HttpInterface()
		{

			@Override
			public void mInfos(String message)
			{

			}

			@Override
			public void mError(String message)
			{
				Toast.makeText(Yhxx.this, "退出失败！", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void mBack(String result)
			{
				AdmsLog.d("::::::::::::::::::" + result);
			}

			@Override
			public void mWrite(OutputStream os)
			{

			}
		};
		// getUrl ends with "roomJid=", so this call adds the room jid and then the userJid
		// parameter. A failure shows a toast, and a success only logs the result.
		Http.getContent(getUrl() + roomJid + "&userJid=" + ImManager.mUserJid, mFace);
	}

	public String getUserJid(String jid)
	{
		// Cuts the text at the first "/". A jid with no "/" comes back unchanged.
		int index = jid.indexOf("/");
		if (index > -1)
		{
			return jid.substring(0, index);
		}

		return jid;
	}

	public String getUrl()
	{
		return AdmsApp.getHost() + "/comp/gtxzgl/miq/action.jsp?ACT=16&roomJid=";
	}
}
