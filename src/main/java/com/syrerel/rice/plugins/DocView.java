/*
 * Screen that shows a document converted on the server, with a five-button toolbar for close,
 * paged view, web view, download and document selection. On creation it reads the "opts" JSON
 * extra for a request URL, builds the toolbar, adds the web view and fetches the document info
 * through Http. callBack parses the result's "files" list and loads a local viewer page. When a
 * page finishes loading, StubHandleMessage calls the script function onDocStart with the whole
 * info and curDocIndex. curDocIndex picks the file used by every action, and curTabIndex records
 * which view to reload when another document is selected. Fling gestures are passed to the page as
 * numeric codes.
 */
package com.syrerel.rice.plugins;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syrerel.rice.AdmsApp;
import com.syrerel.rice.IncUtil;
import com.syrerel.rice.R;
import com.syrerel.rice.comm.AdmsLog;
import com.syrerel.rice.lib.Sac;
import com.syrerel.rice.webkit.WebPageActivity;
import com.syrerel.rice.webkit.Webs;
import com.syrerel.rice.weight.DialogListener;
import com.syrerel.rice.weight.SacDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocView extends WebPageActivity implements
		GestureDetector.OnGestureListener {

	private PopupWindow mPw = null;
	private JSONObject opts;
	private JSONObject docInfo;
	private JSONArray files = null;
	private String[] docList = {};
	private int curDocIndex = 0;
	private int curTabIndex = 0;
	private String tUrl = "";
	private Http mHttp =null;
	@Override
	protected void StubOnCreate(Bundle savedInstanceState) {
		setContentView(R.layout.docview);
		try {
			WebSettings set = mPage.getSettings();
			set.setSupportZoom(true);

			set.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
			
			set.setBuiltInZoomControls(true);
			set.setBlockNetworkImage(false);
			
			set.setUseWideViewPort(true);
			set.setLoadWithOverviewMode(true);
		    // A missing extra, bad JSON or missing "url" throws; the catch alerts, exits the
		    // screen and returns before any toolbar is built.
		    String _opts = this.getIntent().getExtras().getString("opts");
			opts = new JSONObject(_opts);
			tUrl = opts.getString("url");
		} catch (Exception e) {
			e.printStackTrace();
			AdmsApp.mApp.Alert("读取参数有误");
			AdmsApp.exitActivity(DocView.this);
			return;
		}
		
		LinearLayout pLayout = (LinearLayout) findViewById(R.id.docTopBar);
		
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		LinearLayout layout1;
		String[] mTitle = { "关闭", "分页", "网页", "下载", "选择" };
		int[] mIcon = {
				R.drawable.doc_view_exit, 
				R.drawable.doc_view_page,
				R.drawable.doc_view_html,
				R.drawable.doc_view_download,
				R.drawable.doc_list};
		// Five equal widths from the screen, with a floor: width 480 gives (480-26)/5 = 90, while
		// 320 gives 58, which is raised to 64.
		int itemWidth = (AdmsApp.SCREEN_WIDTH - 26) / 5;
		if (itemWidth < 64) {
			itemWidth = 64;
		}
		for (int i = 0; i < mTitle.length; i++) {

			layout1 = (LinearLayout) inflater.inflate(R.layout.ui_item_top_bottom,
					null);
			// 设置宽度均给平分
			LayoutParams lp = new LayoutParams(itemWidth,
					LayoutParams.FILL_PARENT);
			lp.setMargins(0, 5, 0, 5);
			lp.gravity = Gravity.CENTER;

			layout1.setLayoutParams(lp);
			layout1.setBackgroundResource(R.drawable.top_down_menu_item_focus);
			ImageView icon = (ImageView) layout1.findViewById(R.id.itemImage);
			icon.setImageResource(mIcon[i]);

			LayoutParams lp1 = new LayoutParams(
					LayoutParams.FILL_PARENT, 48);
			lp1.setMargins(0, 0, 0, 5);
			icon.setLayoutParams(lp1);

			TextView mTxt = (TextView) layout1.findViewById(R.id.itemTitle);
			mTxt.setText(mTitle[i]);
			mTxt.setTextSize(12);
			mTxt.setTextColor(Color.parseColor("#333333"));
			mTxt.setTextScaleX((float) 1.1);
			// The tag is the button index that tabAction switches on; docSelect also finds the
			// select button by tag 4 to anchor its popup.
			layout1.setTag(i);
			layout1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					tabAction((Integer) v.getTag());
				}
			});
			pLayout.addView(layout1);
			// Separator lines go after the close button (0) and after the download button (3).
			if (i == 0 || i == 3) {
				View line = new View(DocView.this);
				LayoutParams lp2 = new LayoutParams(1, 86);
				lp2.setMargins(5, 5, 5, 5);
				line.setLayoutParams(lp2);
				line.setBackgroundResource(R.drawable.layout_shape_line);
				pLayout.addView(line);
			}
		}
		layout1 = (LinearLayout) findViewById(R.id.view_content);
		layout1.addView(mPage);
		
		getDocInfo();
	}
	
	private void getDocInfo(){
		// The progress bar is closed by callBack on success or by mError on failure; mInfos only
		// changes its message.
		showProgressBar("解释中，请等待...");
		Http.HttpInterface mface = new Http.HttpInterface(){

			@Override
			public void mWrite(OutputStream os) {
			}

			@Override
			public void mInfos(String message) {
				DocView.this.showProgressBar(message);
			}

			@Override
			public void mError(String message) {
				DocView.this.closeProgressBar();
				AdmsApp.mApp.Alert("[" + message + "]");
			}

			@Override
			public void mBack(String result) {
				DocView.this.callBack(result);
			}};
		// The request handle is kept so that stopProgressBar can clean up and stop it.
		mHttp = Http.getContent(tUrl, mface, 60000);
	}
	
	@Override
	public void callBack(String result){
		closeProgressBar();
		try {
			// On a parse error the alert is shown and docList stays empty, so docSelect then
			// reports that no document was found.
			docInfo = new JSONObject(result);
			files = docInfo.getJSONArray("files");
			if (files != null) {
				// docList follows the order of files, so position i in the popup matches
				// curDocIndex and files.getJSONObject(i).
				docList = new String[files.length()];
				for (int i = 0; i < files.length(); i++) {
					docList[i] = files.getJSONObject(i).getString("name");
				}
				viewPage();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			AdmsApp.mApp.Alert("读取解释结果错误");
		}
	}

	/**
	 * Cleans up and stops a pending request, then drops the handle so that later calls do nothing.
	 */
	public void stopProgressBar() {
		if (mHttp != null) {
			mHttp.clean();
			mHttp.stop();
			mHttp = null;
		}
	}

	private void tabAction(int i) {
		switch (i) {
		case 0:
			onExit();
			break;
		case 1:
			// Only the page and web buttons change curTabIndex (0 and 1); download and select keep
			// the current view.
			curTabIndex = 0;
			viewPage();
			break;
		case 2:
			curTabIndex = 1;
			viewHtml();
			break;
		case 3:
			viewDownload();
			break;
		case 4:
			docSelect();
		default:
			break;
		}
	}
	
	private void onExit() {
		SacDialog.Show(DocView.this, new DialogListener() {

			@Override
			public void Confirm() {
				AdmsApp.exitActivity(DocView.this);
			}

			@Override
			public void Cancel() {

			}
		}, "是否关闭 ？");
	}

	private void viewPage() {
		if (files != null && docInfo != null) {
			// The viewer page is bundled locally; the document data reaches it only through the
			// onDocStart call made after the page finishes loading.
			String url = "file://" + Apath.getWebBin() + "docView.htm";
			mPage.loadUrl(url);
		}
	}

	private void viewHtml() {
		if (files != null && docInfo != null) {
			String Url = AdmsApp.getHost();
			String Path = IncUtil.JGet(docInfo, "url", "");
			try {
				JSONObject o = files.getJSONObject(curDocIndex);
				String uuid = o.getString("uuid") + ".html";
				// The address is host + docInfo "url" + uuid + ".html"; e.g. host "h", url
				// "/out/", uuid "ab" gives "h/out/ab.html".
				Url = Url + Path + uuid;
				mPage.loadUrl(Url);
			} catch (Exception e) {
				e.printStackTrace();
				AdmsApp.mApp.Alert("读取参数错误");
			}
		}
	}
	
	private void viewDownload(){
		if (files != null && files.length() != 0) {
			try {
				JSONObject o = files.getJSONObject(curDocIndex);
				final String uuid = o.getString("uuid");
				final String name = o.getString("name");
				// Looks for a file named after the document in the attachment folder; if it exists
				// it is opened there, otherwise the user is asked whether to download it.
				File f = new File(Apath.getAttach() + name);
				if (f.exists()) {
					IncUtil.openAttrDoc(this, f.getAbsolutePath());
				} else {
					SacDialog.Show(DocView.this, new DialogListener() {

						@Override
						public void Confirm() {
							startDownload(uuid, name);
						}

						@Override
						public void Cancel() {
						}
					}, "是否下载文档 ");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				AdmsApp.mApp.Alert("请取参数错误");
			}
		}
	}
	
	private void startDownload(String uuid, String name) {
		JSONObject option = new JSONObject();
		try {

			String url = AdmsApp.getHost() + "/docs/docsService?_at=download";
			// Both the docInfo "url" and the file uuid are URL-encoded as UTF-8 query values.
			url += "&url=" + URLEncoder.encode(docInfo.getString("url"), "UTF-8");
			url += "&fileid=" + URLEncoder.encode(uuid, "UTF-8");
			
			option.put("name", name);
			option.put("url", url);
			// The download runs in a service that receives the event name "download" and a JSON
			// option with the target name and URL.
			Intent intent = new Intent(Sac.ACTION_SSL_PULL_SERVICE).setClassName(this, Sac.ACTION_SSL_PULL_SERVICE);
			intent.putExtra("event", "download");
			intent.putExtra("option", option.toString());
			startService(intent);
		} catch (Exception e) {
			e.printStackTrace();
			AdmsApp.mApp.Alert("下载失败[" + e.getMessage() + "]");
		}
	}

	@Override
	public void StubHandleMessage(Message m) {
		switch (m.what) {
		case Webs.PAGE_FINISHED:
			// The finished-load message is turned into a script call before being passed up, so
			// every page load in either view starts the document with the current index.
			m.what = Webs.JSCRIPT_CALL;
			m.obj = "onDocStart(" + docInfo.toString() + "," + curDocIndex + ")";
			super.StubHandleMessage(m);
			break;
		default:
			super.StubHandleMessage(m);
			break;
		}
	}

	/**
	 * The popup is rebuilt on each call, and the current document gets the selected icon.
	 */
	private void docSelect() {
		if (docList.length == 0) {
			AdmsApp.mApp.Alert("未找到文档");
			return;
		}

		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout mLayout = (LinearLayout) inflater.inflate(
				R.layout.right_menu_popupwindow, null);

		View mItemLayout;
		ImageView image;
		TextView mItemTitle;
		for (int i = 0; i < docList.length; i++) {
			mItemLayout = inflater.inflate(R.layout.ui_list_item_1, null);
			mItemLayout.setTag(i);
			mItemLayout.setBackgroundResource(R.drawable.right_menu_item_selector);
			mItemLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The popup is closed before the selection is applied, because the view may
					// reload.
					mPw.dismiss();
					doSelectAction((Integer) v.getTag());
				}
			});
			image = (ImageView) mItemLayout.findViewById(R.id.itemImage);
			if (i == curDocIndex) {
				image.setImageResource(R.drawable.doc_list_selected);
			} else {
				image.setImageResource(R.drawable.doc_list_icon);
			}

			mItemTitle = (TextView) mItemLayout.findViewById(R.id.itemTitle);
			mItemTitle.setTag(i);
			mItemTitle.setText(docList[i]);
			mItemTitle.setTextSize(12);
			mItemTitle.setTextColor(Color.BLUE);

			mItemLayout.setPadding(2, 5, 2, 5);
			mLayout.addView(mItemLayout);
		}

		LinearLayout layout1 = (LinearLayout) findViewById(R.id.docTopBar);
		// Tags were set as autoboxed Integers, so findViewWithTag(4) matches the select button
		// through equals.
		View target = layout1.findViewWithTag(4);

		mPw = null;
		mPw = new PopupWindow(mLayout);
		// A background drawable is set so that touches outside the popup can dismiss it.
		mPw.setBackgroundDrawable(new BitmapDrawable());
		mPw.setFocusable(true);
		mPw.setTouchable(true);
		mPw.setOutsideTouchable(true);
		mPw.setWidth(400);
		mPw.setHeight(LayoutParams.WRAP_CONTENT);
		mPw.update();
		mPw.showAsDropDown(target);
	}

	private void doSelectAction(int i) {
		// Choosing the document already shown does nothing; otherwise the active view reloads for
		// the new index.
		if (curDocIndex != i) {
			curDocIndex = i;
			if (curTabIndex == 0) viewPage();
			if (curTabIndex == 1) viewHtml();
		}
	}

	private void FlingBack(int param) {
		AdmsLog.d("FlingBack " + param);
		// Codes sent to the page: 1 up, 2 down, 3 left, 4 right.
		sendMessage(Webs.JSCRIPT_CALL, "onFlingChanged(" + param + ")");
	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Each axis is tested on its own with a 120-pixel threshold, so a diagonal fling can send
		// two codes; e.g. dx = -150, dy = -200 sends 1 and then 3.
		if (e2.getY() - e1.getY() < -120) {
			FlingBack(1);
		}
		if (e2.getY() - e1.getY() > 120) {
			FlingBack(2);
		}
		if (e2.getX() - e1.getX() < -120) {
			FlingBack(3);
		}
		if (e2.getX() - e1.getX() > 120) {
			FlingBack(4);
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {
	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return true;
	}
}
