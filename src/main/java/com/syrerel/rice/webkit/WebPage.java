/*
 * Builds the app's standard WebView. One handler is shared by the chrome client, the WKView
 * navigation client and the JavaScript bridge exposed to pages as "adms", so all three report to
 * the same owner. The settings enable JavaScript, DOM storage, databases and geolocation, disable
 * zoom and saved form data, and load pages without the cache.
 */
package com.syrerel.rice.webkit;

import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.syrerel.rice.lib.SacApp;
import com.syrerel.rice.lib.WebViewBase;

public class WebPage extends WebViewBase {
	private Context mCtx = null;
	private Handler mHandler = null;

	public WebPage(Context context) {
		this(context,null);
	}
	
	public WebPage(Context context,Handler messageHandler) {
		super(context);
		mCtx = context;
		mHandler = messageHandler;
		// When no handler is given, an empty Handler is created so the clients never send to null;
		// the messages it receives are then dropped.
		if (mHandler == null) {
			mHandler = new Handler(){};
		}
		setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		setVerticalScrollBarEnabled(false);
		setWebChromeClient(new WKChrome(mCtx,mHandler));
		setWebViewClient(new WKView(mHandler));
		this.addJavascriptInterface(new WebJavaScript(mCtx,mHandler), "adms");
	   
		// Clearing the cache here together with LOAD_NO_CACHE below means pages are fetched from
		// the network every time.
		this.clearCache(true);

		this.setFocusable(true);
		this.requestFocus();

		ViewGroup.LayoutParams wrapParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		this.setLayoutParams(wrapParams);

		WebSettings set = this.getSettings();
		set.setSaveFormData(false);
		set.setSavePassword(false);
		set.setSupportZoom(false);
		set.setBuiltInZoomControls(false);

		set.setJavaScriptEnabled(true);
		set.setSupportMultipleWindows(true);

		set.setAllowFileAccess(true);
		set.setPluginsEnabled(true);
		set.setBlockNetworkImage(false);

		// HTML5新特性
		// 开启database支持
		set.setDatabaseEnabled(true);
		// 开启localStorage支持(DomStorage)
		set.setDomStorageEnabled(true);
		// 开启geolocation支持
		set.setGeolocationEnabled(true);

		set.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// HTML5 database files go to the app-private "database" directory, which is resolved
		// through the application context rather than through the passed context.
		String databasePath = SacApp.mApp.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
		set.setDatabasePath(databasePath);
		set.setDefaultFontSize(16);
		set.setDefaultFixedFontSize(16);
		set.setTextSize(WebSettings.TextSize.NORMAL);
		set.setCacheMode(WebSettings.LOAD_NO_CACHE);
	}

}
