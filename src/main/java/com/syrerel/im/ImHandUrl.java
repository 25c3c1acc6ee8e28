/*
 * Uploads a local file to the server URL as a multipart POST carrying the fields at=updateAvatar,
 * userId and file, while a progress dialog is shown. The network work runs on a new thread. The
 * response body goes into mResult, and any failure goes into mErrorMessage. close() then dismisses
 * the dialog and posts a Message to the Handler, which passes the text to the HttpInterface's
 * mBack or mError on the Handler's thread.
 */
package com.syrerel.im;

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
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class ImHandUrl {
	/**
	 * HTTP_BACK and HTTP_ERROR are the Message.what codes that sendMessage sets and the handler
	 * switches on.
	 */
	private static final int HTTP_BACK = 3;
	private static final int HTTP_ERROR = 2;
	JSONObject js;
	private OutputStream os = null; // 输出
	private InputStream is = null; // 输入流
	private String mResult = ""; // 返回结果信息
	private HttpURLConnection urlConn = null; // http对象
	private String mErrorMessage = ""; // 错误消息
	private DefaultHttpClient client = null;
	private HttpEntity entity = null;
	HttpPost method;
	String at="";
	private boolean cancel=false;
	/**
	 * 上传进度对话框
	 */
	private ProgressDialog pd = null;
	/**
	 * 上下文
	 */
	private Context ctx = null;
	/** 服务器地址 */
	private String mUrl = "";
	HttpInterface back=null;
	/**
	 * mBack receives the concatenated response body and mError receives the error text.
	 */
	public interface HttpInterface {
		public void mWrite(OutputStream os);

		public void mError(String err);

		public void mBack(String json);
		public void mInfos(String infos);
	}
	/**
	 * The context must be able to host a dialog, because showUpload builds the ProgressDialog from
	 * it.
	 */
	public ImHandUrl(Context context, String url,HttpInterface back) {
		this.ctx = context;
		mUrl = url;
		this.back=back;
	}
	String files="";
	
	
	HttpURLConnection conn = null;
	String BOUNDARY = UUID.randomUUID().toString();
	String PREFIX = "--";
	String LINE_END = "\r\n";
	String CONTENT_TYPE = "multipart/form-data";
	/**
	 * The call returns at once after showing the dialog, and the result arrives later through the
	 * callback.
	 */
	public void upFile(final String fileName,final String userid ){
		showUpload();
		 new Thread(){
			 public void run(){
				 try {
						HttpPost post=new HttpPost(mUrl);
						client = AdmsHttpClient.getHttpClient();
						MultipartEntity entity = new MultipartEntity();

						File file = new File(fileName);
						// If the file does not exist, no parts are added, and an empty multipart
						// body is still posted.
						if (file != null && file.exists()) {
							entity.addPart("at", new StringBody("updateAvatar"));
							entity.addPart("userId",new StringBody(userid));
							entity.addPart("file",new FileBody(file));
						}
						post.setEntity(entity);
						HttpResponse response = client.execute(post);
						int stateCode = response.getStatusLine().getStatusCode();
						StringBuffer sb = new StringBuffer();
						if (stateCode != 200) {
							mErrorMessage="上传失败";
						} else {
							HttpEntity result = response.getEntity();
							if (result != null) {
								InputStream is = result.getContent();

								BufferedReader br = new BufferedReader(
										new InputStreamReader(is));
								String tempLine;

								// readLine drops line breaks, so a body of "a\nb" becomes "ab".
								while ((tempLine = br.readLine()) != null) {
									sb.append(tempLine);
								}
							}
						}
						post.abort();
						mResult = sb.toString();
					} catch (Exception e) {
						mErrorMessage="上传失败";
					}
					// This runs on the worker thread, and the Handler carries the result back to
					// its own thread.
					close();
			 }
		 }.start();
	}
	
	
	/**
	 * 显示正在上传
	 */
	private void showUpload() {
		try {
			// The dialog is cancelable, and its cancel listener only sets the cancel flag.
			pd = ProgressDialog.show(ctx, "上传", "正在发送...", false,
					true, new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							cancel=true;
						}
					});
			pd.setIcon(android.R.drawable.stat_sys_upload_done);
			pd.show();
		} catch (Exception e) {
			closeDialog();
		}
	}

	/**
	 * 关闭上传进度对话框
	 */
	private void closeDialog() {
		try {
			if (pd != null) {
				pd.dismiss();
				// pd is reset to null so that a second call does nothing.
				pd = null;
			}
		} catch (Exception e) {

		}
	}

	/**
	 * 关闭对话框并发送结果
	 */
	private void close() {
		closeDialog();
		// An empty mErrorMessage means success. A non-200 reply is sent to mError.
		if (mErrorMessage.equals("")) {
			sendMessage(HTTP_BACK, mResult);
		} else {
			sendMessage(HTTP_ERROR, mErrorMessage);
		}

	}

	/**
	 * 发送消息
	 * 
	 * @param inWhat
	 */
	private void sendMessage(int inWhat, String json) {
		Message message = new Message();
		message.what = inWhat;
		message.obj = json;
		handler.sendMessage(message);
	}

	/**
	 * 信息处理
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HTTP_ERROR:
				// Exceptions thrown by the callback are printed rather than rethrown, so they do
				// not escape handleMessage.
				try {
					back.mError(msg.obj.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case HTTP_BACK:
				try {
					back.mBack(msg.obj.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

}
