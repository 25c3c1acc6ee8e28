/*
 * Shows the user's group list with a search box over groups, and opens a chat screen for a tapped
 * group. The list is filled from ImManager.getGroups. It is reloaded when the IM layer reports
 * event 7 through connAction, or when cbRoster has stored a fresh roster and posts message 1.
 * Typing posts message 0, and the handler switches the visible list between all groups and search
 * results. connAction is registered in onCreate and removed in onDestroy.
 */
package com.syrerel.im.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syrerel.im.ImAction;
import com.syrerel.im.ImConfig;
import com.syrerel.im.ImManager;
import com.syrerel.im.ImProvider;
import com.syrerel.im.ImUrltion;
import com.syrerel.im.ImUtils;
import com.syrerel.im.entry.Groups;
import com.syrerel.im.entry.Users;
import com.syrerel.im.plugins.Imback;
import com.syrerel.rice.AdmsApp;
import com.syrerel.rice.R;
import com.syrerel.rice.comm.AdmsLog;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QzView extends Activity {
	ListView mQz = null;
	/**
	 * Backing list for QzAdapter. loadData replaces the whole vector rather than editing it, and
	 * the adapter reads this field on every call, so it always sees the current vector.
	 */
	Vector<Groups> mGs = new Vector<Groups>();
	EditText et;
	ListView searchlist;
	/**
	 * Results of the latest search. disListQuery replaces it, and sets it to null when the query
	 * text is empty.
	 */
	private Vector<Groups> searchData = new Vector<Groups>();
	private SearchAdapter searchAdapter = null;
	QzAdapter adapter ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.im_view_qz);
		
		mGs=ImManager.getGroups("2", "1");
		mQz = (ListView) findViewById(R.id.imgrouplist);
		adapter = new QzAdapter();
		this.mQz.setAdapter(adapter);
		this.mQz.setOnItemClickListener(mQzListener);
		// Starts IM event delivery to connAction; the removeAction call in onDestroy undoes this
		// registration.
		ImManager.Im.regeditAction(connAction);
		initSearch();
	}

	@Override
	protected void onDestroy() {
		ImManager.Im.removeAction(connAction);
		super.onDestroy();
	}

	private AdapterView.OnItemClickListener mQzListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			showChatView(position);
		}
	};
	/**
	 * Wraps the tapped group as a Users record (jid from qzjid, name from zmc, yhlx "1") and
	 * passes it to ChatView under the extra "flag". Any exception is only printed, so the user
	 * stays on this screen.
	 */
	private void showChatView(int position) {
		try {
			Groups g=(Groups) adapter.getItem(position);
			Users uL = new Users();
			uL.jid = g.qzjid;
			uL.name = g.zmc;
			uL.yhlx="1";
			uL.userid=ImUtils.getName(g.qzjid);
			uL.ssyh = ImConfig.getString("im.userid", "");
			AdmsLog.d(uL.jid+":"+uL.name);
			Intent intent = new Intent(QzView.this, ChatView.class);
			intent.putExtra("flag", uL);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Queries the groups again into a new vector and notifies the adapter, so the list redraws
	 * from the new data.
	 */
	private void loadData() {
		mGs=ImManager.getGroups("2", "1");
		adapter.notifyDataSetChanged();
	}
	
	class QzAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mGs.size();
		}

		@Override
		public Object getItem(int position) {
			return mGs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View tmpView = convertView;
			Groups g = mGs.get(position);
			if (tmpView == null) {
				LayoutInflater li = LayoutInflater
						.from(parent.getContext());
				tmpView = li.inflate(R.layout.im_view_qz_item, null);
			}
			TextView tDesc = (TextView) tmpView
					.findViewById(R.id.groupdesc);
			TextView tCount = (TextView) tmpView
					.findViewById(R.id.groupcount);
			tDesc.setText(g.zmc);
			// sl is numeric, so it is turned into text here; passing an int straight to setText
			// would be read as a resource id.
			tCount.setText(String.valueOf(g.sl));
			return tmpView;
		}

	}
	//获取花名册
	public  void Getroster() {
		// Requests the roster for the current user id. A successful reply goes to cbRoster; an
		// error reply is only logged.
		try {
			JSONObject parent = new JSONObject();
			parent.put(ImUrltion.USERID, AdmsApp.mApp.getUserId_2());
			ImUrltion.downRoster(ImUrltion.ROSTER, parent, new Imback() {
				public void mBack(JSONObject js) {
					cbRoster(js);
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
	 * When code is "1", each muclist entry becomes a group row and a matching Users row. The users
	 * are stored, this user's stored groups of kind "2" are deleted, and the new groups are
	 * inserted. Message 1 is then posted so loadData runs on the handler. Any other code leaves
	 * stored data unchanged. A JSON error stops the method before anything is stored, so a partly
	 * parsed list is never written.
	 */
	public void cbRoster(JSONObject js){
		try {
			String code = js.getString("code");
		
			Vector<Groups> mTmpRooms = new Vector<Groups>();
			Vector<Users> Gus = new Vector<Users>();

			if (code.equals("1")) { //更新群组成员
				JSONArray muc = new JSONArray(js.getString("muclist"));
				for (int i = 0; i < muc.length(); i++) {
					JSONObject item = muc.getJSONObject(i);
					String jid = item.getString("jid");
					String name = item.getString("name");
					String ms = item.getString("sign");
					Groups  g = new Groups();
					g.qyid = ImManager.mQyid;
					g.ssyh = ImConfig.getString("im.userid", "");
					g.ms = ms;
					g.zmc = name;
					g.qzjid = jid;
					g.sl = 0;
					g.ms = "";
					g.zt = "";
					g.zlb = "2";
					g.qzzt = "0";
					
					mTmpRooms.add(g);
					Users u = new Users();
					u.qyid = ImManager.mQyid;
					u.ssyh = ImConfig.getString("im.userid", "");
					// userid comes from ImUtils.get with the key "name". yhlb below marks a userid
					// of "admin" with "0" and every other id with "1".
					u.userid = ImUtils.get(jid, "name");
					u.sign = ms;
					// jid is stored without the part after the first slash, via getJidname.
					u.jid = getJidname(jid);  
					
					AdmsLog.d("---------------------jid:::"+jid);
					u.name = name;
					u.yhlx = "1";
					u.yhlb = u.userid.equals("admin") ? "0" : "1";
					
					Gus.add(u);
				}
				ImProvider.insertUser(Gus);
				// Deleting before adding makes the stored groups mirror the latest reply instead
				// of piling up old entries.
				ImProvider.delGroups(ImManager.mQyid, ImConfig.getString("im.userid", ""),"2");
				ImProvider.addGroup(mTmpRooms);
				handler.sendEmptyMessage(1);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	// 从群成员中获取用户名ID
	public static String getJidname(String jid) {
		// Returns jid up to the first slash, so "abc/xyz" gives "abc". With no slash, or with a
		// slash at index 0 as in "/xyz", the input comes back unchanged.
		String name = jid;
		int index = jid.indexOf("/");
		if (index > 0) {
			name = jid.substring(0, index);
		}
		return name;
	}
	
	
	//搜索相关
	private void initSearch(){
		// Each text change posts message 0 carrying the full current text, so the query itself
		// runs through handler.
		et = (EditText) findViewById(R.id.txt_input);
		et.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				sendMessage(0, et.getText().toString());
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}

		});

		searchlist = (ListView) findViewById(R.id.searchlist);
		// A cache colour hint of 0 (transparent) keeps the list background from being painted over
		// while it scrolls.
		searchlist.setCacheColorHint(0);
		searchlist.setDivider(this.getResources().getDrawable(R.drawable.tb_line));
		searchlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				hideKeyPad();
				// Clearing the text posts an empty query, which restores the main list and nulls
				// searchData. That query runs later on the handler, so searchData still holds the
				// tapped result when the next line reads it.
				et.setText("");
				showChat(searchData.get(position));
			}
		});
	}
	
	/**
	 * Same chat hand-off as showChatView, but it takes the group directly because search rows come
	 * from searchData rather than QzAdapter.
	 */
	private void showChat(Groups g) {
		try {
			Users uL = new Users();
			uL.jid = g.qzjid;
			uL.name = g.zmc;
			uL.yhlx="1";
			uL.userid=ImUtils.getName(g.qzjid);
			uL.ssyh = ImConfig.getString("im.userid", "");
			AdmsLog.d(uL.jid+":"+uL.name);
			Intent intent = new Intent(QzView.this, ChatView.class);
			intent.putExtra("flag", uL);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void hideKeyPad() {
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
	}
	public void sendMessage(int i, String contString) {
		Message msg = new Message();
		msg.what = i;
		msg.obj = contString;
		handler.sendMessage(msg);
	}
	public void disListQuery(String content) {
		// Both fields are reset first, so every non-empty query builds a new SearchAdapter and
		// attaches it to searchlist.
		searchData = null;
		searchAdapter = null;
		if (content.length() != 0 && !content.equals("") && content != null) {
			searchlist.setVisibility(View.VISIBLE);
			mQz.setVisibility(View.GONE);
			// While text is present, ImProvider.QueryGroup supplies the matches, the result list
			// is shown and the main list is hidden.
			searchData = ImProvider.QueryGroup(content);
			if(searchAdapter==null){
				searchAdapter = new SearchAdapter();
				searchlist.setAdapter(searchAdapter);
			}
			searchAdapter.notifyDataSetChanged();
			searchlist.invalidateViews();
		} else {
			mQz.setVisibility(View.VISIBLE);
			searchlist.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Mirrors QzAdapter over searchData, using the same row layout.
	 */
	class SearchAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return searchData.size();
		}

		@Override
		public Object getItem(int position) {
			return searchData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View tmpView = convertView;
			Groups g = searchData.get(position);
			if (tmpView == null) {
				LayoutInflater li = LayoutInflater
						.from(parent.getContext());
				tmpView = li.inflate(R.layout.im_view_qz_item, null);
			}
			TextView tDesc = (TextView) tmpView
					.findViewById(R.id.groupdesc);
			TextView tCount = (TextView) tmpView
					.findViewById(R.id.groupcount);
			tDesc.setText(g.zmc);
			tCount.setText(String.valueOf(g.sl));
			return tmpView;
		}

	}
	/**
	 * On event type 7 the group list is reloaded; on type 12 mRoom is asked for room info again.
	 * Every call returns false.
	 */
	private ImAction connAction = new ImAction() {
		@Override
		public boolean callBack(int type, Object object) {
			switch (type) {
			case 7:
				loadData();
				break;
			case 12:
				ImManager.Im.mRoom.GetMUCInfo();
				break;
			default:
				break;
			}
			return false;
		}
	};
	
	/**
	 * Created with the activity on the main thread, so its messages run there. what 1 reloads the
	 * groups after a roster update; what 0 runs a search with the text in obj.
	 */
	public Handler handler = new Handler() { 
		@Override
		public void handleMessage(Message msg) {
			 switch (msg.what) {
			 case 1:
				 loadData();
				 break;
			 case 0:
				 disListQuery(msg.obj.toString());
				 break;
			 default:
				 break;
			 }
		}
	};
}
