/*
 * Downloads one file to disk or uploads one file over a single HttpURLConnection, which the
 * constructor opens, while a cancelable ProgressDialog shows progress. dowanFile and upFile each
 * run the transfer on a new thread. That thread posts INFO, ERROR or EXIT messages to a Handler,
 * which updates the dialog text and, on ERROR or EXIT, closes the streams and the dialog before
 * calling the HttpListener. Dismissing the dialog sets the cancel flag, and the worker loop reads
 * it between chunks. close() sets the connection to null and nothing rebuilds it, so each instance
 * serves only one transfer.
 */
package com.syrerel.rice.plugins;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.syrerel.rice.AdmsApp;
import com.syrerel.sdk.net.AdmsHttpClient;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

public class Http2 {

	private Context ctx = null;
	private ProgressDialog pd = null;
	private HttpURLConnection mConnect = null;
	private String mUrl = "";

	private DataInputStream input = null;
	private DataOutputStream output = null;
	private HttpListener mListener = null;

	/**
	 * Set on the UI thread by the dialog's cancel listener and read by the worker thread before
	 * each chunk.
	 */
	private boolean cancel = false;
	/**
	 * Result handed to Finish: the target file path after a download, or the server's reply lines
	 * after an upload.
	 */
	private StringBuffer mResult = new StringBuffer();

	/**
	 * Message codes routed by handleMessage; INFO only updates the dialog, while ERROR and EXIT
	 * end the transfer.
	 */
	private static final int ERROR = 7;
	private static final int INFO = 8;
	private static final int EXIT = 9;

	/**
	 * Called on the Handler's thread; each transfer ends in exactly one call, either Error or
	 * Finish.
	 */
	public interface HttpListener {
		void Error(String message);

		void Finish(String result);
	}

	public Http2(Context context, String url, HttpListener hlistener) {
		this.ctx = context;
		this.mUrl = url;
		this.mListener = hlistener;
		getConnection();
	}

	/**
	 * The APN name picks how the connection is opened: "ctwap" goes through a fixed HTTP proxy,
	 * the other named APNs connect directly, and any other APN also gets 1024-byte chunked
	 * streaming, so an upload body is not buffered to work out its length. An exception is only
	 * logged and leaves mConnect null, so the later stream call throws inside the worker and is
	 * reported through ERROR.
	 */
	private void getConnection() {
		try {
			URL newUrl = new URL(mUrl);
			String APNName = AdmsApp.mApp.getAPNName();
			if (APNName.equals("uniwap") || APNName.equals("3gwap")) {
				mConnect = (HttpURLConnection) newUrl.openConnection();
			} else if (APNName.equals("ctwap")) {
				Proxy mProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("10.0.0.200", 80));
				mConnect = (HttpURLConnection) newUrl.openConnection(mProxy);
			} else if (APNName.equals("cmwap")) {
				mConnect = (HttpURLConnection) newUrl.openConnection();
			} else {
				mConnect = (HttpURLConnection) newUrl.openConnection();
				mConnect.setChunkedStreamingMode(1024);
			}
			// Both the connect and the read timeout are 30 seconds.
			mConnect.setConnectTimeout(30 * 1000);
			mConnect.setReadTimeout(30 * 1000);
			mConnect.setRequestProperty("accept", "*/*");
			mConnect.setRequestProperty("connection", "Keep-Alive");
			mConnect.setRequestProperty("User-Agent",
					"Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
			mConnect.setDoInput(true);
			mConnect.setDoOutput(true);

			AdmsHttpClient.enableSSLConnection(mConnect);

		} catch (Exception e) {
			log("getConnection():" + e.toString());
		}
	}

	/**
	 * Streams the response body to fileName in 4 KB chunks, and Finish receives fileName. The
	 * progress total comes from getContentLength, which is -1 when the server sends no length.
	 */
	public void dowanFile(final String fileName) {
		showDownload();
		new Thread() {
			@Override
			public void run() {
				int number, count, total;
				try {

					input = new DataInputStream(mConnect.getInputStream());
					output = new DataOutputStream(new FileOutputStream(fileName));

					byte[] buffer = new byte[1024 * 4];
					number = 0;
					total = mConnect.getContentLength();
					// Stops at end of stream, where read returns -1; a 0 return also stops the
					// loop, as does the cancel flag.
					while (!cancel) {
						count = input.read(buffer);
						if (count <= 0) {
							break;
						}
						output.write(buffer, 0, count);
						number = number + count;
						// Sends one INFO message per chunk; a 10000-byte body shows 4096, 8192 and
						// then 10000 over the total.
						sendMessage(INFO, "正在缓冲 [ " + number + "/" + total + " ]");
					}
					output.flush();
					// A canceled download leaves the partial file on disk, and the listener gets
					// Error instead of Finish.
					if (cancel) { // 取消时文件不完整
						sendMessage(ERROR, "下载已取消");
						return;
					}
					mResult.append(fileName);
					sendMessage(EXIT, "");
				} catch (Exception e) {
					sendMessage(ERROR, "下载失败");
				}
			}
		}.start();
	}

