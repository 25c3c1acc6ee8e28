/*
 * Drives startup. It unpacks the bundled web resources when this version's marker file is missing,
 * then asks the server for the current client and resource versions. If the client version
 * differs, it offers an APK upgrade; otherwise it downloads and unzips a newer resource bundle,
 * and finally opens ExplorerMFH. The steps signal each other through handler messages such as
 * SHORTCUT, LOADEND and LOADFAIL. The upgrade download's callbacks reach the CU methods through
 * SacApp.appHandler.callMethod by method name. resInfo holds the last server reply and is shared
 * by updateRes and CUCancelUpdateClient.
 */
package com.syrerel.szmfh;

import android.content.Intent;
import android.net.Uri;

import com.syrerel.rice.AdmsApp;
import com.syrerel.rice.Config;
import com.syrerel.rice.IncUtil;
import com.syrerel.rice.Load;
import com.syrerel.rice.SacInit;
import com.syrerel.rice.comm.AdmsLog;
import com.syrerel.rice.lib.SacApp;
import com.syrerel.rice.plugins.Apath;
import com.syrerel.rice.plugins.Http;
import com.syrerel.rice.weight.DialogListener;
import com.syrerel.rice.weight.ProgressListener;
import com.syrerel.rice.weight.SacDialog;
import com.syrerel.rice.weight.SacProgressBar;

import java.io.File;
import java.io.OutputStream;

import org.json.JSONObject;

public class LoadMFH extends Load {
	String resRemoteUrl = "";
	String clientUrl = "";
	String clientDesc = "";
	private SacProgressBar mProgress = null;
	private Http mHttp = null;

	/* 客户端升级 */
	private boolean isStop = false;

	/**
	 * 读取本地资源包
	 */
	@Override
	public void initLocalFile() {
		String dir = Apath.getWeb();
		// If this file is absent, the code treats it as the first run of this version and unpacks
		// the bundled cache.zip into the web folder.
		File f = new File(dir + "/res/" + SacApp.VERSION + ".ver");
		if (!f.exists()) {
			app.init();// 原则上先执行环境检测
			// 要预加资源文件
			SacInit.initAssets(this, handler, SHORTCUT, CHECKFILEDIR_ERROR, "cache.zip",
					Apath.getWeb());
			Config.setValue("webres", "-1");// 清除脚本状态
		} else {
			handler.sendEmptyMessage(SHORTCUT);
		}
	}

