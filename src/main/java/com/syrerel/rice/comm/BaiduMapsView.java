/*
 * Shows a Baidu static map image, centred and marked on the coordinates passed as the "X" and "Y"
 * intent extras, in a WebView. The zoom buttons change the zoom field and reload a freshly built
 * URL. A progress dialog is shown from page start until the page finishes or fails.
 */
package com.syrerel.rice.comm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.syrerel.rice.AdmsApp;
import com.syrerel.rice.R;

public class BaiduMapsView extends Activity {

	private WebView mView = null;
	private ProgressDialog dialog = null;
	private String  mJd;
	private String  mWd;
	/**
	 * Zoom starts at 16, and each button press moves it by one with no bounds check.
	 */
	private int zoom = 16;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.maps_blower);
		mJd = getIntent().getStringExtra("X");
		mWd = getIntent().getStringExtra("Y");
		mView = (WebView) findViewById(R.id.maps_webview);
		
		mView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		mView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				start();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				close();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				close();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Keeps every navigation inside this WebView instead of handing it to another app.
				view.loadUrl(url);
				return true;
			}

		});
	
		ImageButton larger = (ImageButton)findViewById(R.id.larger);
		larger.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				zoom=zoom+1;
				requestUpdateZoom();
			}
		});
		
		ImageButton mini = (ImageButton)findViewById(R.id.mini);
		mini.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				zoom=zoom-1;
				requestUpdateZoom();
			}
		});
		requestUpdateZoom();
	}
	
	private void requestUpdateZoom() {
		// Clears the cache so the new zoom is fetched instead of served from a cached image.
		mView.clearCache(true);
		mView.loadUrl(getUrl());
	}

	public static String getMapUrl(String jd, String wd,int width,int height,int zoom) {
		final String url = "http://api.map.baidu.com/staticimage?center=__jd,__wd&width=__width&height=__height&markers=__jd,__wd&zoom=__zoom";
		// jd and wd each occur twice in the template, for centre and marker, so they use
		// replaceAll while the others occur once. A null coordinate, such as a missing extra,
		// makes replaceAll throw NullPointerException, and '$' or '\' in it is read as a
		// replacement-group sign.
		String mUrl = url.replaceAll("__jd", jd);
		mUrl = mUrl.replaceAll("__wd", wd);
		mUrl = mUrl.replaceFirst("__width", width+"");
		mUrl = mUrl.replaceFirst("__height", height+"");
		mUrl = mUrl.replaceFirst("__zoom", zoom+"");
		AdmsLog.d(mUrl);
		return mUrl;
	}
	
	public String getMapUrl(String jd, String wd){

		// The image is half the screen in each dimension, e.g. 540 by 960 on a 1080 by 1920
		// screen.
		int width = AdmsApp.SCREEN_WIDTH*5/10;
		int height = AdmsApp.SCREEN_HEIGHT*5/10;
		return getMapUrl(jd, wd,width,height,zoom);
	}
	
	private String getUrl() {
		return getMapUrl(mJd,mWd);
	}

	private void start() {
		if (dialog == null) {
			dialog = new ProgressDialog(this);
			dialog.setTitle("请稍候！");
			dialog.setIndeterminate(true);
			dialog.setMessage("正在加载地图...");
			dialog.setCancelable(true);
			dialog.show();
		}
	}

	private void close() {
		// an error and the page end may both close the dialog
		if (dialog != null) {
			dialog.dismiss();
			// Nulling the field lets the next page start create a new dialog.
			dialog = null;
		}
	}
}
