/*
 * Builds three kinds of popup menu from a JSON array of {icon, text} entries: a horizontal row
 * dropped below the top bar, a stack of buttons at the bottom of the window, and a narrow list
 * below the right bar button. Each show method parses the array, turns an icon of "--" into a
 * separator, creates one view per entry, then assigns a new PopupWindow to the shared field and
 * displays it. A tap dismisses the popup and calls window.<menu>__(index) in page script, through
 * the host Explorer or WebPageActivity, with the entry's array index. clean() closes whatever
 * popup was assigned last.
 */
package com.syrerel.rice.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syrerel.rice.AdmsApp;
import com.syrerel.rice.Explorer;
import com.syrerel.rice.IncUtil;
import com.syrerel.rice.R;
import com.syrerel.rice.comm.AdmsLog;
import com.syrerel.rice.webkit.WebPageActivity;
import com.syrerel.rice.webkit.Webs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "InflateParams", "InflateParams", "InflateParams", "NewApi" })
public class SacMenu {
	// Host screen. It must be an Activity for the anchor lookups and for the cast in
	// showTopRightMenu. Only an Explorer or a WebPageActivity receives click callbacks; in any
	// other host a tap just closes the popup.
	private Context ctx=null;
	// The single popup used by all three show methods and read by every item's click listener.
	// Each show assigns a new popup here, and clean() acts on whatever was assigned last.
	private PopupWindow mPw=null;  
	 
