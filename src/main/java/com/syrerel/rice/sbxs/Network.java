/*
 * Sends two kinds of field records to the server and keeps any record that fails to send in a
 * local SQLite table, so it can be sent again later in bulk. Each public send method starts a
 * background thread that calls the matching do_ method. Single sends go through post_zbdj or
 * post_xsjl; on failure the record is inserted into sbxs_zbdj or sbxs_xsjl under the current user
 * id. Bulk methods read every stored row for the user in JLID order, post them, and delete rows
 * only after the server answers code "1". Every database helper opens and closes its own
 * connection through DBProvider.
 */
package com.syrerel.rice.sbxs;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.syrerel.rice.Provider.DBProvider;
import com.syrerel.rice.lib.SacApp;
import com.syrerel.sdk.net.AdmsHttpClient;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance fixes the target URL and the user id when it is built; later changes to the host or
 * user are not picked up by that instance.
 */
public class Network {
	/**
	 * Path appended to SacApp.getHost() to form mUrl; both record kinds post to this one endpoint
	 * and are told apart by the "_at" field.
	 */
	final String S_URL = "/moa/xygdj/sbxs.jsp";
	String mUrl;
	String TABLE_ZBDJ ="sbxs_zbdj";
	String TABLE_XSJL ="sbxs_xsjl";
	SQLiteDatabase sdb;
	SacApp cxt = null;
	/**
	 * Snapshot used for inserts and posts, while the query methods call cxt.getUserId_2() afresh
	 * on each call.
	 */
	String userId="";

	/**
	 * SacApp.mApp must already be set, or getUserId_2() throws a NullPointerException here.
	 */
	public Network(){
		this.cxt = SacApp.mApp;
		mUrl = SacApp.getHost() + S_URL;
		userId = cxt.getUserId_2();
	}

	
	/**
	 * 坐标登记-查询
	 * @return 返回列表：[{'jhbh':株数,'jd':经度,'wd':纬度,'sj':时间}……]
	 */
	public String zbdj_cx(){
		// Returned unchanged if the query throws, so callers always get a parseable JSON array
		// string.
		String ret ="[]";
		SQLiteDatabase sdb =  DBProvider.open(cxt);
		try{
			String sql ="select * from " + TABLE_ZBDJ + " WHERE userid=? ORDER BY JLID";
			Cursor c = sdb.rawQuery(sql, new String[]{cxt.getUserId_2()});
			
			JSONArray list = new JSONArray();
			while(c!=null && c.moveToNext()){
				JSONObject map = new JSONObject();
				String fv = "jhbh"; map.put(fv, c.getString(c.getColumnIndex(fv)));
				fv = "jd"; map.put(fv, c.getString(c.getColumnIndex(fv)));
				fv = "wd"; map.put(fv, c.getString(c.getColumnIndex(fv)));
				fv = "sj"; map.put(fv, c.getString(c.getColumnIndex(fv)));
				list.put(map);
			}
			c.close();
			// Example: two stored rows give [{"jhbh":"3","jd":"…","wd":"…","sj":"…"},{…}], with
			// every value read as a string.
			ret = list.toString();
		}catch(Exception e){
		
		}
		DBProvider.close(sdb);
		return ret;
	}
	
	
	
	/**
	 * 坐标登记-查询
	 * @return 共有几个
	 */
	public int zbdj_cxgs(){
		int tem = 0;
		SQLiteDatabase sdb =  DBProvider.open(cxt);
		try{
			String sql ="select * from " + TABLE_ZBDJ + " WHERE userid=? ORDER BY JLID";
			Cursor c = sdb.rawQuery(sql, new String[]{cxt.getUserId_2()});
			// Counts by running the full select; 0 is returned both for an empty table and on any
			// error.
			tem = c.getCount();
			c.close();
		}catch(Exception e){
		
		}
		DBProvider.close(sdb);
		return tem;
	}
	