	/**
	 * The request body is a 128-byte header holding the file name's bytes in the default charset,
	 * zero-padded, followed by the raw file content. The server's reply is then read as text and
	 * passed to Finish. A name longer than 128 bytes makes arraycopy throw, which is reported as
	 * an upload failure.
	 */
	public void upFile(final String fileName) {
		showUpload();
		new Thread() {
			@Override
			public void run() {
				int number, count, total;
				try {
					output = new DataOutputStream(mConnect.getOutputStream());
					File file = new File(fileName);
					if (file.isFile()) {
						byte[] handerbuf = new byte[128];
						byte[] nameByte = file.getName().getBytes();
						System.arraycopy(nameByte, 0, handerbuf, 0, nameByte.length);
						output.write(handerbuf);
						handerbuf = null;
						nameByte = null;
						FileInputStream fis = new FileInputStream(file);

						byte[] buffer = new byte[1024 * 4];
						number = 0;
						// The progress total is whatever available() reports for the file stream.
						total = fis.available();
						while (!cancel) {
							count = fis.read(buffer);
							if (count <= 0) {
								break;
							}
							output.write(buffer, 0, count);
							number = number + count;
							sendMessage(INFO, "已发送 [ " + number + "/" + total + " ]");
						}
						output.flush();
						fis.close();
						buffer = null;
						// Disconnects before reading any reply, so the request is not completed.
						if (cancel) { // 断开连接, 不提交不完整的内容
							mConnect.disconnect();
							sendMessage(ERROR, "上传已取消");
							return;
						}

						String thisLine;
						// Reading the input stream completes the request; each line is trimmed and
						// the lines are joined without separators, so " ok \n" becomes "ok".
						BufferedReader rd = new BufferedReader(new InputStreamReader(mConnect.getInputStream()));
						while ((thisLine = rd.readLine()) != null) {
							mResult.append(thisLine.trim());
						}
						rd.close();
						sendMessage(EXIT, "");
					} else {
						sendMessage(ERROR, "文件不存在");
					}
				} catch (Exception e) {
					sendMessage(ERROR, "上传失败");
				}
			}
		}.start();
	}

	/**
	 * Returns the text after the last '/', for example "/sdcard/a/b.jpg" gives "b.jpg"; with no
	 * slash, lastIndexOf gives -1 and the whole path comes back.
	 */
	public static String getPix(String path) {
		int index = path.toLowerCase().lastIndexOf('/');
		return path.substring(index + 1);
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this object, so the
	 * dialog updates and listener calls run there; the object must therefore be built on a thread
	 * that has a Looper.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case EXIT:
				close();
				mListener.Finish(mResult.toString());
				break;
			case ERROR:
				close();
				mListener.Error((String) msg.obj);
				break;
			case INFO:
				setMessage((String) msg.obj);
				break;
			}
		}
	};

	/**
	 * Runs on the Handler thread at the end of every transfer; any close failure is only logged.
	 */
	private void close() {
		try {
			closeDialog();
			if (output != null) {
				output.close();
			}
			if (input != null) {
				input.close();
			}
			mConnect = null;
		} catch (Exception e) {
			Log.d("close():", e.toString());
		}
	}

	/**
	 * Called from the worker thread so that UI work is moved onto the Handler's thread.
	 */
	private void sendMessage(int what, String message) {
		Message msg = new Message();
		msg.what = what;
		msg.obj = message;
		handler.sendMessage(msg);
	}

	/**
	 * Cancelling the dialog only sets the flag, and the worker notices it at the next chunk. If
	 * the dialog cannot be shown, the transfer still runs without one.
	 */
	private void showUpload() {
		try {
			pd = ProgressDialog.show(ctx, "上传", "正在发送...", false, true, new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					cancel = true;
				}
			});
			pd.setIcon(android.R.drawable.stat_sys_upload_done);
			pd.show();
		} catch (Exception e) {
			closeDialog();
		}
	}

	private void showDownload() {
		try {
			pd = ProgressDialog.show(ctx, "下载", "正在下载...", false, true, new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					cancel = true;
				}
			});
			pd.setIcon(android.R.drawable.stat_sys_download_done);
			pd.show();
		} catch (Exception e) {
			closeDialog();
		}
	}

	private void closeDialog() {
		try {
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
		} catch (Exception e) {
		}
	}

	private void setMessage(String info) {
		if (pd != null) {
			pd.setMessage(info);
		}
	}

	private void log(String message) {
		Log.d("HttpAgert", message);
	}

}