	public SacMenu(Context context) {
		ctx=context;
	}
	/**
	 * 显示顶部下拉菜单
	 * 
	 * @param opts 菜单参数
	 */
	public void showTopDownMenu(String opts){
		JSONArray mItems;
		// A string that is not a JSON array ends the call here with an alert, before any view is
		// built.
		try {
			mItems = new JSONArray(opts);
		} catch (Exception e) {
			e.printStackTrace();
			AdmsLog.e(opts, e);
			AdmsApp.mApp.Alert("解释参数失败！");
			return ;
		}
 
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		HorizontalScrollView mScroll=(HorizontalScrollView) inflater.inflate(R.layout.down_menu_popupwindow,null);
		LinearLayout mLayout = (LinearLayout)mScroll.findViewById(R.id.scrollcontext);

		int len=mItems.length();
		/**
		 * AdmsApp.SCREEN_WIDTH
		 * 首先判断有几个“--”，减去这些个数和宽度
		 * 剩下的按项平均分宽度
		 * 当然，也会有一些不足，比如每个单元格内会留白。可以通过调整界面设计进行优化
		 */
		int isplit=0;
		// The first pass only counts separators, so the width left for real items is known before
		// any item view is created. An element that is not an object is skipped here and again in
		// the second pass.
		for(int i=0; i<len; i++) {
			try {
				JSONObject json=mItems.getJSONObject(i);
				String mIcon = IncUtil.JGet(json, "icon","");
				if (mIcon.equals("--")) isplit++;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		int len1=len-isplit;//实际有效项
		// Example: with a 1080 px screen and five entries of which one is "--", isplit is 1, len1
		// is 4 and each item gets (1080 - 5) / 4 = 268 px.
		int itemwidth=(AdmsApp.SCREEN_WIDTH-isplit*5)/Math.max(len1, 1);//全是分隔线或没有项时不除以零
		// Keeps items tappable on narrow screens or long lists; when items no longer fit, the
		// horizontal scroll view that is the popup root lets the row scroll.
		if (itemwidth<64) itemwidth=64;
		
		for(int i=0; i<len; i++) {
			try {
				JSONObject json=mItems.getJSONObject(i);
				View mSView; 
				String mIcon = IncUtil.JGet(json, "icon","");
				if (mIcon.equals("--")) {
					mSView  = new View(ctx);
					LayoutParams linearParams = 
							new LayoutParams(1, 86);
					linearParams.setMargins(10, 5, 10, 5);
					mSView.setLayoutParams(linearParams);
					mSView.setBackgroundResource(R.drawable.layout_shape_line);
				}else{
					LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.ui_item_top_bottom, null);	
					LayoutParams linearParams = 
							new LayoutParams(itemwidth, LayoutParams.MATCH_PARENT);
					linearParams.setMargins(0, 5, 0, 5);
					linearParams.gravity=Gravity.CENTER;
					layout.setLayoutParams(linearParams);
					layout.setGravity(Gravity.CENTER);
					// The tag keeps the item's position in the original JSON array, separators
					// included. The index sent to script therefore matches the caller's array
					// rather than the count of visible items.
					layout.setTag(String.valueOf(i));
					layout.setBackgroundResource(R.drawable.top_down_menu_item_focus);
					layout.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							// The listener reads mPw at tap time, so it dismisses whichever popup
							// the field holds at that moment.
							mPw.dismiss();
							int index=Integer.parseInt(v.getTag().toString());
							// Both checks run independently. The script call goes to the Explorer
							// message handler or to the WebPageActivity one, depending on the
							// host.
							if(ctx instanceof Explorer) {
								((Explorer)ctx).sendMessage(SacBrowser.APP_CALL_JSCRIPT,"window.showTopDownMenu__("+index+")");
							}
							if(ctx instanceof WebPageActivity) {
								((WebPageActivity)ctx).sendMessage(Webs.JSCRIPT_CALL,"window.showTopDownMenu__("+index+")");
							}
						}
					});
					String mText=IncUtil.JGet(json, "text","未知");
					TextView mTxt=(TextView)layout.findViewById(R.id.itemTitle);
					mTxt.setText(mText);
					mTxt.setTextSize(12);
					mTxt.setTextColor(Color.BLUE); 
					mTxt.setTextScaleX(1.1f);
					ImageView mImage=(ImageView)layout.findViewById(R.id.itemImage);
					mImage.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,48));
					// An empty icon leaves the layout's default image. A non-empty one that
					// IncUtil.getBitmap cannot turn into a bitmap is also ignored.
					if(mIcon.equals("")==false){
						Bitmap bitmap = IncUtil.getBitmap(mIcon);
						if (bitmap!=null){
							ImageView mImage1=(ImageView)layout.findViewById(R.id.itemImage);
							mImage1.setImageBitmap(bitmap);
						}
					}
					mSView=layout;
				}	
				mLayout.addView(mSView);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
 
		// The last argument makes the popup focusable. The MATCH_PARENT height given here is
		// replaced below by WRAP_CONTENT.
		mPw = new PopupWindow(mScroll,  
				ViewGroup.LayoutParams.MATCH_PARENT,  
				ViewGroup.LayoutParams.MATCH_PARENT, true);  
		//设置PopupWindow的背景  
		mPw.setBackgroundDrawable(new BitmapDrawable());  
		//设置PopupWindow是否可获得焦点  
		mPw.setFocusable(true);  
		//设置PopupWindow是否能响应点击事件  
		mPw.setTouchable(true);  
		//设置PopupWindow是否能够被外部点击事件关闭掉  
		mPw.setOutsideTouchable(true);  
		//设置PopupWindow的宽高  
		mPw.setWidth(LayoutParams.MATCH_PARENT);
		mPw.setHeight(LayoutParams.WRAP_CONTENT);
		
		// Applies the width and height set just above before the popup is shown.
		mPw.update();  
		// Anchors the popup below the view with id top in the host Activity. When that view is
		// missing, no popup appears and the user gets an alert instead.
		View vp=getTargetView();
		if(vp!=null) mPw.showAsDropDown(vp);
		else {
			mPw.dismiss();
			AdmsApp.mApp.Alert("无法获取目标位置");
		}
	}
	/**
	 * 显示页面底部菜单
	 * 
	 * @param opts 菜单参数
	 */
	public void showBottomMenu(String opts){
		JSONArray mItems;
		try {
			mItems = new JSONArray(opts);
		} catch (Exception e) {
			e.printStackTrace();
			AdmsLog.e(opts, e);
			AdmsApp.mApp.Alert("解释参数失败！");
			return ;
		}

		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		LinearLayout mLayout = (LinearLayout)inflater.inflate(R.layout.bottom_menu_popupwindow,  null);	
		
		int len=mItems.length();
		for(int i=0; i<len; i++) {
			try {
				JSONObject json=mItems.getJSONObject(i);
				String mIcon = IncUtil.JGet(json, "icon","");
				String mText=IncUtil.JGet(json, "text","");
				// Separators produce no view here, but the loop index still advances, so the
				// numbers sent back keep counting them.
				if (mIcon.equals("--")) {
					//do nothing
				}else{
					// Each item is a full-width button stacked in the inflated layout. Missing
					// text shows as an empty label, not the placeholder the other two menus use.
					Button mBtn=new Button(ctx);
					LayoutParams linearParams = 
							new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
					linearParams.setMargins(20, 3, 20, 3);
					mBtn.setLayoutParams(linearParams);
					mBtn.setBackgroundResource(R.drawable.bottom_menu_btn);
					mBtn.setText(mText);
					mBtn.setTextColor(Color.BLACK);
					mBtn.setTag(String.valueOf(i));
					mBtn.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							mPw.dismiss();
							int index=Integer.parseInt(v.getTag().toString());
							if(ctx instanceof Explorer) {
								((Explorer)ctx).sendMessage(SacBrowser.APP_CALL_JSCRIPT,"window.showBottomMenu__("+index+")");
							}
							if(ctx instanceof WebPageActivity) {
								((WebPageActivity)ctx).sendMessage(Webs.JSCRIPT_CALL,"window.showBottomMenu__("+index+")");
							}
						}
					});
					mLayout.addView(mBtn);
				}	
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
 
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
		mPw.setWidth(LayoutParams.MATCH_PARENT);
	    mPw.setHeight(LayoutParams.WRAP_CONTENT);
		
		mPw.update();  
		// Shown at the bottom edge of the host window's decor view, so no anchor id is needed, but
		// the context must be an Activity.
		mPw.showAtLocation(this.getParentView(), Gravity.BOTTOM , 0, 0);
	}
	@SuppressLint("NewApi")
	private View getParentView(){
		// Casts the context to Activity; a context of any other type throws ClassCastException
		// here.
		return ((Activity)ctx).getWindow().getDecorView();
	}
	@SuppressLint("NewApi")
	private View getTargetView(){
		return ((Activity)ctx).findViewById(R.id.top);
	}
	/**
	 * 彻底清除菜单对象
	 */
	public void clean(){
		// Dismisses the popup only if it is still showing, and always clears the field. Calling
		// this twice, or before any show, has no further effect.
		if(mPw!=null){
			if(mPw.isShowing()) mPw.dismiss();
		}
		mPw=null;
	}
	/**
	 * 显示右上风格菜单
	 */
	public void showTopRightMenu(String opts){
		JSONArray mItems;
		try {
			mItems = new JSONArray(opts);
		} catch (Exception e) {
			e.printStackTrace();
			AdmsLog.e(opts, e);
			AdmsApp.mApp.Alert("解释参数失败！");
			return ;
		}

		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
 
		LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.right_menu_popupwindow,
				null);	
							
		
		int len=mItems.length();
		for(int i=0; i<len; i++) {
			try {
				JSONObject json=mItems.getJSONObject(i);
				View mSView; 
				String mIcon = IncUtil.JGet(json, "icon","");
				if (mIcon.equals("--")) {
					mSView  = new View(ctx);
					LayoutParams linearParams = 
							new LayoutParams(LayoutParams.MATCH_PARENT, 1);
					mSView.setLayoutParams(linearParams);
					mSView.setBackgroundResource(R.drawable.layout_shape_line);
				}else{
					String mText=IncUtil.JGet(json, "text","未知");
					// Rows use a fixed height of 72 px and a selector background, and carry their
					// array index in the tag as the other menus do.
					mSView=inflater.inflate(R.layout.ui_list_item_1, null);	
					LayoutParams linearParams = 
							new LayoutParams(LayoutParams.MATCH_PARENT, 72);
					mSView.setLayoutParams(linearParams);
					mSView.setTag(String.valueOf(i));
					mSView.setBackgroundResource(R.drawable.right_menu_item_selector);
					mSView.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							mPw.dismiss();
							int index=Integer.parseInt(v.getTag().toString());
							if(ctx instanceof Explorer) {
								((Explorer)ctx).sendMessage(SacBrowser.APP_CALL_JSCRIPT,"window.showTopRightMenu__("+index+")");
							}
							if(ctx instanceof WebPageActivity) {
								((WebPageActivity)ctx).sendMessage(Webs.JSCRIPT_CALL,"window.showTopRightMenu__("+index+")");
							}
						}
					});
					TextView mTxt=(TextView)mSView.findViewById(R.id.itemTitle);
					mTxt.setText(mText);
					mTxt.setTextColor(Color.BLUE); 
					if(mIcon.equals("")==false){
						Bitmap bitmap = IncUtil.getBitmap(mIcon);
						if (bitmap!=null){
							ImageView mImg=(ImageView)mSView.findViewById(R.id.itemImage);
							mImg.setImageBitmap(bitmap);
						}
					}
				}				
				mSView.setPadding(2, 5, 2, 5); 
				layout.addView(mSView);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The anchor is the right-hand bar button. The popup is fixed at 400 px wide and drops
		// down below it.
		Button mBtn=(Button)((Activity)ctx).findViewById(R.id.bar_button_right);		
		mPw = new PopupWindow(ctx);
		//设置PopupWindow的背景  
		mPw.setBackgroundDrawable(new BitmapDrawable());  
		//设置PopupWindow是否可获得焦点  
		mPw.setFocusable(true);  
		//设置PopupWindow是否能响应点击事件  
		mPw.setTouchable(true);  
		//设置PopupWindow是否能够被外部点击事件关闭掉  
		mPw.setOutsideTouchable(true);  
		//设置PopupWindow的宽高及View  
		mPw.setWidth(400);
	    mPw.setHeight(LayoutParams.WRAP_CONTENT);
		// This popup is built with the Context constructor, so its content view has to be set here
		// before it is shown.
		mPw.setContentView(layout);
		mPw.update();  
		mPw.showAsDropDown(mBtn);
	}
}
