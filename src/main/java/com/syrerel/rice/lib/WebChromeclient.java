/*
 * Tells its Explorer to close the progress bar, with an empty string as the message text, each
 * time a page's loading progress reaches 100.
 */
package com.syrerel.rice.lib;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.syrerel.rice.Explorer;

/**
 * 监视页面加载进度，加载结束时关闭进度条
 */
public class WebChromeclient extends WebChromeClient {
	private Explorer mExplorer = null;

	public WebChromeclient(Explorer explorer) {
		mExplorer = explorer;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
		if (newProgress == 100) {
			mExplorer.sendMessage(SacBrowser.PROGRESS_BAR_CLOSE, "");
		}
	}
}
