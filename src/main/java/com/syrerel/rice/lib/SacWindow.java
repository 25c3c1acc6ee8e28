/*
 * Opens a page address in an embedded WebView built by WebViewKit. An absolute URL is either
 * handed to the system or loaded directly after a local-file check. A relative one is prefixed
 * with the application host, posted through Http.getFile into a cached local file and then opened
 * from disk. Progress, page opening and errors go to the Explorer through sendMessage.
 */
package com.syrerel.rice.lib;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.syrerel.rice.AdmsApp;
import com.syrerel.rice.Explorer;
import com.syrerel.rice.R;
import com.syrerel.rice.comm.AdmsLog;
import com.syrerel.rice.plugins.Apath;
import com.syrerel.rice.plugins.Cookie;
import com.syrerel.rice.plugins.Http;
import com.syrerel.sdk.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 该类利用WebView显示网页(内置网页或者外来网页)
 * 
 */
public class SacWindow {
	private WebView web = null;
	private Explorer mExplorer = null;
	private AdmsApp Adms = null;
	public Cookie mCookie =null;
	/**
	 * 初始化网页类
	 * @param context 基类
	 * @param application AdmsApp对象
	 */
	public SacWindow(Context context, Application application) {
		// The context must be an Explorer and the application an AdmsApp; either cast throws
		// otherwise.
		mExplorer = (Explorer) context;
		mCookie = new Cookie(context);
		Adms = (AdmsApp) application;
		web = (new WebViewKit(mExplorer)).getWebView();
	}

	/**
	 * 通过WebView方式打开本地或者网络页面
	 * @param url 页面网址
	 */
	public void  loadUrlPage(String url){
		// The cache file name depends only on the URL, so loading the same address again writes to
		// the same file.
		String file =getFileName(url);
		cahceWebPage(url,file);
	}

	public void cahceWebPage(String mUrl, String fileName) {
		String urlPix = mUrl.toLowerCase();
		// The lower-cased copy is used only for the absolute check; the original URL is what gets
		// opened or loaded.
		if (StringUtils.isAbsoluteUrl(urlPix)) { 
			if(StringUtils.isExternalUrl(mUrl))mExplorer.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl)));
			else if(checkHtml(mUrl))web.loadUrl(mUrl);
			else{
				Adms.Alert(Adms.getString(R.string.app_not_find_file));
			}
		} else {
			String url=null;
			// Joins host and path with exactly one slash: "index.html" and "/index.html" both
			// become host + "/index.html".
			if (mUrl.startsWith("/")) {
				url = AdmsApp.getHost() + mUrl;
			} else {
				url = AdmsApp.getHost() + "/" + mUrl;
			}
			url=StringUtils.appendSysParamToUrl(url);
			cachePage(url,fileName);
		}
	}
	private boolean checkHtml(String path){	
		String tmp=path;
		boolean isOk;
		try {
			if (tmp.startsWith("file://")==false) return true;
			isOk=true;
			if (tmp.startsWith("file://") && !tmp.startsWith("file:///android_asset")) {
				tmp = tmp.substring(7);
				int index = tmp.indexOf("?");
				if (index > -1) {
					tmp = tmp.substring(0, index) ;
				}
				File f = new File(tmp);
				isOk=f.isFile();
			}
		} catch (Exception e) {
			AdmsLog.e("",e);
			isOk=false;
			e.printStackTrace();
		}
		return isOk;
	}
	//缓存页面并完成跳转, 地址中的 _qString(系统参数, 含密码)随请求体提交
	private void cachePage(String url,String fileName){
		mExplorer.sendMessage(SacBrowser.PROGRESS_BAR,mExplorer.getString(R.string.app_net_caption));
		String file = Apath.getWebBin() + fileName;
		// Expects a '?' in the URL. The text after the first '?' is written as the request body,
		// and the text before it is the request address.
		final String body = url.substring(url.indexOf("?") + 1);
		Http.HttpInterface mFace = new Http.HttpInterface() {
			@Override
			public void mBack(String result) {
				String mUrl = "file://" + result ;
				mExplorer.sendMessage(SacBrowser.OPEN_PAGE,mUrl);
			}
			@Override
			public void mWrite(OutputStream os) {	
				try {
					os.write(body.getBytes("UTF-8"));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void mError(String message) { 
				mExplorer.sendMessage(SacBrowser.PROGRESS_BAR_CLOSE, "");
				mExplorer.Alert(message);
			}	
			@Override
			public void mInfos(String message) {
			}			
		};
		Http.getFile(url.substring(0, url.indexOf("?")),mFace, file);
	}

	private String getFileName(String url){
		// Example: a hash of -123 becomes 123, giving "_tmp_123.html".
		int hashCode = url.hashCode();		
		if (hashCode < 0) hashCode = Math.abs(hashCode);
		String fullName="_tmp_" + String.valueOf(hashCode) + ".html";
		return fullName;
	}
	/**
	 * 获取WebView类
	 * @return WebView实例
	 */
	public WebView getWebView(){
		return web;
	}
	public void stopLoading(){
		web.stopLoading();
	}
	public boolean canGoBack(){
		return web.canGoBack();
	}
	public void callBack(String str){
		//@TODO 返回操作
		AdmsLog.d("未实现功能："+str);
	}

}
