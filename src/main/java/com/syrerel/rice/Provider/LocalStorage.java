/*
 * Key-value store over the localstore table, with keys in _id and values in _data. Every public
 * call opens the database, runs its statement and closes it again, so no connection stays open
 * between calls. setItem first calls getItem, which opens and closes on its own, to choose between
 * an insert and an update.
 */
package com.syrerel.rice.Provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class LocalStorage {
	private Context ctx = null;
	private SQLiteDatabase sdb = null;
	private final String TABLE_NAME="localstore";
	private final String ID="_id", DATA = "_data";
	public LocalStorage(Context context){
		ctx = context;
	}
	 
	/**
	 * Returns the new row id after an insert or the count of rows updated. It returns 0 if an
	 * exception was caught.
	 */
	public long setItem(String key,String value){
		long number = 0L;
		String flag = getItem(key);
		try{
			open();
			// A null from getItem covers both a missing row and a failed lookup, and either one
			// leads to an insert.
			if(flag == null){
				  ContentValues values = new ContentValues();
				  values.put(ID, key);
				  values.put(DATA, value);
				  number =sdb.insert(TABLE_NAME, "", values);
				  values.clear();
			}else{
				ContentValues values = new ContentValues();
				values.put("_data", value);
				number =sdb.update(TABLE_NAME, values, "_id=?", new String[]{key});
				values.clear();
			}
		}catch(Exception e){
		     e.printStackTrace();
		}finally{
		     close();
		}
		return number;
		
	}
	
	public String getItem(String key){
		String result = null;
		try{
		     open();
		     // Results are ordered by _id, so if the key appears more than once, the first
		     // matching row is returned.
		     Cursor c = sdb.query(TABLE_NAME, new String[]{DATA}, "_id=?", new String[]{key}, null, null, ID);
		     if(c!=null && c.moveToNext())   
		        result = c.getString(c.getColumnIndex(DATA)); 
		     c.close();
		}catch(Exception e){
		     e.printStackTrace();
		     return null;
		}finally{
		     close();
		}
		return result;
	}
	
	public long removeItem(String key){
		open();
		long number = 0L;
		try{
			number=sdb.delete(TABLE_NAME, "_id=?", new String[]{key});
		}catch(Exception e){
			e.printStackTrace();
		}
		close();
		return number;
	}
	
	/**
	 * Has no catch, so exceptions reach the caller, but the finally block still closes the handle.
	 */
	public void removeAll(){
		open();
		try{
			sdb.execSQL("delete from localstore");
		}finally{
			close();
		}
	}
	
	private void open(){
		 sdb = DBProvider.open(ctx);
	}
	 
	private void close(){
		DBProvider.close(sdb);
	}
}
