/*
 * Wires the bottom toolbar of a SacBrowser. init puts a click listener on every row whose first
 * child is an ImageButton. The button's tag holds its index as text, which picks both the
 * highlight image and the command. Indices 0 and 1 first restore all default backgrounds and then
 * mark the tapped button. Every index is turned into a message or call on the browser: home,
 * message centre dialog, IM, a script call, or the settings menu.
 */
package com.syrerel.rice;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.syrerel.rice.comm.AdmsLog;
import com.syrerel.rice.lib.SacBrowser;
import com.syrerel.rice.webkit.Webs;
import com.syrerel.rice.weight.DialogListener;
import com.syrerel.rice.weight.SacDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ToolsBar {

	public SacBrowser Adms = null;
	/**
	 * Both arrays are indexed by toolbar position. resetBackground uses a child's position and the
	 * click handler uses the tag index, so each needs an entry for every toolbar child.
	 */
	public int itemImage[] = new int[] {R.drawable.home,R.drawable.message,R.drawable.gt,R.drawable.back,R.drawable.setting};
	public int itemSelected[] = new int[] {R.drawable.homeed,R.drawable.messageed,R.drawable.gted,R.drawable.backed,R.drawable.settinged};
	
	public ToolsBar(SacBrowser explorer){
		Adms = explorer;
	}
	
	public void init(){
		LinearLayout frame = (LinearLayout) Adms.findViewById(R.id.bottom_linearLayout_layout);
		int num = frame.getChildCount();
		for(int i=0;i<num;i++){
			LinearLayout linear = (LinearLayout) frame.getChildAt(i);
			View child = linear.getChildAt(0);
			// Rows whose first child is a FrameLayout get no listener here, but resetBackground
			// still resets them.
			if(child instanceof ImageButton){
				ImageButton b = (ImageButton) linear.getChildAt(0);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						 String tagName = (String) v.getTag();
						 // The tag must be a whole number in text form. For example, "1"
						 // highlights the button with messageed and opens the message centre.
						 int index = Integer.parseInt(tagName);
						 // Only home and messages keep a selected look. Indices 2 to 4 act without
						 // changing the highlight.
						 if(index < 2){
							 resetBackground();
							 v.setBackgroundResource(itemSelected[index]);
						 }
						 executeCmd(tagName);
					}	
				});
			}
		}	
	}
	
	public void resetBackground(){
		LinearLayout frame = (LinearLayout) Adms.findViewById(R.id.bottom_linearLayout_layout);
		int num = frame.getChildCount();
		for(int i=0;i<num;i++){
			LinearLayout linear = (LinearLayout) frame.getChildAt(i);
			ImageButton item = null;
			View child = linear.getChildAt(0);
			if(child instanceof ImageButton){
				item = (ImageButton) linear.getChildAt(0);
			}
			if(child instanceof FrameLayout){
				FrameLayout flayout = (FrameLayout) child;
				item = (ImageButton) flayout.getChildAt(0);
			}
			// Each row's first child must be an ImageButton or a FrameLayout whose first child is
			// an ImageButton. Otherwise item is still null here.
			item.setBackgroundResource(itemImage[i]);
		}		
	}
	
	public void executeCmd(String tag){
		AdmsLog.d("ToolBar tag-->"+tag);
		// Indices outside 0 to 4 reach the empty default case and do nothing.
		switch(Integer.parseInt(tag)){
			case 0:{//首页
				Adms.sendMessage(SacBrowser.BACK_HOME, "");
				break;
			}
			case 1:{//消息
				JSONObject mOpt = new JSONObject();
				try {
					mOpt.put("title", "消息中心");
					mOpt.put("url", "file://"+AdmsApp.getMessageUrl());
					Adms.sendMessage(Webs.SHOW_MODE_DIALOG, mOpt.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
			case 2:{
				Adms.sendMessage(SacBrowser.SHOW_IM,"");
				break;
			}
			case 3:{//返回
				// Sends the page script Amia.back() to run in the browser, rather than leaving the
				// activity directly.
				Adms.sendMessage(SacBrowser.APP_CALL_JSCRIPT, "Amia.back()");
				break;
			}
			case 4: {// 设置
				if (Adms.menuBottom != null) {
					try {
						// Menu entries come from the TOOL_MENU config JSON, and an empty array is
						// used when it is not set.
						Adms.menuBottom.showBottomMenu(Adms.findViewById(R.id.tool_item_set), new JSONArray(Config.getString(Config.TOOL_MENU, "[]")));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// Without a bottom menu, the activity's standard options menu is shown
					// instead.
					Adms.openOptionsMenu();
				}
				break;
			}
			default:{
				
			}
		}
	}
	
	public void btnClicked(String tagName){
		

	}
	
	//重新登录对话框
	private void reLoadLogin(){
		SacDialog.Show(Adms, new DialogListener(){

			@Override
			public void Confirm() {
				Adms.login();
			}

			@Override
			public void Cancel() {

			}
			
		}, Adms.getString(R.string.app_login_relogin));
	}
}
