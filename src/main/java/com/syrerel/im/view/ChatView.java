/*
 * Runs one chat screen, either one-to-one (yhlx "0") or group (yhlx "1"), for the peer or room
 * passed in the "flag" extra. History is fetched from the server, parsed into a staging list, and
 * merged into the list adapter when the main-thread handler gets message 5. Typed text, voice
 * recordings, uploaded attachments and location texts all end up in SendMessage, through handler
 * messages 0 and 4. After a send, a server save callback writes the local log and, for one-to-one
 * chats, adds the sender's own bubble. A swipeable face panel and an attachment menu are built
 * from drawables and grids in initHideView. The IM listeners are registered in onCreate and
 * removed in onDestroy.
 */
package com.syrerel.im.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.syrerel.im.ImAction;
import com.syrerel.im.ImConfig;
import com.syrerel.im.ImManager;
import com.syrerel.im.ImProvider;
import com.syrerel.im.ImUrltion;
import com.syrerel.im.ImUtils;
import com.syrerel.im.entry.Chatlog;
import com.syrerel.im.entry.Users;
import com.syrerel.im.plugins.AdmsFileManager;
import com.syrerel.im.plugins.ChatMsgEntity;
import com.syrerel.im.plugins.ChatMsgViewAdapter;
import com.syrerel.im.plugins.ExpressionUtil;
import com.syrerel.im.plugins.FileUtil;
import com.syrerel.im.plugins.GifView;
import com.syrerel.im.plugins.ImFileWeb;
import com.syrerel.im.plugins.ImUrlApi;
import com.syrerel.im.plugins.ImageCrop;
import com.syrerel.im.plugins.Imback;
import com.syrerel.rice.AdmsApp;
import com.syrerel.rice.R;
import com.syrerel.rice.comm.AdmsLog;
import com.syrerel.rice.lib.SacApp;
import com.syrerel.rice.plugins.Apath;
import com.syrerel.rice.plugins.gprs.NWLocation;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天界面
 */
