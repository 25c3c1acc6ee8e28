/*
 * Uploads one local file as a multipart POST to the URL given at construction, while a cancelable
 * progress dialog is shown. A background thread does the request and stores either the response
 * body or an error text in fields. close() then dismisses the dialog and posts a message to the
 * handler, which calls the Imback callback with a JSONObject. The handler is created when the
 * object is constructed, so callbacks run on the thread that built this object.
 */
package com.syrerel.im.plugins;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.syrerel.sdk.net.AdmsHttpClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class ImFileWeb {
	private OutputStream os = null;
	private InputStream is = null;
	private String mResult = "";
	private HttpURLConnection urlConn = null;
	private String mErrorMessage = "";
	private DefaultHttpClient client = null;
	private HttpEntity entity = null;
	String at = "";
	private boolean cancel = false;
	private ProgressDialog pd = null;
	private static final int HTTP_ERROR = 2;
	private static final int HTTP_BACK = 3;
	private Context ctx = null;
	private String mUrl = "";
	Imback back=null;	
	String files="";
	HttpURLConnection conn = null;
	String BOUNDARY = UUID.randomUUID().toString(); 
	String PREFIX = "--";
	String LINE_END = "\r\n";
	String CONTENT_TYPE = "multipart/form-data"; 
	
	JSONObject js ;
	
	HttpPost method;

	/**
	 * Only stores the context, target URL and callback; nothing is sent until upFile is called.
	 */
	public ImFileWeb(Context ctx,String url,Imback backs) {
		this.ctx  = ctx;
		this.mUrl  = url;
		this.back  = backs;
	}
	//	文件上传
	public void upFile(final String fileName) {
		// The dialog is shown on the calling thread before the worker starts. showUpload swallows
		// its own failures, so the upload still proceeds if no dialog appears.
		showUpload();
		new Thread(){
			@Override
			public void run() {
				try {
					HttpPost method = new HttpPost(mUrl);
					client = AdmsHttpClient.getHttpClient();
					// This local fixed boundary shadows the random BOUNDARY field, and it is the
					// one the multipart body actually uses.
					String BOUNDARY = "*****";
					MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE,BOUNDARY,Charset.forName("UTF-8"));
					File file = new File(fileName);
					// If the file does not exist, no part is added and an empty multipart body is
					// still posted.
					if ( file != null && file.exists()){
						entity.addPart("file", new FileBody(file));
					} 
					method.setEntity(entity);
					HttpResponse response = client.execute(method);
					int stateCode = response.getStatusLine().getStatusCode();
					StringBuffer sb = new StringBuffer();
					// Only a 200 response has its body read. Any other status is an upload error.
					if (stateCode != 200) {
						mErrorMessage = "上传失败";
					} else {
						HttpEntity result = response.getEntity();
						if (result != null) {
							InputStream is = result.getContent();
							BufferedReader br = new BufferedReader(new InputStreamReader(is));
							String tempLine;
							while ((tempLine = br.readLine()) != null) {
								sb.append(tempLine);
							}
						}
					}
					method.abort();
					// On a non-200 status sb stays empty, so mResult becomes "" while
					// mErrorMessage is set, and close() reports the error.
					mResult = sb.toString();
				} catch (Exception e) {
					mErrorMessage = "上传失败";	
				}
				// Runs on the worker thread after both success and exception, so exactly one
				// message is posted for each upload.
				close();
			}
		}.start();
	}
	private void showUpload() {
		try {
			pd = ProgressDialog.show(ctx, "上传", "正在发送...", false, true,
					new DialogInterface.OnCancelListener() {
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
	
	/**
	 * Exceptions from dismiss are ignored and pd is cleared, so this can be called whether or not
	 * a dialog exists.
	 */
	private void closeDialog() {
		try {
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
		} catch (Exception e) {
		}
	}
	private void close() {
		closeDialog();
		// An empty mErrorMessage is the only success signal; the result text itself is not
		// checked.
		if (mErrorMessage.equals("")) {
			sendMessage(HTTP_BACK, mResult);
		} else {
			sendMessage(HTTP_ERROR, mErrorMessage);
		}
	}
	
	
	/**
	 * Wraps the code and text in a Message so they are delivered to handleMessage on the handler's
	 * thread.
	 */
	private void sendMessage(int what, String message) {
		Message msg = new Message();
		msg.what = what;
		msg.obj = message;
		handler.sendMessage(msg);
	}
	/**
	 * Built with the no-argument Handler constructor during object creation, so it binds to the
	 * constructing thread's Looper.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HTTP_ERROR:
				try {
					// The error is plain text: it goes on as "message". The answer of the
					// success branch is parsed as JSON; if it is not JSON, no callback runs.
					back.mError(new JSONObject().put("message", msg.obj.toString()));
				} catch (JSONException e) {
					e.printStackTrace();
				}	
			break;
			case HTTP_BACK:
				try {
					back.mBack(new JSONObject(msg.obj.toString()));
				} catch (JSONException e) {
					e.printStackTrace();
				}			
			break;

			default:
				break;
			}
		}
	};

	/**
	 * A String-based callback set with an OutputStream writer; the upload path above reports
	 * through Imback instead.
	 */
	public interface HttpInterface {
		public void mWrite(OutputStream os);
		public void mInfos(String responseCode);
		public void mError(String message);
		public void mBack(String message);
	}

}
