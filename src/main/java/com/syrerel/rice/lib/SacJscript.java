/*
 * Lets script in the pages shown by an Explorer activity call into native code: each public method
 * takes string or JSON arguments, then starts an Activity, calls a helper, or forwards a message
 * code and payload to the Explorer through sendMessage. Results go back later as a JavaScript
 * snippet that calls a window-level function, sent either as an APP_CALL_JSCRIPT message or
 * through callJS. Activities that answer later get a unique key, passed as the "call.unique"
 * extra, under which the calling context is stored in AdmsApp.mApp. The constructor casts the
 * context to Explorer, so an instance can only be built from an Explorer. ajaxBack is
 * synchronized, so HTTP callbacks build and send their results one at a time.
 */
package com.syrerel.rice.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.EditText;

import com.syrerel.rice.AdmsApp;
import com.syrerel.rice.Config;
import com.syrerel.rice.Explorer;
import com.syrerel.rice.FileView;
import com.syrerel.rice.IncUtil;
import com.syrerel.rice.Provider.PushMessageCtrl;
import com.syrerel.rice.Provider.SQLiteProvider;
import com.syrerel.rice.R;
import com.syrerel.rice.comm.AdmsLog;
import com.syrerel.rice.comm.BaiduMapsView;
import com.syrerel.rice.plugins.Apath;
import com.syrerel.rice.plugins.Cookie;
import com.syrerel.rice.plugins.Http;
import com.syrerel.rice.plugins.Picker;
import com.syrerel.rice.plugins.Submit;
import com.syrerel.rice.plugins.barcode.Scanner;
import com.syrerel.rice.plugins.filemanager.AdmsImageFile;
import com.syrerel.rice.plugins.filemanager.AdmsImageXc;
import com.syrerel.rice.plugins.gprs.GPSService;
import com.syrerel.rice.plugins.gprs.NWLocation;
import com.syrerel.rice.plugins.video.AudioPlay;
import com.syrerel.rice.plugins.video.Recorder;
import com.syrerel.rice.plugins.video.Video;
import com.syrerel.rice.webkit.Webs;
import com.syrerel.sdk.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SacJscript {

    @SuppressWarnings("unused")
    private Context context = null;
    @SuppressWarnings("unused")
    private Explorer mExplorer = null;
    /**
     * These three states are passed from the Http callbacks in miaPost to ajaxBack, which writes
     * them as the "code" field: 0 for progress info, 1 for success, -1 for failure.
     */
    private final int HTTP_INFO = 0;
    private final int HTTP_OK = 1;
    private final int HTTP_ERROR = -1;

    /**
     * The cast throws ClassCastException unless ctx is an Explorer, so every instance that gets
     * built holds an Explorer in both fields.
     */
    public SacJscript(Context ctx) {
        context = ctx;
        mExplorer = (Explorer) context;
    }

    /**
     * @category 向Explorer发送消息
     * @param code
     *            消息类型
     * @param args
     */
    private void sendMessage(int code, String args) {

        // Guards the cast again before forwarding the code and payload to Explorer.sendMessage,
        // which is the path most methods below use to reach the UI.
        if (context instanceof Explorer) {

            Explorer mExplorer = (Explorer) context;
            mExplorer.sendMessage(code, args);

        }

    }

    /**
     * The context is stored under a fresh key before the Activity starts, so Recorder or Video can
     * find the caller through the "call.unique" extra. A "type" of 2 picks Recorder and any other
     * number picks Video. The full option JSON is passed on as "admsVideo.option".
     */
    public void admsVideo(String option) {
        String callUnique = IncUtil.getUnique();
        AdmsApp.mApp.setObject(callUnique, context);
        JSONObject mE = new JSONObject(); // 返回值
        // mE is filled with code -1 up front, so the catch block can report failure without
        // building a result.
        try {
            mE.put("code", "-1");
            mE.put("message", "读取参数失败");
            JSONObject mR = new JSONObject(option);
            // 启动对应的activity试图
            Intent i = new Intent();
            if (mR.getInt("type") == 2) {
                i.setClass(context, Recorder.class);
            } else {
                i.setClass(context, Video.class);
            }

            i.putExtra("admsVideo.option", mR.toString());
            i.putExtra("call.unique", callUnique);
            context.startActivity(i);
        } catch (Exception e) {
            AdmsLog.e(option, e);
            e.printStackTrace();
            AdmsApp.mApp.removeObject(callUnique);
            sendMessage(SacBrowser.APP_CALL_JSCRIPT, "window.AdmsVideoCallBack__(" + mE.toString() + ")");
        }
    }

    public void playAudio(String autioName) {
        JSONObject mE = new JSONObject(); // 返回值
        String mPath = "";
        try {

            String mRoot = mExplorer.browser.getWebView().getUrl();
            if (mRoot.startsWith("file://")) {

                int split = mRoot.lastIndexOf("/");
                if (split > 1) {
                    // 去掉 file:// 前缀，取当前页面所在目录
                    mRoot = mRoot.substring(7, split + 1) + autioName;
                } else {
                    mRoot = Apath.getWeb() + "res/bin/" + autioName;
                }

                mPath = mRoot;
                File file = new File(mPath);
                // A missing file or a directory is reported at once through playAudioCallBack__,
                // and AudioPlay is never called.
                if (!file.isFile()) {
                    mE.put("message", "文件不存在[" + mPath + "]");
                    sendMessage(SacBrowser.APP_CALL_JSCRIPT, "window.playAudioCallBack__(" + mE.toString() + ")");
                    return;
                }
                // AudioPlay reports back through this listener, which turns its code and message
                // into a JSON object for the same script callback.
                AudioPlay.play(context, mPath, new AudioPlay.AudioPlayListener() {

                    @Override
                    public void callback(String code, String message) {
                        JSONObject mR = new JSONObject();
                        IncUtil.JPut(mR, "code", "" + code);
                        IncUtil.JPut(mR, "message", message);
                        sendMessage(SacBrowser.APP_CALL_JSCRIPT, "window.playAudioCallBack__(" + mR.toString() + ")");
                    }

                });
            } else {
                mE.put("message", "未找到文件[" + autioName + "]");
                sendMessage(SacBrowser.APP_CALL_JSCRIPT, "window.playAudioCallBack__(" + mE.toString() + ")");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Same registration pattern as admsVideo: the Scanner activity gets the key, so the result can
     * be routed to this context.
     */
    public void admsScan() {
        String unique = IncUtil.getUnique();
        AdmsApp.mApp.setObject(unique, context);
        Intent i = new Intent(context, Scanner.class);
        i.putExtra("call.unique", unique);
        context.startActivity(i);
    }

    public void location(int type) {
        NWLocation.getLocation(context);

    }

    /**
     * Expects {"x":...,"y":...} and passes both as strings in the "X" and "Y" extras. If either is
     * missing, a JSONException is caught and only printed, and script gets no reply.
     */
    public void mapView(String opts) {
        try {
            AdmsLog.d(opts.toString());
            JSONObject mJ = new JSONObject(opts);
            Intent i = new Intent(context, BaiduMapsView.class);
            i.putExtra("X", mJ.getString("x"));
            i.putExtra("Y", mJ.getString("y"));
            context.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Uses cbGetNetworkType__ as the default script callback.
     */
    public void getNetWorkInfo(boolean needbar) {
        getNetWorkInfo(needbar, "cbGetNetworkType__");
    }

    /**
     *@category 判断网络状态
     */
    public void getNetWorkInfo(boolean needbar, final String callback) {
        // There are three paths. With no network the callback gets code 0 at once. A recent result
        // is replayed from AdmsApp.newworkinfo. Otherwise a live server test runs.
        if (SacApp.mApp.isNetworkAvailable() != Sac.SAC_NET_WORK_DOING) {
            callJS("window." + callback + "({'code':'0', 'desc':'无网络'});");
        } else {
            long curNetWorkTime = new Date().getTime();
            // Elapsed milliseconds are integer-divided into five-minute steps. After a successful
            // test spaceTime is 5, so a check 24 minutes later gives 1440000/300000 = 4 and reuses
            // the cache, while 25 minutes gives 5 and tests again. After a failed test spaceTime
            // is 0, so the next call always tests.
            long spac = (curNetWorkTime - AdmsApp.net_timer_laster) / 300000L;
            if (AdmsApp.net_timer_laster > 0 && spac < AdmsApp.spaceTime) {
                callJS("window." + callback + "(" + AdmsApp.newworkinfo + ");");
            } else {
                if (needbar) {
                    sendMessage(SacBrowser.PROGRESS, "测试服务连接...");
                }
                NetWork mNet = new NetWork(context);
                mNet.testAddressForJavaScript(new NetWork.NetWorkListener() {

                    @Override
                    public void Action(int code) {
                        // Stamps the test time and sets how long the cache lasts, so calls that
                        // come after reuse this result.
                        AdmsApp.net_timer_laster = new Date().getTime();
                        if (code == NetWork.CONNECTED) {
                            AdmsApp.spaceTime = 5;
                        } else {
                            AdmsApp.spaceTime = 0;
                        }

                        // Sent even when needbar was false, so the UI also gets a close message it
                        // never had an open for.
                        sendMessage(SacBrowser.PROGRESS_CLOSE, "");
                        JSONObject mR = new JSONObject();
                        NetWork mNet = new NetWork(context);
                        try {
                            String info = mNet.getNetWorkInfo();
                            // If info cannot be parsed, the constructor throws before the
                            // assignment, so the empty object from above is cached and sent.
                            mR = new JSONObject(info);
                            // A failed test forces code "0" whatever the network info said.
                            if (code == NetWork.ERROR) {
                                mR.put("code", "0");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        AdmsApp.newworkinfo = mR.toString();
                        callJS("window." + callback + "(" + mR.toString() + ");");
                    }

                });
            }
        }
    }

    /**
     *@category 删除文件(参数)
     */
    public void delFile(String path) {
        sendMessage(SacBrowser.PAGE_DEL_FILE, path);
    }

    /**
     *@category 下载文件
     */
    public void fileDownload(String jsonOpts) {
        sendMessage(SacBrowser.FILE_DOWNLOAD, jsonOpts);
    }

    /**
     *@category 打开Url
     */
    public void openUrl(String _url) {
        // Loads the URL inside the app's own WebView, whereas openWebPage hands the URL to
        // whatever external app handles ACTION_VIEW.
        mExplorer.browser.loadUrlPage(_url);
    }

    /**
     *@category 获取主机
     */
    public String getHost() {
        return AdmsApp.getHost();
    }

    /**
     *@category 返回
     */
    public void back() {
        sendMessage(SacBrowser.SCRIPT_GO_BACK, "");
    }

    /**
     *@category 首页
     */
    public void home() {
        sendMessage(SacBrowser.BACK_HOME, "");
    }

    /**
     *@category 登陆
     */
    public void login() {
        mExplorer.login();
    }

    public void openWebPage(String url) {
        Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(it);
    }

    /**
     *@category 调试代码
     */
    public void debugToFile(String c) {
        // Each call replaces debug2.txt in the attachment folder with the UTF-8 bytes of c. Any
        // exception, such as a missing folder, is silently ignored.
        String fp = "";
        try {
            fp = Apath.getAttach() + "/debug2.txt";
            AdmsLog.e(fp);
            FileOutputStream file = new FileOutputStream(fp);
            file.write(c.getBytes("UTF-8"));
        } catch (Exception e) {
        }
    }

    /**
     *
     * @category
     * @param url2
     *            提交地址
     * @param sendData2
     *            要提交的数据
     * @param callback
     *            回调函数
     */
    public void miaPost(final String url2, final String sendData2, final String callback) {
        // 用户凭据只发往应用服务器
        final String sendData = StringUtils.isExternalUrl(url2) ? sendData2 : StringUtils.appendSysParam(sendData2);
        // System parameters are added to the body only when url2 is not external, so those values
        // go only to the app server. The '#' is encoded so a fragment stays part of the request
        // URL.
        String url = encodeH(url2);
        AdmsLog.e(url + "&" + sendData);
        // Http reports progress, failure and success through these three methods, and each one
        // maps to the matching state for ajaxBack.
        Http.HttpInterface mFace = new Http.HttpInterface() {
            @Override
            public void mInfos(String message) {
                ajaxBack(callback, HTTP_INFO, message);
            }

            @Override
            public void mError(String message) {
                ajaxBack(callback, HTTP_ERROR, message);
            }

            @Override
            public void mBack(String message) {
                ajaxBack(callback, HTTP_OK, message);
            }

            @Override
            public void mWrite(OutputStream os) {
                try {
                    // A blank body is not written, so a request with no data sends an empty body.
                    if (!sendData.trim().equals(""))
                        os.write(sendData.getBytes("UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        Http.getContent(url, mFace);

    }

    /**
     *@category 文件上传
     */
    public void miaMulti(String opts) {
        String mUrl = "";
        String mBack = "";
        String other = "";
        String data = "";
        String file = "";
        try {
            // Expects {"url":...,"back":...,"mulit":{"other","data","file"}}. If parsing fails
            // partway, the fields already read are kept and the rest stay "", and the upload still
            // runs. For example, a missing "mulit" leaves other, data and file empty.
            JSONObject mP = new JSONObject(opts);
            mUrl = IncUtil.JGet(mP, "url", "");
            mBack = IncUtil.JGet(mP, "back", "");
            JSONObject mMulit = mP.getJSONObject("mulit");
            other = IncUtil.JGet(mMulit, "other", "");
            data = IncUtil.JGet(mMulit, "data", "");
            file = IncUtil.JGet(mMulit, "file", "");

        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Same rule as miaPost: system parameters are added only for the app's own server, and
        // then '#' is encoded.
        if (!StringUtils.isExternalUrl(mUrl)) mUrl = StringUtils.appendSysParamToUrl(mUrl); // 用户凭据只发往应用服务器
        mUrl = encodeH(mUrl);
        Submit.upLoads(context, mUrl, other, data, file, mBack);
    }

    /**
     * Builds the reply for a miaPost callback. The callback name is inserted as is into
     * window.<callback>(...), so it must be a valid property name.
     */
    synchronized private void ajaxBack(String callback, int state, String message) {
        // code:0-信息,1-成功,-1-失败
        JSONObject mR = new JSONObject(); // 返回对象
        try {
            // A JSON success reply passes through and gets code 1 only when it has none, so
            // {"rows":[]} is sent as {"rows":[],"code":1}. Plain text is wrapped as
            // {"code":1,"message":"","dataset":text}.
            if (state == HTTP_OK) {
                if (IncUtil.isJson(message)) {
                    mR = new JSONObject(message);
                    if (!mR.has("code"))
                        mR.put("code", state);
                } else {
                    IncUtil.JPut(mR, "code", state);
                    IncUtil.JPut(mR, "message", "");
                    IncUtil.JPut(mR, "dataset", message);
                }
            } else if (state == HTTP_INFO) {
                IncUtil.JPut(mR, "code", state);
                IncUtil.JPut(mR, "message", message);
            } else {
                IncUtil.JPut(mR, "code", state);
                IncUtil.JPut(mR, "message", message);
                IncUtil.JPut(mR, "dataset", "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendMessage(SacBrowser.APP_CALL_JSCRIPT, "window." + callback + "(" + mR.toString() + ");");
    }

    /**
     *@category 打开某种类型的文件
     */
    public void AdmsAttach(String mUrl, String pix) {
        // -- 打开一个某种类型的文件显示出来
        String _url = StringUtils.buildAbsoluteUrl(mUrl);
        // Relative URLs are made absolute by StringUtils.buildAbsoluteUrl before being handed with
        // pix to FileView.instance.
        AdmsLog.e(_url);
        FileView.instance(context, _url, pix);
    }

    /**
     *@category 输入日期
     */
    public void getDate(String mask, String callback) {
        // Picker is posted as a Runnable to the Explorer's handler, so it runs on that handler's
        // thread instead of the thread that called getDate.
        mExplorer.handler.post(new Picker(context, mask, callback));
    }

    /**
     *@category 获取系统参数
     */
    public String getSys(String key, String defaultValue) {
        String result;
        // Keys that start with an underscore are served from app state, and all other keys are
        // read from Config with defaultValue. A null key throws NullPointerException at this first
        // equals.
        if (key.equals("_userid"))
            result = AdmsApp.mApp.getUserId_2();
        else if (key.equals("_password"))
            result = AdmsApp.mApp.getPassword();
        else if (key.equals("_logined"))
            result = Boolean.toString(AdmsApp.logined);
        else if (key.equals("_os"))
            result = "android";
        else if (key.equals("_host"))
            result = AdmsApp.getHost();
        else if ("_imei".equals(key))
            result = SacApp.getIMEI(mExplorer);
        else if (key.equals("_loginparam")) {
            try {
                // Returns only the "other" object of the stored loginparam JSON. If it is missing
                // or cannot be parsed, "{}" is returned.
                JSONObject param = new JSONObject(Config.getString("loginparam", "{}"));
                result = param.has("other") ? param.getJSONObject("other").toString() : "{}";
            } catch (Exception e) {
                e.printStackTrace();
                result = "{}";
            }
        } else
            result = Config.getString(key, defaultValue);
        return result;
    }

    /**
     *@category 打开文件选择窗口
     */
    public void openFileDialog(String opts) {
        sendMessage(SacBrowser.APP_FILE_DIALOG, opts);
    }

    /**
     *@category 实现提交
     */
    public void Submit(String mUrl, String extContent, String elContent, String filePath, String function) {
        String mHostUrl = mUrl;
        // A null or blank URL falls back to the upload form path. A relative path is prefixed with
        // getHost(), so "/x/up.jsp" becomes the host followed by "/x/up.jsp". Unlike miaMulti, no
        // system parameters are added and '#' is not encoded.
        if (mUrl == null || mHostUrl.trim().equals("")) {
            mHostUrl = "/moa/bin/upform.jsp";
        }
        if (!StringUtils.isAbsoluteUrl(mHostUrl)) {
            mHostUrl = getHost() + mHostUrl;
        }
        Submit.upLoads(context, mHostUrl, extContent, elContent, filePath, function);
    }

    /**
     * This method and the bar, button and title methods below pass their argument unchanged to
     * SacBrowser through sendMessage.
     */
    public void addLeftButton(String title) {
        sendMessage(SacBrowser.SCRIPT_ADD_BUTTON_LEFT, title);
    }

    public void delLeftButton() {
        sendMessage(SacBrowser.SCRIPT_DEL_BUTTON_LEFT, "");
    }

    public void addRightButton(String title) {
        sendMessage(SacBrowser.SCRIPT_ADD_BUTTON_RIGHT, title);
    }

    public void delRightButton() {
        sendMessage(SacBrowser.SCRIPT_DEL_BUTTON_RIGHT, "");
    }

    public void setTitle(String title) {
        sendMessage(SacBrowser.APP_SET_TITLE, title);
    }

    public void setTopBar(String trueOrfalse) {
        sendMessage(SacBrowser.APP_SET_TITLE_STYLE, trueOrfalse);
    }

    public void setToolBar(String trueOrfalse) {
        sendMessage(SacBrowser.APP_SET_TOOL_STYLE, trueOrfalse);
    }

    /**
     *@category 显示对话框
     */
    public void dialog(String jsonOpts) {
        sendMessage(SacBrowser.DIALOG_JS, jsonOpts);
    }

    public void showProgress(String message) {
        sendMessage(SacBrowser.PROGRESS_BAR_JS, message);
    }

    public void closeProgress() {
        sendMessage(SacBrowser.PROGRESS_BAR_CLOSE_JS, "");
    }

    // {"type":"1:打电话, 2:发短信", "number":"",
    // "text":"将号码复制到短信,或则短信内容" }

    public void numberor(String jsonOpt) {
        try {
            // All three fields are read before type is checked, so a missing "text" stops a phone
            // call too. Types other than 1 and 2 do nothing.
            JSONObject mP = new JSONObject(jsonOpt);
            int type = mP.getInt("type");
            String number = mP.getString("number");
            String bodyText = mP.getString("text");

            if (type == 1) {
                callPhone(number);
            }

            if (type == 2) {
                callMsg(number, bodyText);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     *电话
     */
    public void callPhone(String phoneNumber) {
        // 调用拨号程序
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // ACTION_DIAL only fills in the dialer, so no call is placed without the user. Without a
        // ready SIM, the Explorer shows an alert instead.
        if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
            Uri telUri = Uri.parse("tel:" + phoneNumber);
            Intent intent = new Intent(Intent.ACTION_DIAL, telUri);
            context.startActivity(intent);
        } else {
            mExplorer.Alert("SIM卡不存在或者无效！");
        }

    }

    /**
     *@category 回调
     */
    public void callJS(Object str) {
        // Unlike sendMessage, this passes the Explorer, the name "callJS" and the script to
        // SacApp.appHandler.callMethod. getNetWorkInfo and the config methods reply this way.
        SacApp.appHandler.callMethod(mExplorer, "callJS", str);
    }

    /**
     * 发送短信
     */
    public void callMsg(String phoneNumber, String strtext) {
        // 调用短信服务
        Intent intent = new Intent();
        // The smsto: URI fills in the recipient and "sms_body" fills in the text, so the user
        // still sends the message from the SMS app.
        intent.setAction(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("smsto:" + phoneNumber));
        intent.putExtra("sms_body", strtext);
        context.startActivity(intent);
    }


    public String getCookie(String key) {
        // Persistent cookie calls build a new Cookie on the context each time, while the Tmp
        // variants below use static Cookie methods that need no context.
        return new Cookie(context).getCookie(key);
    }


    public void setCookie(String key, String value) {
        new Cookie(context).setCookie(key, value);
    }


    public void delCookie(String key) {
        new Cookie(context).delCookie(key);
    }


    public void clearCookie() {
        new Cookie(context).clean();
    }

    public String getTmpCookie(String key) {
        return Cookie.getTempCookie(key);
    }


    public void setTmpCookie(String key, String value) {
        Cookie.setTempCookie(key, value);
    }


    public void delTmpCookie(String key) {
        Cookie.delTempCookie(key);
    }


    public void clearTmpCookie() {
        Cookie.cleanTempCookie();
    }


    public void SQLiteExecute(String option) {
        // These SQLite methods return nothing here, so any result has to reach script through
        // SQLiteProvider.
        SQLiteProvider.get(context).execute(option);
    }


    public void SQLiteBatch(String option) {
        SQLiteProvider.get(context).executeBatch(option);
    }

    public void SQLiteQuery(String option) {
        SQLiteProvider.get(context).executeQuery(option);
    }

    public void SQLiteClose(String dbName) {
        SQLiteProvider.get(context).close(dbName);
    }

    public void openRecognizer() {
        // Only the key is sent to the Explorer, which finds this context through AdmsApp.mApp when
        // recognition finishes.
        String callUnique = IncUtil.getUnique();
        AdmsApp.mApp.setObject(callUnique, context);
        sendMessage(SacBrowser.CALL_RECOGNIZER, callUnique);
    }

    public void getMessage() {
        PushMessageCtrl mPushCtrl = new PushMessageCtrl(context);
        // The result of PushMessageCtrl.get() is pasted into the call as is, so it has to be a
        // valid script expression. The same holds for set and del below.
        String jsScript = "window.cbGetMessage__(" + mPushCtrl.get() + ")";
        sendMessage(SacBrowser.APP_CALL_JSCRIPT, jsScript);
    }

    public void setMessage(String id, String flag) {
        PushMessageCtrl mPushCtrl = new PushMessageCtrl(context);
        String jsScript = "window.cbSetMessage__(" + mPushCtrl.set(id, flag) + ")";
        sendMessage(SacBrowser.APP_CALL_JSCRIPT, jsScript);
    }

    public void delMessage(String id) {
        PushMessageCtrl mPushCtrl = new PushMessageCtrl(context);
        String jsScript = "window.cbDelMessage__(" + mPushCtrl.del(id) + ")";
        sendMessage(SacBrowser.APP_CALL_JSCRIPT, jsScript);
    }

    /**
     *@category 打开一个文件显示出来
     */
    public void attach(String url, String fileExt) {
        // -- 打开一个某种类型的文件显示出来
        String _url = StringUtils.buildAbsoluteUrl(url);
        FileView.instance(context, _url, fileExt);
    }

    /**
     *@category 显示顶部右上角弹出层
     */
    public void showTopRightMenu(final String opts) {
        sendMessage(SacBrowser.ADD_TOP_RIGHT_MENU, opts);
    }

    /**
     *@category 显示顶部下拉菜单
     */
    public void showTopDownMenu(final String opts) {
        sendMessage(SacBrowser.ADD_TOP_DOWN_MENU, opts);
    }

    /**
     *@category 显示底部的菜单
     */
    public void showBottomMenu(final String opts) {
        sendMessage(SacBrowser.SHOW_BOTTOM_MENU, opts);
    }

    /**
     *@category 文档预览
     */
    public void docView(final String opts) {
        sendMessage(SacBrowser.DOC_VIEW, opts);
    }

    /**
     *@category 显示模式对话框
     */
    public void showModeDialog(String opts) {
        sendMessage(Webs.SHOW_MODE_DIALOG, opts);
    }

    public void showConfirm(String message) {
        // OK sends true and Cancel sends false to showConfirm__.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.systitle);
        builder.setIcon(R.drawable.icon);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String jsScript = "window.showConfirm__(true)";
                sendMessage(SacBrowser.APP_CALL_JSCRIPT, jsScript);
            }
        });
        builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String jsScript = "window.showConfirm__(false)";
                sendMessage(SacBrowser.APP_CALL_JSCRIPT, jsScript);
            }
        });
        // Returning true consumes every key, including Back, and setCancelable(false) blocks
        // touches outside, so only the two buttons close the dialog.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return true;
            }
        });
        builder.setCancelable(false); // 如果不需要按空白处不能取消，则去掉这行
        builder.create();
        builder.show();
    }

    /**
     * @param message
     */
    public void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.systitle);
        builder.setIcon(R.drawable.icon);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String jsScript = "window.showAlert__(true)";
                sendMessage(SacBrowser.APP_CALL_JSCRIPT, jsScript);
            }
        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
                // Only Back is consumed here. Other keys go on to default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else {
                    return false; // 默认返回 false
                }
            }

        });
        builder.setCancelable(false); // 如果不需要按空白处不能取消，则去掉这行
        builder.create();
        builder.show();
    }

    /**
     * @param title
     * @param message
     * @param defaultValue
     */
    public void showPrompt(String title, String message, String defaultValue) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setIcon(R.drawable.icon);
        // The EditText is single-line and filled with defaultValue.
        final EditText et = new EditText(context);
        et.setSingleLine();
        et.setText(defaultValue);
        builder.setView(et);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                JSONObject mR = new JSONObject();
                try {
                    // Putting the text through JSONObject escapes quotes and backslashes, so user
                    // input cannot break the generated script.
                    mR.put("result", et.getText().toString());
                    String jsScript = "window.showPrompt__(" + mR.toString() + ")";
                    sendMessage(SacBrowser.APP_CALL_JSCRIPT, jsScript);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                JSONObject mR = new JSONObject();
                try {
                    // Cancel sends the same shape with an empty result, so script cannot tell a
                    // cancel from an empty entry.
                    mR.put("result", "");
                    String jsScript = "window.showPrompt__(" + mR.toString() + ")";
                    sendMessage(SacBrowser.APP_CALL_JSCRIPT, jsScript);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
                return true;
            }
        });
        builder.setCancelable(false); // 如果不需要按空白处不能取消，则去掉这行
        builder.create();
        builder.show();
    }

    public void showConfig() {
        sendMessage(Webs.SHOW_CONFIG, "");
    }

    public void userLogin(String strJson) {
        AdmsLog.e(strJson);
    }

    public void xzImage() {
        // The Explorer is stored in SacApp.mApp before AdmsImageXc starts with no extras.
        // showGallery instead passes opts and a call.unique key.
        SacApp.mApp.mExplorer = (Explorer) context;
        Intent intent = new Intent();
        intent.setClass(context, AdmsImageXc.class);
        context.startActivity(intent);
    }

    public void showGallery(String opts) {
        String callUnique = IncUtil.getUnique();
        AdmsApp.mApp.setObject(callUnique, context);
        Intent intent = new Intent();
        intent.setClass(context, AdmsImageXc.class);
        intent.putExtra("opts", opts);
        intent.putExtra("call.unique", callUnique);
        context.startActivity(intent);
    }

    /**
     * @param type
     */
    public void sbxs_xztp(final String type) {
        AdmsLog.d("sbxs_xztp::::::::::::" + type);

        SacApp.mApp.mExplorer = (Explorer) context;
        // "1" opens AdmsImageFile, and any other value asks the Explorer for the CAMERAOR flow. A
        // null type throws at equals.
        if (type.equals("1")) {
            Intent intent = new Intent();
            intent.setClass(context, AdmsImageFile.class);
            context.startActivity(intent);
        } else {
            sendMessage(SacBrowser.CAMERAOR, "");
        }

    }

    public void setAppBadge(int n) {
        AdmsLog.d(n);
        // The count is stored under "push.badge" before the Explorer refreshes, so the refresh
        // reads the new value.
        Config.setValue("push.badge", n);
        mExplorer.updatePushBadge();
    }

    public void changeAppBadge() {
        try {
            int n = Config.getInt("push.badge", 0);
            // Decrements by one but never below zero: 3 becomes 2, while 0 is left alone and no
            // refresh happens. Any exception is ignored.
            if (n >= 1) {
                Config.setValue("push.badge", --n);
                AdmsLog.d(n);
                mExplorer.updatePushBadge();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Package-private helper that logs o at error level.
     */
    void d(Object o) {
        AdmsLog.e(o);
    }

    public void zbcj_qd(String opt) {
        // This method and the four below pass opt, with the Explorer, to the GPSService.Service
        // method of the same role.
        GPSService.Service.start(opt, mExplorer);
    }

    public void zbcj_zz(String opt) {
        GPSService.Service.stop(opt, mExplorer);
    }

    public void zbcj_zt(String opt) {
        GPSService.Service.isDoing(opt, mExplorer);
    }

    public void zbcj_cx(String opt) {
        GPSService.Service.getCache(opt, mExplorer);
    }

    public void zbcj_tj(String opt) {
        GPSService.Service.submitCache(opt, mExplorer);
    }

    public void customToolBar(String opt) {
        // 显示自定义工具条
        sendMessage(Webs.CUSTOM_TOOL_BAR, opt);
    }

    public void callThirdApp(String packageName) {

        AdmsLog.e("callThirdApp");
        String strCallback = "window.cbCallThirdApp__(true)";
        try {
            // getLaunchIntentForPackage gives null when the package is not installed or has no
            // launcher activity. That case and any failure to start both make the reply false.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent == null) {
                throw new Exception("不能启动:" + packageName);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            strCallback = "window.cbCallThirdApp__(false)";
        }
        sendMessage(SacBrowser.APP_CALL_JSCRIPT, strCallback);
    }

    /**
     * 缓存文件并打开
     */
    public void cacheAndOpenAttach(String mUrl, String fileName) {
        // -- 打开一个某种类型的文件显示出来
        String _url = StringUtils.buildAbsoluteUrl(mUrl);
        // The URL is made absolute the same way as in attach, then passed to
        // FileView.cacheAndOpenAttach with the file name.
        FileView.cacheAndOpenAttach(context, _url, fileName);
    }

    /**
     *@category 对#号进行编码
     */
    String encodeH(String url) {
        // Only '#' is changed: "a.jsp?x=1#top" becomes "a.jsp?x=1%23top". All other characters are
        // left as they are. A null url gives back null, because the NullPointerException is
        // caught.
        String ret = url;
        try {
            String h = URLEncoder.encode("#", "UTF-8");
            ret = ret.replace("#", h);
        } catch (Exception e) {

        }
        return ret;

    }

    /**
     *@category 检查是否已经登录了
     */
    public void mfh_checkLogin() {
        // The check runs in the Explorer's mfhCheckLogin, reached through callMethod, and this
        // bridge sends no reply itself.
        SacApp.appHandler.callMethod(mExplorer, "mfhCheckLogin");
    }

    public void mfh_clearLogin() {
        // Clears the stored login time and always reports code 1. These mfh callbacks are called
        // with window['...'] bracket syntax.
        SacApp.mfhClearLoginTime();
        String strCallback = "window['mfh_clearLogin__']({'code':'1', 'message':'成功'});";
        sendMessage(SacBrowser.APP_CALL_JSCRIPT, strCallback);
    }

    public void mfh_validLogin() {
        String strCallback = "";
        // A timed-out login reports code -1, and anything else reports code 1.
        if (SacApp.mfhCheckLoginTimeout()) {
            strCallback = "window['mfh_validLogin__']({'code':'-1', 'message':'未登录'});";
        } else {
            strCallback = "window['mfh_validLogin__']({'code':'1', 'message':'已登录'});";
        }
        sendMessage(SacBrowser.APP_CALL_JSCRIPT, strCallback);
    }

    public void setBadges(String strJson) {
        AdmsLog.e(strJson);

        // The JSON goes to setBadges on the Explorer's mMessage object, not on the Explorer
        // itself.
        SacApp.appHandler.callMethod(mExplorer.mMessage, "setBadges", strJson);

    }

    public void viewImage(String params) {
        AdmsLog.e(params);
        SacApp.appHandler.callMethod(mExplorer, "showIntnetPhoto", params);
    }

    /**
     *@category 微信分享
     */
    public void wx_fx(String strJson) {
        // Sharing and the two payment methods below pass the JSON, with the Explorer, to
        // SacApp.mApp.
        SacApp.mApp.wx_fx(mExplorer, strJson);
    }

    // −−−−−−−−−−−−−−−−−−−−−−−−−−−−支付−−−−−−−−−−−−−−−−

    public void alipay(String strJson) {
        SacApp.mApp.alipay(mExplorer, strJson);
    }

    public void wxpay(String strJson) {
        SacApp.mApp.wxpay(mExplorer, strJson);
    }

    // +++++++++++ APP设置 +++++++++++++++++++++++++++++++++++

    public void getConfig() {
        JSONObject json = new JSONObject();
        try {
            JSONObject mp = new JSONObject();
            // Each setting has a fallback: the domain falls back to AdmsApp.ADMS_CLIENT_IP,
            // pushaccept to true, and both resource versions to "-1".
            mp.put("domain", Config.getString("client", AdmsApp.ADMS_CLIENT_IP));
            mp.put("pushaccept", Config.getBoolean("pushaccept", true));
            mp.put("savepassword", Config.getSavePassword());
            mp.put("apkversion", SacApp.VERSION);
            mp.put("resversion", Config.getString("commres", "-1"));
            mp.put("moduleversion", Config.getString("webres", "-1"));
            mp.put("token", AdmsApp.getIMEI(mExplorer));
            json.put("code", 1);
            json.put("msg", mp);
        } catch (Exception e) {
            IncUtil.JPut(json, "code", -1);
            IncUtil.JPut(json, "msg", "获取参数失败");
        }
        // The result is first assigned to the global config_getData__ and then passed to
        // config_get__. On failure msg is a string, not an object.
        String jsBack = "var config_getData__=" + json.toString() + ";" + "window.config_get__(config_getData__);";
        callJS(jsBack);

    }

    public void setConfig(String strJson) {
        JSONObject mR = new JSONObject();
        try {
            // Success is filled in first, so an unknown name still reports code 1 with nothing
            // changed.
            mR.put("code", 1);
            mR.put("msg", "参数已设置");
            JSONObject mp = new JSONObject(strJson);
            String name = mp.getString("name");
            if (name.equals("domain")) {
                String value = mp.getString("value");
                // An empty domain resets to ADMS_CLIENT_IP. Both the stored "client" value and the
                // live host are updated, so later getHost calls use the new value.
                if (value.equals(""))
                    value = AdmsApp.ADMS_CLIENT_IP;
                Config.setValue("client", value);
                AdmsApp.setHost(value);
            } else if (name.equals("pushaccept")) {
                // A missing or non-boolean "value" throws before anything is stored, and the reply
                // switches to code -1.
                Config.setValue("pushaccept", mp.getBoolean("value"));
            } else if (name.equals("savepassword")) {
                Config.setSavePassword(mp.getBoolean("value"));
            }

        } catch (JSONException e) {
            IncUtil.JPut(mR, "code", -1);
            IncUtil.JPut(mR, "msg", "参数设置失败");
            e.printStackTrace();
        }
        String jsBack = "window.config_set__(" + mR.toString() + ")";
        callJS(jsBack);
    }

}
