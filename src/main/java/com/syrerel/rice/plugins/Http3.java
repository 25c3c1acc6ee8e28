/*
 * Runs one GET request on a background thread with an Apache DefaultHttpClient taken from
 * AdmsHttpClient, and either reads the body as text (getContent) or streams it to a file
 * (getFile). run executes the request, unwraps gzip when the response says so, dispatches on
 * mType, and always finishes in close(). close() releases the streams and the client and posts
 * exactly one HTTP_BACK or HTTP_ERROR message, while saveFile adds HTTP_INFO progress messages
 * along the way. The outcome hinges on mErrorMessage: empty means success, and mResult then holds
 * the text or the file path.
 */
package com.syrerel.rice.plugins;

import android.os.Handler;
import android.os.Message;

import com.syrerel.rice.AdmsApp;
import com.syrerel.sdk.net.AdmsHttpClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;

public class Http3 implements Runnable {

	private static final int HTTP_INFO = 1;
	private static final int HTTP_ERROR = 2;
	private static final int HTTP_BACK = 3;

	private String mUrl = "";
	private HttpInterface mHtface = null;

	/**
	 * 0 reads the body as text and 1 saves it to a file; for type 1, mResult holds the target
	 * path, and that path is what mBack receives on success.
	 */
	private int mType = 0;
	private OutputStream os = null;
	private InputStream is = null;

	/**
	 * Only saveFile checks this flag, between chunks; a text read is not interrupted by it.
	 */
	private boolean isclean = false;
	private String mResult = "";
	private String mErrorMessage = "";
	private final int cacheBuffer = 1024;

	public interface HttpInterface {
		public void mInfos(String info);

		public void mError(String error);

		public void mBack(String back);

		public void mWrite(OutputStream os);
	}

	/**
	 * Starts the request and returns nothing, so the caller has no handle to stop it.
	 */
	public static void getContent(String url, final HttpInterface mface) {
		Http3 response = new Http3(url, mface);
		new Thread(response).start();
	}

	/**
	 * Returns the instance so the caller can stop() it or poll isDoing().
	 */
	public static Http3 getFile(String url, final HttpInterface mface, String filePath) {
		Http3 response = new Http3(url, mface);
		response.mType = 1;
		response.mResult = filePath;
		new Thread(response).start();
		return response;
	}

	/**
	 * 取消请求
	 */
	public void clean() {
		// Only sets the flag; the download loop ends at its next chunk and reports a cancel error.
		isclean = true;
	}

