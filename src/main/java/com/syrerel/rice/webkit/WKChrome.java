/*
 * Turns WebView chrome callbacks into Handler messages built by IncUtil.Message, with a Webs
 * constant as the what code, so the page's Handler reacts to them on its own thread. Every
 * override still calls the base implementation, so WebView's default behaviour is kept.
 */
package com.syrerel.rice.webkit;

import android.content.Context;
import android.os.Handler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.syrerel.rice.IncUtil;

/**
 * 把加载进度、标题和脚本对话框事件转发给页面的Handler
 */
public class WKChrome extends WebChromeClient {
	private Handler mHandler = null;

	public WKChrome(Context context, Handler messageHandler) {
		mHandler = messageHandler;
	}

	/**
	 * Every callback goes through here, so a null messageHandler fails with a NullPointerException
	 * on the first event.
	 */
	private void send(int what, Object obj) {
		mHandler.sendMessage(IncUtil.Message(what, obj));
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
		// Progress runs from 0 to 100. Any value under 100 sends PROGRESS_CHANGED with the number,
		// for example 45 gives PROGRESS_CHANGED(45). Exactly 100 sends PROGRESS_END with an empty
		// string.
		if (newProgress < 100)
			send(Webs.PROGRESS_CHANGED, newProgress);
		else
			send(Webs.PROGRESS_END, "");
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		super.onReceivedTitle(view, title);
		send(Webs.RECEIVED_TITLE, title);
	}

	// 弹出脚本对话框前先关闭进度条
	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		send(Webs.SHOW_DIALOG_BEFORE, "");
		return super.onJsAlert(view, url, message, result);
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
		send(Webs.SHOW_DIALOG_BEFORE, "");
		return super.onJsConfirm(view, url, message, result);
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		send(Webs.SHOW_DIALOG_BEFORE, "");
		return super.onJsPrompt(view, url, message, defaultValue, result);
	}
}
