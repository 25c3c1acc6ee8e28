/*
 * Home activity of the messaging screen. It hosts three child activities in a TabHost run by this
 * ActivityGroup's local activity manager, and keeps the title bar text equal to the selected tab's
 * name. On create it also records the screen size in static fields for other classes to read. The
 * title-bar buttons close the screen, open the signed-in user's profile, or start group creation.
 */
package com.syrerel.im;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TextView;

import com.syrerel.im.view.Gyxx;
import com.syrerel.im.view.HyView;
import com.syrerel.im.view.LxrView;
import com.syrerel.im.view.QzView;
import com.syrerel.im.view.Qzsq;
import com.syrerel.rice.R;

/**
 * 即时通讯首页: 标题栏(返回, 建群 Qzsq, 资料 Gyxx) + 会话(LxrView)、联系人(HyView)、群组(QzView)三个标签页
 */
public class ImDesk extends ActivityGroup {

	/**
	 * Screen size in pixels, shared statically and zero until this activity's first onCreate.
	 */
	public static int PHONE_WIDTH = 0;
	public static int PHONE_HEIGHT = 0;

	private TabHost mTabHost = null;
	private TextView mTitle = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.im_view_desk);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		PHONE_WIDTH = dm.widthPixels;
		PHONE_HEIGHT = dm.heightPixels;

		mTitle = (TextView) findViewById(R.id.toptitle);
		findViewById(R.id.topbuttonleft).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// 个人资料: 空的Userid即当前登录用户
		findViewById(R.id.topbuttonright).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(ImDesk.this, Gyxx.class);
				i.putExtra("Userid", "");
				startActivity(i);
			}
		});
		// 创建群组
		findViewById(R.id.czqz).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(ImDesk.this, Qzsq.class));
			}
		});

		ViewGroup center = (ViewGroup) findViewById(R.id.centerlayout);
		getLayoutInflater().inflate(R.layout.im_view_desk_tabhost, center);
		mTabHost = (TabHost) findViewById(R.id.tabhost);
		// setup must get the local activity manager before addTab, since each tab's content is an
		// Intent that launches an activity inside this group.
		mTabHost.setup(getLocalActivityManager());
		addTab("会话", R.drawable.hh, LxrView.class);
		addTab("联系人", R.drawable.lxr, HyView.class);
		addTab("群组", R.drawable.qzr, QzView.class);
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				mTitle.setText(tabId);
			}
		});
		// The listener is set after the tabs are added, so the first tab's selection never reaches
		// it. The title is set here instead.
		mTitle.setText(mTabHost.getCurrentTabTag());
	}

	// 标签名同时作为tag和标题
	private void addTab(String name, int icon, Class<?> c) {
		// Inflated with the tab widget as parent but not attached, so its layout params come from
		// the widget.
		View v = getLayoutInflater().inflate(R.layout.im_view_desk_tabhost_tab_title,
				mTabHost.getTabWidget(), false);
		TextView t = (TextView) v.findViewById(R.id.tabhost_tag_title);
		t.setText(name);
		t.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
		// The name is both the tag and the indicator text, so onTabChanged can show the tag
		// directly as the title.
		mTabHost.addTab(mTabHost.newTabSpec(name).setIndicator(v)
				.setContent(new Intent(this, c)));
	}
}