	/**
	 * 坐标登记-上传
	 */
	public void zbdj_sc(final String jhbh , final String jd , final String wd ,final String sj ){
		// The post does network I/O, so it runs off the caller's thread; the caller gets no result
		// back from this method.
		new Thread(){
			@Override
			public void run() {
				do_zbdj_sc(jhbh,jd,wd,sj);
			}
		}.start();
	}
	void do_zbdj_sc(final String jhbh , final String jd , final String wd ,final String sj){
		// Success only logs; failure stores the record locally so zbdj_plsc can send it later.
		CallbackNetwork callback = new CallbackNetwork(){
			@Override
			public void success() {
				d("do_zbdj_sc success");
			}
			@Override
			public void failse(String errorMsg) {
				d("do_zbdj_sc failse");
				db_zbdj_insert(jhbh,jd,wd,sj);
			}
		};
		// post_zbdj calls this callback synchronously on the same background thread.
		post_zbdj(jhbh,jd,wd,sj,callback);
	}
	
	/**
	 * 坐标登记-批量
	 * @param cb 结果回调
	 */
	public void zbdj_plsc(final CallbackNetwork cb){
		new Thread(){
			@Override
			public void run() {
				do_zbdj_plsc(cb);
			}
		}.start();
	}
	/**
	 * Sends the stored rows as comma-joined batches and reports the overall outcome once through
	 * cb, which may be null.
	 */
	void do_zbdj_plsc(CallbackNetwork cb){
		boolean flag = false;
		List<HashMap> list = db_zbdj_queryAll();
		// Batches of 100 rows: 250 stored rows give batches 0–99, 100–199 and 200–249, so three
		// posts.
		for(int i=0 ; i<list.size() ;i+=100 ){
			String jhbhs="";
			String jds = "";
			String wds = "";
			String sjs = "";
			String jlids = "";
			for(int k=i ; k<list.size() && k<i+100; k++ ){
				HashMap row = list.get(k);
				jhbhs += row.get("jhbh")+",";
				jds += row.get("jd")+",";
				wds += row.get("wd")+",";
				sjs += row.get("sj")+",";
				jlids += "'"+row.get("jlid")+"',";
			}
			
			if(!jhbhs.endsWith(",")){
				break;
			}
			// Drops the trailing comma, turning "a,b," into "a,b"; the four lists stay aligned by
			// position.
			jhbhs = jhbhs.substring(0, jhbhs.length()-1);
			jds = jds.substring(0, jds.length()-1);
			wds = wds.substring(0, wds.length()-1);
			sjs = sjs.substring(0, sjs.length()-1);
			// Closes the quoted id list after its trailing comma, e.g. "'17','18','-1'", which
			// forms a complete IN list for db_zbdj_delete_pl.
			jlids += "'-1'";
			// Passes a null callback so the outcome of each batch is handled here through the
			// return value instead.
			flag = post_zbdj(jhbhs,jds,wds,sjs,null);
			// Stops at the first failed batch: earlier batches are already deleted, while this
			// batch and the ones after it stay stored.
			if(flag == false){
				checkCallback(cb , false , "提交失败");
				return;
			}
			
			// Rows are deleted only after their batch was accepted, so a failed send never loses
			// data.
			db_zbdj_delete_pl(jlids);
		}
		// An empty table also reports success, without any post being made.
		checkCallback(cb , true , "");
	}
	