	/**
	 * 取消请求
	 */
	public void stop() {
		// Also shuts down the connection manager while run is active, so a blocked read throws and
		// the request ends through run's catch blocks.
		clean();
		if (client != null && mDoing) {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * 是否活动
	 */
	public boolean isDoing() {
		return mDoing;
	}

	public Http3(String url, HttpInterface inter) {
		mUrl = url;
		mHtface = inter;
	}

	private DefaultHttpClient client = null;
	private HttpEntity entity = null;
	/**
	 * Starts true at construction, before the thread runs, and close() clears it.
	 */
	private boolean mDoing = true;

	public void run() {
		try {
			HttpGet method = new HttpGet(mUrl);
			client = AdmsHttpClient.getHttpClient();
			String APNName = AdmsApp.mApp.getAPNName();
			// Only non-proxy requests advertise gzip, but the response's Content-Encoding is
			// checked either way.
			if (APNName.equals("ctwap")) {
				HttpHost proxy = new HttpHost("10.0.0.200", 80);
				client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			} else {
				method.setHeader("Accept-Encoding", "gzip,deflate");
			}
			method.setHeader("admsBrowser", "android");
			method.setHeader("User-Agent",
					"Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
			HttpResponse response = client.execute(method);
			int status = response.getStatusLine().getStatusCode();
			if (status == HttpStatus.SC_OK) {
				entity = response.getEntity();
				is = entity.getContent();
				Header contentEncoding = entity.getContentEncoding();
				// Only an exact "gzip" encoding is unwrapped; "deflate" bodies are read as they
				// arrive.
				if (contentEncoding != null && contentEncoding.getValue().equals("gzip")) {
					is = new GZIPInputStream(is);
				}
				switch (mType) {
				case 0:
					saveResult();
					break;
				case 1:
					saveFile();
					break;
				}
			} else {
				// A non-200 status aborts the request and puts the code in the error text, so a
				// 404 ends up in the mError message.
				method.abort();
				mResult = "";
				mErrorMessage = "连接失败【" + status + "】";
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			mResult = "";
			mErrorMessage = "超时连接";
		} catch (SocketException e) {
			mResult = "";
			mErrorMessage = "请求已中断";
		} catch (Exception e) {
			e.printStackTrace();
			mResult = "";
			mErrorMessage = "请求失败";
		}
		// Reached on every path because all exceptions are caught above, so exactly one final
		// message is always sent.
		close();
	}

	/**
	 * 保存结果
	 */
	private void saveResult() {
		// Lines are joined without line breaks and decoded in the platform default charset.
		try {
			StringBuffer sb = new StringBuffer();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader rd = new BufferedReader(isr);
			String line;
			while ((line = rd.readLine()) != null) {
				sb.append(line);
			}
			rd.close();
			isr.close();
			mResult = sb.toString();
		} catch (SocketException e) {
			e.printStackTrace();
			mResult = "";
			mErrorMessage = "连接超时";
		} catch (Exception e) {
			e.printStackTrace();
			mResult = "";
			mErrorMessage = "[错误]" + e.getMessage();
		}
	}

	/**
	 * 保存为文件
	 */
	private void saveFile() {
		try {
			File file = new File(mResult);
			// Creates the missing parent directory; if that fails, the exception is reported
			// through the generic catch.
			if (!file.getParentFile().exists() && !Apath.createDir(file.getParentFile())) {
				throw new Exception("文件目录不可以访问");
			}
			FileOutputStream fos = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			// Size is in KB by integer division: a 5000-byte body gives 4, and an unknown length
			// of -1 gives 0.
			long size = entity.getContentLength() / 1024;
			int number = 0;
			while (!isclean) {
				int count = is.read(buffer);
				if (count <= 0) {
					break;
				}
				fos.write(buffer, 0, count);
				number = number + count;
				sendMessage(HTTP_INFO, "正在下载[" + number / 1024 + "/" + size + "]");
			}
			fos.flush();
			fos.close();
			// A canceled download keeps the partial file, and the cancel text turns the result
			// into HTTP_ERROR.
			if (isclean) {
				mErrorMessage = "下载已取消";
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			mErrorMessage = "文件不存在:" + mResult;
		} catch (Exception e) {
			e.printStackTrace();
			mErrorMessage = "保存失败 [" + e.getMessage() + "]";
		}
	}

	/**
	 * 释放资源
	 */
	private void close() {
		mDoing = false;
		try {
			if (is != null) {
				is.close();
			}
			is = null;
		} catch (Exception e) {
		}
		try {
			if (os != null) {
				os.close();
			}
			os = null;
		} catch (Exception e) {
		}
		try {
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
			client = null;
		} catch (Exception e) {
		}
		// An empty error text means success and sends mResult; any error text wins, even when some
		// data was read.
		if (mErrorMessage.equals("")) {
			sendMessage(HTTP_BACK, mResult);
		} else {
			sendMessage(HTTP_ERROR, mErrorMessage);
		}
	}

	private void sendMessage(int what, String message) {
		Message msg = new Message();
		msg.what = what;
		msg.obj = message;
		handler.sendMessage(msg);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HTTP_BACK:
				mHtface.mBack(msg.obj.toString());
				break;
			case HTTP_INFO:
				mHtface.mInfos(msg.obj.toString());
				break;
			case HTTP_ERROR:
				mHtface.mError(msg.obj.toString());
				break;
			}
		}
	};

}
