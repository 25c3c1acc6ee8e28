/*
 * Uploads a request body built from two strings and any number of files to a URL, and reports
 * progress and the result to the web page. upLoads fills an instance and hands Http.upFile an
 * HttpInterface whose mWrite writes the body: a 1024-byte JSON header with the byte sizes, then
 * other, then data, then each file's bytes in order. Progress text and the final
 * {"code","message"} object go out through sendMessage.
 */
package com.syrerel.rice.plugins;

import android.content.Context;

import com.syrerel.rice.Explorer;
import com.syrerel.rice.comm.AdmsLog;
import com.syrerel.rice.lib.SacBrowser;
import com.syrerel.rice.webkit.WebPageActivity;
import com.syrerel.rice.webkit.Webs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 文件上传插件
 */
public class Submit {

	private Context mContext = null;
	private String callBack;
	private String mUrl;
	private String other;
	private String data;
	private String filePath;

	public Submit(Context context) {
		mContext = context;
	}

	public static void upLoads(Context context, String mUrl, String other,
			String mData, String filePath, String mCallBack) {
		Submit mS = new Submit(context);
		mS.mUrl = mUrl;
		mS.other = other;
		mS.data = mData;
		mS.filePath = filePath;
		mS.callBack = mCallBack;
		mS.startUp();
	}

	/**
	 * 启动上传
	 */
	private void startUp() {
		Http.HttpInterface mFace = new Http.HttpInterface() {
			@Override
			public void mInfos(String mInfo) {
				sendMessage(mContext, SacBrowser.PROGRESS_BAR_JS, mInfo);
			}

			@Override
			public void mError(String mInfo) {
				// Code "-1" marks failure and "1" marks success. In both cases callback closes the
				// progress bar first.
				callback("-1", mInfo);
			}

			@Override
			public void mBack(String mInfo) {
				callback("1", mInfo);
			}

			@Override
			public void mWrite(OutputStream os) {
				try {
					// This order must match the header, since the sizes listed there are the only
					// way to tell other, data and each file apart in the stream.
					os.write(getFileHeadInfo(other, data, filePath));
					os.write(other.getBytes("UTF-8"));
					os.write(data.getBytes("UTF-8"));
					sendFile(os, filePath);

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		Http.upFile(this.mUrl, mFace, "");
	}

	/**
	 * 依次写出逗号分隔的各个文件，并上报进度
	 */
	private void sendFile(OutputStream os, String file) {
		try {
			// Paths are comma-separated. Missing paths and directories are skipped by the same
			// filter getFileHeadInfo uses, so the header lists exactly the files streamed here. An
			// exception stops all remaining files.
			String[] tmp = file.split(",");
			for (String path : tmp) {
				File f = new File(path);
				if (!f.exists() || !f.isFile()) {
					continue;
				}
				FileInputStream fis = new FileInputStream(f);
				// Example: for a 20000-byte file, where available() reports the whole file, total
				// is 19, and the 8192-byte reads report 8/19, 16/19, then 19/19 KB.
				int total = fis.available() / 1024;
				byte[] buffer = new byte[8192];
				int leng = 0;
				int count = 0;
				while ((leng = fis.read(buffer)) > 0) {
					os.write(buffer, 0, leng);
					count += leng;
					sendMessage(mContext, SacBrowser.PROGRESS_BAR_JS, f.getName() + "\n[ " + count / 1024 + "/" + total + "] KB ");
				}
				os.flush();
				fis.close();
				AdmsLog.d("发送长度:" + count);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 回调页面脚本
	 */
	private void callback(String code, String result) {
		sendMessage(mContext, SacBrowser.PROGRESS_BAR_CLOSE_JS, "");
		JSONObject mR = new JSONObject();
		try {
			mR.put("code", code);
			mR.put("message", result);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The JSON object is passed as a bare argument, so the page callback receives an object
		// such as {"code":"1","message":"..."}.
		String jsBack = "window." + callBack + "(" + mR.toString() + ")";
		sendMessage(mContext, SacBrowser.APP_CALL_JSCRIPT, jsBack);
	}

	/**
	 * 文件头信息，固定 1024 字节
	 */
	private static byte[] getFileHeadInfo(String other, String content,
			String path) {
		JSONObject mR = new JSONObject();
		try {
			// Sizes are UTF-8 byte counts, matching what mWrite writes. "ab" counts 2, and a
			// single Chinese character counts 3.
			int mCont = content.getBytes("UTF-8").length;
			int mExt = other.getBytes("UTF-8").length;
			mR.put("other", mExt);
			mR.put("data", mCont);
			JSONArray files = new JSONArray();
			String[] tmp = path.split(",");
			for (int i = 0; i < tmp.length; i++) {
				JSONObject mf = new JSONObject();
				File f = new File(tmp[i]);
				if (!f.exists() || !f.isFile()) {
					continue;
				}
				mf.put("name", f.getName());
				mf.put("size", f.length());
				files.put(mf);
			}
			mR.put("files", files);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The JSON text is copied into a zero-filled 1024-byte block, so the rest of the block
		// after the text is zero bytes.
		byte[] bytes = new byte[1024];
		try {
			byte[] txt = mR.toString().getBytes("UTF-8");
			System.arraycopy(txt, 0, bytes, 0, txt.length);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return bytes;
	}

	/** Hands a message to the shell of the page (Explorer or WebPageActivity), APP_CALL_JSCRIPT being a call back into it. */
	public static void sendMessage(Context mContext, int what, String msg) {
		if (mContext != null) {
			if (mContext instanceof Explorer) {
				((Explorer) mContext).sendMessage(what, msg);
			} else if (mContext instanceof WebPageActivity) {
				// A WebPageActivity gets only the three codes mapped here, and any other code is
				// dropped. An Explorer receives every code unchanged, and a null context is
				// ignored.
				if (what == SacBrowser.APP_CALL_JSCRIPT) {
					((WebPageActivity) mContext).sendMessage(Webs.JSCRIPT_CALL, msg);
				} else if (what == SacBrowser.PROGRESS_BAR_CLOSE_JS) {
					((WebPageActivity) mContext).sendMessage(Webs.PROGRESS_BAR_CLOSE_JS, msg);
				} else if (what == SacBrowser.PROGRESS_BAR_JS) {
					((WebPageActivity) mContext).sendMessage(Webs.PROGRESS_BAR_JS, msg);
				}
			}
		}

	}

}