	/**
	 * 更新资源包
	 */
	@Override
	public void updateRes() {
		String url = AdmsApp.getHost() + "/mfh/service/mobile/login?_os=android&_action=resVersion";
		Http.HttpInterface mface = new Http.HttpInterface() {

			@Override
			public void mWrite(OutputStream os) {
			}

			@Override
			public void mError(String errmsg) {
				AdmsLog.i(errmsg);
				handler.sendEmptyMessage(LOADEND);
			}

			@Override
			public void mBack(String result) {
				AdmsLog.e(result);
				try {
					JSONObject mR = new JSONObject(result);
					// The expected reply is code "1" plus a msg object with client_version,
					// client_url, client_desc, res and res_url. Any other reply sends LOADEND, so
					// startup still continues.
					if (IncUtil.JGet(mR, "code", "").equals("1")) {
						resInfo = mR.getJSONObject("msg");
						String clientVersion = IncUtil.JGet(resInfo, "client_version", "");
						clientUrl = IncUtil.JGet(resInfo, "client_url", "");
						clientDesc = IncUtil.JGet(resInfo, "client_desc", "");
						// An upgrade is offered only when the versions differ and client_url is
						// longer than two characters, so an empty or very short URL skips it.
						if (!clientVersion.equals(SacApp.VERSION) && clientUrl.length() > 2) {
							CUConfirmUpdateClient(clientVersion);
						} else {
							String mbbb = IncUtil.JGet(resInfo, "res", "");
							String ctxbb = Config.getString("commres", "-1");
							// commres holds the resource version last installed (default "-1"), so
							// a different server value triggers a download. curCtxRes is written
							// to commres only in loadEnd.
							if (!mbbb.equals(ctxbb)) {
								curCtxRes = mbbb;
								resRemoteUrl = IncUtil.JGet(resInfo, "res_url", "");
								loadfromServer();
							} else {
								handler.sendEmptyMessage(LOADEND);
							}
						}
					} else {
						handler.sendEmptyMessage(LOADEND);
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(LOADEND);
				}
			}

			@Override
			public void mInfos(String inputinfo) {
				preTip("[4/4]同步运行环境 : " + IncUtil.formatLength(inputinfo));
			}
		};
		Http.getContent(url, mface);
	}

	/**
	 * 从服务端下载资源
	 */
	@Override
	public void loadfromServer() {
		preTip("同步运行环境...");
		String fileName = "android_res.zip";
		// The zip always goes to the same download path, so each sync overwrites the previous
		// file.
		String downFile = Apath.getDownload() + fileName;
		String url = AdmsApp.getHost() + resRemoteUrl;
		Http.HttpInterface mface = new Http.HttpInterface() {
			@Override
			public void mWrite(OutputStream os) {
			}

			@Override
			public void mError(String errmsg) {
				syncFailDialog(errmsg);
			}

			@Override
			public void mBack(String result) {
				preTip("正在释放资源...");
				// result is the downloaded file's path. unZip reports LOADEND or LOADFAIL back
				// through the handler.
				SacInit.unZip(result, Apath.getWeb() + "res/", handler, LOADEND, LOADFAIL);
			}

			@Override
			public void mInfos(String inputinfo) {
				preTip("正在下载: " + IncUtil.formatLength(inputinfo));
			}
		};
		Http.getFile(url, mface, downFile);
	}

	/**
	 * 执行完成 释放资源 ，进入主界面
	 */
	@Override
	public void loadEnd() {
		// Only a non-empty curCtxRes replaces commres, which records the resource version fetched
		// in this run.
		if (!curCtxRes.equals("")) {
			Config.setValue("commres", curCtxRes);
		}
		loadMain();
	}

	/**
	 * 进入主页面
	 */
	@Override
	public void loadMain() {
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.setClass(LoadMFH.this, ExplorerMFH.class);
		startActivity(intent);

		// Finishing the loader means Back from the explorer does not return to it.
		finish();
	}

	// 服务端返回的版本信息
	JSONObject resInfo;

	// 提示是否更新软件
	void CUConfirmUpdateClient(String newVersion) {
		String tip = clientDesc;
		if (tip.equals("")) {
			tip = "是否更新版本 ？";
		}
		// The server description uses @ as a line break, so "a@b" shows as two lines.
		tip = tip.replace("@", "\n");
		// Declining the upgrade still runs the resource check through CUCancelUpdateClient.
		SacDialog uDialog = SacDialog.Show(this, new DialogListener() {
			public void Cancel() {
				CUCancelUpdateClient();
			}

			public void Confirm() {
				CUDoUpdateClient();
			}
		}, tip, "版本号: " + newVersion, R.drawable.down);
		uDialog.setBtnName(true, "立即更新");
		uDialog.setBtnName(false, "下次提醒");
	}

	/* --关闭进度条-- */
	public void CUClose() {
		if (mProgress != null) {
			mProgress.close();
		}
		// The field is cleared even when it was already null, so later calls see no progress bar.
		mProgress = null;
	}

	/* --开始安装程序-- */
	public void CUStartInstall(Object fileName) {
		AdmsLog.e(fileName);
		CUClose();
		// isStop is set when the user cancels the progress dialog, so a download that finishes
		// afterwards does not launch the installer.
		if (!isStop) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(fileName.toString())), "application/vnd.android.package-archive");
				startActivity(intent);
				// The app exits after handing the APK to the package installer.
				SacApp.mApp.exit();
			} catch (Exception e) {
				e.printStackTrace();
				CUDownlaodError(); // 关掉提示后照常加载
			}
		}
	}

	/* --提示下载数据量-- */
	public void CUDownloadInfo(Object info) {
		if (mProgress != null) {
			mProgress.setMessage(info.toString());
		}
	}

	/* --提示下载错误-- */
	public void CUDownlaodError() {
		CUClose();
		SacDialog.Alert(this, "下载升级程序出错", "升级失败", R.drawable.dialog_warning, new DialogListener() {
			public void Cancel() {
				try {
					CUCancelUpdateClient();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			public void Confirm() {

			}
		});
	}

	/* 升级 */
	void CUDoUpdateClient() {
		clientUrl = (clientUrl.startsWith("http://") ? clientUrl : SacApp.getHost() + clientUrl);
		AdmsLog.e(clientUrl);
		mProgress = SacProgressBar.Show(this, new ProgressListener() {
			public void Cancel() {
				isStop = true;
				// Cancelling sets isStop and cleans up the transfer held in mHttp.
				mHttp.clean();
			}
		});
		mProgress.setMessage("正在更新...");
		String apk = Apath.getDownload() + "mia.apk";
		Http.HttpInterface mHttps = new Http.HttpInterface() {
			public void mWrite(OutputStream os) {
			}

			public void mError(String errmsg) {
				// Each callback is forwarded through appHandler to a CU method by its name, so
				// those method names must match these strings.
				SacApp.appHandler.callMethod(LoadMFH.this, "CUDownlaodError");
			}

			public void mBack(String result) {
				SacApp.appHandler.callMethod(LoadMFH.this, "CUStartInstall", result);
			}

			public void mInfos(String inputinfo) {
				SacApp.appHandler.callMethod(LoadMFH.this, "CUDownloadInfo", inputinfo);
			}
		};
		mHttp = Http.getFile(clientUrl, mHttps, apk);
	}

	/* 取消升级 */
	void CUCancelUpdateClient() {
		// Runs the same resource check as updateRes, reusing resInfo from that reply.
		String mbbb = IncUtil.JGet(resInfo, "res", "");
		String ctxbb = Config.getString("commres", "-1");
		if (!mbbb.equals(ctxbb)) {
			curCtxRes = mbbb;
			resRemoteUrl = IncUtil.JGet(resInfo, "res_url", "");
			loadfromServer();
		} else {
			handler.sendEmptyMessage(LOADEND);
		}
	}
}
