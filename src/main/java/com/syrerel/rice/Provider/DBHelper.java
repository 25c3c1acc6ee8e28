/*
 * Creates and versions the app's SQLite database file and builds its tables when the file is first
 * made. onCreate hands the new database to initTable, which creates localstore, sbxs_zbdj,
 * sbxs_xsjl, pushmessage and GPSLOG. onUpgrade has no body, so a database that already exists
 * keeps its current tables when Version rises.
 */
package com.syrerel.rice.Provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
    private static final String DATABASE = "mia2.1.db";
    /**
     * onCreate runs only when no database file exists yet. A higher value here only routes
     * existing files to onUpgrade.
     */
    private static final int Version = 2;
    public DBHelper (Context context){
		super (context, DATABASE, null, Version);
	}
    @Override
    public void onCreate(SQLiteDatabase db) {
        initTable(db);
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
    /**
     * localstore and pushmessage use plain CREATE TABLE, which fails if the table already exists.
     * The other three tables use IF NOT EXISTS.
     */
    private void initTable(SQLiteDatabase sdb){
        if(sdb != null){
        	String localStore = "create table localstore(_id text,_data text);";
        	 
        	String sbxs_zbdj = "CREATE TABLE IF NOT EXISTS sbxs_zbdj(jlid text, userid text, jhbh text, jd text, wd text, sj text)";
        	String sbxs_xsjl = "CREATE TABLE IF NOT EXISTS sbxs_xsjl(jlid text, userid text, jhbh text, jd text, wd text, sj text, bzsm text, fjdz text,jgfldm text)";
        	String zbcj_log = "CREATE TABLE IF NOT EXISTS GPSLOG(JLID TEXT,CJSJ TEXT,BODY TEXT)";


            String pushMessage = "create table pushmessage(id text, date text, title text, number int, message text, flag varchr(2));";
            sdb.execSQL(localStore);
            sdb.execSQL(sbxs_zbdj);
            sdb.execSQL(sbxs_xsjl);

            sdb.execSQL(pushMessage);
            
            sdb.execSQL(zbcj_log);
        }
    }
}
