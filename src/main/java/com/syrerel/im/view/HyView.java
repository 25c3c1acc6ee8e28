/*
 * Shows the contact list as groups in an ExpandableListView, with a search box that swaps in a
 * flat ListView of matches. loadData fills mG from ImManager.getGroups and mU, a map from group
 * name to its users, and TreeViewAdapter reads both by position. Each text change goes through
 * handler message 0 to disListQuery, which shows the tree for empty text and ImProvider.findUser
 * results otherwise. Tapping a contact in either list opens ChatView with the Users under "flag".
 * connAction is registered in onCreate and removed in onDestroy, and its code 6 reloads the
 * groups.
 */
package com.syrerel.im.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syrerel.im.ImAction;
import com.syrerel.im.ImManager;
import com.syrerel.im.ImProvider;
import com.syrerel.im.entry.Groups;
import com.syrerel.im.entry.Users;
import com.syrerel.im.plugins.Imagers;
import com.syrerel.rice.R;
import com.syrerel.rice.comm.AdmsLog;

import java.util.Hashtable;
import java.util.Vector;

/**
 * 联系人列表
 */
public class HyView extends Activity {
	TreeViewAdapter adapter;
	ListView searchlist;
	ExpandableListView mGe = null;
	/**
	 * mG's order sets the group positions; mU maps each group's zmc to its users, so two groups
	 * with the same zmc share the later-loaded list.
	 */
	Vector<Groups> mG = new Vector<Groups>();
	Hashtable<String, Vector<Users>> mU = new Hashtable<String, Vector<Users>>();

	/**
	 * Replaced on every query and read by SearchAdapter at call time, not copied.
	 */
	private Vector<Users> searchData = new Vector<Users>();
	private SearchAdapter searchAdapter = null;