public class ChatView extends Activity implements GestureDetector.OnGestureListener {	
	private Button mBtnSend; // 发送btn
	private Button mBtnBack; // 返回btn
	/**
	 * Peer or room read from the "flag" extra in onCreate. Its yhlx picks the one-to-one or group
	 * path everywhere, and almost every method reads it, so it must be set before init runs.
	 */
	private Users mU=null;
	private EditText mEditTextContent;
	private TextView mFriendName;
	private ListView mListView;
	private ChatMsgViewAdapter mAdapter;
	/**
	 * Number of ViewFlipper children, counted in initHideView. It bounds the page index num and
	 * the number of indicator dots.
	 */
	private int cnum=0;
	/**
	 * Index of the face page on screen. onFling wraps it, and it is 0 when passed as the page of
	 * the attachment menu grid.
	 */
	private int num=0;
	/**
	 * Drawable id of the delete cell, placed in slot 20 of every face page.
	 */
	private int delId=0;
	/**
	 * Face drawables f000..f106 indexed by face number, so the number in a cell tag maps straight
	 * to its drawable.
	 */
	private int [] imageIds=new int[107];
	private RelativeLayout hide_bq=null;//编辑表情
	private RelativeLayout hide_other=null;//其他控件
	private RelativeLayout hide_layout=null;//隐藏窗口控件
	/**
	 * Matches face codes in text: f000–f099 through the first branch, f100–f107 through the
	 * second. It is handed to ExpressionUtil.getExpressionString to build the spannable input
	 * text.
	 */
	public static String ADMS_CRM_ZZ="f0[0-9]{2}|f10[0-7]";
	private GestureDetector detector;
	/**
	 * Set by onFling and cleared at the start of every touch dispatch. Face cell clicks are
	 * ignored while it is true, so a swipe does not also insert a face.
	 */
	private boolean isScoll=false;
	private ViewFlipper flipper;
	private ArrayList<ImageView> mIndicatorList=null;
	/**
	 * Rows the adapter renders. It is cleared by the history loaders and appended by callMessage,
	 * callGroupMessage, callSaveMessage and scrollBottom.
	 */
	private LinkedList<ChatMsgEntity> mDataArrays = new LinkedList<ChatMsgEntity>();
	/**
	 * Screen size in pixels, recorded in onCreate and used to size the recording popup.
	 */
	public static int PHONE_WIDTH=0;
	public static int PHONE_HEIGHT=0;
	/**
	 * Camera output path, fixed once in init with a timestamp. Every capture in this activity
	 * writes to the same file.
	 */
	private String filepath="";
	/**
	 * Recorder of the current popup opening. onDismiss takes it and sets the field back to null.
	 */
	private MediaRecorder mr=null;
	/**
	 * Staging buffer for parsed history rows. scrollBottom moves its contents into mDataArrays
	 * when message 5 is handled.
	 */
	private  LinkedList<ChatMsgEntity>mDataInThread=new LinkedList<ChatMsgEntity>();
	private PopupWindow popupLyWindow=null;
	private View lyview=null;
	private GifView gif=null;
	private Button yy_send=null;
	private Button yy_cancle=null;
	/**
	 * Message 0 carrying the voice file path. The send button builds it, and the dismiss thread
	 * posts it to the handler.
	 */
	private Message msg=null;
	/**
	 * Path of the current recording's .amr file, rebuilt on each popup opening.
	 */
	private String filepaths="";
	private File file=null;
	/**输出 当否删除Amr文件(默认删除)**/
	private boolean delFlag=true;
	/**
	 * Connection-level listener. Code 12 closes the chat, codes 10, 4, 3 and 8 are only logged,
	 * and it always returns false.
	 */
	private ImAction connAction=new ImAction() {
		
		@Override
		public boolean callBack(int code, Object object) {
			if (code==10) {
				AdmsLog.d("READ_MESSAGE::::::::::::::::::::::::::");
				
			}
			if (code==4) {
				AdmsLog.d("CHAT_UNREAD::::::::::::::::::::::::::");
				
			}
			
			if (code==3) {
			
				AdmsLog.d("CHAT_MESSAGE::::::::::::::::::::::::::");
			}
			
			if (code==8) {
				AdmsLog.d(mU.userid+"::::");
				AdmsLog.d("MULTICHAT_MESSAGE_UNREAD::::::::::::::::::::::::::");
			}
			if (code==12) {
				finish();
			}
			return false;
		}
	};
	/**
	 * Chat listener for codes 3 and 8. It returns true only when the Chatlog's flag equals the
	 * peer's userid, after adding the row through callMessage; messages for other conversations
	 * return false.
	 */
	private ImAction mChatAction=new ImAction() {
		
		@Override
		public boolean callBack(int code, Object object) {
			boolean res=false;
			if (code==3||code==8) {
				AdmsLog.d("ssssssssssssssssssssssssssss"+mU.userid);
				Chatlog l=(Chatlog)object;
				if (mU.userid.equals(l.flag)) {
					AdmsLog.d("xxxxxxxxxx");
					callMessage(l);
					res=true;
				}
				
			}
			return res;
		}
	};
	/**
	 * History page index sent as PAGEINDEX. It is assigned only here, so every query asks for page
	 * 0.
	 */
	private int offset=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Steps run in this order: mU is read first, unread is reset, code 10 is sent, the
		// listeners are registered, then init, initHideView and initdata. initdata needs
		// mListView, which init sets.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		setContentView(R.layout.chatview);
		mU=(Users)getIntent().getSerializableExtra("flag");
		AdmsLog.d("chatview...........................");
		DisplayMetrics dm=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		PHONE_WIDTH=dm.widthPixels;
		PHONE_HEIGHT=dm.heightPixels;
		// A fresh Users holding only qyid, ssyh, userid and unread -1 is passed to
		// ImProvider.updateUser, rather than the received object.
		Users mTmp=new Users();
		mTmp.qyid=mU.qyid;
		mTmp.ssyh=mU.ssyh;
		mTmp.userid=mU.userid;
		mTmp.unread=-1;
		ImProvider.updateUser(mTmp);
		ImManager.Im.send(10, "");
		ImManager.Im.regeditChatAction(mChatAction);
		ImManager.Im.regeditAction(connAction);
		init();
		initHideView();
		initdata();
	}
	public void init()
	{
		mListView=(ListView)findViewById(R.id.listview);
		// Built once per activity, so the camera capture and its crop request reuse this one path.
		filepath=Apath.getCameraor()+System.currentTimeMillis()+"crmphoto.jpg";
		hide_layout=(RelativeLayout)findViewById(R.id.hide_layout);
		mEditTextContent = (EditText) findViewById(R.id.chat_editmessage);
		mEditTextContent.requestFocus();
		mEditTextContent.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 // Tapping the edit box hides the face and attachment panel.
				 hide_layout.setVisibility(View.GONE); 
				
			}
		});
		mFriendName = (TextView) findViewById(R.id.chat_name);
		// yhlx "0" shows the "与 name 聊天中" title and "1" shows the bare name. Any other value
		// leaves the layout's text in place.
		if (mU.yhlx.equals("0")) {
			mFriendName.setText("与 "+mU.name+" 聊天中");
		}
		if (mU.yhlx.equals("1")) {
			mFriendName.setText(mU.name);
		}
		Button yhxx=(Button) findViewById(R.id.more);//用户详细信息
		yhxx.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// One-to-one chats open Gyxx with the userid. Groups open Yhxx with request 3, and
				// its resultCode 3 is handled in onActivityResult.
				if (mU.yhlx.equals("0")) {
					Intent i=new Intent();
					i.setClass(ChatView.this, Gyxx.class);
					i.putExtra("Userid", mU.userid);
					ChatView.this.startActivity(i);
					
				}else {
					Intent i=new Intent(ChatView.this,Yhxx.class);
					i.putExtra("Users", mU);
					ChatView.this.startActivityForResult(i, 3);

				}
			}
		});
		ImageButton addyy=(ImageButton)findViewById(R.id.addyy);
		addyy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);    
	            // Hides the keyboard and the panel before the popup opens, because opening it
	            // starts recording at once.
	            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  
				if(hide_layout.getVisibility()== View.VISIBLE){
					hide_layout.setVisibility(View.GONE); 
				}
				showLyWindow(v);
			}
		});
		ImageButton chat_add=(ImageButton)findViewById(R.id.cadd);
		chat_add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);    
	            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  
				// The "+" button toggles the panel between shown and gone.
				if(hide_layout.getVisibility()== View.VISIBLE){
					hide_layout.setVisibility(View.GONE); 
				}else
				{
					hide_layout.setVisibility(View.VISIBLE); 
				}
			}
		});
		
		mBtnSend = (Button) findViewById(R.id.chat_send);
		mBtnSend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				sendText(mEditTextContent.getText().toString());
			}
		});
		
		
		mBtnBack = (Button) findViewById(R.id.chat_back);
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	/**录音界面**/
	public void showLyWindow(View parent)
	{
		// The popup is created once and reused. For example, a 480x800 screen gives a 380x400
		// popup.
		int popWidth=PHONE_WIDTH-100;
		int popHeight=PHONE_HEIGHT/2;
		if (popupLyWindow==null) {
			LayoutInflater layoutInflater
	         = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);   
			 lyview=layoutInflater.inflate(R.layout.pop_ly_view, null);
			 gif=(GifView)lyview.findViewById(R.id.yy);
			 yy_send=(Button)lyview.findViewById(R.id.ly_send);
			 yy_cancle=(Button)lyview.findViewById(R.id.ly_cancle);
			 gif.setGifImage(R.drawable.ly);
			 // On screens narrower than 480 px the gif gets explicit arguments of popWidth/4+10
			 // and popHeight/4+10. On 320x480 that is 220/4+10=65 and 240/4+10=70.
			 if (PHONE_WIDTH<480) {
				 gif.setShowDimension(popWidth/4+10, popHeight/4+10, 100, 100);
			}
			popupLyWindow=new PopupWindow(lyview, popWidth, popHeight);
			popupLyWindow.setFocusable(true);
			popupLyWindow.setOutsideTouchable(false);
			popupLyWindow.update();
			popupLyWindow.setBackgroundDrawable(new BitmapDrawable());
			popupLyWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				
				@Override
				public void onDismiss() {
					// The recorder is stopped and released off the UI thread. The file is then
					// deleted, or kept and sent (message 0), according to delFlag. The thread
					// takes this opening's recorder, file and message, so a new opening keeps its own.
					final MediaRecorder r=mr;
					final File f=file;
					final boolean del=delFlag;
					final Message m=msg;
					mr=null;
					new Thread(){
						@Override
						public void run() {
							if(r!=null){
								try {
									r.stop();
								} catch (RuntimeException e) {
									// 未录到声音(未开始或刚开始就停止)：文件无效
									f.delete();
								}
								r.release();
							}
							// With del true (cancel, back or setup failure) the file is deleted.
							// With del false, message 0 is posted so the handler calls sendYy. If
							// stop failed, the file is already gone, so sendYy shows the failure
							// toast.
							if(f.exists() && del){
								f.delete();
							}else if(!del){
								handler.sendMessage(m);
							}
						}
					}.start();
				}
			});
			yy_send.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Must come before dismiss(), because dismiss starts the thread that checks
					// delFlag and sends the file once the recorder has stopped.
					delFlag=false;
					msg=new Message();
					msg.what=0;
					msg.obj=filepaths;
					popupLyWindow.dismiss();
				}
			});
			yy_cancle.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Cancel leaves delFlag true, so the dismiss thread deletes the recording.
					popupLyWindow.dismiss();
				}
			});
		}
		// Reset on every opening, so any dismissal other than the send button discards the
		// recording.
		delFlag=true;
		popupLyWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
		DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		// The name is the "yy" IM directory, the own user id, a 14-digit yyyyMMddHHmmss stamp and
		// ".amr". Two openings within the same second get the same name.
		filepaths=Apath.getIm("yy")+"/"+AdmsApp.mApp.getUserId_2()+df.format(new Date())+".amr";
		AdmsLog.d("filepaths:"+filepaths);
		file=new File(filepaths);
		 try{
            mr=new MediaRecorder();
            mr.setAudioSource(MediaRecorder.AudioSource.MIC);
            mr.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mr.setOutputFile(file.getAbsolutePath());
              file.createNewFile();
            mr.prepare();
           mr.start();
        }
        catch (RuntimeException e1) {
        	Alert("创建录音失败,请重试！");
        	popupLyWindow.dismiss();
        }
        catch(Exception e){
        	e.printStackTrace();
        	Alert("创建录音失败,请重试！");
        	popupLyWindow.dismiss();
        	try{
	       		 if(mr!=null){
	  	            mr.stop();
	  	            mr.release();
	  	            mr=null;
	  	        }
        	}catch (Exception e2) {
			}
        }
         
	}
	@Override
	public void onDestroy() {
		// Removes both listeners registered in onCreate.
		super.onDestroy();
		ImManager.Im.removeChatAction();
		ImManager.Im.removeAction(connAction);
	}
	public void callMessage(Chatlog l)
	{
			String jid=l.jid;
			String nr=l.nr;
			String name=l.name;
			String time=l.time;
			String username=l.username;
			AdmsLog.d("log.name:"+username+":::"+ImConfig.getString("im.userid", ""));
			 ChatMsgEntity entity = new ChatMsgEntity();
			 entity.setDate(time);
			 entity.setMessage(nr);
			 entity.setMsgType(!username.equals(ImConfig.getString("im.userid", "")) ? true : false);
			 entity.setName(name.startsWith(ImConfig.getString("im.userid", ""))?"我":ImProvider.QueryUserName(name,l.yhlx));
			 // a room row keeps the sender's nick (room/nick): the adapter takes the avatar from it
			 entity.setJid("1".equals(l.yhlx)?jid+"/"+username:getUserJid(jid));
			 entity.setXh("");
			 mDataArrays.add(entity);
			 handler.sendEmptyMessage(5);
	}
	public void SaveotherHis(String msg,String jid,String userid)
	{
		try {
			JSONObject parent=new JSONObject();
			parent.put(ImUrltion.USERID, userid);
			parent.put(ImUrltion.TOJID, jid);
			parent.put(ImUrltion.MSG, msg);
			ImUrltion.SaveHisUser(ImUrltion.SAVEMESSAGE, parent, new Imback() {
				
				@Override
				public void mBack(JSONObject js) {
					handler.sendEmptyMessage(5);
					
				}
				
				@Override
				public void mError(JSONObject js) {
					AdmsLog.d("js.2.."+js.toString());
					
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void SaveGroupHis(String msg,String jid,String userid)
	{
		try {
			JSONObject parent=new JSONObject();
			parent.put(ImUrltion.USERID, userid);
			parent.put(ImUrltion.ROOMJID, jid);
			parent.put(ImUrltion.MSG, msg);
			ImUrltion.SaveHisGroup(ImUrltion.MUCSAVEMESSAGE, parent, new Imback() {
				
				@Override
				public void mBack(JSONObject js) {
					handler.sendEmptyMessage(5);
					
				}
				
				@Override
				public void mError(JSONObject js) {
					AdmsLog.d("js.2.."+js.toString());
					
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void callGroupMessage(Chatlog l)
	{
			 AdmsLog.d("log:::"+l);
			 String jid=ImUtils.getName(l.jid);
			 String nr=l.nr;
			 String name=l.name;
			 String time=l.time;
			 String flag=l.flag;
			 ChatMsgEntity entity = new ChatMsgEntity();
			 entity.setDate(time);
			 entity.setMessage(nr);
			 entity.setMsgType(!flag.equals(ImConfig.getString("im.userid", ""))? true : false);
			 entity.setName(name.startsWith(ImConfig.getString("im.userid", ""))?"我":name);
			 entity.setJid(getUserJid(jid));
			 entity.setXh("");
			 mDataArrays.add(entity);
			 handler.sendEmptyMessage(5);
	}
	/**
	 * 初始化数据代表
	 */
	public void initdata()
	{
		// The adapter is created only once over mDataArrays, with isGroupChat true for any yhlx
		// other than "0". History is then loaded by chat type.
		if (mAdapter==null) {
			mAdapter = new ChatMsgViewAdapter(ChatView.this,mDataArrays,mListView,"ss");
			mAdapter.isGroupChat=mU.yhlx.equals("0")?false:true;
			mListView.setAdapter(mAdapter);
			notifyDataChanged();
		}
		if (mU.yhlx.equals("1")) {
			AdmsLog.d("mU.yhlx:"+mU.yhlx);
			getHisGroup();
		}else {
			getHisUser();
		}
		
	}
	/**
	 * Created with the activity, so it handles messages on the main thread. Message 0 sends a
	 * voice file, 4 sends text (empty text is skipped), 5 merges staged history and refreshes, and
	 * 1 has no effect.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			
			case 1:
				msg.obj.toString();
				break;
			case 0:
				sendYy(msg.obj.toString());
		
				break;
			case 4:
				String content=msg.obj.toString();
				try {
					if(!content.equals("")){
						// SendMessage throws when disconnected. The exception is only printed, and
						// the text stays in the edit box because its clearing step is skipped.
						SendMessage(content);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 5:
				scrollBottom();
				break;	
			default:
				break;
			}
		}
	};
	void notifyDataChanged() {
		// Posts message 5 instead of touching the adapter, so the merge and refresh run on the
		// handler's thread whichever thread calls this.
		handler.sendEmptyMessage(5);
	}
	public void getHisUser()
	{
		try {
			mDataArrays.clear();
			JSONObject parent=new JSONObject();
			parent.put(ImUrltion.USERID, AdmsApp.mApp.getUserId_2());
			parent.put(ImUrltion.TOJID, mU.jid);
			parent.put(ImUrltion.PAGEINDEX, offset);
			ImUrltion.QueryUserMessage(ImUrltion.QYERTMESSAGES, parent, new Imback() {
				
				@Override
				public void mBack(JSONObject js) {
					cbHisUser(js);
					notifyDataChanged();	
				}
				
				@Override
				public void mError(JSONObject js) {
					AdmsLog.d("js.2.."+js.toString());
					
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void cbHisUser(JSONObject js)
	{
		ChatMsgEntity entity = null;
		try {
			// Cleared first, so an empty or failed response stages nothing from an earlier load.
			mDataInThread.clear();
			String code=js.getString("code");
			if (code.equals("1")) {
				JSONArray arr=new JSONArray(js.getString("dataset"));
				for (int i = arr.length()-1; i >=0; i--) {
				
					JSONObject row=arr.getJSONObject(i);
					String key=row.getString("fromUserId");
					String name=row.getString("fromUserName");
					String nr=row.getString("msg");
					String time=row.getString("time");
					row.getString("toJid");	
					entity=new ChatMsgEntity();
					entity.setDate(toDateTime(time));
					entity.setMessage(nr);
					// True when the sender id is not the own im.userid, i.e. an incoming bubble.
					entity.setMsgType(!key.equals(ImConfig.getString("im.userid", "")) ? true : false);
					entity.setName(name.startsWith(ImConfig.getString("im.userid", ""))?"我":name);
					 entity.setJid(getUsersid(key));
					entity.setXh(i+"");
					 mDataInThread.add(entity);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	/**
	 * 获取群组聊天记录
	 */
	public void getHisGroup()
	{
		try {
			mDataArrays.clear();
			JSONObject parent=new JSONObject();
			parent.put(ImUrltion.USERID, AdmsApp.mApp.getUserId_2());
			AdmsLog.d("mU.jid+"+mU.jid);
			parent.put(ImUrltion.ROOMJID, ImManager.getJidname(mU.jid));
			parent.put(ImUrltion.PAGEINDEX, offset);
			ImUrltion.QueryGroupMessage(ImUrltion.MUCQUERYMESSAGES, parent, new Imback() {
				
				@Override
				public void mBack(JSONObject js) {
					cbHisGroup(js);
					notifyDataChanged();
						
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
	/**
	 * 解析群组聊天记录集
	 * @param js
	 */
	public void cbHisGroup(JSONObject js)
	{
		ChatMsgEntity entity = null;
		try {
			mDataInThread.clear();
			String code=js.getString("code");
			if (code.equals("1")) {
				JSONArray arr=new JSONArray(js.getString("dataset"));
				for (int i = arr.length()-1; i >=0; i--) {
					JSONObject row=arr.getJSONObject(i);
					String key=row.getString("fromUserId");
					String name=row.getString("fromUserName");
					String nr=row.getString("msg");
					String time=row.getString("time");
					row.getString("toJid");
					entity=new ChatMsgEntity();
					entity.setDate(toDateTime(time));
					entity.setMessage(nr);
					entity.setMsgType(!key.equals(ImConfig.getString("im.userid", "")) ? true : false);
					entity.setName(name.startsWith(ImConfig.getString("im.userid", ""))?"我":name);
					entity.setJid(getUsersid(key));
					entity.setXh(i+"");
					 mDataInThread.add(entity);
					
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public String toDateTime(String time)
	{
		
		 long num=Long.parseLong(time);
		 Date datetime=new Date(num*1000);
		 SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(datetime);
	}
	public String getUsersid(String userid)
	{
		return userid+"@im.example";
	}
	/**
	 * 发送文字信息
	 * @param contString
	 */
	public void  sendText(String contString)
	{
		
		  hide_layout.setVisibility(View.GONE); 
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);    
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
		if (contString.length() > 0) {
			
			Message msg=new Message();
			msg.what=4;
			msg.obj=contString;
			handler.sendMessage(msg);	
		}
	}
	/**
	 * 发送语音
	 * @param filepath文件路径
	 */
	public void sendYy(String filepath)
	{
		try {
			File f=new File(filepath);
			if (!f.exists()) {
				Alert("发送失败，录音失败！");
			}else {
				sendFile(filepath);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Alert(e.getMessage());
		}
	}
	/**滚动到最底部**/
	private void scrollBottom() {
		try {
			if (mDataInThread!=null&&!mDataInThread.isEmpty()) {
				mDataArrays.addAll(mDataInThread);
				mDataInThread.clear();
			}
			if(mAdapter != null)
			{
				mAdapter.notifyDataSetChanged();	
			}
			mListView.setSelection(mListView.getBottom());	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * 发送消息
	 * @param str
	 * @throws Exception
	 */
	public void SendMessage(String str) throws Exception
	{
		org.jivesoftware.smack.packet.Message message=new org.jivesoftware.smack.packet.Message();
		message.setBody(str);
		message.setFrom(ImManager.mUserJid);
		message.setTo(getUserJid(mU.jid));
		// Type is chat for "0" and groupchat for anything else, while the history save below runs
		// only for "0" or "1".
		if (mU.yhlx.equals("0")) {
			message.setType(org.jivesoftware.smack.packet.Message.Type.chat);
		}else {
			message.setType(org.jivesoftware.smack.packet.Message.Type.groupchat);
		}
		if (!ImManager.Im.isConnectioned()) {
			throw new Exception("连接已断开,请重新登录...");
		}else {
			ImManager.Im.sendPacket(message);
			if (mU.yhlx.equals("1")) {
				SaveHisGroup(str);
			}else if (mU.yhlx.equals("0")) {
				SaveHisUser(str);
			}
			
			mEditTextContent.setText("");
		
		}
	
	}
	/**
	 * 历史聊天记录保存到服务器上面
	 * @param msg
	 */
	public void SaveHisGroup(String msg)
	{
		try {
			JSONObject parent=new JSONObject();
			parent.put(ImManager.USERID, AdmsApp.mApp.getUserId_2());
			parent.put("roomJid", mU.jid);
			parent.put("msg", msg);
			ImUrlApi.ContentUrl("MUCSaveMessage", parent, new Imback() {
				
				@Override
				public void mBack(JSONObject js) {
					cbSaveHisGroup(js,msg);
						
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
	public void cbSaveHisGroup(JSONObject j,String msg)
	{
		try {
			String code=j.getString("code");
			if (code.equals("1")) {
				Chatlog l=new Chatlog();
				l.qyid=ImManager.mQyid;
				l.ssyh=AdmsApp.mApp.getUserId_2();
				l.yhlx="1";
				l.flag=ImUtils.getName(mU.jid);
				l.jid=mU.jid;
				l.name=l.flag;
				l.time=ImUtils.getDate("yyyy-MM-dd HH:mm:ss");
				l.username=l.flag;
				l.nr=msg;
				ImProvider.addLog(l);
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public void callSaveMessage(String msg)
	{
		String flag=ImUtils.getName(mU.jid);
		String nr=msg;
		String name=mU.name;
		String time=ImUtils.getDate("yyyy-MM-dd HH:mm:ss");
		String username=mU.userid;
		Chatlog l=new Chatlog();
		l.qyid=ImManager.mQyid;
		l.ssyh=AdmsApp.mApp.getUserId_2();
		l.yhlx="0";
		l.flag=flag;
		l.jid=mU.jid;
		l.name=l.flag;
		l.time=ImUtils.getDate("yyyy-MM-dd HH:mm:ss");
		l.username=l.flag;
		l.nr=msg;
		ImProvider.addLog(l);
		 ChatMsgEntity entity = new ChatMsgEntity();
		 entity.setDate(time);
		 entity.setMessage(nr);
		 entity.setMsgType(false);
		 entity.setName("我");
		 entity.setJid(getUserJid(l.ssyh));
		 entity.setXh("");
		 mDataArrays.add(entity);
		 handler.sendEmptyMessage(5);
	}
	/**
	 * 保存聊天记录
	 */
	public void SaveHisUser(String msg)
	{
		try {
			JSONObject parent=new JSONObject();
			parent.put(ImManager.USERID, AdmsApp.mApp.getUserId_2());
			parent.put("toJid", mU.jid);
			parent.put("msg", msg);
			ImUrlApi.ContentUrl("SaveMessage", parent, new Imback() {
				
				@Override
				public void mBack(JSONObject js) {
					cbSaveHisUser(js,msg);
						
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
	public void cbSaveHisUser(JSONObject j,String msg)
	{
		try {
			String code=j.getString("code");
			if (code.equals("1")) {
				callSaveMessage(msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public void initHideView()
	{
		detector=new GestureDetector(this);
		flipper=(ViewFlipper)findViewById(R.id.hide_viewflipper2);
		cnum=flipper.getChildCount();
		hide_bq=(RelativeLayout)findViewById(R.id.hide_bq);
		hide_other=(RelativeLayout)findViewById(R.id.hide_other);
		try {
			// Drawable ids are found by field name on R.drawable. Numbers below 10 take "f00",
			// below 100 "f0", otherwise "f": 7 → f007, 42 → f042, 105 → f105. A missing field
			// stops the loop and leaves later entries 0.
			delId=Integer.parseInt(R.drawable.class.getDeclaredField("hide_del").get(null).toString());
			for (int i = 0; i < 107; i++) {
				if (i<10) {
					int id=Integer.parseInt(R.drawable.class.getDeclaredField("f00"+i).get(null).toString());
					imageIds[i]=id;
				}else if (i<100) {
					int id=Integer.parseInt(R.drawable.class.getDeclaredField("f0"+i).get(null).toString());
					imageIds[i]=id;
				}else {
					int id=Integer.parseInt(R.drawable.class.getDeclaredField("f"+i).get(null).toString());
					imageIds[i]=id;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Each GridView child i becomes face page i, found again by its tag, so the order of the
		// children sets the face order.
		for (int i = 0; i < cnum; i++) {
			View v=flipper.getChildAt(i);
			if (v instanceof GridView) {
				String ctag=(String)v.getTag();
				createGridView(i,ctag);
			}
		}
		GridView gv=(GridView)findViewById(R.id.gridview8);
		// Four menu items with page_num 0, which selects the labeled layout. Positions 0–3 map to
		// camera, gallery, files and location.
		int imgs[]={R.drawable.o1,R.drawable.o2,R.drawable.o6,R.drawable.o3};
		gridAdapter ga=new gridAdapter(ChatView.this,imgs,num,0);
		gv.setAdapter(ga);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				switch (position) {
				case 0:
					showCamera();
					break;
				case 1:
					showPhotos();
					break;
				case 2:
					showFiles();
					break;
				case 3:
					NWLocation.getLocation(ChatView.this);
					break;
				default:
					break;
				}
			}
		});
		final ImageView iv=(ImageView)findViewById(R.id.hide_left);
		final ImageView iv2=(ImageView)findViewById(R.id.hide_right);
		// The two tabs swap between the face panel and the other panel, and swap which icon is
		// highlighted.
		iv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hide_bq.setVisibility(View.VISIBLE); 
				hide_other.setVisibility(View.GONE); 
				iv.setImageResource(R.drawable.f2_);
				iv2.setImageResource(R.drawable.f1);
				
			}
		});
		iv2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hide_bq.setVisibility(View.GONE); 
				hide_other.setVisibility(View.VISIBLE); 
				iv.setImageResource(R.drawable.f2);
				iv2.setImageResource(R.drawable.f1_);
				
			}
		});
		LinearLayout mIndicatorLayout = (LinearLayout) findViewById(R.id.hide_huadong);
		 mIndicatorList = new ArrayList<ImageView>();
			// One dot per flipper child, with the first highlighted to match page 0.
			for(int i=0;i < cnum;i++){
				ImageView indicator = new ImageView(ChatView.this);
				if(i == 0) {
					indicator.setImageResource(R.drawable.c1);
				}else {
					indicator.setImageResource(R.drawable.c2);
				}
	
				indicator.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT));
				mIndicatorLayout.addView(indicator);
				mIndicatorList.add(indicator);
			}
	}
	public void showLocation(String location)
	{
		try {
			JSONObject s=new JSONObject(location);
			JSONObject j=new JSONObject(s.getString("content"));
			String time=j.getString("time");
			JSONObject adder=new JSONObject(j.getString("address"));
			String dz=adder.getString("province")+adder.getString("city")+adder.getString("district")+adder.getString("street")+adder.getString("country");
			String x=j.getString("longitude");
			String y=j.getString("latitude");
			String msg="admsmap:{\"time\":\""+time+"\",\"x\":\""+x+"\",\"y\":\""+y+"\",\"dz\":\""+dz+"\"}";
			AdmsLog.d("msg:"+msg);
			sendText(msg);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	private void showPhotos()
	{
		Intent intent=new Intent();  
        /* 开启Pictures画面Type设定为image */  
        intent.setAction(Intent.ACTION_PICK);  
        intent.setType("image/*");  
        /* 取得相片后返回本画面 */  
        startActivityForResult(intent, 1); 
	}
	private void showCamera()
	{
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getFile()));
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
		startActivityForResult(intent, 0);
	}
	private void showFiles()
	{
		Intent intent=new Intent(this,AdmsFileManager.class);
		startActivityForResult(intent, 2);
	}
	protected File getFile()
    {
        return new File(filepath);
    }
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		if (resultCode==RESULT_OK) {
			String fpath="";
			Intent intent=new Intent(this,ImageCrop.class);
			switch (requestCode) {
			case 0:
				
				fpath=filepath;
				intent.putExtra("path", fpath);
				startActivityForResult(intent, 2);

				
				break;
			case 1:
				if (data!=null) {
					Uri uri = data.getData();
					 // A URI with an authority is resolved through MediaStore's DATA column. A URI
					 // without one, such as a file URI, gives its path directly.
					 if (!TextUtils.isEmpty(uri.getAuthority())) {
						            //查询选择图片
						            Cursor cursor = getContentResolver().query(uri,
						                    new String[]{MediaStore.Images.Media.DATA},
						                    null,
						                    null,
						                    null);
						            //返回 没找到选择图片(光标移不到开头或没有路径列也一样)
						            if (null == cursor || !cursor.moveToFirst() || cursor.getColumnIndex(MediaStore.Images.Media.DATA) < 0) {
						                if (null != cursor) {
						                    cursor.close();
						                }
						                Toast.makeText(this, "no found", Toast.LENGTH_SHORT).show();
						                return;
						            }
						            //获取图片路径
						            fpath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
						            cursor.close();
						        }else
						        {
						        	fpath=uri.getPath();
						        }
					 intent.putExtra("path", fpath);
					 startActivityForResult(intent, 2);
				}
				
				
				break;
			case 2:
				if (data!=null) {
					String imagePath=data.getStringExtra("resultPath"); 
					sendFile(imagePath);
				}
				
				break;
			default:
				break;
			}
			
		}
		if(resultCode==3)
		{
			// Yhxx returning BackGX "1" closes this chat as well.
			if (data.getStringExtra("BackGX").equals("1")) {
				this.finish();
			}
			
			
		}

	}
	/**
	 * 上传文件
	 */
	private void sendFile(String fpath)
	{
		try {
			
				AdmsLog.d("fpath:"+fpath);
			
				FileUtil fu=new FileUtil();
				File file=new File(fpath);
				final String filesize=fu.FormetFileSize(fu.getFileSizes(file));
				final String filename=file.getName();
				// The extension is taken after the last dot: "/sd/a.b/pic.jpg" → "jpg". With no
				// dot, lastIndexOf gives -1, the start becomes 0, and the whole path is used.
				final String filetype=fpath.substring(fpath.lastIndexOf(".")+1,fpath.length());
				SacApp mApp=SacApp.mApp;
				String host=String.valueOf(SacApp.getHost());
				String url=host+"/service/im/fileUpload.jsp";
				AdmsLog.d("url:::::::::::"+url);
				String msgs="userid="+SacApp.mApp.getUserId_2()+";filetype="+filetype;
				hide_layout.setVisibility(View.GONE); 
				Imback ss=new Imback() {
					
					@Override
					public void mBack(JSONObject js) {
						try {
							String code=js.getString("code");
							if (code.equals("1")) {
								String url=js.getString("url");
								Alert("发送成功！");
								String msg="admsattach:{\"name\":\""+filename+"\",\"text\":\""+url+"\",\"type\":\""+filetype+"\",\"time\":\"\",\"size\":\""+filesize+"\",\"path\":\""+fpath+"\"}";
								AdmsLog.d("msg:::::::::::::::::::::::::::"+msg);
								sendText(msg);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					@Override
					public void mError(JSONObject js) {
						// Shows the server's "message" field, or an empty toast if it is absent.
						Alert(js.optString("message"));
						
					}
				};
				ImFileWeb web=new ImFileWeb(this, url, ss);
				web.upFile(fpath);
		} catch (Exception e) {
			// Any failure while sizing the file or starting the upload shows a single toast.
			Alert("上传失败!");
		}
	}
	public void cbFile(JSONObject js)
	{
		try {
			String code=js.getString("code");
			if (code.equals("1")) {
				js.getString("url");
				sendText("");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}	
	public void Alert(String info)
	{
		Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
	}
	public void createGridView(int num,String tag)
	{
		int page_num=20;
		int start_num=num*page_num;
		GridView gv=(GridView)flipper.findViewWithTag(tag);
		int[] imgs=new int[21];
		for (int i = 0; i < 20; i++) {
			if ((i+start_num)<imageIds.length) {
				imgs[i]=imageIds[i+start_num];
			}
			
		}
		imgs[20]=delId;
		gridAdapter ga=new gridAdapter(ChatView.this,imgs,num,page_num);
		gv.setAdapter(ga);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long rowId) {
				// Clicks that arrive after a fling in the same gesture are dropped.
				if (!isScoll) {
					try {
						Object o=view.getTag();
						int id_=(Integer)o;
						// Ignores tags past the last face (106) unless the cell is the delete button. The delete
						// cell's tag is page*20+20.
						if (id_>106&&position!=20) {
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The delete cell removes the character before the cursor, or a whole
					// 4-character face code.
					if (position==20) {
						int index = mEditTextContent.getSelectionStart();
	                    Editable et = mEditTextContent.getText();
	                    if (et != null) {
	                            int num=1;
	                            // Example: "ab f012" with the cursor at 7 has 'f' at index 3, so
	                            // 3..7 is removed, leaving "ab ". With the cursor at 2 only one
	                            // character goes, and start is clamped at 0.
	                            if (index >= 4 && et.charAt(index - 4) == 'f') {
	                                num = 4;
	                            }
	                            int start=index - num;
	                            if(start<=0){
	                            	start=0;
	                            }
	                            et.delete(start, index);
	                            // After a delete, the whole text is rebuilt into face spans and
	                            // the cursor is set to start.
	                            SpannableString spannableString = ExpressionUtil.getExpressionString(ChatView.this,et.toString(),ADMS_CRM_ZZ);
	                            mEditTextContent.setText(spannableString);
	                            mEditTextContent.setSelection(start);
	                    }
					}else {
						String fileName="";
						// The tag's face number is zero-padded back to its code name and appended
						// at the end of the text, not at the cursor.
						int id=(Integer)view.getTag();
						if (id<10) {
							fileName="f00"+id;
						}else if (id<100) {
							fileName="f0"+id;
						}else {
							fileName="f"+id;
						}
						SpannableString spannableString = ExpressionUtil.getExpressionString(ChatView.this,fileName,ADMS_CRM_ZZ);
						mEditTextContent.append(spannableString);
					}
					
				}
			}
		});
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return detector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Swipes over 120 px change pages and wrap around. With cnum 5, a left swipe from page 4
		// goes to 0 and a right swipe from 0 goes to 4. Shorter flings still recolor the dots and
		// return true without changing pages.
		if(e1.getX()-e2.getX()>120){
			if(num<(cnum-1)){
				num=num+1;
			}else{
				num=0;
			}
            flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
            flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
            flipper.showNext();
            isScoll=true;
        } else if(e1.getX()-e2.getX()<-120){
        	if(num>0){
				num=num-1;
			}else{
				num=cnum-1;
			}
            flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
            flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
            flipper.showPrevious();
            isScoll=true;
        }
		//设置小圆点的颜色
		for (int i = 0; i <cnum; i++) {
			
			mIndicatorList.get(i).setImageResource(R.drawable.c2);			
		}
		mIndicatorList.get(num).setImageResource(R.drawable.c1);
		return true;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {
	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch first clears isScoll and reaches the detector before any child. A fling over
		// grid cells therefore sets isScoll before the grid handles the click.
		isScoll=false;
		detector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
	@Override
	public boolean onKeyDown(int key,KeyEvent evet)
	{
		boolean res=false;
		// While the panel is visible, any key only hides it and returns false. Otherwise back or
		// home closes the chat, and other keys go to the default handling.
		if (hide_layout.getVisibility()==View.VISIBLE) {
			hide_layout.setVisibility(View.GONE); 
		}else {
			if (key==KeyEvent.KEYCODE_BACK||key==KeyEvent.KEYCODE_HOME) {
				finish();
				res=true;
			}else {
				res=super.onKeyDown(key, evet);
			}
		}
		return res;
	}
	public String getUserJid(String jid)
	{
		String res=jid;
		int index=jid.indexOf("/");
		if (index>-1) {
			res=jid.substring(0, index);
		}
		return res;
	}
	
	
	/**
	 * Serves either a face page (page_num 20, gird layout, 21 cells) or the menu (page_num 0,
	 * gird2 layout with labels). Each cell is tagged page*page_num+position, which
	 * createGridView's click handler reads as the face number. Page 1, position 3 gives 23; in the
	 * menu the tag is just the position.
	 */
	public class gridAdapter extends BaseAdapter{
		
		private Context c=null;
		/**
		 * Used only by the menu. Its four labels line up with the four menu images by position.
		 */
		private String[] stext=null;
		private int[] image=null;
		private int page=1;
		private int page_num=1;
		private int layoutid=0;
		public gridAdapter(Context content,int[] imgaes,int page,int pnum){
			c=content;
			image=imgaes;
			this.page=page;
			this.page_num=pnum;
			if (page_num==0) {
				layoutid=R.layout.gird2;
				stext=new String[]{"拍照","图片","文件","位置"};
			}else {
				layoutid=R.layout.gird;
			}
		}
		
		@Override
		public int getCount() {
			// 21 for a face page and 4 for the menu.
			return image.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled views are reused as they are; the label, background and tag are set again
			// on every call.
			if (convertView==null) {
				LayoutInflater li=LayoutInflater.from(c);
				convertView=li.inflate(layoutid, null);
			}
			if (page_num==0) {
				TextView text=(TextView)convertView.findViewById(R.id.text);
				text.setText(stext[position]);
			}
			ImageView img=(ImageView)convertView.findViewById(R.id.img);
			img.setBackgroundResource(image[position]);
			int current_tag=page*page_num+position;
			convertView.setTag(current_tag);
			return convertView;
		}
		
	}
}
