/*
 * Hosts one SacWindow web view in the content layout and routes every page request through a
 * single Handler. Callers post a message code with sendMessage, and handleMessage runs the
 * matching UI action on the main thread: bar visibility, buttons, menus, dialogs, progress
 * indicators or another activity. onCreate chooses demo or normal start-up; defaultWindow then
 * loads the local home page when logged in, or restarts at Login. Native events go back to the
 * page as APP_CALL_JSCRIPT messages that load "javascript:" URLs: bar button clicks, dialog
 * answers, back presses, push broadcasts and picked images. The broadcast receiver registered in
 * onCreate is unregistered in onDestroy.
 */
package com.syrerel.rice.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrerel.im.ImDesk;
import com.syrerel.im.ImManager;
import com.syrerel.rice.About;
import com.syrerel.rice.AdmsApp;
import com.syrerel.rice.Config;
import com.syrerel.rice.IncUtil;
import com.syrerel.rice.Login;
import com.syrerel.rice.R;
import com.syrerel.rice.SacInit;
import com.syrerel.rice.Set;
import com.syrerel.rice.ToolsBar;
import com.syrerel.rice.comm.AdmsLog;
import com.syrerel.rice.comm.BaseActivity;
import com.syrerel.rice.plugins.Apath;
import com.syrerel.rice.plugins.Cookie;
import com.syrerel.rice.plugins.DocView;
import com.syrerel.rice.plugins.FileExplorer;
import com.syrerel.rice.plugins.NewPage;
import com.syrerel.rice.plugins.PushMessage;
import com.syrerel.rice.plugins.filemanager.Bimp;
import com.syrerel.rice.plugins.filemanager.CameraMethod;
import com.syrerel.rice.plugins.intnetphotos.Showalbum;
import com.syrerel.rice.plugins.video.Stt;
import com.syrerel.rice.webkit.Webs;
import com.syrerel.rice.weight.DialogListener;
import com.syrerel.rice.weight.ProgressListener;
import com.syrerel.rice.weight.SacDialog;
import com.syrerel.rice.weight.SacProgress;
import com.syrerel.rice.weight.SacProgressBar;
import com.syrerel.sdk.util.StringUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes itself as the listener to SacProgress and SacProgressBar in showProgress and
 * showProgressBar; Cancel() below is the ProgressListener method it overrides.
 */
public class SacBrowser extends BaseActivity implements ProgressListener {

	/**
	 * Replaced with a new SacWindow by defaultWindow and loadDemoLogin; most page methods
	 * dereference it, so it must be set before they run.
	 */
	public SacWindow browser = null;
	private TextView mBarTitle = null;
	
	/**
	 * Read only by Cancel(): when true, cancelling the progress dialog leaves the page loading.
	 */
	public boolean isLoadPaging = false;
	
	public PushMessage mMessage = null;
	
	public ToolsBar toolsBar = null;
	
	/**
	 * Message codes for handler, each picking one branch of handleMessage; negative values pair
	 * with their positive counterparts, as OPEN_ERROR with OPEN_PAGE and the delete codes with the
	 * add codes.
	 */
	public static final int APP_INIT_HOST = 1;
	public static final int APP_INIT_OK  = 2;
	public static final int APP_INIT_ERROR = 3;
	public static final int OPEN_PAGE = 4;
	public static final int OPEN_ERROR = -4;
	public static final int APP_CALL_JSCRIPT = 5;
	public static final int SCRIPT_ADD_BUTTON_LEFT = 6;
	public static final int SCRIPT_ADD_BUTTON_RIGHT = 7;
	public static final int SCRIPT_DEL_BUTTON_RIGHT = -7;
	public static final int SCRIPT_DEL_BUTTON_LEFT = -6;
	public static final int SCRIPT_GO_BACK = 8;
	public static final int BACK_HOME = 9;
	public static final int APP_SET_TITLE = 10;
	public static final int APP_SET_TITLE_STYLE = 11;
	public static final int APP_SET_TOOL_STYLE = 12;

	
	
	public static final int DIALOG_JS = 20;
	
	public static final int DIALOG = 21;
	
	public static final int DIALOG_CLOSE = 22;
	
	public static final int PROGRESS = 23;
	
	public static final int PROGRESS_CLOSE = 24;
	
	public static final int PROGRESS_BAR = 25;
	
	public static final int PROGRESS_BAR_CLOSE = 26;
	
	public static final int PROGRESS_BAR_JS = 27;
	
	public static final int PROGRESS_BAR_CLOSE_JS = 28;
	
