/*
 * Runs an app update from a server JSON reply. It either offers to download and install a new APK,
 * or fetches the listed resource files and unpacks any zips among them, and it reports each
 * outcome to an UpdateListener. The constructor starts the flow at once, so messages sent before
 * setUpdateListener go to the constructor's listener. Downloads and extractions run one at a time
 * as a chain: each completion posts a message to mHandler, and the handler starts the next step,
 * so mVector, mZip and isComplate are shared across those steps.
 */
package com.syrerel.rice.plugins;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.syrerel.rice.AdmsApp;
import com.syrerel.rice.Config;
import com.syrerel.rice.IncUtil;
import com.syrerel.rice.Login;
import com.syrerel.rice.R;
import com.syrerel.rice.comm.AdmsLog;
import com.syrerel.rice.weight.DialogListener;
import com.syrerel.rice.weight.ProgressListener;
import com.syrerel.rice.weight.SacDialog;
import com.syrerel.rice.weight.SacProgressBar;
import com.syrerel.sdk.util.StringUtils;

import java.io.File;
import java.io.OutputStream;
import java.util.Vector;

import org.json.JSONObject;

public class Update {

	public interface UpdateListener {
		void message(int flag, String message);
	}

	private static final int DOWNLAOD_ERROR = 10;
	private Context context = null;
	private SacProgressBar mProgress = null;
	private String mUrl = "";
	private Http mHttp = null;
	private boolean isStop = false;
	/**
	 * Server reply, read only through get(). The keys used are update, update_url, update_desc,
	 * update_version, res, res_url, res_version and tlate.
	 */
	private JSONObject mR = null;
	/**
	 * Starts true and is set false by any failed resource download, missing zip or failed
	 * extraction; it is read only once both queues are empty.
	 */
	private boolean isComplate = true;

	private UpdateListener mListener = new UpdateListener() {
		@Override
		public void message(int flag, String message) {

		}
	};

	/**
	 * Queue of resource paths still to download, relative to AdmsApp.getHost(); resDown consumes
	 * it from the head.
	 */
	private Vector<String> mVector = new Vector<String>();
	/**
	 * Local paths of downloaded zip files still to extract; unZip consumes it from the head after
	 * mVector is empty.
	 */
	private Vector<String> mZip = new Vector<String>();

	public void setUpdateListener(UpdateListener listener) {
		this.mListener = listener;
	}

	public Update(Context context, JSONObject r, UpdateListener listener) {
		this.context = context;
		mListener = listener;
		mR = r;
		execute();
	}

	public static void UpdateVersion(Context context, JSONObject r,
			UpdateListener listener) {
		new Update(context, r, listener);
	}