	/**
	 * 栖鼠采集-查询 
	 * @return 列表 [{'jhbh':栖鼠值,'jd':经度,'wd':纬度,'sj':时间,'bzsm':备注,'fjdz':附件地址,'jgfldm':结果分类代码}……]
	 */
	public String xsjl_cx(){
		// Same shape as zbdj_cx but with three extra columns; the result is "[]" on error.
		String ret ="[]";
		SQLiteDatabase sdb =  DBProvider.open(cxt);
		try{
			String sql ="select * from " + TABLE_XSJL + " WHERE userid=? ORDER BY JLID";
			Cursor c = sdb.rawQuery(sql, new String[]{cxt.getUserId_2()});
			
			JSONArray list = new JSONArray();
			while(c!=null && c.moveToNext()){
				JSONObject map = new JSONObject();
				String fv = "jhbh"; map.put(fv, c.getString(c.getColumnIndex(fv)));
				fv = "jd"; map.put(fv, c.getString(c.getColumnIndex(fv)));
				fv = "wd"; map.put(fv, c.getString(c.getColumnIndex(fv)));
				fv = "sj"; map.put(fv, c.getString(c.getColumnIndex(fv)));
				fv = "bzsm"; map.put(fv, c.getString(c.getColumnIndex(fv)));
				fv = "fjdz"; map.put(fv, c.getString(c.getColumnIndex(fv)));
				fv = "jgfldm"; map.put(fv, c.getString(c.getColumnIndex(fv)));//获取结果分类代码
				list.put(map);
			}
			c.close();
			ret = list.toString();
		}catch(Exception e){
		
		}
		DBProvider.close(sdb);
		return ret;
	}
	
	/**
	 * 栖鼠采集-查询 
	 * @return   共有几个
	 */
	public int xsjl_cxgs(){
		// Counts by running the full select; the result is 0 for an empty table or on error.
		int tem = 0;
		SQLiteDatabase sdb =  DBProvider.open(cxt);
		try{
			String sql ="select * from " + TABLE_XSJL + " WHERE userid=? ORDER BY JLID";
			Cursor c = sdb.rawQuery(sql, new String[]{cxt.getUserId_2()});
			tem = c.getCount();
			c.close();
		}catch(Exception e){
		
		}
		DBProvider.close(sdb);
		return tem;
	}
	
	/**
	 * 栖鼠采集-上传
	 * @param jhbh 栖鼠值
	 * @param jd 经度
	 * @param wd 纬度
	 * @param sj 时间
	 * @param bzsm 备注说明
	 * @param fjdz 附件地址
	 * @param jgfldm 结果分类代码
	 * @param dir 存放文件目录路径
	 * @param cb
	 */
	public void xsjl_sc(final String jhbh,final String jd,final String wd,final String sj,
			final String bzsm ,final String fjdz , final String jgfldm , final String dir , final CallbackNetwork cb){
		new Thread(){
			@Override
			public void run() {
				do_xsjl_sc(jhbh,jd,wd,sj,bzsm,fjdz,jgfldm,dir , cb);
			}
		}.start();
	}

	void do_xsjl_sc(final String jhbh,final String jd,final String wd,final String sj,
			final String bzsm ,final String fjdz , final String jgfldm ,final String dir , final CallbackNetwork cb){
		// Forwards the outcome to cb, which therefore must not be null; on failure cb is told
		// first and the record is stored afterwards.
		CallbackNetwork callback = new CallbackNetwork(){
			@Override
			public void success() {
				cb.success();
			}
			@Override
			public void failse(String errorMsg) {
				cb.failse(errorMsg);
				db_xsjl_insert(jhbh,jd,wd,sj,bzsm,fjdz,jgfldm);
			}
		};
		post_xsjl(jhbh,jd,wd,sj,bzsm,fjdz,jgfldm,dir , callback);
	}
	
