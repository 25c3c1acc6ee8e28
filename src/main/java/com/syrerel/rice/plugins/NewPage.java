/*
 * Shows the web page mPage in a layout with a top bar and a back button, configured by a JSON
 * string in the "opts" extra that can give the button text ("left"), the title and the url. A
 * relative url is resolved against the directory of the "root" extra. The hardware back key is
 * passed to the page's script instead of closing the screen. When the activity is destroyed, it
 * takes the first entry of AdmsApp.cacheTempJavaScriptData and calls window.showModeDialog__ with
 * {"result": ...}, so the calling page receives a value.
 */
package com.syrerel.rice.plugins;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.syrerel.rice.AdmsApp;
import com.syrerel.rice.IncUtil;
import com.syrerel.rice.R;
import com.syrerel.rice.comm.AdmsLog;
import com.syrerel.rice.webkit.WebPageActivity;
import com.syrerel.rice.webkit.Webs;
import com.syrerel.sdk.util.StringUtils;

import org.json.JSONObject;

public class NewPage extends WebPageActivity {

	@Override
	public void StubOnCreate(Bundle savedInstanceState) {

		setContentView(R.layout.newpage);

		// mPage is placed in the content area here and taken out again in onDestroy.
		layout_2 = (RelativeLayout) findViewById(R.id.content);
		layout_2.removeAllViews();
		layout_2.addView(mPage);
		View view = this.findViewById(R.id.top);
		// isShowNaviBar is static and shared by every instance, so it must be set before this
		// screen is created.
		if (!NewPage.isShowNaviBar && view != null) {
			view.setVisibility(View.GONE);
		}
		Button sBack = (Button) this.findViewById(R.id.bar_button_left);
		sBack.setVisibility(View.VISIBLE);
		sBack.setText(this.getResources().getString(R.string.app_sys_back));
		sBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		String opt = getIntent().getStringExtra("opts");
		// A missing or empty "opts" extra closes the screen straight away.
		if (opt == null || opt.equals("")) {
			AdmsApp.mApp.Alert("解释参数错误");
			finish();
			return;
		}

		try {
			AdmsLog.d(opt);

			mOption = new JSONObject(opt);

			sBack.setText(IncUtil.JGet(mOption, "left", this.getResources().getString(
					R.string.app_sys_back)));
			this.setTitle(IncUtil.JGet(mOption, "title", ""));

			String url = null;
			if (!IncUtil.JGet(mOption, "url", "").trim().equals("")) {
				url = this.getUrl();
			} else {
				url = "file://" + AdmsApp.getErrorUrl();
			}
			AdmsLog.e(url);
			sendMessage(Webs.OPEN_PAGE, url);

		} catch (Exception e) {
			e.printStackTrace();
			AdmsApp.mApp.Alert("解释参数错误");
			finish();
		}
	}

	public static boolean isShowNaviBar = true;
	private JSONObject mOption = null;
	private String curPath = "";
	RelativeLayout layout_2 = null;

	private String getUrl() {
		String url = IncUtil.JGet(mOption, "url", "");
		if (StringUtils.isAbsoluteUrl(url) || url.startsWith("/")) {
			return url;
		}
		this.curPath = getIntent().getStringExtra("root");
		if (this.curPath != null) {
			int i = this.curPath.lastIndexOf("/");
			if (i > 0) {
				url = this.curPath.substring(0, i + 1) + url;
			}
		}

		return url;
	}

	@Override
	public void setTitleBar(final Object isShowOrHidden) {
		if (isShowOrHidden != null) {
			RelativeLayout topLayout = (RelativeLayout) findViewById(R.id.top);
			String flag = isShowOrHidden.toString().toLowerCase();
			if (flag.equals("true") || flag.equals("1")) {
				topLayout.setVisibility(View.VISIBLE);
			} else {
				topLayout.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is not passed to super, so the activity does not finish here; the page's back()
		// script handles it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			sendMessage(Webs.JSCRIPT_CALL, "Amia.back()");
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}

	@Override
	public void onDestroy() {

		String content = "";

		// 获取结果
		JSONObject result = new JSONObject();

		// The shared list is read first in, first out; when it is empty, the result is an empty
		// string.
		if (AdmsApp.cacheTempJavaScriptData.size() > 0) {
			content = AdmsApp.cacheTempJavaScriptData.remove(0).toString();
		}
		IncUtil.JPut(result, "result", content);
		callBack("window.showModeDialog__(" + result.toString() + ")");

		layout_2.removeView(mPage);
		super.onDestroy();
	}

}