	/**
	 * An APK update takes priority over resources; a resource update happens only when "update" is
	 * not "true", or when the APK step is declined, has no URL, or fails.
	 */
	private void execute() {
		if (null == mR || mR.length() == 0) {
			mListener.message(Login.APP_UPDATE_RETURN, "");
		} else {
			try {
				if (get("update").equals("true")) {
					mUrl = get("update_url");

					if (mUrl.equals("")) {
						mListener.message(Login.DIALOG_MESSAGE, context
								.getString(R.string.app_update_apk_no_find));
						resUpdating();
					} else {
						mUrl = StringUtils.buildAbsoluteUrl(mUrl);
						mListener.message(Login.DIALOG_CLOSE, "");
						downDialog();
					}
				} else {

					if (get("res").equals("true")) {
						resUpdating();
					} else {
						tlateUpdating();
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
				mListener.message(Login.APP_UPDATE_ERROR, "数据格式不能识别");
			}
		}
	}

	private void downDialog() {
		String upd_desc = "";
		upd_desc = get("update_desc", "是否更新版本 ？");
		if (upd_desc.equals(""))
			upd_desc = "是否更新版本 ？";
		// Each "@" in the description becomes a line break, so "New build@Fixes" shows as two
		// lines.
		upd_desc = upd_desc.replace("@", "\n");
		String upd_version = get("update_version").trim();
		SacDialog uDialog = SacDialog.Show(context, new DialogListener() {
			@Override
			public void Cancel() {
				resUpdating();
			}

			@Override
			public void Confirm() {
				downFile();
			}
		}, upd_desc, "版本号: " + upd_version, R.drawable.down);
		uDialog.setBtnName(true, "立即更新");
		uDialog.setBtnName(false, "下次提醒");
	}

	/**
	 * A comma list such as "a/res/x.js,a/res/y.zip" queues two downloads; with an empty res_url it
	 * falls through to tlateUpdating.
	 */
	private void resUpdating() {
		String res_url = get("res_url");
		if (!res_url.equals("")) {
			String []files = res_url.split(",");
			for (int i = 0; i < files.length; i++) {
				mVector.add(files[i]);
			}
			resDown();
			AdmsLog.d("资源更新完成。。。");
			return;
		}
		tlateUpdating();
	}

	/**
	 * Both branches send APP_UPDATE_RETURN; the "tlate" flag only changes what is logged.
	 */
	private void tlateUpdating() {

		if (get("tlate").equals("true")) {
			AdmsLog.d("离线更新调用");
			mListener.message(Login.APP_UPDATE_RETURN, "");
		} else {
			mListener.message(Login.APP_UPDATE_RETURN, "");
		}
	}

	/**
	 * Downloads one queued file per call; its callbacks post message 9, which calls this method
	 * again for the next item, and an empty queue moves on to extraction. For "a/res/css/m.css"
	 * the file goes to Apath.getWeb() + "res/css/m.css", while "a/res/pkg.zip" goes to
	 * Apath.getDownload() + "pkg.zip" and is queued for extraction.
	 */
	private void resDown() {
		try {
			if (mVector.size() == 0) {

				unZip(); // 无压缩包时直接报告结果
			} else {
				String mTemp = mVector.get(0);
				mUrl = AdmsApp.getHost() + mTemp;
				int mIndex = mTemp.indexOf("res/");
				if (mIndex >= 0) {
					String localFile = Apath.getWeb() + mTemp.substring(mIndex);

					if (mTemp.endsWith("zip")) {
						mIndex = mTemp.lastIndexOf("/");
						localFile = Apath.getDownload()
								+ mTemp.substring(mIndex + 1);
						mZip.add(localFile);
					}
					final String tmpFile = localFile;

					mListener.message(Login.DIALOG_MESSAGE, "资源下载中 ..."
							+ mVector.size());
					Http.HttpInterface mHttps = new Http.HttpInterface() {
						@Override
						public void mWrite(OutputStream os) {
						}

						@Override
						public void mError(String message) {
							isComplate = false;
							// Deletes the partial file so a failed download leaves nothing behind,
							// then continues the chain anyway.
							File f = new File(tmpFile);
							if (f.exists() && f.isFile()) {
								f.delete();
							}
							mHandler.sendEmptyMessage(9);
						}

						@Override
						public void mBack(String result) {
							mHandler.sendEmptyMessage(9);
						}

						@Override
						public void mInfos(String message) {
							mListener.message(Login.DIALOG_MESSAGE,
									"正在下载[" + message + "]");
						}
					};
					// The head is removed before the download starts, so the resDown that the
					// callback triggers sees the next item.
					mVector.remove(0);
					mHttp = Http.getFile(mUrl, mHttps, localFile);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Extracts one queued zip per call into the web res directory; each extraction, or a missing
	 * file, posts message 8, which calls this method again until mZip is empty and the final
	 * result is reported.
	 */
	private void unZip() {
		if (mZip.size() > 0) {
			String mPath = mZip.get(0);
			mListener.message(Login.DIALOG_MESSAGE, "资源更新中...");

			String dir = Apath.getWeb() + "/res/";
			File f = new File(mPath);
			 
			mZip.remove(0);
			if (f.exists() && f.isFile())
				callUnZip(mPath, dir);
			else {
				isComplate = false;
				mHandler.sendEmptyMessage(8);
			}
		} else {
			if (isComplate) {
				// 全部下载、解压成功后才记下资源版本
				Config.setValue("webres", get("res_version", "-1"));
				mListener.message(Login.APP_UPDATE_RETURN, "");
			} else
				mListener.message(Login.APP_UPDATE_ERROR, "");
		}
	}

	/**
	 * Extraction runs off the handler thread; message 8 is posted whether or not it succeeded, so
	 * the chain always advances.
	 */
	private void callUnZip(final String path, final String dir) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				File f = new File(path);
				if (f.exists()) {
					try {
						AdmsLog.d(path);
						AndroidUnzip.unZip(new File(path), dir);
					} catch (Exception e) {
						isComplate = false;
						e.printStackTrace();
					}
				}
				mHandler.sendEmptyMessage(8);
			}
		}).start();
	}

	private void show() {
		mProgress = SacProgressBar.Show(context, new ProgressListener() {
			@Override
			public void Cancel() {
				// isStop keeps update() from launching the installer if the download finishes
				// after the user cancelled.
				isStop = true;
				mHttp.clean();
			}
		});
		mProgress.setMessage("正在更新...");
	}

	private void downlaodError() {
		close();
		SacDialog.Alert(context, "下载升级程序出错", "升级失败",
				R.drawable.dialog_warning, new DialogListener() {
					@Override
					public void Cancel() {
						try {
							resUpdating();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void Confirm() {
						
					}
				});
	}

	/**
	 * Created in the field initializer, so it is bound to the looper of the thread that constructs
	 * Update; download and unzip callbacks are routed through it to that thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				mProgress.setMessage(msg.obj.toString());
				break;
			case 1:
				close();
				update(msg.obj.toString());
				break;
			case 8:
				unZip();
				break;
			case 9:
				resDown();
				break;
			case DOWNLAOD_ERROR:
				downlaodError();
				break;
			}
		}
	};

	private void close() {
		if (mProgress != null)
			mProgress.close();
		mProgress = null;
	}

	/**
	 * The APK is always written to the same download path; progress updates, success and failure
	 * reach mHandler as messages -1, 1 and DOWNLAOD_ERROR.
	 */
	void downFile() {

		show();

		String apk = Apath.getDownload() + "mia.apk";

		Http.HttpInterface mHttps = new Http.HttpInterface() {
			@Override
			public void mWrite(OutputStream os) {
			}

			@Override
			public void mError(String message) {
				Message msg = new Message();
				msg.what = DOWNLAOD_ERROR;
				msg.obj = message;
				mHandler.sendMessage(msg);
			}

			@Override
			public void mBack(String result) {
				Message msg = new Message();
				msg.what = 1;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}

			@Override
			public void mInfos(String message) {
				Message msg = new Message();
				msg.what = -1;
				msg.obj = "正在下载[" + message + "]";
				mHandler.sendMessage(msg);
			}
		};
		mHttp = Http.getFile(mUrl, mHttps, apk);
	}

	/**
	 * fileName is the result string that the download callback passed with message 1; after the
	 * install screen is started, the listener is asked to exit the app.
	 */
	void update(String fileName) {
		if (isStop)
			return;

		try {
			Intent updateIntent = new Intent("android.intent.action.VIEW");
			updateIntent.setDataAndType(Uri.fromFile(new File(fileName)),
					"application/vnd.android.package-archive");
			context.startActivity(updateIntent);
			mListener.message(Login.EXIT_APP, "");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String get(String key) {
		return get(key, "");
	}

	/**
	 * Only a present key goes through IncUtil.NULL with defaultValue; a missing key ends in the
	 * catch, so callers such as downDialog still check for an empty result.
	 */
	private String get(String key, String defaultValue) {
		String value = "";
		try {
			value = IncUtil.NULL(mR.getString(key), defaultValue);
		} catch (Exception e) {
			// a missing key yields an empty string
		}
		return value;
	}
}
