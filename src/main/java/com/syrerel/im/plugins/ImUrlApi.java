/*
 * Posts a form-encoded request to the IM api.jsp under SacApp.getHost(). The request sends "at"
 * plus every top-level key of a JSONObject as string fields and reports the outcome through
 * Imback. ContentUrl runs doCallApi on a new thread. For a 200 reply, doCallApi calls
 * readResponse, which parses the body as JSON and turns a code of "-1" into an exception. The
 * callback therefore runs on that worker thread.
 */
package com.syrerel.im.plugins;

import com.syrerel.rice.lib.SacApp;
import com.syrerel.sdk.net.AdmsHttpClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ImUrlApi {
	/**
	 * The callback methods are invoked on this new thread, not on the caller's thread.
	 */
	public static void ContentUrl(final String at,final JSONObject json,final Imback callback){
		Thread t = new Thread() {
			public void run() {
				new ImUrlApi();
				ImUrlApi.doCallApi(at, json, callback);
			}
		};
		t.start();
	}
	public static void doCallApi(String at, JSONObject json, Imback callback) {
		DefaultHttpClient client = null;
		boolean flag = false;
		JSONObject ret = new JSONObject();

		try {

			String mUrl = SacApp.getHost() + "/service/im/api.jsp";
			HttpPost method = new HttpPost(mUrl);
			method.setHeader("Accept-Encoding", "gzip,deflate");
			method.setHeader("charset", "UTF-8");
			method.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

			List<NameValuePair> list_params = new ArrayList<NameValuePair>();
			list_params.add(new BasicNameValuePair("at", at));
			// A null json sends only the "at" field.
			if(null != json){
				Iterator i = json.keys();
				while (i.hasNext()) {
					String key = i.next().toString();
					String value = json.getString(key);
					list_params.add(new BasicNameValuePair(key, value));
				}
			}
			method.setEntity(new UrlEncodedFormEntity(list_params, "UTF-8"));
			client = AdmsHttpClient.getHttpClient();
			HttpResponse response = client.execute(method);
			if (response.getStatusLine().getStatusCode() == 200) {
				ret = readResponse(response);
				
				flag = true;
			} else {
				throw new Exception("网络请求失败");
			}
		} catch (Exception e) {
			try {
				// The exception message is parsed as JSON. When it is plain text, such as the
				// fixed message thrown for a non-200 status, parsing fails and mError receives an
				// empty JSONObject.
				ret = new JSONObject(e.getMessage());
			} catch (Exception e1) {
			}
		} finally {
			try {
				if (client != null) {
					client.getConnectionManager().shutdown();
				}
			} catch (Exception e) {
			}
			// Exactly one of mBack or mError runs, after the shutdown attempt. flag is set only
			// once readResponse has returned without throwing.
			if (flag) {
				callback.mBack(ret);
			} else {
				callback.mError(ret);
			}
		}
	}
	
	/**
	 * Reads the whole body as UTF-8, joining lines without separators, and parses it as one JSON
	 * object. A "code" of "-1" becomes an exception carrying the reply's "message". getString
	 * throws when "code" is absent, so a reply without it also fails.
	 */
	public static JSONObject readResponse(HttpResponse response) throws Exception {
		JSONObject json = null;
		InputStream in = response.getEntity().getContent();
		BufferedReader br = new BufferedReader(new InputStreamReader(in,"UTF-8"));
		String line = null;
		StringBuffer jsonStr = new StringBuffer();
		while ( (line = br.readLine()) != null) {
			jsonStr.append(line);
		}
		br.close();
		in.close();
		json = new JSONObject(jsonStr.toString());
		if("-1".equals(json.getString("code"))){
			throw new Exception (json.getString("message"));
		}
		return json;
	}

}
