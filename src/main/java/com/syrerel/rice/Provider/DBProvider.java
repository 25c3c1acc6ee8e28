/*
 * Static helpers that open and close the database described by DBHelper. Each open builds a new
 * helper, and callers close the returned handle after each operation.
 */
package com.syrerel.rice.Provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DBProvider {
	
    public static SQLiteDatabase open(Context context){
		DBHelper dbhelper = new DBHelper(context);
		SQLiteDatabase sdb = null;
		try{
		    sdb = dbhelper.getWritableDatabase();
		}catch(Exception e){
			e.printStackTrace();
			// If a writable handle cannot be obtained, this falls back to a read-only one, so
			// later writes on it can fail.
			sdb = dbhelper.getReadableDatabase();
		}
		return sdb;
	}
    
    public static void close(SQLiteDatabase sdb){
    	if(sdb != null){
    		if(sdb.isOpen()){
	    		try {
	    			sdb.close();
	    			// Runs only after a successful close, so SQLite can free cache memory.
	    			SQLiteDatabase.releaseMemory();
				} catch (Exception e) {
					e.printStackTrace();
				}
    		}
    	}
	}
}
