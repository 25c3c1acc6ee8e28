/*
 * In the constructor, adds one full-width view to the activity's decor view. The view is pinned to
 * the top and its height is the platform's status_bar_height dimension. The setters only change
 * that view's visibility, alpha and background, so the constructor must have run before any of
 * them is called.
 */
package com.syrerel.szmfh;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 状态栏着色: 在窗口顶部(半透明状态栏之下)放一个与状态栏等高的视图
 */
public class SystemBarTintManager {
	private View mStatusBarTintView;

	public SystemBarTintManager(Activity activity) {
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		Resources res = activity.getResources();
		// Looks up the framework's own dimen resource. When it is missing, id is 0 and the height
		// falls back to 0, which gives a strip with no height.
		int id = res.getIdentifier("status_bar_height", "dimen", "android");
		int height = id > 0 ? res.getDimensionPixelSize(id) : 0;
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, height);
		lp.gravity = Gravity.TOP;
		mStatusBarTintView = new View(activity);
		// Starts GONE, so nothing shows until setStatusBarTintEnabled(true) is called.
		mStatusBarTintView.setVisibility(View.GONE);
		// The decor view is a FrameLayout, so the TOP gravity places the strip at the top edge of
		// the window.
		decor.addView(mStatusBarTintView, lp);
	}

	public void setStatusBarTintEnabled(boolean enabled) {
		mStatusBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	public void setStatusBarAlpha(float alpha) {
		mStatusBarTintView.setAlpha(alpha);
	}

	public void setStatusBarTintResource(int res) {
		mStatusBarTintView.setBackgroundResource(res);
	}
}
