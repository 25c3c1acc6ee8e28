/*
 * Handles navigation and load events for the Explorer's WebView. It routes links, resets the title
 * bar when a page starts, returns to the previous page after a failed load, and tells page scripts
 * when a page has finished. isError carries a failure from onReceivedError to the next
 * onPageFinished and is cleared when another page starts.
 */
package com.syrerel.rice.lib;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syrerel.rice.Explorer;
import com.syrerel.rice.FileView;
import com.syrerel.rice.Mime;
import com.syrerel.rice.comm.AdmsLog;
import com.syrerel.sdk.util.StringUtils;

/**
 * 用于监视页面加载、错误、认证及重定向等事件
 *
 */
public class WebViewclient extends WebViewClient{
	private Explorer mExplorer=null;
	private boolean isError=false;
	public WebViewclient(Explorer explorer) {
		mExplorer=explorer;
	}	
	@Override
    public boolean shouldOverrideUrlLoading(WebView view, String url){
		// Always returns true, so the WebView never navigates on its own. File-type URLs go to
		// FileView, tel: and mailto: links are dropped, external addresses open in another app,
		// and all others are loaded back into this view.
		if (Mime.isMime(url)) 
			FileView.instance(view.getContext(), url);
		else if (url.startsWith("tel:") || url.startsWith("mailto:")) {	 
		}else if (StringUtils.isExternalUrl(url)) {
			view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}else{
			view.loadUrl(url);	
		}
		return true;
	}  
    /**
     * 页面加载开始时调用,此处可以显示一个进度条，表示维在加载
     * @param view webview
     * @param url 加载的页面地址
     */
	@Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
		mExplorer.sendMessage(SacBrowser.RESET_TITLE_BAR,"");
		view.requestFocus();
        view.setFocusable(true); 	
        isError=false;
 	}
	/** 页面加载结束时调用，在这个地方可以取消进度条 
	 * @param view webview
	 * @param url 加载页面地址
	 */
	@Override 
	public void onPageFinished(WebView view, String url) {	
		// A page that reported an error is abandoned for the previous history entry.
		if (isError) view.goBack();
		// Clears the Explorer's loading flag and calls window.miaOnStart only if the page defines
		// it.
		mExplorer.isLoadPaging=false;
		//通知js
		mExplorer.execJs("if(window.miaOnStart) window.miaOnStart();");
	}
	/**
	 * 加载资源时调用
	 * 
	 * @param view
	 * @param url
	 */
	@Override
	public void onLoadResource(WebView view, String url) {
		super.onLoadResource(view, url);
	}

    /** 报告错误信息 
     * @param view webview
     * @param errorCode 错误码
     * @param description 错误描述
     * @param failingUrl 失败页面地址
     */
	@Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		mExplorer.Alert("[" + errorCode + "]" + description);
		isError=true;
		mExplorer.sendMessage(SacBrowser.PROGRESS_CLOSE, "");
		mExplorer.stopPage();
	}
	
	/**
	 * 请求用户认证
	 * 
	 * @param view
	 * @param handler
	 * @param host
	 * @param realm
	 */
	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
		// Every HTTP authentication request is refused; only the host and realm are logged.
		handler.cancel();
		AdmsLog.d("onReceivedHttpAuthRequest()" + host + "/" + realm);
	}
	
   /**
    *  重定向次数过多时调用
    * @param cancelMsg 当前消息
    * @param continueMsg 继续消息
    */
	@Override
    public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
		AdmsLog.d("onTooManyRedirects()" + cancelMsg.toString());
        // Sending the cancel message stops the load instead of following more redirects.
        cancelMsg.sendToTarget();
    }	
}
