/*
 * Wires the bottom toolbar buttons of the explorer. Each button's tag is parsed as an index that
 * picks its normal image, its highlighted image and the page it opens. A click swaps the images,
 * then asks the explorer, by method name through appHandler, to run loadPage or mfhCheckLogin.
 */
package com.syrerel.szmfh;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.syrerel.rice.ToolsBar;
import com.syrerel.rice.comm.AdmsLog;
import com.syrerel.rice.lib.SacApp;
import com.syrerel.rice.lib.SacBrowser;

import java.util.Vector;

public class ToolbarMFH extends ToolsBar {
	Vector<ImageButton> btns = new Vector<ImageButton>();

	public ToolbarMFH(SacBrowser explorer) {
		super(explorer);
	}

	public void init() {
		AdmsLog.e("");
		itemImage = new int[] {
				// 原始
				R.drawable.tb_r1_c1, R.drawable.tb_r1_c2, R.drawable.tb_r1_c3, R.drawable.tb_r1_c4, R.drawable.tb_r1_c5 };
		itemSelected = new int[] {
				// 选中时
				R.drawable.tb_r2_c1, R.drawable.tb_r2_c2, R.drawable.tb_r2_c3, R.drawable.tb_r2_c4, R.drawable.tb_r2_c5 };

		LinearLayout frame = (LinearLayout) Adms.findViewById(R.id.bottom_linearLayout_layout);
		// Each child is a LinearLayout whose first child may be an ImageButton. Other children are
		// skipped, so btns follows layout order.
		int num = frame.getChildCount();

		for (int i = 0; i < num; i++) {
			LinearLayout linear = (LinearLayout) frame.getChildAt(i);
			View view = linear.getChildAt(0);
			if (view instanceof ImageButton) {
				ImageButton b = (ImageButton) view;
				btns.add(b);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String tagName = (String) v.getTag();
						btnClicked(tagName);
					}
				});
			}
		}
		// The first collected button starts highlighted.
		btns.get(0).setBackgroundResource(itemSelected[0]);
	}

	void doOpenUrl(String url, String title) {
		// title is not used; only the file name is passed to loadPage.
		SacApp.appHandler.callMethod(Adms, "loadPage", url);
	}

	public void btnClicked(String tagName) {
		resetButtonImages(tagName);

		int ind = -1;
		try {
			ind = Integer.parseInt(tagName);
		} catch (Exception e) {
		}
		if(ind == 0){
			doOpenUrl("mfh_sy.htm", "首页");
		}else if(ind == 1){
			doOpenUrl("mfh_fl.htm", "分类");
		}else if(ind == 2){
			doOpenUrl("mfh_tjsp.htm", "推荐");
		}else if(ind == 3){
			doOpenUrl("mfh_gwc.htm", "购物车");
		}else if(ind == 4){
			// Tab 4 needs a login. When the timeout has passed, the explorer runs mfhCheckLogin
			// instead of opening the page.
			if(SacApp.mfhCheckLoginTimeout()){
				SacApp.appHandler.callMethod(Adms, "mfhCheckLogin");
			}else{
				doOpenUrl("mfh_wd.htm", "我的");
			}
		}
	}

	void resetButtonImages(String tagName) {
		int ind = tagToInt(tagName);
		int k;
		for (ImageButton b : btns) {
			k = tagToInt(b.getTag());
			if (k != ind) {
				// For example, clicking tag "2" gives button 2 itemSelected[2] and every other
				// button its itemImage entry.
				b.setBackgroundResource(itemImage[k]);
			}
			if (ind == k) {
				b.setBackgroundResource(itemSelected[k]);
			}
		}
	}

	int tagToInt(Object tagName) {
		// Tags that are null, not strings or not numeric give -1.
		int ind = -1;
		try {
			ind = Integer.parseInt((String) tagName);
		} catch (Exception e) {
		}
		;
		return ind;
	}

}
