/*
 * Activity listing a group's members. The room arrives as the "Users" extra and must be present,
 * since its jid selects the members from ImProvider. Members become Person rows keyed by pinyin,
 * are sorted, and get a header row before each new first letter. The list is filled before the
 * adapter is set, and click positions index the same Vector.
 */
package com.syrerel.im.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.syrerel.im.ImProvider;
import com.syrerel.im.entry.GroupNumber;
import com.syrerel.im.entry.Users;
import com.syrerel.im.plugins.ListViewAdapter;
import com.syrerel.im.plugins.Person;
import com.syrerel.im.plugins.SamPinyinHandler;
import com.syrerel.rice.R;

import java.util.Collections;
import java.util.Vector;

/**
 * 群成员列表：房间由 "Users" 传入，成员取自本地（Yhxx 收到的 MUCInfo），
 * 按拼音排序，每个首字母前加一个索引行；点成员打开其个人资料
 */
public class Qcyxx extends Activity {
	private Users mU = null;
	private Vector<Person> mList = new Vector<Person>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.im_cyxx);
		mU = (Users) getIntent().getSerializableExtra("Users");
		((TextView) findViewById(R.id.viewtitle)).setText("群成员");
		Button mBack = (Button) findViewById(R.id.viewback);
		mBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		loadMembers();
		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(new ListViewAdapter(this, mList));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(Qcyxx.this, Gyxx.class);
				i.putExtra("Userid", mList.elementAt(position).getuserid());
				startActivity(i);
			}
		});
	}

	/**
	 * The sort key is the first letter then the whole pinyin, so members of one letter stay
	 * together and "#" names come first; a header row goes before each letter.
	 */
	private void loadMembers() {
		for (GroupNumber g : ImProvider.getGroupNumber(mU.jid)) {
			// The key begins with getFirstPinYinLetter, so its first character is always "#" or
			// A-Z. The header step below reads that character back.
			Person p = new Person(g.nick, SamPinyinHandler.getFirstPinYinLetter(g.nick)
					+ SamPinyinHandler.getPinYin(g.nick), g.userid, g.jid);
			p.setType(Person.TYPE_NUMBER_NAME);
			p.setCzgx(g.role);
			mList.add(p);
		}
		Collections.sort(mList);
		String last = "";
		for (int i = 0; i < mList.size(); i++) {
			String letter = mList.elementAt(i).getPinYinName().substring(0, 1);
			if (!letter.equals(last)) {
				Person index = new Person(Person.TYPE_NUMBER_PY);
				index.setName(letter);
				// Inserting shifts the member to i + 1, and the extra i++ steps past it so it is
				// not compared again. Example: A1, A2, B1 becomes [A], A1, A2, [B], B1.
				mList.insertElementAt(index, i);
				last = letter;
				i++;
			}
		}
	}
}
