/*
 * Routes link clicks and page events from a WebView. Every navigation is intercepted: documents
 * open in FileView, tel: and mailto: links are ignored, external pages go to the system browser,
 * and everything else loads in the same view. Page start, finish and error are forwarded to the
 * handler as Webs messages.
 */
package com.syrerel.rice.webkit;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.syrerel.rice.FileView;
import com.syrerel.rice.IncUtil;
import com.syrerel.rice.Mime;
import com.syrerel.rice.comm.AdmsLog;
import com.syrerel.sdk.util.StringUtils;

public class WKView extends WebViewClient {

	private Handler mHandler = null;

	public WKView(Handler messageHandler) {
		mHandler = messageHandler;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		AdmsLog.d(url);
		//如果是文档则打开文档浏览
		if (Mime.isMime(url)) {
			FileView.instance(view.getContext(), url);
		} else if (url.startsWith("tel:") || url.startsWith("mailto:")) {
			// Do Nothing;
		} else if (StringUtils.isExternalUrl(url)) {//外部网页交给系统浏览器
			view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} else {//其他正常动作
			view.loadUrl(url);
		}
		// Returning true in every branch means the WebView never follows a link on its own; only
		// the loadUrl branch shows a page in this view.
		return true;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// Focusing at each page start lets the new page receive key input.
		view.requestFocus();
		view.setFocusable(true);
		mHandler.sendMessage(IncUtil.Message(Webs.PAGE_STARTED, ""));
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		mHandler.sendMessage(IncUtil.Message(Webs.PAGE_FINISHED, ""));
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		mHandler.sendMessage(IncUtil.Message(Webs.PAGE_ERROR, "[" + errorCode + "]" + description));
		Toast toast = Toast.makeText(view.getContext(), "Oh no! " + description, Toast.LENGTH_LONG);
		toast.setGravity(49, 0, 0);
		toast.show();
		try {
			AdmsLog.e("[" + errorCode + "]" + description);
			// Stops the failing load and blanks the view, so only the toast and the PAGE_ERROR
			// message report the failure.
			view.stopLoading();
			view.clearView();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
