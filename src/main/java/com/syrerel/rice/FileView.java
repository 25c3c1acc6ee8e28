/*
 * Shows a remote, asset or local file by caching it in the attachment folder and handing it to an
 * outside viewer app. A Handler moves each request through its steps on the thread that built the
 * object. SHOW_DIALOG opens a progress dialog and moves on to READ_FILE. Background threads copy
 * the data and post SHOW_MESSAGE progress, SHOW_CONFIRM for large files, and finally OPEN_FILE or
 * CLOSE_DIALOG. Cancelling the dialog sets isfree, which stops the copy loop, and each request
 * uses a fresh instance because input, output, total and fileName hold the state of one transfer.
 */
package com.syrerel.rice;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.syrerel.rice.comm.AdmsLog;
import com.syrerel.rice.plugins.Apath;
import com.syrerel.sdk.net.AdmsHttpClient;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件预览类
 */
public class FileView {
	public static final int SHOW_DIALOG = 0;
	public static final int READ_FILE = 1;
	public static final int OPEN_FILE = 2;
	public static final int CLOSE_DIALOG = 3;
	public static final int SHOW_CONFIRM = 4;
	public static final int SHOW_MESSAGE = 9;

	private Context context = null;
	private ProgressDialog pd = null;
	private String mUrl = "";
	private boolean isfree = false;
	private boolean isNotFind = false;
	private DataInputStream input = null;
	private DataOutputStream output = null;
	private int total = 0;

