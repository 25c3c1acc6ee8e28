/*
 * Shows the list of chat sessions from ImManager and a live search over contacts, and opens
 * ChatView for the entry picked. The session list is reloaded in onCreate, in onResume and
 * whenever the registered connAction gets code 4, 8 or 10; the action is removed in onDestroy.
 * Each text change in the search box is posted through handler to disListQuery, which switches
 * between the two lists: empty text shows the sessions, any other text queries ImProvider and
 * shows the matches. Both adapters read the fields mL and searchData directly, so those are
 * replaced before the views are notified.
 */
package com.syrerel.im.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syrerel.im.ImAction;
import com.syrerel.im.ImConfig;
import com.syrerel.im.ImManager;
import com.syrerel.im.ImProvider;
import com.syrerel.im.entry.Chatlog;
import com.syrerel.im.entry.Users;
import com.syrerel.im.plugins.Imagers;
import com.syrerel.rice.R;
import com.syrerel.rice.comm.AdmsLog;

import java.util.Vector;

public class LxrView extends Activity{
	ListView mLxr = null;
	LxrAdapter adapter;
	/**
	 * Sessions behind LxrAdapter; loadData replaces the whole Vector.
	 */
	Vector<Chatlog> mL = new Vector<Chatlog>();
	EditText et;
	ListView searchlist;
	private Vector<Chatlog> searchData = new Vector<Chatlog>();
	private SearchAdapter searchAdapter = null;
	/**
	 * Created along with the activity, so queries posted by sendMessage run on that thread's
	 * looper after the text callback returns; only what 0 is handled.
	 */
	public Handler handler = new Handler(){
	public void handleMessage(Message msg) {
	switch (msg.what) {
	case 0:disListQuery(msg.obj.toString());break;
	}
}};
	
	
	/**
	 * Listener registered with ImManager: codes 4, 8 and 10 reload the sessions, every other code
	 * is ignored, and false is always returned.
	 */
	private ImAction connAction = new ImAction() {
        public boolean callBack(int code,Object obj){
        	switch(code){
        		case 4:
        		case 8:
        		case 10:
        			loadData();
        			break;
        	}
        	return false;
        }
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AdmsLog.d("LxrView is created");
		setContentView(R.layout.im_view_lxr);
		mLxr = (ListView) findViewById(R.id.imlxrlist);
		searchlist=(ListView)findViewById(R.id.searchlist);
		adapter = new LxrAdapter();
		mLxr.setAdapter(adapter);
		mLxr.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				showChatView(position);
			}
		});
		// Data is loaded before the action is registered, so the list is filled even if no
		// callback ever arrives.
		loadData();
		ImManager.Im.regeditAction(connAction);		
	    initSearch();
	  
	}