	/**
	 * 栖鼠采集-批量  <br/>
	 * 在数据库中的记录也提交上去
	 * @param dir 存放文件目录路径
	 * @param cb
	 */
	public void xsjl_plsc( final String dir , final CallbackNetwork cb){
		new Thread(){
			@Override
			public void run() {
				do_xsjl_plsc( dir , cb );
			}
		}.start();
	}
	/**
	 * Posts one row per request because each row can carry its own attachment files.
	 */
	void do_xsjl_plsc( final String dir , final CallbackNetwork cb ){
		List<HashMap> list = db_xsjl_queryAll();
		for(HashMap row : list){
			String jhbh = (String)row.get("jhbh");
			String jd = (String)row.get("jd");
			String wd = (String)row.get("wd");
			String sj = (String)row.get("sj");
			String bzsm = (String)row.get("bzsm");
			String fjdz = (String)row.get("fjdz");
			String jlid = (String)row.get("jlid");
			String jgfldm = (String)row.get("jgfldm");//获取结果分类代码
			// A null callback here means the result comes back through flag, and cb is called only
			// once, at the end.
			boolean flag = post_xsjl(jhbh,jd,wd,sj,bzsm,fjdz,jgfldm,dir , null);
			// The first failure ends the run; rows already sent are gone and the rest remain for a
			// later try.
			if(flag == false){
				cb.failse("批量提交失败");
				return;
			}
			
			db_xsjl_delete(jlid);
		}
		cb.success();
	}

	
	/**
	 * Sends a form-encoded request and returns true only when the JSON reply has code "1";
	 * callback may be null.
	 */
	boolean post_zbdj(String jhbh , String jd , String wd ,String sj , CallbackNetwork callback){
		boolean flag = false;
		try{
			String at ="djzb";
			d("post_zbdj mUrl-->"+mUrl+" jhbh-->"+jhbh+" jd-->"+jd+" wd-->"+wd+" sj-->"+sj);
			HttpPost request = new HttpPost(mUrl);
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			//生成请求参数
			postParams.add(new BasicNameValuePair("_at", at));
			postParams.add(new BasicNameValuePair("_userid", userId));

			postParams.add(new BasicNameValuePair("jhbh", jhbh));
			postParams.add(new BasicNameValuePair("jd", jd));
			postParams.add(new BasicNameValuePair("wd", wd));
			postParams.add(new BasicNameValuePair("sj", sj));
			
			//设置中文和参数
			HttpEntity entity = new UrlEncodedFormEntity(postParams, "UTF-8");
			request.setEntity(entity);

			//发送请求，返回结果
			HttpClient httpclient = AdmsHttpClient.getHttpClient();
			HttpResponse response = httpclient.execute(request);
			String strResult = EntityUtils.toString(response.getEntity(),"UTF-8");
			httpclient.getConnectionManager().shutdown();
			
			
			//处理结果
			JSONObject ret = new JSONObject(strResult);
			String code = ret.getString("code");
			if("1".equals(code)){
				checkCallback(callback , true , "");
				flag = true;
			}else{
				// A non-"1" code is routed into the catch, so the callback receives the server's
				// message text as its error.
				throw new Exception(ret.getString("message"));	
			}
		}catch(Exception e){
			// Network, parse and server errors all end here, and the method returns false.
			checkCallback(callback , false , e.getMessage());
			d("post_zbdj error-->"+e.getMessage());
			e.printStackTrace();
		}
		return flag;
	}
	/**
	 * Builds a multipart request holding the text fields plus one file part for each listed
	 * attachment.
	 */
	boolean post_xsjl(String jhbh,String jd,String wd,String sj,
			String bzsm ,String fjdz , String jgfldm  , final String dir ,CallbackNetwork callback){
		boolean flag = false;
		try{
			d("post_xsjl mUrl-->"+mUrl+" jhbh-->"+jhbh+" jd-->"+jd+" wd-->"+wd+" sj-->"+sj+" bzsm-->"+bzsm+" fjdz-->"+fjdz+" jgfldm-->"+jgfldm);
			HttpPost httppost = new HttpPost(mUrl);
			// Browser-compatible mode with a UTF-8 charset keeps Chinese text in the multipart
			// headers intact.
			MultipartEntity mpEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"));//设置浏览器兼容模式为防止中文乱码
			mpEntity.addPart("_at", new StringBody("bcxsjl"));
			mpEntity.addPart("_userid", new StringBody(userId));
			mpEntity.addPart("jhbh", new StringBody(jhbh,Charset.forName("UTF-8")));
			mpEntity.addPart("jd", new StringBody(jd));
			mpEntity.addPart("wd", new StringBody(wd));
			mpEntity.addPart("sj", new StringBody(sj));
			mpEntity.addPart("jgfldm", new StringBody(jgfldm));//增加结果分类代码
			
			mpEntity.addPart("bzsm", new StringBody(bzsm,Charset.forName("UTF-8")));
			// fjdz is a comma-separated list of file names joined directly onto dir, so dir must
			// end with a path separator: dir "/x/" with "a.jpg,b.jpg" sends /x/a.jpg and /x/b.jpg.
			String fileNames[] = fjdz.split(",");
			for(String fileName : fileNames){
				d( "post_xsjl fileName-->" + dir + fileName );
				// Names shorter than 4 characters are skipped; this covers the single empty entry
				// that "".split(",") returns.
				if(fileName.length()>=4){					
					File file = new File(dir+fileName);
					ContentBody cbFile = new FileBody(file); 
					// Each file is added under the same part name "userfile".
					mpEntity.addPart("userfile", cbFile);
				}
			}
			httppost.setEntity(mpEntity);  
	        HttpClient httpclient = AdmsHttpClient.getHttpClient();
	        
			//发送请求，返回结果
			String strResult = EntityUtils.toString(httpclient.execute(httppost).getEntity(),"UTF-8");
			d("post_xsjl 服务端返回-->"+strResult);
			httpclient.getConnectionManager().shutdown();
	        
			//处理结果
			JSONObject ret = new JSONObject(strResult);
			String code = ret.getString("code");
			if("1".equals(code)){
				checkCallback(callback , true , "");
				// The success path returns here; flag stays false and is returned only after a
				// failure.
				return true;
			}else{
				throw new Exception(ret.getString("message"));	
			}
		}catch(Exception e){
			checkCallback(callback , false , e.getMessage());
			e.printStackTrace();
		}
		return flag;
	}
	/**
	 * Reads each stored row into a map that also holds jlid, which do_xsjl_plsc uses to delete the
	 * row after it is sent; the list is empty on error.
	 */
	List<HashMap> db_xsjl_queryAll(){
		List<HashMap> ret = new ArrayList<HashMap>();
		SQLiteDatabase sdb =  DBProvider.open(cxt);
		try{
			String sql ="select * from " + TABLE_XSJL + " WHERE userid=? ORDER BY JLID";
			Cursor c = sdb.rawQuery(sql, new String[]{cxt.getUserId_2()});
			while(c!=null && c.moveToNext()){
				HashMap<String,String> map = new HashMap<String,String>();
				String fv = "jlid";	map.put(fv, c.getString(c.getColumnIndex(fv)));
				fv = "userid";map.put(fv, c.getString(c.getColumnIndex(fv)));
				fv = "jhbh"; map.put(fv, c.getString(c.getColumnIndex(fv)));
				fv = "jd"; map.put(fv, c.getString(c.getColumnIndex(fv)));
				fv = "wd"; map.put(fv, c.getString(c.getColumnIndex(fv)));
				fv = "sj"; map.put(fv, c.getString(c.getColumnIndex(fv)));
				fv = "bzsm"; map.put(fv, c.getString(c.getColumnIndex(fv)));
				fv = "fjdz";map.put(fv, c.getString(c.getColumnIndex(fv)));
				fv = "jgfldm";map.put(fv, c.getString(c.getColumnIndex(fv)));//获取结果分类代码
				ret.add(map);
			}
			c.close();
		}catch(Exception e){
		
		}
		DBProvider.close(sdb);
		return ret;
	}
	/**
	 * Same as db_xsjl_queryAll for the coordinate table; the jlid values become the quoted id list
	 * in do_zbdj_plsc.
	 */
	List<HashMap> db_zbdj_queryAll(){
		List<HashMap> ret = new ArrayList<HashMap>();
		SQLiteDatabase sdb =  DBProvider.open(cxt);
		try{
			String sql ="select * from " + TABLE_ZBDJ + " WHERE userid=? ORDER BY JLID";
			Cursor c = sdb.rawQuery(sql, new String[]{cxt.getUserId_2()});
			while(c!=null && c.moveToNext()){
				HashMap<String,String> map = new HashMap<String,String>();
				String fv = "jlid";	map.put(fv, c.getString(c.getColumnIndex(fv)));
				fv = "userid";map.put(fv, c.getString(c.getColumnIndex(fv)));
				fv = "jhbh"; map.put(fv, c.getString(c.getColumnIndex(fv)));
				fv = "jd"; map.put(fv, c.getString(c.getColumnIndex(fv)));
				fv = "wd"; map.put(fv, c.getString(c.getColumnIndex(fv)));
				fv = "sj"; map.put(fv, c.getString(c.getColumnIndex(fv)));
				ret.add(map);
			}
			c.close();
		}catch(Exception e){
		
		}
		DBProvider.close(sdb);
		return ret;
	}
	/**
	 * Lets callers pass a null callback and still share one path for reporting success or failure.
	 */
	void checkCallback(CallbackNetwork cb , boolean flag , String errorMsg){
		if(cb!=null){
			if(flag){
				cb.success();
			}else{
				cb.failse(errorMsg);
			}
		}
	}
	
