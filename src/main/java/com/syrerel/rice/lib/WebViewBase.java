/*
 * A WebView that passes every scroll change to at most one registered ScrollInterface, along with
 * itself and the new and previous scroll offsets.
 */
package com.syrerel.rice.lib;

import android.content.Context;
import android.webkit.WebView;

/**
 * 带滚动监听的WebView
 */
public class WebViewBase extends WebView {

	public WebViewBase(Context context) {
		super(context);
	}

	private ScrollInterface mScrollinterface;
	public static interface ScrollInterface {
		public void onSChanged(WebView view, int l, int t, int oldl, int oldt);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mScrollinterface != null) {
			mScrollinterface.onSChanged(this, l, t, oldl, oldt);
		}
	}

	/**
	 * Replaces any earlier listener; passing null stops the forwarding.
	 */
	public void setOnCustomScroolChangeListener(ScrollInterface _scrollinterface) {
		this.mScrollinterface = _scrollinterface;
	}
}
