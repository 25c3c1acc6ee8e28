/*
 * Stores pushed messages in the pushmessage table and returns them as JSON. save inserts a row
 * with flag "0", set changes a row's flag, del deletes by id, and get returns every row, newest
 * date first, as a JSON array string. Each method opens the database, reusing the handle if it is
 * still open, and closes it in a finally block. saveIQ turns an Entry into a save call.
 */
package com.syrerel.rice.Provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.syrerel.rice.iq.Entry;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushMessageCtrl {
	private Context ctx = null;
	private SQLiteDatabase sdb = null;
	private final String TABLE_NAME="pushmessage";
	private final String ID="id", DATE = "date", TITLE = "title", NUMBER = "number", MESSAGE = "message", FLAG = "flag";
	public PushMessageCtrl(Context ctx) {
		this.ctx = ctx;
	}
	
	private void open(){
		// reopen when a previous call has closed the database
		if(sdb == null || !sdb.isOpen()){
			sdb =  DBProvider.open(ctx);
		}
	}
	
	private void close(){
		DBProvider.close(sdb);
	}
	
	public String get(){
		JSONArray mArray = new JSONArray();
		open();
		try{
			// Dates are sorted as text, so rows come out in time order only when the stored date
			// strings sort the same way as the times they stand for.
			Cursor cur = sdb.query(TABLE_NAME, new String[]{ID, DATE, TITLE, NUMBER, MESSAGE, FLAG}, null, null, null, null,"date desc");
			// The number column is read by the query but not added to the JSON. An empty table or
			// a caught error yields "[]".
			while (cur!=null&&cur.moveToNext()){
				JSONObject mRow = new JSONObject();
				mRow.put(ID, cur.getString(cur.getColumnIndex(ID)));
				mRow.put(DATE, cur.getString(cur.getColumnIndex(DATE)));
				mRow.put(TITLE, cur.getString(cur.getColumnIndex(TITLE)));
				mRow.put(MESSAGE, cur.getString(cur.getColumnIndex(MESSAGE)));
				mRow.put(FLAG, cur.getString(cur.getColumnIndex(FLAG)));
				mArray.put(mRow);
			}
			cur.close();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			close();
		}
		return mArray.toString();
	}

	public boolean set(String id,String flag){
		boolean _flag = false;
		open();
		try{
			ContentValues values = new ContentValues();  
			values.put(FLAG, flag);
			// Reports true when at least one row changed. If the same id is stored twice, both
			// rows get the new flag.
			int i = sdb.update(TABLE_NAME, values, ID+" = ? ", new String[]{id});
			if (i > 0){
				_flag = true;
			}else{
				_flag = false;
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			close();
		}
		return _flag;
	}
	
	public boolean del(String id){
		boolean _flag = false;
		try{
			open();
			int i = sdb.delete(TABLE_NAME, ID+" = ? ", new String[]{id});
			if (i>0){
				_flag = true;
			}else{
				_flag = false;
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			close();
		}
		return _flag;
	}
	
	/**
	 * New messages always start with flag "0", and set changes it later.
	 */
	public boolean save(String id,String date,String title, String number, String message){
		boolean _flag = false;
		try{
			open();
			ContentValues values = new ContentValues();  
			values.put(ID, id);
			values.put(DATE, date);
			values.put(TITLE, title);
			values.put(NUMBER, number);
			values.put(MESSAGE, message);
			values.put(FLAG, "0");
			// insert returns -1 on failure, so any positive row id counts as success.
			long i = sdb.insert(TABLE_NAME, "", values);
			if (i>0){
				_flag = true;
			}else{
				_flag = false;
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			close();
		}
		return _flag;
	}
	
	public static boolean saveIQ(Context ctx,Entry e){
		PushMessageCtrl pm = new PushMessageCtrl(ctx);
		return pm.save(e.getId(), e.getDate(), e.getTitle(), e.getNumber(), e.getMessage());
	}
	
	
}
