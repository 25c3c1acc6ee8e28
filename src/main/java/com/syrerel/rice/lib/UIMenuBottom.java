/*
 * Shows a vertical popup list of titled items just above an anchor view; tapping an item passes
 * its url to a script callback on a SacBrowser host. Each row carries its url in its view tag. The
 * single popup field is replaced on every call, after any popup still showing is dismissed.
 */
package com.syrerel.rice.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syrerel.rice.IncUtil;
import com.syrerel.rice.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "InflateParams", "InflateParams", "InflateParams" })
public class UIMenuBottom {
	private Context ctx=null;
	private PopupWindow mPw=null;  
	 
	public UIMenuBottom(Context context) {
		ctx=context;
	}
	private static String toJsString(String s){
		StringBuilder sb=new StringBuilder("'");
		for(int i=0; i<s.length(); i++){
			char c=s.charAt(i);
			if((c>='0'&&c<='9')||(c>='a'&&c<='z')||(c>='A'&&c<='Z')) sb.append(c);
			else sb.append("\\u").append(Integer.toHexString(c|0x10000).substring(1));
		}
		return sb.append('\'').toString();
	}
	public void showBottomMenu(View anchor,JSONArray mItems){		 

		LinearLayout mLayout = new LinearLayout(ctx);	
		LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mLayout.setLayoutParams(plp);
		mLayout.setOrientation(LinearLayout.VERTICAL); 
		mLayout.setBackgroundColor(Color.argb(255, 0, 0, 0)); 
		mLayout.setBackgroundResource(R.drawable.uimenu);
		 
		int len=mItems.length();
		for(int i=0; i<len; i++) {
			try {
				JSONObject json=mItems.getJSONObject(i);
				String mUrl = IncUtil.JGet(json, "url","");
				String mText=IncUtil.JGet(json, "title","");
				TextView mBtn=new TextView(ctx);
				LayoutParams linearParams = 
						new LayoutParams(LayoutParams.WRAP_CONTENT,84);
				mBtn.setLayoutParams(linearParams);
				mBtn.setText(mText);
				mBtn.setTextColor(Color.argb(255, 255, 255,255));
				mBtn.setTextSize(17);
				mBtn.setTag(mUrl);
				mBtn.setPadding(30, 0, 30, 0);
				mBtn.setGravity(Gravity.CENTER);
				mBtn.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						// The tapped row is highlighted before the callback. The SacBrowser's
						// MenuBackName decides which window function receives the quoted url.
						v.setBackgroundColor(Color.parseColor("#33CCFF"));
						if(ctx instanceof SacBrowser) {
							SacBrowser Adms=(SacBrowser)ctx;
							String url=v.getTag().toString();
							String callBack="window."+Adms.MenuBackName+"("+toJsString(url)+")";
							Adms.sendMessage(SacBrowser.APP_CALL_JSCRIPT,callBack);
						}
						mPw.dismiss();
					}
				});
				mLayout.addView(mBtn);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
 
		// A popup still showing from an earlier call is closed before mPw is replaced.
		if(mPw!=null){
			if (mPw.isShowing()) mPw.dismiss();
		}
		// Estimated popup height. For example, three items give 3 * 84 + 5 = 257 px. Every array
		// element is counted, including any skipped by a JSON error.
		int maxHeight=mItems.length()*84+5;			
		mPw = new PopupWindow(mLayout);  
		//设置PopupWindow的背景  
		mPw.setBackgroundDrawable(new BitmapDrawable());  
		//设置PopupWindow是否可获得焦点  
		mPw.setFocusable(true);  
		//设置PopupWindow是否能响应点击事件  
		mPw.setTouchable(true);  
		//设置PopupWindow是否能够被外部点击事件关闭掉  
		mPw.setOutsideTouchable(true);  
		//设置PopupWindow的宽高  
		mPw.setWidth(LayoutParams.WRAP_CONTENT);
		mPw.setHeight(LayoutParams.WRAP_CONTENT);
		mPw.update();  
		  int[] location = new int[2];
		  anchor.getLocationOnScreen(location);
		// Places the popup's top-left corner half the anchor's width to the left of the anchor,
		// and maxHeight plus half the anchor's height above its top edge, so the list opens
		// upward.
		mPw.showAtLocation(anchor, Gravity.NO_GRAVITY,
	    location[0]-(anchor.getWidth()/2),	
	    location[1]-maxHeight-(anchor.getHeight()/2));
	}
}
