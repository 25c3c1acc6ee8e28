/*
 * Launcher activity that runs startup as a chain of Handler messages, where each step posts the
 * next: CHECKFILEDIR unpacks assets on first run, SHORTCUT creates a launcher icon, CHECK_NET and
 * CHECK_IP test connectivity, CHECK_RES compares resource versions and may download a package, and
 * LOADEND opens Explorer. Network or server failures skip ahead to LOADEND when a login file
 * already exists. curCtxRes carries the server version from updateRes to loadEnd, which saves it
 * only after the login file is confirmed. Subclasses can stop any message by overriding
 * SubHandleMessage.
 */
package com.syrerel.rice;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrerel.rice.comm.AdmsLog;
import com.syrerel.rice.lib.NetWork;
import com.syrerel.rice.lib.Sac;
import com.syrerel.rice.lib.SacApp;
import com.syrerel.rice.plugins.Apath;
import com.syrerel.rice.plugins.Http;
import com.syrerel.rice.weight.DialogListener;
import com.syrerel.rice.weight.SacDialog;

import java.io.File;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * APP 初始化加载类
 */

public class Load extends Activity {
  /**
   * Assigned in onCreate and used later by the asynchronous callbacks for alerts, init and
   * shortcuts.
   */
  public AdmsApp app = null;
  private TextView text = null;
  /**
   * An empty value means there is no new resource version to record in loadEnd.
   */
  protected String curCtxRes = "";

  public static final int CHECKFILEDIR = 10, SHORTCUT = 20, CHECK_NET = 30,
      CHECK_IP = 31, CHECKFILEDIR_ERROR = 12, CHECK_RES = 50, LOADEND = 90,
      LOADFAIL = 61, SHOW_SET = 70;

