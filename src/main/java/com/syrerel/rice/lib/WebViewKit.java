/*
 * Builds the WebView the Explorer uses: a WebViewBase with this package's chrome and page clients,
 * a JScript bridge exposed to pages, the scroll listener from WebViewEvent and a fixed set of
 * WebSettings. Each getWebView call creates a new, separately configured view.
 */
package com.syrerel.rice.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.syrerel.rice.Explorer;
import com.syrerel.rice.JScript;

/**
 * 
 * 工具包
 *
 */
public class WebViewKit {
	/**
	 * Name under which the JScript object is visible to page scripts, as window.adms.
	 */
	private final String jsPix="adms";
	private Explorer mExplorer = null;
	
	public WebViewKit(Context context) {
		// The context must be an Explorer; the cast throws otherwise.
		mExplorer = (Explorer) context;
	}
	/**
	 * 创建并配置WebView
	 * @return WebView实例
	 */
	@SuppressLint("ClickableViewAccessibility")
	public WebView getWebView() {						
		 
		WebViewBase web=new WebViewBase(mExplorer);		
		web.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);	
		web.setWebChromeClient(new WebChromeclient(mExplorer));
		web.addJavascriptInterface(new JScript(mExplorer), jsPix);
		web.setWebViewClient(new WebViewclient(mExplorer));
		// Clears the resource cache, including disk files because of the true argument, whenever a
		// view is created.
		web.clearCache(true);
		web.requestFocus();
		web.setFocusable(true); 	
		web.setTag("admsBrowser");
		web.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		
		// Registers only the scroll listener, which reports reaching the top or bottom to page
		// script.
		WebViewEvent.setOnTouchListener(web);
		WebSettings set = web.getSettings(); 		
		set.setSaveFormData(false);
		set.setSavePassword(false);
		set.setSupportZoom(false);
		set.setBuiltInZoomControls(true);
		set.setJavaScriptEnabled(true);
		set.setSupportMultipleWindows(true);
		// 本地文件权限
		set.setAllowFileAccess(true);
		// 启用第三方插件
		set.setPluginsEnabled(true);
		set.setBlockNetworkImage(false);
		// 数据库管理模式
		set.setDatabaseEnabled(true);
		set.setDomStorageEnabled(true);
		set.setGeolocationEnabled(true);
		// Web databases are stored in the app-private directory named database, taken from
		// SacApp's application context.
		String databasePath = SacApp.mApp.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
		set.setDatabasePath(databasePath);
		// 设置字体大小
		set.setDefaultFontSize(16);
		// 设置等宽字体默认大小
		set.setDefaultFixedFontSize(16);
		// The text-size and cache-mode switches are driven by local constants, so they always
		// select NORMAL text and LOAD_DEFAULT caching.
		int mTextSize =100;
		switch (mTextSize) {
			case 200:
				set.setTextSize(WebSettings.TextSize.LARGEST);
				break;
			case 150:
				set.setTextSize(WebSettings.TextSize.LARGER);
				break;
			case 100:
				set.setTextSize(WebSettings.TextSize.NORMAL);
				break;
			case 75:
				set.setTextSize(WebSettings.TextSize.SMALLER);
				break;
			case 50:
				set.setTextSize(WebSettings.TextSize.SMALLEST);
				break;
			default:
				set.setTextSize(WebSettings.TextSize.NORMAL);
				break;
		}
		int type = 2;
		switch (type) {// 设置原始缓存模式
			case 0:
				set.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			case 1:
				set.setCacheMode(WebSettings.LOAD_CACHE_ONLY);
				break;
			case 2:
				set.setCacheMode(WebSettings.LOAD_DEFAULT);
				break;
			case 3:
				set.setCacheMode(WebSettings.LOAD_NO_CACHE);
				break;
			case 4:
				set.setCacheMode(WebSettings.LOAD_NORMAL);
				break;
		}
		return web;
	}	
}
