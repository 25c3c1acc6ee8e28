/*
 * Base activity that takes the application object in onCreate, shows short toasts, and can build a
 * title bar with a client area below it in code. onCreate sets no content, so a subclass that
 * wants the bar passes the view returned by loadContentLayout to setContentView and adds its own
 * views to mClientArea. Taps on the two bar buttons go to cbLeftButtonClicked and
 * cbRightButtonClicked, which subclasses may override.
 */
package com.syrerel.rice.comm;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrerel.rice.AdmsApp;
import com.syrerel.rice.R;

/**
 * 公共Activity: 应用对象、提示，以及可选的标题栏(代码生成)。
 * onCreate 不设置内容视图，子类自行 setContentView。
 */
public class BaseActivity extends Activity {
	/**
	 * Set in onCreate from getApplication(), so it is null until onCreate has run.
	 */
	public AdmsApp app = null;

	protected TextView mTitle = null;
	protected Button mLeftButton = null;
	protected Button mRightButton = null;
	protected RelativeLayout mClientArea = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AdmsApp) getApplication();
	}

	public void Alert(String s) {
		Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 标题栏(左按钮、标题、右按钮)在上, mClientArea 占满其余部分; 两个按钮默认隐藏。
	 */
	protected View loadContentLayout() {
		// Pixels per dp; every size below is in dp and multiplied by this, so at density 2.0 the
		// 48 dp bar is 96 px tall.
		float d = getResources().getDisplayMetrics().density;
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);

		RelativeLayout bar = new RelativeLayout(this);
		bar.setBackgroundResource(R.drawable.titlebar_bg);
		root.addView(bar, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, (int) (48 * d)));

		// Both buttons start GONE, so a subclass must make one visible before it can be tapped.
		mLeftButton = addButton(bar, RelativeLayout.ALIGN_PARENT_LEFT, R.drawable.left_button, d);
		mRightButton = addButton(bar, RelativeLayout.ALIGN_PARENT_RIGHT, R.drawable.right_button_selector, d);

		mTitle = new TextView(this);
		mTitle.setTextColor(Color.WHITE);
		mTitle.setTextSize(18);
		mTitle.setSingleLine(true);
		RelativeLayout.LayoutParams tlp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		tlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		bar.addView(mTitle, tlp);

		mClientArea = new RelativeLayout(this);
		// Height 0 with weight 1 gives the client area all the height left under the bar.
		root.addView(mClientArea, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		return root;
	}

	private Button addButton(RelativeLayout bar, int align, int background, float d) {
		Button b = new Button(this);
		b.setBackgroundResource(background);
		b.setTextColor(Color.WHITE);
		b.setVisibility(View.GONE);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(align);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		// 6 dp on both sides keeps the button off the bar edge it is aligned to.
		lp.setMargins((int) (6 * d), 0, (int) (6 * d), 0);
		bar.addView(b, lp);
		// One listener serves both buttons; it compares against mLeftButton at click time, so a
		// tap on the right button takes the else branch.
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (v == mLeftButton) {
					cbLeftButtonClicked();
				} else {
					cbRightButtonClicked();
				}
			}
		});
		return b;
	}

	/** 左按钮: 默认返回(关闭本页) */
	protected void cbLeftButtonClicked() {
		finish();
	}

	/** 右按钮: 无默认动作, 由显示它的子类覆盖 */
	protected void cbRightButtonClicked() {
	}
}
