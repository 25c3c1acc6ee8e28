/*
 * Hosts a WebPage and carries out the requests that the page and its helpers post as Handler
 * messages, keyed by the Webs codes. Every request goes through mHandler and is dispatched by
 * StubHandleMessage on the handler's thread, where views and the WebView are touched. This covers
 * WebPage callbacks, calls from script and this class's own sendMessage. Answers to the page go
 * back as javascript: URLs queued by exceJs. Relative page addresses are first downloaded to a
 * local temp file by cahcePage and then reopened from that file. The progress bar, menu and dialog
 * fields belong to one activity, and onDestroy drops pending messages before it releases the page.
 */
package com.syrerel.rice.webkit;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.syrerel.rice.AdmsApp;
import com.syrerel.rice.Explorer;
import com.syrerel.rice.IncUtil;
import com.syrerel.rice.R;
import com.syrerel.rice.Set;
import com.syrerel.rice.comm.AdmsLog;
import com.syrerel.rice.lib.SacApp;
import com.syrerel.rice.lib.SacBrowser;
import com.syrerel.rice.lib.SacMenu;
import com.syrerel.rice.plugins.Apath;
import com.syrerel.rice.plugins.FileExplorer;
import com.syrerel.rice.plugins.Http;
import com.syrerel.rice.plugins.filemanager.CameraMethod;
import com.syrerel.rice.plugins.intnetphotos.Showalbum;
import com.syrerel.rice.weight.DialogListener;
import com.syrerel.rice.weight.ProgressListener;
import com.syrerel.rice.weight.SacDialog;
import com.syrerel.rice.weight.SacProgressBar;
import com.syrerel.sdk.util.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebPageActivity extends Activity{
	/**
	 * Registry key read from the Webs.UNIQUE extra. callBack uses it to find the opener's object,
	 * and onDestroy removes it from AdmsApp.
	 */
	protected String callUnique = null;
	
	public WebPage mPage = null;
	private SacProgressBar mProgressbar;
	/**
	 * Built in a field initializer, so it is bound to the thread that creates the activity,
	 * normally the main thread. Posts from other threads therefore run their view work there.
	 */
	public Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message m) {
			// a download's answer may come after the page is destroyed
			if (mPage != null) StubHandleMessage(m);
		}
	};
	
	/**
	 * Tells the page when the WebView reaches an edge. The visible bottom (height + scrollY) is
	 * compared with the scaled content height. On a page that exactly fits the view with scrollY
	 * 0, both calls fire on the same change.
	 */
	private WebPage.ScrollInterface _mScrolllistener = new WebPage.ScrollInterface() {
        @Override
        public void onSChanged(WebView view, int l, int t,int oldl, int oldt) {
            float totalHeight = view.getContentHeight() * view.getScale();
            float curHeight = view.getHeight() + view.getScrollY();
 
            // Fires only on exact equality. For example, content 1000 at scale 1.5 gives 1500,
            // which matches only when height + scrollY is exactly 1500.
            if (totalHeight - curHeight == 0) {
            	//滚动到了底部
                view.loadUrl("javascript:Amia.onSChanged(-1)");
            }
            if(view.getScrollY() == 0){
            	//滚动到了最顶部
        		view.loadUrl("javascript:Amia.onSChanged(1)");
        	}
        }
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去除标题栏
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// The extra can be missing, which leaves callUnique null; callBack then does nothing.
		Intent intent = getIntent();
		callUnique = intent.getStringExtra(Webs.UNIQUE);
		
		// The page gets mHandler, so its events arrive in StubHandleMessage.
		mPage = new WebPage(this,mHandler);
		mPage.setOnCustomScroolChangeListener(_mScrolllistener);
		// Runs last, so an override sees mPage already built and the no-title feature already
		// requested. Android needs requestWindowFeature to come before any content view is set.
		StubOnCreate( savedInstanceState);
	}
	
	protected void StubOnCreate(Bundle savedInstanceState) {}

	/**
	 * Routes each message code to its handler. Every branch that reads m.obj needs a non-null obj,
	 * and so does the default branch, because it also calls toString. Codes without a case are
	 * only logged.
	 */
	public void StubHandleMessage(Message m) {
		switch (m.what) {
		case Webs.PROGRESS_CHANGED:
			showProgressBarMessage("正在加载[" + m.obj.toString() + "%]");
			break;
		case Webs.PROGRESS_END:
			closeProgressBar();
			break;
		case Webs.SHOW_DIALOG_BEFORE:
			closeProgressBar();
			break;
		case Webs.RECEIVED_TITLE:
			setTitle(m.obj.toString());
			break;
		case Webs.PAGE_STARTED:
			showPageProgressBar(m.obj.toString());
			break;	
		case Webs.PAGE_FINISHED:
			//界面加载完成
			exceJs("if(window.miaOnStart) window.miaOnStart();");
			break;	
		case Webs.CLOSE_PROGRESS:
			closeProgressBar();
			break;	
		case Webs.SHOW_PROGRESS:
			showProgressBarMessage(m.obj.toString());
			break;	
		case Webs.SHOW_DIALOG:
			showDialog(m.obj.toString());
			break;	
		case Webs.SHOW_TOP_RIGHT_MENU:
			showTopRightMenu(m.obj.toString());
			break;
		case Webs.SHOW_TOP_MENU:
			showTopMenu(m.obj.toString());
			break;
		case Webs.SHOW_BOTTOM_MENU:
			showBottomMenu(m.obj.toString());
			break;
		case Webs.ADD_BUTTON_RIGHT:
			addButtonRight(m.obj.toString());
			break;
		case Webs.DEL_BUTTON_RIGHT:
			delButtonRight();
			break;	
		case Webs.ADD_BUTTON_LEFT:
			addButtonLeft(m.obj.toString());
			break;
		case Webs.DEL_BUTTON_LEFT:
			delButtonLeft();
			break;
		case Webs.GOBACK:
			goBack();
			break;
		case Webs.JS_CALL:
			exceJs(m.obj.toString());
			break;
		case Webs.OPEN_PAGE:
			openUrl(m.obj.toString());
			break;
		case Webs.JSCRIPT_CALL:
			exceJs(m.obj.toString());
			break;	
		case Webs.SHOW_CONFIG:
			showConfig(m.obj.toString());
			break;	
			
		case Webs.USER_LOGIN:
			userLogin(m.obj.toString());
			break;
		case Webs.CAMERAOR:
			showCamera();
			break;	
			
		case Webs.VIEW_IMAGE:
			viewImage(m.obj.toString());
			break;	
		case Webs.FILE_DOWNLOAD:
			// Both file actions resolve paths against the directory of the page that is currently
			// loaded.
			Explorer.fileDownload(this, SacBrowser.getPageDir(mPage.getUrl()), m.obj.toString());
			break;
		case Webs.FILE_DEL:
			Explorer.delFile(this, SacBrowser.getPageDir(mPage.getUrl()), m.obj.toString());
			break;
		case Webs.FILE_DIALOG:
			FileExplorer.showFileDialog(this, m.obj.toString());
			break;
		case Webs.PROGRESS_BAR_JS:
			showProgressBarMessage(m.obj.toString());
			break;
		case Webs.PROGRESS_BAR_CLOSE_JS:
			closeProgressBar();
			break;
			
		default:
			AdmsLog.i("该动作未支持["+m.what+"="+ m.obj.toString() +"]");
			break;
		}
	}
	
	private void openUrl(String url_) {
		AdmsLog.d(url_);
		// The lower-cased copy is used only for the URL tests. The original text is what gets
		// opened, so case in paths and queries is kept.
		String mUrl = url_.toLowerCase();
		if(StringUtils.isExternalUrl(mUrl)){
			//外部网页交给系统浏览器
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url_)));
		}else if(StringUtils.isAbsoluteUrl(mUrl)){
			//绝对URL直接打开
			mPage.loadUrl(url_);
		}else{
			// Relative path: it is made absolute against AdmsApp.getHost() and given the standard
			// query fields. For example, "list.htm" becomes host +
			// "/list.htm?1=1&_admsType=android&_userid=" + id.
			mUrl = url_;
			if (mUrl.startsWith("/")) mUrl = AdmsApp.getHost()+mUrl;
			else mUrl = AdmsApp.getHost()+"/"+mUrl;
			// Makes sure a query part exists, so later fields can always be added with "&". For
			// example, "a.htm?" becomes "a.htm?1=1".
			if(mUrl.indexOf("?")==-1) mUrl = mUrl +"?1=1";
			if(mUrl.endsWith("?")) mUrl = mUrl +"1=1";
			// These checks search the whole URL, so a field name found anywhere in it stops the
			// field from being added.
			if(mUrl.indexOf("_admsType")==-1) mUrl = mUrl+"&_admsType=android";
			if(mUrl.indexOf("_userid")==-1) mUrl = mUrl+"&_userid="+AdmsApp.mApp.getUserId_2();
			// the password goes in the request body (cahcePage), not in the address
			
			
			final String tUrl = mUrl;
			// Equal URLs hash to the same temp file name, so reopening a page overwrites its
			// earlier copy.
			final String tmpFile = "_tmp_"+IncUtil.getHashCode(mUrl) + ".htm";
			// Posting moves the download start onto the handler's thread, after the message that
			// is being handled now.
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					cahcePage( tUrl,tmpFile);
				}					
		    });
		}
	}
	
	/**
	 * Downloads url into Apath.getWebBin() + fileName through Http.getFile. The callbacks report
	 * progress, failure and completion back as handler messages.
	 */
	private void cahcePage(final String url,String fileName) {
		sendMessage(Webs.PROGRESS_CHANGED, this.getString(R.string.app_net_caption));
		String file = Apath.getWebBin()+fileName;

		Http.HttpInterface mFace = new Http.HttpInterface() {
			@Override
			public void mInfos(String message) {
				sendMessage(Webs.PROGRESS_CHANGED, message);
			}
			@Override
			public void mError(String message) {
				// On failure the progress bar is closed, an alert is shown and the whole activity
				// finishes.
				sendMessage(Webs.PROGRESS_END, "");
				AdmsApp.mApp.Alert("缓冲失败 ["+message+"]");
				finish();
			}
			@Override
			public void mBack(String result) {
				String mUrl = "file://"+result;
				sendMessage(Webs.OPEN_PAGE, mUrl);
			}

			@Override
			public void mWrite(OutputStream os) {
				try {
					// The body field is written only when the URL text has no "password" in it.
					// The value is URL-encoded as UTF-8.
					if(url.indexOf("password")==-1) os.write(("_password="+URLEncoder.encode(AdmsApp.mApp.getPassword(), "UTF-8")).getBytes("UTF-8"));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		
		};
		
		Http.getFile(url, mFace, file);
	}
	
	private void showCamera() {
		Intent intent = new Intent();
		intent.setClass( this, CameraMethod.class);
		startActivity(intent);
	}
	
	/**
	 * Wraps the code and payload in a Message and queues it on mHandler. This is the way to reach
	 * the UI from any thread.
	 */
	public void sendMessage(int what, Object obj) {
		mHandler.sendMessage(IncUtil.Message(what, obj));
	}
	
	/**
	 * Replaces any open bar with one whose cancel action also stops the page from loading.
	 */
	public void showPageProgressBar(final String message){
		if(mProgressbar!=null) mProgressbar.close();
		mProgressbar = SacProgressBar.Show(this,new ProgressListener() {
			@Override
			public void Cancel() {
				closeProgressBar();
				mPage.stopLoading();
			}
		});
		mProgressbar.setMessage(message);	
	}
	
	public void showProgressBar(final String message){
		if(mProgressbar!=null) mProgressbar.close();
		mProgressbar = SacProgressBar.Show(this);
		mProgressbar.setMessage(message);		
	}
	
	/**
	 * Reuses an open bar or creates a plain one, so a run of progress messages updates one bar.
	 */
	public void showProgressBarMessage(final String message){
		if(mProgressbar==null)
			showProgressBar(message);
		else
			mProgressbar.setMessage(message);
	}
	
	/**
	 * Clears the field, so the next progress message creates a fresh bar.
	 */
	public void closeProgressBar() {
		if(mProgressbar!=null) mProgressbar.close();
		mProgressbar = null;
	}
	
    /**
     * A null argument turns into the script text "null".
     */
    public void callJS(Object js){
    	exceJs(js+"");
    }
    
    /**
     * The script runs later on the handler's thread. If the page has been destroyed by then, it is
     * only logged.
     */
    public void exceJs(final String func){
    	mHandler.post(new Runnable(){
			@Override
			public void run() {
				if( mPage!= null)
					mPage.loadUrl("javascript:"+func);
				else AdmsLog.i("主程序已退出,回调失败！");
			}					
	    });	
    }
    
	/**
	 * 设置页面标题
	 */
	public void setTitle(final String title){
		// Writes to the title bar's TextView rather than the window title. It does nothing when
		// the layout has no such view or the title is null.
		TextView tTitle = (TextView) findViewById(R.id.titlebar_txt);
		if( tTitle!= null && title != null)
			tTitle.setText(title);
	}
	
	/**
	 * 
	 * 菜单调用
	 */
	private SacMenu ctrlMenu = null;
	/**
	 * ctrlMenu is created on first use and shared by the top-right, top-down and bottom menus.
	 */
	private void showTopRightMenu(final String opts){
		final Button button = (Button) findViewById(R.id.bar_button_right);
		if( button!= null){
			button.setVisibility(View.VISIBLE);
			button.setText("");
			button.setBackgroundResource(R.drawable.button_menu);
			button.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					if(ctrlMenu==null) ctrlMenu = new SacMenu(WebPageActivity.this);
					ctrlMenu.showTopRightMenu(opts);
				}
			});
		}
	}
	
	private void addButtonRight(final String name){
		final Button button = (Button) findViewById(R.id.bar_button_right);
		if( button!= null){
			button.setVisibility(View.VISIBLE);
			button.setText(name);
			button.setBackgroundResource(R.drawable.right_button_selector);
			button.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					sendMessage(Webs.JSCRIPT_CALL, "window.cbRightBtnClick__()");
				}
			});
		}
	}
	
	private void delButtonRight(){
		final Button button = (Button) findViewById(R.id.bar_button_right);
		if( button!= null){
			// INVISIBLE keeps the button's space in the bar, so the layout does not shift.
			button.setVisibility(View.INVISIBLE);
		}
	}
	
	private void addButtonLeft(final String name){
		final Button button = (Button) findViewById(R.id.bar_button_left);
		if( button!= null){
			button.setVisibility(View.VISIBLE);
			button.setText(name);
			button.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					sendMessage(Webs.JSCRIPT_CALL, "window.cbLeftBtnClick__()");
				}
			});
		}
	}
	
	/**
	 * This does not hide the left button. It turns it back into a back button that finishes the
	 * activity.
	 */
	private void delButtonLeft(){
		final Button button = (Button) findViewById(R.id.bar_button_left);
		if( button!= null){
			button.setVisibility(View.VISIBLE);
			button.setText(getResources().getString(R.string.app_sys_back));
			button.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}
	
	public void showIntnetPhoto(Object params) {
		Intent intent = new Intent(this, Showalbum.class);
		intent.putExtra("openerClass", getClass().getName());
		intent.putExtra("params", params+"");
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
	
	private void showTopMenu(final String opts){
		final Button button = (Button) findViewById(R.id.bar_button_right);
		if( button!= null){
			button.setVisibility(View.VISIBLE);
			button.setText("");
			button.setBackgroundResource(R.drawable.top_down_menu);
			button.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					if(ctrlMenu==null) ctrlMenu = new SacMenu(WebPageActivity.this);
					ctrlMenu.showTopDownMenu(opts);
				}
			});
		}
	}
	
	private void showBottomMenu(final String opts){
		if(ctrlMenu==null) ctrlMenu = new SacMenu(WebPageActivity.this);
		ctrlMenu.showBottomMenu(opts);
	}
	
	private void viewImage(String opt){
		Intent intent = new Intent(this,Showalbum.class);
		intent.putExtra("params", opt);
		startActivity(intent);
	}
	
	private SacDialog jsDialog = null;
	/**
	 * Reads type (0 to 3), title, message, an optional button array, back and, for type 2, time.
	 * Other types show nothing. A missing required field ends up in the outer catch and no dialog
	 * is shown.
	 */
	private void showDialog(final String opts){
		try{
			final JSONObject mP = new JSONObject(opts);
			final int type = mP.getInt("type");
			if(type == 0 || type ==1 || type ==2|| type ==3 ){
				jsDialog = new SacDialog(this);
				jsDialog.setTitle(mP.getString("title") );
				jsDialog.setMessage(mP.getString("message") );
				
				try{
					JSONArray mBtn = mP.getJSONArray("button");
					// With one name, only the confirm-side button is named. With two, the first
					// names the cancel side and the second the confirm side. A missing array is
					// ignored.
					if(mBtn.length() == 1) jsDialog.setBtnName(true,mBtn.getString(0));
					if(mBtn.length() == 2){
						jsDialog.setBtnName(false,mBtn.getString(0));
						jsDialog.setBtnName(true,mBtn.getString(1));
					}					
				}catch(Exception e){
					e.printStackTrace();
				}
				
				// Types 0 and 1 call setBtnGone(false) and hide the split line between buttons.
				// Type 1 also adds the warning icon.
				if(type == 0 || type ==1) { 
					jsDialog.setBtnGone(false);
					jsDialog.hideButtonSplitLine();
				}
				
				if(type == 1) {
					jsDialog.setIcon(R.drawable.dialog_warning);
				}
				
				if(type == 2) {
					jsDialog.setBtnGone(true);
					jsDialog.setBtnGone(false);
					jsDialog.hideButtonSplitLine();
					jsDialog.setCancelable(false);
					int time = mP.getInt("time");
					// The delay is at least 3000 ms. For example, time 1000 closes the dialog
					// after 3000 ms, while time 5000 keeps 5000.
					if(time<3000) time = 3000;					
					// A later showDialog replaces jsDialog, so the timer holds its own reference
					// to close the right dialog.
					final SacDialog timed = jsDialog; //关这一个, 不是之后打开的
					mHandler.postDelayed(new Runnable(){
						@Override
						public void run() {
							timed.close();
						}					
				    }, time);	
				}
				
				// Both buttons call window.<back> in the page, with false for cancel and true for
				// confirm. A missing back field is only logged.
				DialogListener mL = new DialogListener() {
					@Override
					public void Cancel() {
						try {
							String mBack = mP.getString("back");
							sendMessage(Webs.JSCRIPT_CALL, "window."+mBack+"(false)");
						} catch (JSONException e) {
							e.printStackTrace();
						}				
					}
					
					@Override
					public void Confirm() {
						try {
							String mBack = mP.getString("back");
							sendMessage(Webs.JSCRIPT_CALL, "window."+mBack+"(true)");
						} catch (JSONException e) {
							e.printStackTrace();
						}	
					}			
				};
								
				jsDialog.setListener(mL);
				jsDialog.show();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Steps back in the page history, or leaves the activity when there is no history.
	 */
	private void goBack(){
		if(mPage.canGoBack()) mPage.goBack();
		else finish();
	}
	
	private void showConfig(final String opt){
		Intent intent = new Intent(this, Set.class);
		intent.putExtra("viewName", "关闭");		
		// Started for a result, so that onActivityResult can tell the page when the settings
		// screen returns.
		AdmsApp.startForActivity(this, SET_REQUEST_CODE,intent);
	}
	
	public void userLogin(final String strJson) {
		AdmsLog.e(strJson);
	}
	
	@Override
	public void onDestroy() {
		AdmsApp.mApp.removeObject(callUnique);
		// Pending messages and posts go first, so nothing queued can reach the page after it is
		// destroyed. mPage is then set to null, which the handler and exceJs check.
		mHandler.removeCallbacksAndMessages(null);
		mPage.destroy();
		mPage = null;
		closeProgressBar();
		if(jsDialog!= null && jsDialog.isShowing()) jsDialog.dismiss();
		super.onDestroy();
	}
	
	//回调其它程序
	public void callBack(String string){
		// Calls the callJS method of the object the opener registered under callUnique, through
		// SacApp.appHandler. This does nothing when callUnique is null.
		closeProgressBar();
		if(callUnique!=null){
			Object mObject = AdmsApp.mApp.getObject(callUnique);
			SacApp.appHandler.callMethod(mObject, "callJS", string);
		}
   }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the page has history, the back key is handed to the page's Amia.back(), and the
		// key is consumed.
		if (mPage.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
			sendMessage(Webs.JSCRIPT_CALL, "Amia.back()");
			return true;

		} else if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			// With no history, the first back press finishes the activity. Repeats fall through to
			// the default handling.
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
        // The page is notified whatever resultCode the settings screen returned.
        case SET_REQUEST_CODE:
        	sendMessage(Webs.JSCRIPT_CALL, "window.showConfig__()");
            break;
		}
	}
	
	public void setTitleBar(final Object isShowOrHidden){
		
	}
	
	/**
	 * Before the login timeout, this reports code 1 to the page at once through
	 * window['mfh_checkLogin__']. After the timeout, it starts the login activity instead.
	 */
	public void mfhCheckLogin(){
		final String strCallback = "var data__ = {'code':1, 'message':''};  window['mfh_checkLogin__'] (data__);";
		
		if(!SacApp.mfhCheckLoginTimeout()){
			exceJs(strCallback);
		}else{
			try{
			   // This activity is registered under a new key and the key is passed as
			   // "call.unique" (Webs.UNIQUE). The login screen can then find this activity and
			   // reply through callJS.
			   String callUnique = IncUtil.getUnique();
			   AdmsApp.mApp.setObject(callUnique, this);
			   Intent i = new Intent(this,Class.forName("com.syrerel.szmfh.LoginMFH"));
			   i.putExtra("call.unique", callUnique);
			   AdmsApp.startActivity(this,i);
		   }catch(Exception e){}
		}
		
	}
	
	/**
	 * Request code for the settings screen, which onActivityResult matches.
	 */
	private static final int SET_REQUEST_CODE=3001;
}