	/**
	 * jlids must already be a quoted, comma-separated list, because it is pasted into the SQL text
	 * rather than bound as a parameter.
	 */
	void db_zbdj_delete_pl( String jlids){
		SQLiteDatabase sdb =  DBProvider.open(cxt);
		try{
			String sql = "DELETE FROM sbxs_zbdj WHERE jlid in (__jlids)";
			sql = sql.replaceFirst("__jlids", jlids);
			sdb.execSQL(sql);
		}catch(Exception e){
		
		}
		DBProvider.close(sdb);
	}
	void db_xsjl_delete(String jlid){
		SQLiteDatabase sdb =  DBProvider.open(cxt);
		try{
			sdb.delete(TABLE_XSJL , "jlid=? ", new String[]{jlid});
		}catch(Exception e){
		
		}
		DBProvider.close(sdb);
	}
	void db_zbdj_delete(String jlid){
		SQLiteDatabase sdb =  DBProvider.open(cxt);
		try{
			sdb.delete(TABLE_ZBDJ , "jlid=? ", new String[]{jlid});
		}catch(Exception e){
		
		}
		DBProvider.close(sdb);
	}
	void db_xsjl_insert( String jhbh,String jd,String wd,String sj,
			String bzsm ,String fjdz , String jgfldm){
		SQLiteDatabase sdb =  DBProvider.open(cxt);
		try{
			ContentValues values = new ContentValues();
			// The insert time in milliseconds becomes the record id, so ORDER BY JLID lists rows
			// in the order they were stored.
			values.put("jlid", ""+System.currentTimeMillis());
			values.put("userid", userId );
			values.put("jhbh", jhbh );
			values.put("jd", jd );
			values.put("wd", wd );
			values.put("sj", sj );
			values.put("bzsm", bzsm );
			values.put("fjdz", fjdz );
			values.put("jgfldm", jgfldm );//插入结果分类代码
			sdb.insert(TABLE_XSJL, "", values);
			values.clear();
		}catch(Exception e){
		
		}
		DBProvider.close(sdb);
	}
	void db_zbdj_insert(String jhbh , String jd , String wd ,String sj){
		SQLiteDatabase sdb =  DBProvider.open(cxt);
		try{
			ContentValues values = new ContentValues();
			// Same timestamp id scheme as db_xsjl_insert; these ids are what db_zbdj_delete_pl
			// later matches against.
			values.put("jlid", ""+System.currentTimeMillis());
			values.put("userid", userId );
			values.put("jhbh", jhbh );
			values.put("jd", jd );
			values.put("wd", wd );
			values.put("sj", sj );
			sdb.insert(TABLE_ZBDJ, "", values);
			values.clear();
		}catch(Exception e){
		
		}
		DBProvider.close(sdb);
	}
	/**
	 * Logs at error level under the tag "Network", so these messages show even when the log is
	 * filtered to errors.
	 */
	void d(Object msg){
		Log.e("Network", ""+msg);
	}
}
