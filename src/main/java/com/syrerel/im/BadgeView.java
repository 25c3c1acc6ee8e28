/*
 * Wraps a target view in a new FrameLayout that takes the target's place and layout params in its
 * parent, then stacks this bold text badge over the target's top right corner. The badge starts
 * hidden. show and hide switch its visibility and can fade it in or out over 200 ms.
 */
package com.syrerel.im;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syrerel.rice.R;

/**
 * 角标: 把目标View放进一个FrameLayout, 角标叠在它的一角上
 */
public class BadgeView extends TextView {

	public static final int POSITION_TOP_RIGHT = 2;

	public BadgeView(Context context, View target) {
		super(context);
		setBackgroundResource(R.drawable.badge_bg);
		setGravity(Gravity.CENTER);
		setTypeface(Typeface.DEFAULT_BOLD);
		// Four density-independent pixels of side padding, e.g. 8 px at density 2.
		int p = (int) (4 * getResources().getDisplayMetrics().density);
		setPadding(p, 0, p, 0);
		setVisibility(View.GONE);

		// 用FrameLayout替换目标在父布局中的位置
		ViewGroup parent = (ViewGroup) target.getParent();
		// The target must already have a ViewGroup parent. Its index and layout params are read
		// before removal so the container lands in the same slot with the same size.
		int index = parent.indexOfChild(target);
		ViewGroup.LayoutParams lp = target.getLayoutParams();
		parent.removeView(target);
		FrameLayout container = new FrameLayout(context);
		parent.addView(container, index, lp);
		container.addView(target, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// Added after the target, so the badge draws on top. Its FrameLayout params must exist
		// before setBadgePosition casts them.
		container.addView(this, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		setBadgePosition(POSITION_TOP_RIGHT);
	}

	public void setBadgePosition(int position) {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
		lp.gravity = Gravity.TOP | Gravity.RIGHT;
		setLayoutParams(lp);
	}

	public void show(boolean animate) {
		toggle(View.VISIBLE, animate, 0, 1);
	}

	public void hide(boolean animate) {
		toggle(View.GONE, animate, 1, 0);
	}

	// 状态改变时才淡入/淡出
	private void toggle(int visibility, boolean animate, float from, float to) {
		// A call in the state already shown does nothing, so the fade is not replayed.
		if (getVisibility() != visibility) {
			setVisibility(visibility);
			if (animate) {
				fade(from, to);
			}
		}
	}

	private void fade(float from, float to) {
		AlphaAnimation a = new AlphaAnimation(from, to);
		a.setDuration(200);
		startAnimation(a);
	}
}
