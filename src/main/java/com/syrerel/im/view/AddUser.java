/*
 * Shows an alphabetised contact picker: it loads all users, sorts them, and inserts a letter
 * header before each new first letter, so one vector backs the ListView. Tapping a row toggles
 * that contact's flag and checkbox, then rebuilds a strip of photos for the checked contacts;
 * tapping a photo unchecks that contact. OK gathers the checked contacts. In talk mode it returns
 * their jids to the caller. Otherwise it sends a member-role request per contact for the room
 * taken from the "Users" extra. The side letter bar jumps to a letter's first row and shows that
 * letter for one second, using a Timer task that posts to a Handler.
 */
package com.syrerel.im.view;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrerel.im.ImProvider;
import com.syrerel.im.ImUrltion;
import com.syrerel.im.entry.Users;
import com.syrerel.im.plugins.Imagers;
import com.syrerel.im.plugins.Imback;
import com.syrerel.im.plugins.QuickContactBar;
import com.syrerel.im.plugins.SamContact;
import com.syrerel.im.plugins.SamPinyinHandler;
import com.syrerel.rice.AdmsApp;
import com.syrerel.rice.R;
import com.syrerel.rice.comm.AdmsLog;
import com.syrerel.rice.comm.BaseActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONObject;

public class AddUser extends BaseActivity implements QuickContactBar.QuickContactBarNaviListener {
	/**
	 * Holds contact rows and letter header rows in display order; adapter and click positions
	 * index straight into it.
	 */
	private Vector<SamContact> listViewObjects = new Vector<SamContact>();
	private ListView listView = null;
	private MyAdapter myAdapter = null;
	private QuickContactBar quickContactBar = null;
	private TextView showQuickLetterTextView = null;
	private Timer timer = new Timer();
	private ShowLetterTask showLetterTask = null;
	  /**
	   * Set from the "checkbox" extra; it shows the OK button and the per-row checkboxes.
	   */
	  boolean isShowCheckbox=false;
	  boolean istalk = false;
	  boolean isBrowser = false;
	  String params = "";
	  String jsBack = "showCheckUsers";//js返回的处理类别
	  HorizontalScrollView showview = null;
	  LinearLayout showlayout = null;
	  ImageView sampleimg = null;
	/**
	 * Room whose jid is sent as the room id in each member-role request.
	 */
	private Users mU = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.crm_txl);

		this.quickContactBar = (QuickContactBar) this.findViewById(R.id.main_quickcontactbar);
		this.quickContactBar.setQuickNaviListener(this);
		this.quickContactBar.setVisibility(View.INVISIBLE);
		TextView chat_name= (TextView) findViewById(R.id.chat_name);
		chat_name.setText("选择联系人");
		showview = (HorizontalScrollView) findViewById(R.id.showuser);
		showlayout = (LinearLayout) findViewById(R.id.showlayout);
		sampleimg = (ImageView) findViewById(R.id.sampleimg);
		Intent i = getIntent();
		isShowCheckbox=i.getBooleanExtra("checkbox", false);
		istalk = i.getBooleanExtra("istalk", false);
		isBrowser = i.getBooleanExtra("browser", false);
		// Defaults to "" when the extra is absent.
		params = i.getStringExtra("params") == null?"":i.getStringExtra("params");
		mU= (Users) getIntent().getSerializableExtra("Users");
		Button back = (Button) this.findViewById(R.id.chat_back);
		back.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
					AddUser.this.finish();
			}
		});
		Button ok = (Button) this.findViewById(R.id.txl_ok);
		ok.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
					String users = "";
					for (SamContact sc : listViewObjects) {
						if(sc.type == SamContact.TYPE_CONTACT){
							// This flag test covers the whole if/else below, so unchecked contacts
							// are skipped in both modes.
							if(sc.flag)
							if (AddUser.this.istalk) {
								users +=";"+sc.jid;
							} else {
								// Outside talk mode, users only serves the emptiness check; each
								// checked contact is invited at once, and the activity closes when
								// a reply reaches cbGroupUser.
								users +=";{key:"+Imagers.getUid(sc.jid)+",name:"+sc.name+"}";
								insetGroup(sc.jid);
							}
						}
					}
					// An empty users string means no contact was checked. In talk mode the checked
					// jids go back to the opener as "users" (";jid;jid").
					if(users.length()<=0){
						Alert("请至少选择一个人！");
					}else if (AddUser.this.istalk) {
						setResult(RESULT_OK, new Intent().putExtra("users", users));
						finish();
					}
			}
		});
		if(isShowCheckbox){
    		ok.setVisibility(View.VISIBLE);
    	}else{
    		ok.setVisibility(View.GONE);
    	}
		// Contacts must be loaded before headers are inserted, and both must finish before the
		// adapter is attached, since getCount reads the vector directly.
		this.getAllContacts();
		this.makeContactListArray();
		
		listView= (ListView) findViewById(R.id.main_list);
		myAdapter = new MyAdapter();
		listView.setAdapter(myAdapter);
		this.quickContactBar.setVisibility(View.VISIBLE);

		this.showQuickLetterTextView = (TextView) this.findViewById(R.id.main_showletter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SamContact samContact=AddUser.this.listViewObjects.elementAt(position);
				samContact.iid = position+"";
				if(samContact.type==SamContact.TYPE_CONTACT){
					// The tag "check_"+position is set in getView only when checkboxes are shown,
					// so without checkbox mode iv is null and nothing toggles.
					ImageView iv = (ImageView) view.findViewWithTag("check_"+position);
					if(iv!=null){
						// Remembers the row's checkbox so a tap on the photo strip can uncheck it
						// later.
						samContact.img = iv;
						if(samContact.flag){
							iv.setBackgroundResource(R.drawable.common_checkbox_nor);
							samContact.flag=false;
						}else{
							iv.setBackgroundResource(R.drawable.common_checkbox_checked);
							samContact.flag=true;
						}
					}
				}
				AddUser.this.refreShowLayout();
			}
		});

	}
	  /**
	   * Shows the toast before building the request. If mU is null, the put throws, and the
	   * exception is only printed.
	   */
	  public void insetGroup(String userid){
			try {
				Toast.makeText(this, "已发送邀请！", Toast.LENGTH_SHORT).show();
				JSONObject parent = new JSONObject();
				parent.put(ImUrltion.USERID, AdmsApp.mApp.getUserId_2());
				parent.put(ImUrltion.ROOMJID, mU.jid);
				parent.put("userJid", userid);
				parent.put("role", "member");
				ImUrltion.YqMUCSetRole("MUCSetRole", parent, new Imback() {
					@Override
					public void mBack(JSONObject js) {
						cbGroupUser(js);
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
	   * Sends the same member-role payload as insetGroup through setGroupUser, without a toast,
	   * again using mU's jid as the room.
	   */
	  public void addlogSql(String roomJid,String userid,String msg){
		  try {
				JSONObject parent = new JSONObject();
				parent.put(ImUrltion.USERID, AdmsApp.mApp.getUserId_2());
				parent.put(ImUrltion.ROOMJID, mU.jid);
				parent.put("userJid", userid);
				parent.put("role", "member");
				ImUrltion.setGroupUser(ImUrltion.MUCSetRole, parent, new Imback() {
					@Override
					public void mBack(JSONObject js) {
						cbGroupUser(js);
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
	   * Closes the picker on the first reply, so with several invites the later replies arrive
	   * after finish.
	   */
	  public void cbGroupUser(JSONObject j){
		  AdmsLog.d("jtostring:"+j.toString());
		  finish();
	  }
	  private void refreShowLayout(){
		ArrayList<SamContact> al = new ArrayList<SamContact>();
		for (SamContact sc : listViewObjects) {
			if(sc.type == SamContact.TYPE_CONTACT){
				if(sc.flag){
					al.add(sc);
				}
			}
		}
		// With no checked contacts, the strip is hidden rather than left showing stale photos.
		if(al.size()>0){
			showview.setVisibility(View.VISIBLE);
			showlayout.removeAllViews();
			int i = ChatView.PHONE_HEIGHT/640 *60;
			for (final SamContact sc : al) {
				ImageView iv = new ImageView(this);
				// Copies the layout params of the sample image so every photo gets the same size.
				iv.setLayoutParams(sampleimg.getLayoutParams());
				iv.setVisibility(View.VISIBLE);
				iv.setBackgroundDrawable(new BitmapDrawable(Imagers.getUserPhoto(sc.jid,getResources())));
				iv.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ImageView iv = sc.img;
						// img is recorded whenever a row is checked by tapping, so the flag is
						// cleared here together with the checkbox image.
						if(iv!=null){
							iv.setBackgroundResource(R.drawable.common_checkbox_nor);
							sc.flag=false;
						}
						refreShowLayout();
					}
				});
				showlayout.addView(iv);
			}
		}else{
			showview.setVisibility(View.GONE);
		}
	  }
	private void getAllContacts() {
		
		try {
			Vector<Users> la = ImProvider.getUserAll();
			for (Users u : la) {
				SamContact samContact = new SamContact(SamContact.TYPE_CONTACT);
				samContact.name = u.name;
				samContact.group = u.groupname;
				samContact.jid = u.jid;
				samContact.flag = false;

					// Users without a name or group are dropped, so every remaining contact gets a
					// first letter for sorting and headers.
					if (this.isStringEmpty(samContact.name) || this.isStringEmpty(samContact.group)) {
						continue;
					}

					samContact.nameFirstLetter = SamPinyinHandler.getFirstPinYinLetter(samContact.name);

					this.listViewObjects.add(samContact);

			}

		} catch (Exception e) {
			// An exception stops loading but keeps the contacts added so far.
			e.printStackTrace();
		}
		
	}

	
	private void makeContactListArray() {
		// Sorts by SamContact's own ordering before headers are inserted, so equal first letters
		// end up adjacent.
		java.util.Collections.sort(this.listViewObjects);

		String lastSeperate = "";
		int size = this.listViewObjects.size();
		for (int insertPosition = 0; insertPosition < size; insertPosition++) {
			SamContact samContact = this.listViewObjects.elementAt(insertPosition);
			if (!samContact.nameFirstLetter.equals(lastSeperate)) {
				SamContact seperteContact = new SamContact(SamContact.TYPE_SEPERATE);
				seperteContact.nameFirstLetter = samContact.nameFirstLetter;
				// Inserting at insertPosition shifts the contact one place later, and the next
				// pass sees it with a matching letter. Example: letters A,A,B become
				// [A-header,A,A,B-header,B], and size grows from 3 to 5 so the loop reaches the
				// shifted tail.
				this.listViewObjects.insertElementAt(seperteContact, insertPosition);
				size++;

				lastSeperate = seperteContact.nameFirstLetter;
			}
		}
	}

	private boolean isStringEmpty(String s) {
		if ((s == null) || (s.length() == 0)) {
			return true;
		}

		return false;
	}

	/**
	 * getItem and getItemId return placeholders; callers use positions into listViewObjects
	 * instead.
	 */
	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return AddUser.this.listViewObjects.size();
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, so every branch below resets both panels' visibility and
			// the checkbox state.
			if (convertView == null) {
				convertView = LayoutInflater.from(AddUser.this).inflate(R.layout.contactlistsingle, null);
			}

			SamContact samContact = AddUser.this.listViewObjects.elementAt(position);

			if (samContact.type == SamContact.TYPE_CONTACT) {
										convertView.findViewById(R.id.contactlistsingle_contactpanel).setVisibility(View.VISIBLE);
										convertView.findViewById(R.id.contactlistsingle_separatepanel).setVisibility(View.GONE);

										((TextView) convertView.findViewById(R.id.contactlistsingle_contactpanel_name)).setText(
												samContact.name);
										((TextView) convertView.findViewById(R.id.contactlistsingle_contactpanel_group)).setText(
												samContact.group);
										((ImageView) convertView.findViewById(R.id.txl_img)).setBackgroundDrawable(new BitmapDrawable(Imagers.getUserPhoto(samContact.jid,getResources())));
										ImageView check =(ImageView) convertView.findViewById(R.id.txl_check);
										if(isShowCheckbox){
											check.setVisibility(View.VISIBLE);
											check.setTag("check_"+position);
											// The checkbox image is redrawn from flag on each
											// bind, so scrolling keeps the checked state.
											if(samContact.flag){
												check.setBackgroundResource(R.drawable.common_checkbox_checked);
											}else{
												check.setBackgroundResource(R.drawable.common_checkbox_nor);
											}
										}else{
											check.setVisibility(View.GONE);
										}
									} else {
										convertView.findViewById(R.id.contactlistsingle_contactpanel).setVisibility(View.GONE);
										convertView.findViewById(R.id.contactlistsingle_separatepanel).setVisibility(View.VISIBLE);

										((TextView) convertView.findViewById(R.id.contactlistsingle_separatepanel_letter)).setText(
												samContact.nameFirstLetter);
									}

			return convertView;
		}

		/**
		 * Header rows are disabled, so they cannot be clicked or selected.
		 */
		public boolean isEnabled(int position) {
			SamContact samContact = AddUser.this.listViewObjects.get(position);
			return samContact.type != SamContact.TYPE_SEPERATE;
		}
	}

	@Override
	public void naviToLetter(String letter) {
		int position = 0;
		for (int i = 0; i < this.listViewObjects.size(); i++) {
			// Headers precede their contacts, so the first match is normally the letter's header
			// row.
			if (this.listViewObjects.elementAt(i).nameFirstLetter.equals(letter)) {
				position = i;
				break;
			}
		}

		AdmsLog.d("gotoposition = " + position);

		// Position 0 means either no match or the first row; in both cases the list does not
		// scroll.
		if (position != 0) {
			listView.setSelection(position);
		}
		
		this.showQuickLetterTextView.setText(letter);
		this.showQuickLetterTextView.setVisibility(View.VISIBLE);
		// Cancels a pending hide so the letter stays for a full second after the latest
		// navigation.
		if (this.showLetterTask != null) {
			this.showLetterTask.cancel();
		}
		this.showLetterTask = new ShowLetterTask();
		this.timer.schedule(showLetterTask, 1000);
	}

	private class ShowLetterTask extends TimerTask {
		public void run() {
			// Runs on the Timer thread, so it posts a message and lets the handler change the
			// view.
			AddUser.this.handler.obtainMessage(MESSAGE_HIDE_PANEL).sendToTarget();
		}
	}

	private static final int MESSAGE_HIDE_PANEL = 0;
	/**
	 * Created while the activity is constructed, so messages are handled on that thread's looper.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MESSAGE_HIDE_PANEL:
					AddUser.this.showQuickLetterTextView.setVisibility(View.INVISIBLE);
					break;
				
			}
		};
	};
	@Override
	 public boolean onKeyDown(int keyCoder, KeyEvent event) {
		  boolean ret = true;
		  // Back closes the picker directly and reports the key as handled; other keys go to the
		  // superclass.
		  if (keyCoder == KeyEvent.KEYCODE_BACK) {
		   finish();
		  } else {
		   ret = super.onKeyDown(keyCoder, event);
		  }
		  return ret;
		 }  

	}
