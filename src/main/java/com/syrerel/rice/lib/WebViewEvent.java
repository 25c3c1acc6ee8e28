/*
 * Hooks a WebViewBase's scroll callback so that page scripts learn when the view reaches the top
 * or bottom of its content, through Amia.onSChanged with 1 or -1.
 */
package com.syrerel.rice.lib;

import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.webkit.WebView;

import com.syrerel.rice.lib.WebViewBase.ScrollInterface;

public class WebViewEvent {
	private static OnTouchListener _mOnTouchlistener =new OnTouchListener(){
		@Override
		public boolean onTouch(View v, MotionEvent event) {
 			int action = event.getAction();            
			if (action == MotionEvent.ACTION_MOVE) {    
 				if ( event.getX()>0 ){
				}				
			}else if (action==MotionEvent.ACTION_UP){
			}
			return false;
		}
	};
	
	
 	/**
 	 * One static listener is shared by every WebView it is registered on. It keeps no state and
 	 * works only from the view passed in.
 	 */
 	private static ScrollInterface _scrolllistener=new ScrollInterface(){
		@Override
		public void onSChanged(WebView web, int l, int t, int oldl, int oldt) { 
 				float totalHeight   =   web.getContentHeight()*web.getScale();	
 				float curHeight  = web.getHeight() + web.getScrollY();				
 				// The bottom is detected only when the scaled content height exactly equals the
 				// visible bottom. A page that fits without scrolling can trigger both calls in one
 				// event.
 				if (totalHeight-curHeight==0) {	 
 					web.loadUrl("javascript:Amia.onSChanged(-1)"); //用于触发框架事件：scrollToend
 				}
 				if (web.getScrollY()==0){
 					web.loadUrl("javascript:Amia.onSChanged(1)"); //触发scrollTotop
 				}
		}		
	};
	
	/**
	 * 注册滑动事件
	 * 
	 * @param web WebView类
	 */
	public static void setOnTouchListener(WebViewBase web){
 	//用于监听滑动事件
		web.setOnCustomScroolChangeListener(_scrolllistener);
	}
}
