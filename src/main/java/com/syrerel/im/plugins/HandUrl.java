/*
 * Downloads a file in the background. ContentUrl starts a thread whose run posts the js fields as
 * a UTF-8 form to the host's /service/im/avatar.jsp with the at value. On HTTP 200, saveFile
 * writes the body, un-gzipped when marked gzip, to the given path. close then releases the streams
 * and client and reports the outcome through handler to HttpInterface: mBack with the path when
 * mErrorMessage is still empty, otherwise mError with that message. One instance serves a single
 * request.
 */
package com.syrerel.im.plugins;

import android.os.Handler;
import android.os.Message;

import com.syrerel.rice.lib.SacApp;
import com.syrerel.rice.plugins.Apath;
import com.syrerel.sdk.net.AdmsHttpClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 描述：图片下载
 */
public class HandUrl implements Runnable {
	
	
	
	private static final int HTTP_INFO 	= 1;
	private static final int HTTP_ERROR 	= 2;
	private static final int HTTP_BACK 	= 3;
	private static final int HTTP_WRITE 	= 4;
	
	HttpPost method;
	
	private OutputStream os          = null;
	private InputStream is           = null;
	private String mResult 			 = "";
	private HttpURLConnection urlConn = null;
	private String mErrorMessage 	 = "";
	private DefaultHttpClient client = null;
	private HttpEntity entity        = null;
	
	public int cacheBuffer           = 1024;
	String at="";
	HttpInterface back=null;
	/**
	 * Created with no Looper argument, so it binds to the thread that constructs this object, the
	 * caller of ContentUrl; that thread needs a Looper, and every callback runs on it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch(msg.what){
			case HandUrl.HTTP_ERROR:
				back.mError(msg.obj.toString());
				break;
			case HandUrl.HTTP_INFO:
				back.mInfos(msg.obj.toString());
				break;
			case HandUrl.HTTP_BACK:
				back.mBack(msg.obj.toString());
				break;
			
			}
		}
	};
	
	JSONObject js;

	public HandUrl(String at,JSONObject js,String path,HttpInterface back){
		this.at=at;
		this.js=js;
		this.back=back;
		// mResult starts as the target path and is what mBack receives on success.
		mResult = path;
		
	}
	public static void ContentUrl(String at,JSONObject js,String path,HttpInterface back){
		// Starts one new thread per call and returns immediately.
		new Thread(new HandUrl(at, js, path,  back)).start();
	}

	 

	/*
	 * 开始请求
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		try {
				
			
				client = AdmsHttpClient.getHttpClient();
				String mUrl=SacApp.getHost()+"/service/im/avatar.jsp?at="+at;
				method = new HttpPost(mUrl);
				method.setHeader("Accept-Encoding", "gzip,deflate");
				method.setHeader("charset", "UTF-8");
				method.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
				// With js null, no body is sent; otherwise each key becomes a form pair holding
				// its string value.
				if(js!=null){
					List<NameValuePair> list_params = new ArrayList<NameValuePair>();
					 
					Iterator<String> i=js.keys();
					while(i.hasNext()){
						String key=i.next().toString();
						String value=js.getString(key);
						list_params.add(new BasicNameValuePair(key, value));
						
					}
					
					method.setEntity(new UrlEncodedFormEntity(list_params,"UTF-8"));
				}
				HttpResponse response = client.execute(method);
				int status = response.getStatusLine().getStatusCode();
				if (status == HttpStatus.SC_OK) {// 返回200时操作.
					entity = response.getEntity();
					is = entity.getContent();
					Header header = entity.getContentEncoding();
					// Only an exact "gzip" encoding is unwrapped; other bodies are saved as
					// received.
					if (header != null && header.getValue().equals("gzip")) {
						is = new GZIPInputStream(is);
					}
					
						saveFile();
					 
				} else {
					// A non-200 status becomes the error; for example, 404 gives the message
					// ending in 【404】.
					method.abort();
					mResult = "";
					mErrorMessage = "连接失败【" + status + "】";
				}
		} catch (Exception e) {
			e.printStackTrace();
			mErrorMessage = "连接失败！";
		}
		// Runs after success and failure alike, and is the only place that sends the result.
		close();
	}
	 

	/**
	 * 保存输入流为文件
	 */
	private void saveFile() {
			try{
				//创建文件目录
				File file = new File(mResult);
				// The file is written only if its parent directory exists or Apath.createDir
				// returns true.
				if(file.getParentFile().exists() || Apath.createDir(file.getParentFile())){
					 
    				FileOutputStream fos = new FileOutputStream(file);
    				byte[] buffer = new byte[cacheBuffer];
    				int count = 0;
    				long l=entity.getContentLength()/1024;
    				int c= 0; 
    				// Copying stops when read returns 0 or -1. A failed copy closes the file and
    				// leaves no partial file behind.
    				try {
    					while ((count = is.read(buffer)) > 0) {
    						fos.write(buffer, 0, count);
    						c+=count;
    					}
    					fos.flush();
    				} catch (Exception e) {
    					// The rethrown exception is caught below and reported as a save failure.
    					fos.close();
    					file.delete();
    					throw e;
    				}
    				fos.close();
				}else{
					throw new Exception("文件目录不可以访问");
				}
			}catch(FileNotFoundException e) {
				e.printStackTrace();
				mErrorMessage = "文件不存在:" + mResult;
			}catch(Exception e){
				e.printStackTrace();
				mErrorMessage = "保存失败 [" + e.getMessage() + "]";
			}
	}
	
	/**
	 * 关闭连接
	 */
	private void close(){
		// Each close sits in its own try, so one failure does not stop the later steps or the
		// callback.
		try {
			if (is != null) {
				is.close();
			}
		} catch (Exception e) { }
		try {
			if (os != null) {
				os.close();
			}
		} catch (Exception e) { }
		try{
			if(client != null){
				client.getConnectionManager().shutdown();
			} 
			client = null;
		}catch(Exception e){}
		// Success is decided only by mErrorMessage being empty.
		if (mErrorMessage.equals("")) {
			sendMessage(HandUrl.HTTP_BACK,mResult);
		} else {
			sendMessage(HandUrl.HTTP_ERROR,mErrorMessage);
		}
	}

	private void sendMessage(int what, String message) {
		Message msg = new Message();
		msg.what = what;
		msg.obj  = message;
		handler.sendMessage(msg);
	}
	
	/**
	 * mBack receives the saved path and mError receives the error message text, whatever its
	 * parameter is named.
	 */
	public interface HttpInterface{
		public void mWrite(OutputStream os);
		public void mBack(String path);
		public void mInfos(String info);
		public void mError(String path);
	};
}