  /** 预加载程序handler */
  public Handler handler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      // 判断初始化前的操作
      if (!SubHandleMessage(msg)) {
        return;
      }
      switch (msg.what) {
      case CHECKFILEDIR:
        // 检查文件路径及是否第一次启动
        preTip("[1/4]加载运行环境...");
        initLocalFile();
        break;
      case CHECK_NET:
        // 检测网络连接
        preTip("[3/4]检查网络设置...");
        // The test runs asynchronously, and only its callback advances the chain.
        new NetWork(Load.this).testNetWork(new NetWork.NetWorkListener() {

          @Override
          public void Action(int code) {
            if (code == NetWork.CONNECTED) {
              // 网络正常联通
              handler.sendEmptyMessage(CHECK_IP);
            } else {
              // Offline start is allowed only when the login file exists; otherwise the alert ends
              // the chain, since no further message is sent.
              File f = new File(SacApp.getLoginUrl());
              if (f.exists() && f.isFile()) {
                // 如果网络不正常，也能登陆
                handler.sendEmptyMessage(LOADEND);
              } else {
                app.Alert("加载失败: 登录文件未找到");
              }
            }
          }
        });

        break;
      case CHECK_IP:
        // 检测服务连接
        preTip("[4/4]检查服务连接...");
        new NetWork(Load.this).testAddressForMia(new NetWork.NetWorkListener() {

          @Override
          public void Action(int code) {
            if (code == NetWork.CONNECTED) {
              File f = new File(SacApp.getLoginUrl());
              if (!f.exists()) {
                // 登录文件不存在，通用资源版本无效
                Config.setValue("commres", "");
              }
              // 检查版本
              handler.sendEmptyMessage(CHECK_RES);
            } else {
              // 进入离线模式
              app.Alert("连接服务失败: 进入离线模式...");
              // Offline mode goes straight to LOADEND without a version check.
              handler.sendEmptyMessage(LOADEND);
            }
          }
        });
        break;

      case CHECK_RES:
        // 同步版本
        updateRes();
        break;
      case LOADEND:
        // 登陆结束
        loadEnd();
        break;
      case LOADFAIL:
        // 进入系统初始化失败
        loadFail();
        AdmsLog.d("未处理[" + msg.what);
        break;
      case SHOW_SET:
        // 进入设置
        showSet();
        break;
      case CHECKFILEDIR_ERROR:
        app.Alert("错误 [" + msg.toString() + "]");
        break;
      case SHORTCUT:
        preTip("[2/4]创建快捷链接...");
        shortcut();
        break;
      default:
        AdmsLog.d("未处理[" + msg.what);
        break;
      }
    }

  };

  /** 预加载判断，预加载页面调用 */
  public boolean SubHandleMessage(Message message) {
    // Accepts every message by default; loader screens override this to intercept steps.
    return true;
  }

  /**
   * 系统初始化
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    app = (AdmsApp) getApplication();

    AdmsLog.e("检测是否为平板:" + SacApp.checkDevicePad());

    // 若已经登陆，则进入主页面
    if (isRunning()) {
      // When the app is already active, the loading UI is skipped and Explorer is opened directly.
      loadMain();
    } else {
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.load);
      text = (TextView) this.findViewById(R.id.logintip);
      loadStartView();// 显示加载界面
      // 获取屏幕大小
      DisplayMetrics dm = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(dm);
      // Stored in static fields so other screens can read the display size.
      AdmsApp.SCREEN_WIDTH = dm.widthPixels;
      AdmsApp.SCREEN_HEIGHT = dm.heightPixels;

      // After a one-second delay the timer thread posts CHECKFILEDIR, which the Handler then runs
      // on the main thread; cancel ends the Timer thread after that single run.
      final Timer t = new Timer();
      t.schedule(new TimerTask() {
        @Override
        public void run() {
          handler.sendEmptyMessage(CHECKFILEDIR);
          t.cancel();
        }
      }, 1000);
    }
  }

  public void loadStartView() {
    try {
      // 加载背景图片
      RelativeLayout lBackground = (RelativeLayout) this
          .findViewById(R.id.loading_background);
      // Optional custom images are taken from the web bin; when they are absent, the layout
      // defaults stay in place.
      String lBackgroundPath = Apath.getWebBin() + "_load/loading_background.png";
      File f = new File(lBackgroundPath);
      if (f.exists()) {
        Bitmap bitmap = BitmapFactory.decodeFile(lBackgroundPath);
        BitmapDrawable drawable = new BitmapDrawable(bitmap);
        lBackground.setBackgroundDrawable(drawable);
      }

      // 加载logo图片
      ImageView lImage = (ImageView) this.findViewById(R.id.loading_image);
      String lImagePath = Apath.getWebBin() + "_load/loading.png";
      File f1 = new File(lImagePath);
      if (f1.exists()) {
        Bitmap bitmap = BitmapFactory.decodeFile(lImagePath);
        lImage.setImageBitmap(bitmap);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /** 初始化本地文件，web/res */
  public void initLocalFile() {
    String dir = Apath.getWeb();
    File f = new File(dir + "/res/adms.abc");
    // A missing adms.abc marker is treated as a first run: cache.zip is unpacked into the web
    // directory, and SacInit then posts SHORTCUT on success or CHECKFILEDIR_ERROR on failure.
    if (!f.exists()) {
      // 首次运行，初始化并释放资源
      app.init();
      SacInit.initAssets(this, handler, SHORTCUT, CHECKFILEDIR_ERROR,
          "cache.zip", Apath.getWeb());
      Config.setValue("webres", "-1");
    } else {
      handler.sendEmptyMessage(SHORTCUT);
    }
  }

  public void loadEnd() {
    File f = new File(SacApp.getLoginUrl());
    if (!f.exists()) {
      loadFail();
    } else {
      // Saves the downloaded version only now, so a failed download is retried on the next launch.
      if (!curCtxRes.equals("")) {
        Config.setValue("commres", curCtxRes);
      }
      // The same Sac constant serves as both the action and the class name of the service.
      Intent iService = new Intent(Sac.ACTION_SSL_PULL_SERVICE).setClassName(this, Sac.ACTION_SSL_PULL_SERVICE);
      startService(iService);
      Intent intnet = new Intent();
      intnet.setClass(this, Explorer.class);
      AdmsApp.startActivity(this, intnet);
      // finish keeps Back from returning to the loader.
      finish();
    }
  }

  /** 显示主页面 */
  public void loadMain() {
    AdmsLog.e("1---showMain");
    Intent intent = new Intent();
    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.setClass(this, Explorer.class);
    startActivity(intent);
    finish();
  }

  /** 加载失败 */
  public void loadFail() {
    String tipMessage = "请检查:\n\t 1.SDK是否允许操作\n\t 2.服务器地址设置是否正确";
    SacDialog mDialog = SacDialog.Show(this, new DialogListener() {

      @Override
      public void Cancel() {
        finish();
      }

      @Override
      public void Confirm() {
        handler.sendEmptyMessage(SHOW_SET);// 进入设置页面
      }
    }, tipMessage, "初始化错误", R.drawable.dialog_warning);

    // The dialog cannot be dismissed, so the user must choose settings (SHOW_SET) or exit
    // (finish).
    mDialog.setCancelable(false);
    mDialog.setBtnName(true, "设置");
    mDialog.setBtnName(false, "退出");
  }

  public void preTip(String info) {
    if (text != null) {
      text.setText(info);
    }
  }

  /** 进入设置页面 */
  public void showSet() {
    Intent intent = new Intent(this, Set.class);
    intent.putExtra("viewName", "返回");
    // When settings return, onActivityResult restarts the whole chain whatever the result.
    AdmsApp.startForActivity(this, 90, intent);

  }

  /** 快捷方式 */
  public void shortcut() {
    if (!isInstallShortcut()) {
      app.createShortcut();
    }
    handler.sendEmptyMessage(CHECK_NET);
  }

  /** 是否安装快捷方式 */
  public boolean isInstallShortcut() {
    // The shortcut counts as installed if either launcher provider reports it.
    boolean isInstall = false;
    if (!isInstall) {
      isInstall = isVersion8();
    }
    if (!isInstall) {
      isInstall = isVersionOther();
    }
    return isInstall;
  }

  /** 获取服务端压缩包 */
  public void loadfromServer() {
    preTip("同步运行环境...");
    String fileName = "android_res.zip";
    String downFile = Apath.getDownload() + fileName;
    String url = AdmsApp.getHost() + "/moa/res/package/" + fileName;
    Http.HttpInterface mface = new Http.HttpInterface() {

      @Override
      public void mWrite(OutputStream os) {
      }

      @Override
      public void mError(String message) {
        syncFailDialog(message);
      }

      @Override
      public void mBack(String result) {
        preTip("正在释放资源...");
        String _load = Apath.getWebBin() + "_load/";
        String _login = Apath.getWebBin() + "_login/";
        // The old _load and _login folders are removed before unzipping, so stale files do not
        // survive. The unzip then posts LOADEND or LOADFAIL.
        IncUtil.delFileOrDir(_load);
        IncUtil.delFileOrDir(_login);
        // 解压文件到应用目录
        SacInit.unZip(result, Apath.getWeb() + "res/", handler, LOADEND,
            LOADFAIL);
      }

      @Override
      public void mInfos(String message) {
        // message holds "done/total" bytes and is shown as, for example, "144.00KB/4.42MB".
        preTip("正在下载: " + IncUtil.formatLength(message));
      }
    };
    Http.getFile(url, mface, downFile);
  }

  public void syncFailDialog(String message) {
    preTip("错误：" + message);
    String tipMessage = "目标资源不存在，请联系管理员";
    SacDialog mDialog = SacDialog.Show(this, new DialogListener() {

      @Override
      public void Cancel() {
        finish();
      }

      @Override
      public void Confirm() {
        finish();
      }
    }, tipMessage, "同步资源失败", R.drawable.dialog_warning);
    mDialog.setCancelable(false);
    // Only the exit button stays visible, and both callbacks close the activity.
    mDialog.setBtnGone(true);
    mDialog.setBtnName(false, "退出");
  }

  public void updateRes() {
    Http.HttpInterface mface = new Http.HttpInterface() {

      @Override
      public void mWrite(OutputStream os) {
      }

      @Override
      public void mError(String message) {
        AdmsLog.i(message);
        // A failed version check never blocks startup; loading continues to LOADEND.
        handler.sendEmptyMessage(LOADEND);
      }

      @Override
      public void mBack(String result) {
        AdmsLog.e(result);
        // 版本
        try {
          JSONObject mR = new JSONObject(result);
          if (IncUtil.JGet(mR, "code", "").equals("1")) {
            JSONObject mD = mR.getJSONObject("dataset");
            String mbbb = IncUtil.JGet(mD, "mbbb", "");
            // Example: stored "3" and server "4" differ, so curCtxRes becomes "4" and the package
            // is downloaded; a match goes straight to LOADEND.
            String ctxbb = Config.getString("commres", "-1");

            if (!mbbb.equals(ctxbb)) {
              curCtxRes = mbbb;
              loadfromServer();
            } else {
              // 已经同步完成
              handler.sendEmptyMessage(LOADEND);
            }
          } else {
            // 调用接口失败
            handler.sendEmptyMessage(LOADEND);
          }
        } catch (Exception e) {
          e.printStackTrace();
          handler.sendEmptyMessage(LOADEND);
        }
      }

      @Override
      public void mInfos(String message) {
        preTip("[4/4]同步运行环境 : " + IncUtil.formatLength(message));
      }
    };
    String url = AdmsApp.getHost() + "/mia/sysService" + "?_at=version&_os="
        + "android";
    Http.getContent(url, mface);
  }

  /** 判断是否已经创建快捷方式 */
  public boolean isVersion8() {
    boolean isInstall = false;
    String url = "content://com.android.launcher.settings/favorites?notify=true";
    ContentResolver cr = getContentResolver();
    String appName = getResources().getString(R.string.app_name);
    // The query matches a favorite whose title equals the app name; the cursor is null when the
    // provider is missing, so it is checked before use.
    Cursor c = cr.query(Uri.parse(url), new String[] { "title", "iconResource" },
        "title=?", new String[] { appName }, null);
    if (c != null && c.getCount() > 0) {
      isInstall = true;
    }
    if (c != null) {
      c.close();
    }
    return isInstall;
  }

  /** 判断是否已经创建快捷方式 */
  public boolean isVersionOther() {
    boolean isInstall = false;
    String url = "content://com.android.launcher2.settings/favorites?notify=true";
    ContentResolver cr = getContentResolver();
    String appName = getResources().getString(R.string.app_name);
    Cursor c = cr.query(Uri.parse(url), new String[] { "title", "iconResource" },
        "title=?", new String[] { appName }, null);
    if (c != null && c.getCount() > 0) {
      isInstall = true;
    }
    if (c != null) {
      c.close();
    }
    return isInstall;
  }

  /**
   * 是否运行，在主线程中得到的结果
   */
  public boolean isRunning() {
    return app.isActivity();
  }

  @Override
  @SuppressWarnings("deprecation")
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Any return, including from settings, restarts startup at CHECKFILEDIR.
    handler.sendEmptyMessage(CHECKFILEDIR);
  }

  void d(Object o) {
  }

}