	/**
	 * Message 0 carries the search text in obj; disListQuery runs later on the main loop, not
	 * inside the TextWatcher callback.
	 */
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				disListQuery(msg.obj.toString());
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.im_view_hy);
		mGe = (ExpandableListView) findViewById(R.id.rostergroup);
		searchlist = (ListView) findViewById(R.id.searchlist);
		mGe.setGroupIndicator(null);
		adapter = new TreeViewAdapter();
		mGe.setAdapter(adapter);
		// Returning false leaves the list's default child-click handling in place after ChatView
		// starts.
		mGe.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				try {
					Users uL = (Users) adapter.getChild(groupPosition,
							childPosition);
					Intent intent = new Intent(HyView.this, ChatView.class);
					intent.putExtra("flag", uL);
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return false;
			}
		});
		// Registered before the first loadData so a code 6 reload is not missed; onDestroy removes
		// it.
		ImManager.Im.regeditAction(connAction);
		loadData();
		initSearch();
	}

	private void initSearch() {
		et = (EditText) findViewById(R.id.txt_input);
		et.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Every edit, including clearing the box, posts the full current text.
				sendMessage(et.getText().toString());

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				AdmsLog.d("........." + et.getText().toString());

			}

			@Override
			public void afterTextChanged(Editable s) {
				AdmsLog.d("....2222222222....." + et.getText().toString());

			}
		});

		// A cache color hint of 0 is transparent, so the list background shows while scrolling.
		searchlist.setCacheColorHint(0);
		searchlist.setDivider(getResources().getDrawable(R.drawable.tb_line));
		searchlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				hideKeyPad();
				// Clearing the box fires onTextChanged with "", which switches the view back to
				// the group tree.
				et.setText("");
				showChat(searchAdapter.getItem(position));

			}
		});
	}

	private void showChat(Users u) {
		Intent intent = new Intent();
		intent.setClass(HyView.this, ChatView.class);
		intent.putExtra("flag", u);
		startActivity(intent);
	}

	EditText et;

	private void hideKeyPad() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
	}

	/**
	 * Posts instead of calling disListQuery directly, so the query runs after the current text
	 * event returns.
	 */
	public void sendMessage(String contString) {
		Message msg = new Message();
		msg.what = 0;
		msg.obj = contString;
		handler.sendMessage(msg);
	}

	/**
	 * 方法-----------开始
	 */
	public void disListQuery(String content) {
		AdmsLog.d("content:" + content);
		/* 清空查询结果 */
		searchData = null;
		searchAdapter = null;

		if (content.length() == 0 || content.equals("") || content == null) {
			AdmsLog.d("content11111111111:" + content);
			mGe.setVisibility(View.VISIBLE);
			searchlist.setVisibility(View.GONE);
		} else {
			searchlist.setVisibility(View.VISIBLE);
			mGe.setVisibility(View.GONE);
			searchData = ImProvider.findUser(content);
			// searchAdapter was just cleared above, so a new adapter is built and attached for
			// every non-empty query.
			if (searchAdapter == null) {

				searchAdapter = new SearchAdapter();
				searchlist.setAdapter(searchAdapter);
			}
			searchAdapter.notifyDataSetChanged();
			searchlist.invalidateViews();

		}
	}

	/**
	 * Reads the outer searchData directly, so getCount and getView reflect the latest query; item
	 * ids are positions.
	 */
	class SearchAdapter extends BaseAdapter {

		public SearchAdapter() {
		}

		@Override
		public int getCount() {
			return searchData.size();
		}

		@Override
		public Users getItem(int position) {
			return searchData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Users u = searchData.get(position);
			// A recycled row is reused; otherwise the same child layout as the group tree is
			// inflated.
			if (convertView == null) {
				LayoutInflater li = LayoutInflater.from(HyView.this);
				convertView = li.inflate(R.layout.im_view_hy_expandable_child,
						null);
			}
			TextView tName = (TextView) convertView
					.findViewById(R.id.rostername);
			TextView tMessage = (TextView) convertView
					.findViewById(R.id.lastmessage);
			ImageView tImage = (ImageView) convertView
					.findViewById(R.id.rosterimage);
			tName.setText(u.name);
			tMessage.setText(u.sign);
			tImage.setBackgroundDrawable(new BitmapDrawable(Imagers
					.getUserPhoto(u.userid, getResources())));
			return convertView;
		}
	}

	/**
	 * ------------------------load------------------------
	 */
	private void loadData() {
		mG.clear();
		mU.clear();
		// mG is replaced by the vector returned for arguments "1", "1", and mU is rebuilt with one
		// entry per returned group.
		mG = ImManager.getGroups("1", "1");
		for (Groups g : mG) {
			Vector<Users> tU = ImManager.getGroupsUsers(g.zmc);
			mU.put(g.zmc, tU);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * ------------------------adapt------------------------
	 */
	class TreeViewAdapter extends BaseExpandableListAdapter {

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Resolves group position to zmc, zmc to that group's user vector, then takes the
			// child at childPosition.
			return mU.get(mG.get(groupPosition).zmc).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			View tmpView = convertView;
			Groups g = mG.get(groupPosition);
			Users u = mU.get(g.zmc).get(childPosition);
			if (tmpView == null) {
				LayoutInflater li = LayoutInflater.from(parent.getContext());
				tmpView = li.inflate(R.layout.im_view_hy_expandable_child, null);
			}
			TextView tName = (TextView) tmpView.findViewById(R.id.rostername);
			TextView tMessage = (TextView) tmpView
					.findViewById(R.id.lastmessage);
			ImageView tImage = (ImageView) tmpView
					.findViewById(R.id.rosterimage);
			tName.setText(u.name);
			tMessage.setText(u.sign);
			tImage.setBackgroundDrawable(new BitmapDrawable(Imagers
					.getUserPhoto(u.userid, getResources())));
			return tmpView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// The child count is the loaded user vector's size, while the group row shows g.sl, a
			// separate field.
			return mU.get(mG.get(groupPosition).zmc).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mG.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return mG.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			View tmpView = convertView;
			Groups g = mG.get(groupPosition);
			if (tmpView == null) {
				LayoutInflater li = LayoutInflater.from(parent.getContext());
				tmpView = li.inflate(R.layout.im_view_hy_expandable_parent,
						null);
			}
			ImageView groupimage = (ImageView) tmpView
					.findViewById(R.id.groupimage);
			// The arrow icon tracks the expanded state on every redraw, since rows are recycled.
			if (isExpanded) {
				groupimage.setImageResource(R.drawable.arrow_down);
			} else {
				groupimage.setImageResource(R.drawable.arrow_right);
			}
			TextView tName = (TextView) tmpView.findViewById(R.id.groupname);
			TextView tCount = (TextView) tmpView.findViewById(R.id.groupcount);
			tName.setText(g.zmc);
			tCount.setText(String.valueOf(g.sl));
			return tmpView;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are bare positions that shift when loadData replaces the data, so they are not
			// declared stable.
			return false;
		}

		@Override
		public boolean isChildSelectable(int arg0, int arg1) {
			return true;
		}

	}

	public void onDestroy() {
		ImManager.Im.removeAction(connAction);
		super.onDestroy();
	}

	/**
	 * Only code 6 reloads the groups and users; the callback returns false for every code.
	 */
	private ImAction connAction = new ImAction() {
		@Override
		public boolean callBack(int code, Object object) {
			if (code == 6) {
				loadData();
			}
			return false;
		}
	};
}