	public static final int APP_FILE_DIALOG = 40;
	public static final int PAGE_DEL_FILE = 41;
	public static final int FILE_DOWNLOAD =42;
	public static final int CALL_RECOGNIZER = 43;
	public static final int ADD_TOP_RIGHT_MENU = 45;
	public static final int ADD_TOP_DOWN_MENU = 48;
	public static final int SHOW_BOTTOM_MENU = 46;
	public static final int RESET_TITLE_BAR = 49;
	public static final int SHOW_IM = 50;	
	/**
	 * Has the same value as LOCATIONSERVICE; handleMessage only has a RESET_TOOL_BAR branch, so
	 * any message with code 57 resets the tool bar.
	 */
	public static final int RESET_TOOL_BAR = 57;
	public static final int DOC_VIEW = 47;
	
	
	public static final int HFLOCATIONSERVICE=53;
	public static final int ZTLOCATIONSERVICE=52;
	public static final int ENDLOCATIONSERVICE=51;
	public static final int LOCATIONSERVICE=57;
	public static final int QUERYLOCATIONSERVICE=54;
	public static final int UPDATALOCATIONSERVICE=55;
	public static final int CAMERAOR=56;
	public static final int APP_DOWNLOAD_CHECK_CODE = 32;

	/**
	 * Created on first menu use and then shared by all three menu methods.
	 */
	private SacMenu ctrlMenu = null;
	/**
	 * Both are non-null only between show and close; the close methods reset them to null so the
	 * next show builds a new one.
	 */
	private SacProgress progress = null;
	private SacProgressBar progressbar = null;
	/**
	 * Holds the latest dialog from JsDialog and is replaced on every call.
	 */
	private SacDialog jsDialog = null;
	/**
	 * Kept apart from progressbar so page-driven and native progress bars open and close
	 * independently; it is created without a listener.
	 */
	private SacProgressBar jsProgress = null;

	
	public static final int APP_UPDATE_RETURN = 31;
	public static final int APP_DOWNLOAD_CHECK_END = 33;
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the activity, the main
	 * thread, so UI work runs there even when sendMessage is called from another thread.
	 */
	public Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// Most branches call msg.obj.toString(), so those codes need a non-null obj; codes
			// without data ignore it, and codes with no branch do nothing.
			switch(msg.what)
			{	
			case OPEN_ERROR:
				browser.loadUrlPage("file://" + AdmsApp.getErrorUrl());	
				break;
			case OPEN_PAGE:
				browser.loadUrlPage(msg.obj.toString());
				break;
				
			case DOC_VIEW:
				openDocView(msg.obj.toString());
				break;	
				
			case APP_SET_TITLE:
				//设置标题
				setBarTitle(msg.obj.toString());
				break;
				
			case APP_SET_TITLE_STYLE:
				//设置标题栏显示样式
				setTitleBar(msg.obj.toString());
				break;
				
			case APP_SET_TOOL_STYLE:
				//设置工具栏显示样式
				setToolBar(msg.obj.toString());
				break;
				
			case APP_CALL_JSCRIPT:
				//执行脚本
				execJs(msg.obj.toString());
				break;
			case SCRIPT_ADD_BUTTON_RIGHT:
				//添加右按钮
				addRightButton(msg.obj.toString());
				break;
			case SHOW_IM:
				showHhview();
				break;
			case SCRIPT_ADD_BUTTON_LEFT:
				//添加左按钮
				addLeftButton(msg.obj.toString());
				break;
			case SCRIPT_GO_BACK:
				goBack();
				break;
			// Passes msg.what itself, which delButton compares to choose the left or right button.
			case SCRIPT_DEL_BUTTON_RIGHT:
				delButton(msg.what);
				break;
			case SCRIPT_DEL_BUTTON_LEFT:
				delButton(msg.what);
				break;
			case BACK_HOME:
				//重设置窗口属性（默认方式显示）
				defaultWindow();
				break;
			case DIALOG_JS:
				JsDialog(msg.obj.toString());
				break;
			case PROGRESS:
				showProgress();
				break;
			case PROGRESS_CLOSE:
				closeProgress();
				break;
			case PROGRESS_BAR:
				showProgressBar(msg.obj.toString());
				break;
			case PROGRESS_BAR_JS:
				showProgressBarJs(msg.obj.toString());
				break;
			case PROGRESS_BAR_CLOSE:
				closeProgressBar();
				break;
			case PROGRESS_BAR_CLOSE_JS:
				closeProgressBarJs();
				break;
			
			case APP_FILE_DIALOG:
				//文件浏览器
				showFileDialog(msg.obj.toString());
				break;
			case FILE_DOWNLOAD:
				fileDownload(msg.obj.toString());
				break;
			case PAGE_DEL_FILE:
				delFile(msg.obj.toString());
				break;
			case CALL_RECOGNIZER:
				callRecognizer(msg.obj.toString());
				break;
			case ADD_TOP_RIGHT_MENU:
				showTopRightMenu(msg.obj.toString());
			  break; 
			case ADD_TOP_DOWN_MENU:
				showTopDownMenu(msg.obj.toString());
			  break; 
			case SHOW_BOTTOM_MENU:
				showBottomMenu(msg.obj.toString());
			  break;  
			case RESET_TITLE_BAR: //重置标题栏
				resetTitleBar();
				break;
			case RESET_TOOL_BAR: //重置工具条
				toolsBar.resetBackground();
				break;
			case CAMERAOR://使用拍照功能
				showCamera();
				break;
			// Case labels must be distinct compile-time constants, so the Webs codes may not equal
			// any local code used in this switch.
			case Webs.SHOW_MODE_DIALOG:
				showModeDialog(msg.obj.toString());
				break;
			case Webs.SHOW_CONFIG:
				showConfig(msg.obj.toString());
				break;
			case Webs.CUSTOM_TOOL_BAR:
				initToolMenu(msg.obj.toString());
				break;
			}
		}
	};	
	
	/**
	 * Forwards every broadcast matching the filter built in onCreate to cbReceive.
	 */
	private final BroadcastReceiver homePressReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			cbReceive(context, intent);
		}
	};
	
	/**
	 * opt is not read; request code 3002 keeps this launch of Set apart from the settings menu
	 * item, which uses 90.
	 */
	private void showConfig(String opt){
		Intent intent = new Intent(SacBrowser.this,Set.class);
		intent.putExtra("viewName","关闭");
		AdmsApp.startForActivity(this, 3002, intent);		
	}
	
	/**
	 * Extra key and value that cbReceive checks to tell a Home press from other system-dialog
	 * closes.
	 */
	protected final String SYSTEM_DIALOG_REASON_KEY = "reason";
	protected final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
	
	/**
	 * Order matters: the layout must be set before findViewById, and mMessage must exist before
	 * the receiver is registered because cbReceive dereferences it. Pages load after onCreate
	 * returns, since OPEN_PAGE goes through the handler queue.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.explorer);
        
        AdmsApp.mApp.mContext = this;
        initTools();
        mBarTitle = (TextView)findViewById(R.id.titlebar_txt);
        
        //取消进程通知
        app.cancelProcess(SacApp.notification_id);   
        
        if(app.getIsDemo())
        {
        	//演示方式登陆初始化
        	loadDemoLogin();
        }
        else
        	//正常方式默认启动
        	defaultWindow();
        
        // Created before registering the receiver; onResume and onPostResume also use it.
        mMessage = new PushMessage(this);
        
        //桌面事件广播
        IntentFilter filter = new IntentFilter("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        filter.addAction("push.new.message.action");
        filter.addAction("push.new.jstx.action");
        this.registerReceiver(homePressReceiver,filter);
        
	}
	

	
	public void initTools()
	{
		toolsBar = new ToolsBar(this);
		toolsBar.init();
	}
	
	
	/**
	 * true locks portrait and false locks landscape; no path here returns to sensor orientation.
	 */
	public void requestedOrientation(boolean portrait)
	{
		if(portrait)
		   this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
		   this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}
	
	/**
	 * Builds a new SacWindow on every call and replaces whatever the content layout held, so
	 * BACK_HOME drops the previous page and its history.
	 */
	public void defaultWindow()
	{
		//默认窗口模式加载页面
		browser = null;
		browser = new SacWindow(this,this.getApplication());		
		RelativeLayout mLayout = (RelativeLayout)findViewById(R.id.content);
		// Cleared first so only one web view is ever attached.
		mLayout.removeAllViews();		
		mLayout.addView(browser.getWebView());
		
		//始终隐藏软键盘
	 	this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
	 	
	 	
	 	if(AdmsApp.logined){
	 		loadMainPage();	 		
	 	}		 	
	 	else
	 		login();

	}
	
	/**
	 * The home path must be an existing regular file; otherwise "webres" gets the same "-1" the
	 * clear-cache menu item writes, and login() finishes this activity.
	 */
	public void loadMainPage()
	{
		//正常登录加载主页
		File f = new File(SacApp.getHomeUrl());
 		if(f.exists() && f.isFile())
 			sendMessage(OPEN_PAGE,"file://"+SacApp.getHomeUrl());
 		else
 		{
 			//本地页面未找到，则重新登录资源列表
 			app.Alert("指定文件不存，尝试重新登录恢复运行环境...");
 			Config.setValue("webres", "-1");
 			login();
 		}
	}
	
	/**
	 * Uses the same layout steps as defaultWindow, but switches the app host to the local demo
	 * root and clears cache and history before queueing the demo page, so the back stack starts
	 * empty.
	 */
	public void loadDemoLogin()
	{
		//本地演示方式加载登录页, 页面窗口同 defaultWindow
		browser = new SacWindow(this,this.getApplication());
		RelativeLayout mLayout = (RelativeLayout)findViewById(R.id.content);
		mLayout.removeAllViews();
		mLayout.addView(browser.getWebView());
 		AdmsApp.setHost(app.getLocalDemoRoot());
 		getCurWebView().clearCache(true);
 		getCurWebView().clearHistory();
 		sendMessage(OPEN_PAGE,app.getLocalDemoMain());
	}
	
	public void callJS(Object obj)
	{
		// Concatenation turns a null argument into the script text "null".
		execJs(""+obj);
 	}
	
	/**
	 * Posts a Runnable rather than running at once, so when it is reached from the
	 * APP_CALL_JSCRIPT branch the script runs one loop turn later; txt must be a complete script
	 * expression.
	 */
	public void execJs(final String txt)
	{
		handler.post(new Runnable(){
			public void run() {
				browser.loadUrlPage("javascript:"+txt);
			}
	  	});
 	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// With history, the page handles back itself through Amia.back() instead of a native
		// goBack.
		if (browser.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
			sendMessage(APP_CALL_JSCRIPT,"Amia.back()");
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			exitApp();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public boolean onCreateOptionsMenu(Menu menu)
	{
		AdmsLog.e("----");
		// Items of R.menu.setmenu are handled in onOptionsItemSelected.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.setmenu, menu);
		return true;
	}
	
	
	public boolean onOptionsItemSelected(MenuItem item)
	{    
		
		//设置菜单事件
		if(item.getItemId()==R.id.tset)
		{		
			Intent intent = new Intent(SacBrowser.this,Set.class);
			
		  	String _title = mBarTitle.getText().toString().trim();
		   	// Titles longer than four characters are cut: "ABCDEF" reaches Set as "ABCD".
		   	if(_title.length()>4)
		     	    _title = _title.substring(0,4);
		   
		  	    intent.putExtra("viewName",_title);
                AdmsApp.startForActivity(this,90, intent);
		}
		else if(item.getItemId()==R.id.texit)
		{
 			exitApp();
		}
		else if(item.getItemId()==R.id.tdel)
		{
			//清除缓存
			app.Alert("缓存已清除");
			// Clearing the cache means resetting "webres", cleaning temp files and wiping stored
			// cookies.
			Config.setValue("webres", "-1");
		    SacInit.cleanTemp();			    
			Cookie.getCookie(this).clean();
		}

		else if(item.getItemId()==R.id.tabout)
		  About.showAbout(this);
		else if(item.getItemId()==R.id.login)
			login();


		
		// Returns the superclass result even for handled items.
		return super.onOptionsItemSelected(item);
	}
	
	
	
	
	/**
	 * 显示通知列表
	 */
	public void showNotificationView()
	{		
	    app.Alert("显示消息列表");
	}
	
	/**
	 * Closes IM and finishes this activity before starting Login, so the browser is not left on
	 * the back stack.
	 */
	public void login()
	{
		//重登录
		ImManager.Im.close();
		finish(); 		
		AdmsApp.startActivity(this,new Intent(this,Login.class));
	}
	
	/**
	 * Only Confirm finishes the activity and calls app.exit(); Cancel leaves everything as it is.
	 */
	private void exitApp()
	{
		SacDialog.Show(this, new DialogListener() {				
			public void Confirm() {
				finish();
			    app.exit();				
			}
			
			public void Cancel() {				
			}
		}, "确认退出程序吗 ? ",null,R.drawable.dialog_warning);
	}
	
	
	private void showCamera(){

		Intent intent=new Intent();
		intent.setClass(SacBrowser.this, CameraMethod.class);
		startActivity(intent);
	}
	/**
	 * Builds a timestamped path under Apath.getCameraor() without creating the file; a time of 123
	 * ms gives "photo123.jpg".
	 */
	public File getFile(){
		String filepath= Apath.getCameraor()+"photo"+System.currentTimeMillis()+".jpg";
		File myCaptureFile = new File(filepath);
		return myCaptureFile;
	}
	
	public void showHhview(){	
		
		Intent intent=new Intent();
		intent.setClass(SacBrowser.this, ImDesk.class);
		startActivity(intent);
	}
	
	
	/**
	 * 浏览器后退
	 */
	
	protected void goBack()
	{		
		// When the current URL ends with "#", it steps back two history entries instead of one;
		// with no history it asks to exit.
		if(browser.canGoBack())
		{
			//后退页面处理
			if(getCurWebView().getUrl().trim().endsWith("#"))
				getCurWebView().goBackOrForward(-2);
			else
				getCurWebView().goBack();
		}
		else
		 exitApp();
	}
	



	/**
	 * 设置标题名称
	 */
	
	public void setBarTitle(String title)
	{
		mBarTitle.setText(title);
	}
	
	/**
	 * "true" or "1" in any case shows the top layout, any other string hides it, and null changes
	 * nothing: "TRUE" shows and "0" hides.
	 */
	protected void setTitleBar(String isShow)
	{
		if(isShow!=null)
		{
			boolean isBartitle;
			RelativeLayout Toplayout = (RelativeLayout) findViewById(R.id.top);
			String title = isShow.toLowerCase();
			
			if(title.equals("true") || title.equals("1"))
				isBartitle=true;
			else
				isBartitle=false;
			if(isBartitle)
				Toplayout.setVisibility(View.VISIBLE);
			else
				Toplayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Same rule as setTitleBar, applied to the bottom layout.
	 */
	public void setToolBar(String isShow)
	{		
		AdmsLog.e("setToolBar---------"+isShow);
		if(isShow!=null)
		{
			boolean isBartitle;
			String title = isShow.toLowerCase();
			RelativeLayout tLayout = (RelativeLayout) findViewById(R.id.bottom);
			if(title.equals("true") || title.equals("1"))
				isBartitle=true;
			else
				isBartitle=false;
			if(isBartitle)
				tLayout.setVisibility(View.VISIBLE);
			else
				tLayout.setVisibility(View.GONE);
		}
	}
	
	protected void resetTitleBar()
	{
		//重设标题栏按钮
		Button button = (Button)findViewById(R.id.bar_button_left);
		// INVISIBLE keeps the buttons' layout space, unlike GONE.
		button.setVisibility(View.INVISIBLE);	

		Button rightButton = (Button)findViewById(R.id.bar_button_right);
		rightButton.setVisibility(View.INVISIBLE);	
	}
	
	/**
	 * 删除按扭
	 */
	protected void delButton(int what)
	{
		// button is assigned only for the two delete codes.
		Button button = null;
		if(what==SCRIPT_DEL_BUTTON_LEFT)
			button = (Button)findViewById(R.id.bar_button_left);
		if(what==SCRIPT_DEL_BUTTON_RIGHT)
			button = (Button)findViewById(R.id.bar_button_right);
		button.setVisibility(View.INVISIBLE);	
	}
	
	/**
	 * Each call replaces the click listener; a click runs the page's window.cbLeftBtnClick__()
	 * through the handler.
	 */
	private void addLeftButton(String leftName)
	{
		Button button = (Button)findViewById(R.id.bar_button_left);		
		button.setVisibility(View.VISIBLE);
		button.setText(leftName);
		
		button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				sendMessage(APP_CALL_JSCRIPT,"window.cbLeftBtnClick__()");
			}
		});
	}
	
	private void addRightButton(String rName)
	{
		Button button = (Button)findViewById(R.id.bar_button_right);		
		button.setVisibility(View.VISIBLE);
		button.setText(rName);
		// Restores the plain background, undoing the menu icon set by showTopRightMenu or
		// showTopDownMenu on the same button.
		button.setBackgroundResource(R.drawable.right_button_selector);
		
		button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				sendMessage(APP_CALL_JSCRIPT,"window.cbRightBtnClick__()");
			}
		});
	}
	
	/**
	 * Shares the right button with addRightButton and showTopDownMenu, so the last call decides
	 * what it does; opts is captured when the listener is set, not at click time.
	 */
	private void showTopRightMenu(final String opts)
	{
		Button button = (Button)findViewById(R.id.bar_button_right);		
		button.setVisibility(View.VISIBLE);
		button.setText("");
		button.setBackgroundResource(R.drawable.button_menu);
		
		button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if(ctrlMenu==null)
  					  ctrlMenu = new SacMenu(SacBrowser.this);
				ctrlMenu.showTopRightMenu(opts);
			}
		});
	}

	private void showTopDownMenu(final String opts)
	{
		Button button = (Button)findViewById(R.id.bar_button_right);		
		button.setVisibility(View.VISIBLE);
		button.setText("");
		button.setBackgroundResource(R.drawable.top_down_menu);
		
		button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if(ctrlMenu==null)
  					  ctrlMenu = new SacMenu(SacBrowser.this);
				ctrlMenu.showTopDownMenu(opts);
			}
		});
	}
	
	/**
	 * Unlike the two top menus, this opens immediately instead of attaching to a button.
	 */
	private void showBottomMenu(final String opts)
	{
		if(ctrlMenu==null)
			  ctrlMenu = new SacMenu(SacBrowser.this);
		ctrlMenu.showBottomMenu(opts);
	}

	
	private void showProgress()
	{
		// A repeated PROGRESS message does nothing while one is open.
		if(progress==null)
			 progress =  SacProgress.Show(SacBrowser.this, this);
	}
	
	private void closeProgress()
	{
		if(progress!=null && progress.isShowing())
			progress.close();
		// Reset even when the dialog was not showing, so the next show creates a new one.
		progress = null;
	}
	
	private void showProgressBar(String message)
	{
		if(progressbar==null)
			 progressbar =  SacProgressBar.Show(SacBrowser.this,this);
		// Repeated calls reuse the open bar and only update its message.
		progressbar.setMessage(message);
	}
	
	private void closeProgressBar()
	{
		if(progressbar!=null && progressbar.isShowing())
			progressbar.close();
		progressbar = null;
	}
	
	/**
	 * opts is a JSON object whose integer "type" must be 0 to 3, otherwise nothing is shown.
	 * "title" and "message" are required: a missing key throws, the outer catch logs it, and no
	 * dialog appears.
	 */
	private void JsDialog(String opts)
	{		
		JSONObject mP;
		try {
			
			mP = new JSONObject(opts);
			int type = mP.getInt("type");
			if(type!=0 && type!=1 && type!=2 && type!=3)
			  return;
			
			jsDialog = new SacDialog(this);
			
			jsDialog.setTitle(mP.getString("title"));

		     jsDialog.setMessage(mP.getString("message"));
		     
		    try {	    	
		    	// "button" is optional: one name goes to setBtnName(true, …), two go to false then
		    	// true, and any other count keeps the defaults.
		    	JSONArray mBtn = mP.getJSONArray("button");
		        if(mBtn.length()==1)
		          jsDialog.setBtnName(true, mBtn.getString(0));
		        if(mBtn.length()==2)
		        {
		        	jsDialog.setBtnName(false, mBtn.getString(0));
		        	jsDialog.setBtnName(true, mBtn.getString(1));
		        }
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		     
		     
		     if(type==0 || type==1)
		     {
		    	 //无按钮状态
		    	 jsDialog.setBtnGone(false);
		    	 jsDialog.hideButtonSplitLine();
		     }
		     
		     // Only type 1 gets the warning icon; type 3 skips every style branch and keeps the
		     // default buttons.
		     if(type==1)		    //带警告按钮
		    	 jsDialog.setIcon(R.drawable.dialog_warning);
		     
		     if(type==2)
		     {
		    	 //不可点击关闭
		    	 jsDialog.setBtnGone(true);
		    	 jsDialog.setBtnGone(false);
		    	 jsDialog.hideButtonSplitLine();
		    	 jsDialog.setCancelable(false);
		    	 
		    	 // "time" is required for type 2 and counts milliseconds with a floor of 3000:
		    	 // 1000 becomes 3000, while 5000 stays.
		    	 int time = mP.getInt("time");
		    	 if(time<3000)
		    		 time = 3000;
		    	 
		    	 //定时关闭(关这一个, 不是之后打开的)
		    	 final SacDialog timed = jsDialog;
		    	 handler.postDelayed(new Runnable(){
		    	 	   public void run() {
		    	 		  timed.close();
		    	 	   }}, time);
		     }
		      
		      // "back" names a global page function: with back "onAsk", Confirm runs
		      // "window.onAsk(true);" and Cancel runs "window.onAsk(false);". A missing key is
		      // only logged when clicked.
		      DialogListener mL = new DialogListener()
		      {

				public void Cancel() {

						try {
							String mBack = mP.getString("back");
							sendMessage(APP_CALL_JSCRIPT,"window."+mBack+"(false);");
						} catch (JSONException e) {
							e.printStackTrace();
						}
				}

				public void Confirm() {

						try {
							String mBack = mP.getString("back");
							sendMessage(APP_CALL_JSCRIPT,"window."+mBack+"(true);");
						} catch (JSONException e) {
							e.printStackTrace();
						}
				}};
		      
		     jsDialog.setListener(mL);
		     jsDialog.show();
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	private void showProgressBarJs(String message)
	{
		if(jsProgress==null)
			jsProgress =  SacProgressBar.Show(SacBrowser.this);
		jsProgress.setMessage(message);
	}
	
	private void closeProgressBarJs()
	{
		if(jsProgress!=null && jsProgress.isShowing())
			jsProgress.close();
		jsProgress = null;
	}
	
	
	public WebView getCurWebView()
	{
		return browser.getWebView();
	}

	
	public void stopPage()
	{
		browser.stopLoading();
	}
	
	
	/**
	 * ProgressListener callback: closes the progress without an isShowing check, then stops the
	 * page unless isLoadPaging is set.
	 */
	@Override
	public void Cancel() {
		if(progress!=null)
 	      progress.close();
		progress = null;
		
		if(!isLoadPaging)
		   stopPage();		
	}
	
	public void showFileDialog(String opts)
	{
		FileExplorer.showFileDialog(this, opts);
	}
	
	/**
	 * Queues instead of calling directly, so work runs after the current call returns, in the
	 * order the messages were sent.
	 */
	public void sendMessage(int what,Object msg)
	{
		Message message = new Message();
		message.what = what;
		message.obj = msg;
		handler.sendMessage(message);
	}
	
	@Override
	public void onDestroy()
	{
		 if(homePressReceiver!=null)
			 try
			 {
			     // unregisterReceiver throws IllegalArgumentException for a receiver that is not
			     // registered, hence the catch.
			     unregisterReceiver(homePressReceiver);	 
			 }
		     catch(Exception e)
			 { 
		    	 e.printStackTrace();
		      }
		super.onDestroy();
		
	}
	
	public void onStart()
	{
		// Cancels the same notification as onCreate each time the activity becomes visible.
		app.cancelProcess(SacApp.notification_id);  
        super.onStart();	        
	}
	
	
	
	public void delFile(String opts)
	{
		
	}
	
	public void fileDownload(String opts)
	{
		
	}
	
	public String getPageDir()
	{
		// Uses the URL of the page currently shown.
		return getPageDir(getCurWebView().getUrl());
	}
	
	/**
	 * The folder of the page at url, as getPageDir() gives it for the page shown.
	 */
	public static String getPageDir(String url)
	{
		// Falls back to Apath.getWeb() when the page's directory is an absolute URL, then runs
		// getDir on the result again and creates that directory before returning it.
		String mRoot = IncUtil.getDir(url);
		
		if(StringUtils.isAbsoluteUrl(mRoot))
		   mRoot = Apath.getWeb();
		
		mRoot = IncUtil.getDir(mRoot);
		Apath.createDir(mRoot);
		return mRoot;
	}
	
	/**
	 * The recognizer gets the page callback name and the caller's unique id, so its result can be
	 * matched to the request.
	 */
	private void callRecognizer(String unique)
	{
		Intent intent = new Intent(this, Stt.class);
		intent.putExtra("callback", "cbRecognizer__");
		intent.putExtra("call.unique", unique);
		startActivity(intent);
	}
	
	private void openDocView(String opts)
	{
		Intent intent = new Intent(this,DocView.class);
		intent.putExtra("opts", opts);
		AdmsApp.startActivity(SacBrowser.this,intent);
	}

	/**
	 * Registers this activity under a fresh unique key in AdmsApp and passes that key with the
	 * current URL as root, so NewPage can reach its opener.
	 */
	private void showModeDialog(String opts)
	{
		String callUnique = IncUtil.getUnique();
		AdmsApp.mApp.setObject(callUnique,SacBrowser.this);		
		Intent intent = new Intent(this,NewPage.class);
		intent.putExtra("opts", opts);
		intent.putExtra("call.unique", callUnique);
		intent.putExtra("root", browser.getWebView().getUrl());
		AdmsApp.startActivity(SacBrowser.this,intent);
	}

	

	
	   public void cbReceive(Context context, Intent intent)
	   {
	     // The three action checks are independent ifs; each broadcast matches at most one action.
	     String action = intent.getAction();
	    
	     if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) 
	     {
	            String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
	            if (reason != null && reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) 
	            {
	               //按下Home键时隐藏进程
	            	app.hiddemProcess();
	            }
	      }
	     
	     if(action.equals("push.new.message.action"))
	     {
	    	 //新消息加载
	    	 String info = intent.getStringExtra("push.new.key");
	    	 // Badge counts always refresh, but the sound plays only when "pushstyle" is "1",
	    	 // which is also the default when unset.
	    	 mMessage.onMqttMessage();
	    	 if(Config.getString("pushstyle","1").equals("1"))
	     	    mMessage.callPlayNotifyVoice();
	    	 //消息内容作为脚本字符串字面量传入，避免被当作脚本执行
	    	 sendMessage(APP_CALL_JSCRIPT,"Amia.PushNotificationMessage("+JSONObject.quote(String.valueOf(info))+")");
	    	 AdmsLog.e("Amia.PushNotificationMessage('"+info+"')");
	    }
	    
	    // Chat broadcasts carry no data here and only refresh the chat badge.
	    if(action.equals("push.new.jstx.action"))
	    {
	    	mMessage.callUpdateChatBadge();
	    }	 
    }
	   
	   /**
	    * Refreshes push counts without a broadcast.
	    */
	   public void updatePushBadge()
	   {
		   mMessage.onMqttMessage();		   
	   }
	   

		   
		   
		   /**
		    * onResume and onPostResume both refresh the counts, so each resume refreshes them
		    * twice.
		    */
		   @Override
		   protected void  onPostResume(){
			   super.onPostResume();
			   mMessage.onMqttMessage();
			   mMessage.callUpdateChatBadge();
		   };
		   
		   
		   
		    @Override
			protected void onResume() {
				super.onResume();
				mMessage.onMqttMessage();
				mMessage.callUpdateChatBadge();
			}
	   /**
	    * Turns the paths in Bimp.drr into [{fileName, fileSize}] for window.__cb_sbxs_tpxz and
	    * then clears the shared lists; with an empty list nothing is sent or cleared.
	    */
	   public void initImg(){
			if (Bimp.drr.size() >= 1) {
				JSONArray arry = new JSONArray();
				AdmsLog.d("arry.length();:::"+arry.length());
				try {

					for (int i = 0; i < Bimp.drr.size(); i++) {
						JSONObject item= new JSONObject();		
						String path = Bimp.drr.get(i).toString();
						AdmsLog.d("path:::"+path);
						// Keeps the text between the last "/" and the last "." and adds ".jpg":
						// "/sd/pic/a.png" becomes "a.jpg"; File.length() gives 0 for a missing
						// file.
						item.put("fileName", path.substring(path.lastIndexOf("/")+1,path.lastIndexOf("."))+".jpg");
						item.put("fileSize", new File(path).length());
						arry.put(item);
					}
				} catch (Exception e) {
						e.printStackTrace();				
				}		
				AdmsLog.d("array::"+arry.toString());
				sendMessage(APP_CALL_JSCRIPT, "window.__cb_sbxs_tpxz("+arry.toString()+")");	
			    cheanImage();
			}
		}
	    /**
	     * Resets the static Bimp state shared with the image picker: both lists and the max
	     * counter.
	     */
	    public void cheanImage(){
	    	Bimp.bmp.clear();
	    	Bimp.drr.clear();
	    	Bimp.max = 0;
	    }
	   
	    /**
	     * Set by initToolMenu; MenuBackName holds the page callback name from the "back" key.
	     */
	    public UIMenuBottom menuBottom = null;
	    public String MenuBackName = "";
	    /**
	     * Needs a "datas" array and a "back" string; a missing key leaves MenuBackName, the
	     * "tool.menu" config and menuBottom unchanged and shows an alert.
	     */
	    public void initToolMenu(String opt) {
	    	try {
				JSONObject p = new JSONObject(opt);
				String datas = p.getJSONArray("datas").toString();
				MenuBackName = p.getString("back");
				// Saved to config before UIMenuBottom is created.
				Config.setValue("tool.menu", datas);
				menuBottom = new UIMenuBottom(this);
			} catch (Exception e) {
				e.printStackTrace();
				AdmsApp.mApp.Alert("设置菜单失败");
			}
		}
	    /**
	     * Passes this class name as openerClass and params as a string, which is "null" when
	     * params is null, then plays a slide-left transition.
	     */
	    public void showIntnetPhoto(Object params) {
			
	    	Intent intent = new Intent(this, Showalbum.class);
			intent.putExtra("openerClass", this.getClass().getName());
			intent.putExtra("params", ""+params);
        	this.startActivity(intent);
        	overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);	
        	
		}
}