	private String fileName = "";
	public String mPix = "";
	private String mFileName = null;

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the FileView.
	 * Instances must therefore be made on a thread with a Looper, normally the main thread, where
	 * all dialog and toast work then runs.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_DIALOG:
				show();
				handler.sendEmptyMessage(READ_FILE);
				break;
			case READ_FILE:
				readerNetFile();
				break;
			case OPEN_FILE:
				if (isNotFind) {
					Alert("文件不存在或空文档");
				} else {
					openFile((String) msg.obj);
				}
				break;
			case CLOSE_DIALOG:
				String info = (String) msg.obj;
				if (!info.equals("")) {
					Alert(info);
				}
				close();
				break;
			case SHOW_CONFIRM:
				confirm();
				break;
			case SHOW_MESSAGE:
				setMessage("正在缓冲..." + msg.obj + " KB");
				break;
			}
		}
	};

	public FileView(Context context) { 
		this.context = context;
	}

	public static void instance(Context _context, String _url) {
		instance(_context, _url, AdmsUtil.getFileTag(_url));
	}

	public static void instance(Context _context, String _url, String _fileType) {
		FileView mFile = new FileView(_context);
		mFile.mUrl = _url;
		mFile.mPix = _fileType;
		// Local and asset URLs skip READ_FILE and are always copied again. Remote ones go through
		// readerNetFile, which reuses an existing cached copy.
		if (_url.toLowerCase().startsWith("file:///")) {
			mFile.show();
			mFile.readerLocalFile();
		} else {
			mFile.handler.sendEmptyMessage(SHOW_DIALOG);
		}
	}

	/**
	 * 缓存并打开附件
	 * 
	 * @param _context
	 * @param _url
	 * @param _type 附件文件名
	 */
	public static void cacheAndOpenAttach(Context _context, String _url, String _type){
		FileView mFile = new FileView(_context);
		mFile.mUrl = _url;
		mFile.mPix = _type;
		// With the given name used as the cache name, the cached file keeps that name rather than
		// a hash-based one.
		mFile.mFileName = _type;
		if(_url.toLowerCase().startsWith("file:///")){
			mFile.show();
			mFile.readerLocalFile();
		}else{
			mFile.handler.sendEmptyMessage(SHOW_DIALOG);
		}
	}

	private String getFileDist() {
		String s = "";
		if (mFileName != null) {
			s = Apath.getAttach() + mFileName;
		} else {
			// Without a given name, the cache name is the absolute value of the URL hash plus the
			// type; for example, hash -123 with "pdf" gives "123.pdf". The same URL always maps to
			// the same cached file.
			int code = mUrl.hashCode();
			String name = Math.abs(code) + "." + mPix;
			s = Apath.getAttach() + name;
		}

		return s;
	}

	private void readerNetFile() {
		fileName = getFileDist();
		File f = new File(fileName);
		if (f.exists()) {
			sendMessage(OPEN_FILE, fileName);
		} else {
			Apath.createDir(f.getParentFile());
			new Thread() {
				public void run() {
					try {
						AdmsLog.d(mUrl);
						URL nurl = new URL(mUrl);
						HttpURLConnection conn = (HttpURLConnection) nurl
								.openConnection();
						AdmsHttpClient.enableSSLConnection(conn);
						input = new DataInputStream(conn.getInputStream());
						// total is in KB, and dividing again gives MB. A length of 5,242,880 bytes
						// gives 5120 KB, which is 5 MB, so the user is asked first. An unknown
						// length of -1 gives 0 and the copy starts directly.
						total = conn.getContentLength() / 1024;
						if (total / 1024 > 4) {
							sendMessage(SHOW_CONFIRM, fileName);
						} else {
							getStreamContent();

						}
					} catch (Exception e) {
						e.printStackTrace();
						sendMessage(CLOSE_DIALOG, "文件读取失败");
					}
				}
			}.start();
		}
	}

	private void readerLocalFile() {
		new Thread() {

			@Override
			public void run() {
				try {
					String attachFile = mUrl;
					fileName = getFileDist();
					if (mUrl.startsWith("file:///android_asset/")) {
						attachFile = mUrl.substring("file:///android_asset/"
								.length(), mUrl.length());
						AssetManager am = context.getAssets();
						input = new DataInputStream(am.open(attachFile));
					} else {
						if (mUrl.trim().startsWith("file://"))
							attachFile = mUrl.substring(7);
						input = new DataInputStream(
								new FileInputStream(attachFile));
					}
					output = new DataOutputStream(new FileOutputStream(
							fileName));
					getStreamContent();
				} catch (Exception e) {
					e.printStackTrace();
					sendMessage(CLOSE_DIALOG, "文件读取失败");
				}
			}
		}.start();
	};

	private void getStreamContent() {
		new Thread() {
			@Override
			public void run() {
				doGetStreamContent();
			}
		}.start();
	}

	private void doGetStreamContent() {
		// Data goes to a timestamped temporary file first, so a partial or cancelled copy never
		// replaces fileName.
		String tplFileName = Apath.getAttach() + System.currentTimeMillis(); // 临时文件
		try {
			byte[] buffer = new byte[8192];
			int count = 0;
			int number = 0;
			File file = new File(tplFileName);
			output = new DataOutputStream(new FileOutputStream(file));
			while (!isfree && (count = input.read(buffer)) > 0) {
				output.write(buffer, 0, count);
				number += count;
				sendMessage(SHOW_MESSAGE, (number / 1024) + "/" + total);
			}
			output.flush();
			output.close();
			input.close();
			// The temp file is kept only when the copied KB reach total. For example, total 300
			// needs at least 307,200 bytes; with less, the file is deleted.
			if (number / 1024 > (total - 1)) {

				file.renameTo(new File(fileName));
			} else {
				file.delete();
			}
			sendMessage(isfree ? CLOSE_DIALOG : OPEN_FILE, fileName);
			// isNotFind is true only when the last read returned 0 rather than -1; the OPEN_FILE
			// case treats that as a missing or empty document.
			isNotFind = (count == 0);
		} catch (Exception e) {
			this.deleteErrorFile(tplFileName);
			sendMessage(CLOSE_DIALOG, "文件读取失败");

		}
	}

	private void deleteErrorFile(String tmpFileName) {
		try {
			File file = new File(tmpFileName);
			if (file.exists()) {
				file.delete();
			}
		} catch (Exception e) {

		}
	}

	private void closeNet() {
		try {
			output.close();
			input.close();
			output = null;
			input = null;
		} catch (Exception e) {

		}
		sendMessage(CLOSE_DIALOG, "");// 不显示信息
	}

	private void confirm() {
		// The progress dialog closes while the user decides. OK reopens it and copies from the
		// input that is already open, and Cancel closes both streams.
		close();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("提示");
		builder.setMessage("文件大于5M,是否继续浏览");
		builder.setIcon(android.R.drawable.presence_busy);
		builder.setCancelable(true);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						show();
						getStreamContent();
					}
				});
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						closeNet();

					}
				});
		builder.create();

		builder.show();
	}

	private void openFile(String str) {
		try {
			openFile(context, str);
		} catch (Exception e) {
			AdmsLog.e("openfile", e);
		}
		close();

	}

	public static void openFile(Context ctx, String str) {
		try {
			File file = new File(str);

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			// The MIME type from Mime.getMime lets the system pick a viewer. Any failure, such as
			// no app taking the intent, only shows a toast.
			intent.setDataAndType(Uri.fromFile(file), Mime.getMime(str));
			ctx.startActivity(intent);
			
		} catch (Exception e) {
			Toast.makeText(ctx, "打开失败!", Toast.LENGTH_SHORT).show();
		}
	}

	private void close() {
		if (pd != null) {
			pd.dismiss();
		}
		pd = null;
	}

	private void setMessage(String info) {
		if (pd != null)
			pd.setMessage(info);
	}

	private void show() {
		try {
			pd = ProgressDialog.show(context, "文件浏览", "正在缓冲", false, true,
					new DialogInterface.OnCancelListener() {

						public void onCancel(DialogInterface dialog) {
							// Cancelling only raises isfree; the copy thread sees it at its next
							// loop check.
							isfree = true;
						}
					});
			pd.setIcon(android.R.drawable.stat_sys_download);
			pd.show();

		} catch (Exception e) {
			close();
		}
	}

	private void sendMessage(int what, String msg) {
		Message message = new Message();
		message.what = what;
		message.obj = msg;
		handler.sendMessage(message);
	}

	private void Alert(Object object) {
		Toast.makeText(context, object.toString(), Toast.LENGTH_SHORT).show();
	}

}