private void initSearch(){	
	et = (EditText)findViewById(R.id.txt_input);
	// Only onTextChanged acts, and it sends the whole current text, not the changed slice.
	et.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {	
				sendMessage(et.getText().toString());
			}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				AdmsLog.d("........."+et.getText().toString());
			}
			public void afterTextChanged(Editable s) {
				AdmsLog.d("....2222222222....."+et.getText().toString());
			}
		});
	searchlist.setCacheColorHint(0);
	searchlist.setDivider(this.getResources().getDrawable(
			R.drawable.tb_line));
	searchlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			hideKeyPad();
			// Clearing fires onTextChanged, but that only posts a message, so searchAdapter still
			// holds the clicked row when getItem runs on the next line; the posted empty text
			// later switches back to the session list.
			et.setText("");
			showChat(searchAdapter.getItem(position));
		}
	});
	
	
	
}
	/**
	 * Opens ChatView with the Users record looked up from the entry's flag, sent as the "flag"
	 * extra; showChatView does the same for session rows.
	 */
	private void showChat(Chatlog u){
		Intent intent = new Intent();
		intent.setClass(this, ChatView.class);
		intent.putExtra("flag", ImProvider.getUser(u.flag));
		this.startActivity(intent);
	}
	private void hideKeyPad() {
		InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et.getWindowToken(),0);
	}	
	public void sendMessage(String contString){
		Message msg = new Message();
		msg.what = 0;
		msg.obj=contString;
		handler.sendMessage(msg);
	}	
	
	/**
	 * Both fields are dropped first, so each non-empty query builds a fresh SearchAdapter over the
	 * new results; for empty text searchData stays null while the search list is hidden.
	 */
	public void disListQuery(String content){
		searchData=null;
		searchAdapter=null;
		if(content.length()==0 || content.equals("") || content==null){
				AdmsLog.d("content11111111111:"+content);
				mLxr.setVisibility(View.VISIBLE);
				searchlist.setVisibility(View.GONE);
			}else{
				searchlist.setVisibility(View.VISIBLE);
				mLxr.setVisibility(View.GONE);
				// Queries with ImManager.mQyid, the stored "im.userid" value (empty if unset) and
				// the typed text.
				searchData = ImProvider.QueryLxr(ImManager.mQyid,ImConfig.getString("im.userid", ""), content);
				
					if(searchAdapter==null){
						searchAdapter = new SearchAdapter();
						searchlist.setAdapter(searchAdapter);
					}
						searchAdapter.notifyDataSetChanged();
					searchlist.invalidateViews();
			}
	}
	
	
	/**
	 * Takes the Vector that ImManager returns and redraws; getCount reads mL, so it has to be set
	 * again before the notify.
	 */
	private void loadData() {
		mL = null;
		mL = ImManager.Im.getChatlog();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Rows reuse convertView when one is given, and each field, the badge included, is set on
	 * every bind, so reused rows keep no old values.
	 */
	class LxrAdapter extends BaseAdapter {
		public int getCount() {
			return mL.size();
		}
		public Chatlog getItem(int position) {
			return mL.get(position);
		}
		public long getItemId(int position) {
			return position;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			View tmpView = convertView;
			Chatlog chat = mL.get(position);
			if (tmpView == null) {
				LayoutInflater li = LayoutInflater
						.from(parent.getContext());
				tmpView = li.inflate(R.layout.im_view_lxr_item, null);
			}
			TextView tName = (TextView) tmpView.findViewById(R.id.sessionname);
			TextView tMessage = (TextView) tmpView.findViewById(R.id.sessionmessage);
			TextView tCount = (TextView) tmpView.findViewById(R.id.sessioncount);
			ImageView sessionnameimage = (ImageView)tmpView.findViewById(R.id.sessionnameimage);
			// Entries whose yhlx is "0" show the photo found from the uid in jid; any other value
			// shows the group icon.
			if(chat.yhlx.equals("0")){
				sessionnameimage.setBackgroundDrawable(new BitmapDrawable(Imagers.getUserPhoto(Imagers.getUid(chat.jid),getResources())));
			}else{
				sessionnameimage.setBackgroundResource(R.drawable.im_groups);
			}
			tName.setText(chat.name);
			tMessage.setText("");
			// The time goes inside coloured brackets, then the message text, with its expression
			// codes turned into images by BQExpre.
			tMessage.append(Html.fromHtml("[<font color='#009999'>"+chat.time+"</font>] "));
			tMessage.append(BQExpre.getExpressionString(parent.getContext(), chat.nr));
			// A positive unread count shows a badge with the number; zero or less clears both the
			// background and the text.
			if(chat.unread>0){
				tCount.setBackgroundResource(R.drawable.badge_bg);		
				tCount.setText(String.valueOf(chat.unread));
			}else{
				tCount.setBackgroundDrawable(null);	
				tCount.setText("");
			}
			return tmpView;
		}
	}
	/**
	 * Any exception from the lookup or from starting the screen is printed, and the tap then does
	 * nothing.
	 */
	private void showChatView(int index) {
		try {
			Users uL = ImProvider.getUser(mL.get(index).flag);
			Intent intent = new Intent(LxrView.this, ChatView.class);
			intent.putExtra("flag", uL);
			LxrView.this.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	protected void onResume() {
		super.onResume();
		// Reloads each time the screen comes back, so the list shows changes made while another
		// screen was open.
		loadData();
	}

	protected void onDestroy() {
		// Removing the action stops callbacks into this finished activity.
		ImManager.Im.removeAction(connAction);
		super.onDestroy();
	}
	
	
	
	
	
	 /**
	  * Binds rows just like LxrAdapter but over searchData; clicks on them are handled by the
	  * searchlist listener set in initSearch.
	  */
	 class SearchAdapter extends BaseAdapter {

			public SearchAdapter() {
				super();
				
			}

			public int getCount() {
				return searchData.size();
			}

			public Chatlog getItem(int position) {
				return searchData.get(position);
			}
			public long getItemId(int position) {
				return position;
			}
			public View getView(int position, View tmpView, ViewGroup parent) {
				Chatlog u = searchData.get(position);
				if (tmpView == null) {
					LayoutInflater li = LayoutInflater
							.from(parent.getContext());
					tmpView = li.inflate(R.layout.im_view_lxr_item, null);
				}
				TextView tName = (TextView) tmpView.findViewById(R.id.sessionname);
				TextView tMessage = (TextView) tmpView.findViewById(R.id.sessionmessage);
				TextView tCount = (TextView) tmpView.findViewById(R.id.sessioncount);
				ImageView sessionnameimage = (ImageView)tmpView.findViewById(R.id.sessionnameimage);
				tName.setText(u.name);
				tMessage.setText("");
				tMessage.append(Html.fromHtml("[<font color='#009999'>"+u.time+"</font>] "));
				tMessage.append(BQExpre.getExpressionString(parent.getContext(), u.nr));
				if(u.yhlx.equals("0")){
					sessionnameimage.setBackgroundDrawable(new BitmapDrawable(Imagers.getUserPhoto(Imagers.getUid(u.jid),getResources())));
				}else{
					sessionnameimage.setBackgroundResource(R.drawable.im_groups);
				}
				if(u.unread>0){
					tCount.setBackgroundResource(R.drawable.badge_bg);		
					tCount.setText(String.valueOf(u.unread));
				}else{
					tCount.setBackgroundDrawable(null);	
					tCount.setText("");
				}
				
				return tmpView;	
			}

		}

	
}
