/*
 * Runs SQL on named SQLite databases for a web page and answers through JavaScript callbacks. Each
 * public call takes a JSON string with dbName, sql, params and callIndex: execute runs one
 * statement, executeBatch runs a list in one transaction, and executeQuery returns rows. Databases
 * open on first use as dbName plus ".db" in the app's database directory. They stay in a map
 * shared by all instances until close, destroy or a batch closes them. Every path ends in
 * JsCcallBack, which picks the page function by callIndex.
 */
package com.syrerel.rice.Provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.syrerel.rice.IncUtil;
import com.syrerel.rice.lib.SacApp;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SQLiteProvider {
	private Context mCtx = null;
	private static HashMap<String,SQLiteDatabase> dbmap = new HashMap<String,SQLiteDatabase>();
	public SQLiteProvider(Context context) {
		this.mCtx = context;
	}
	
	public static SQLiteProvider get(Context context){
		return new SQLiteProvider(context);
	}
	
	public void execute(String option)
	{
		String code;
		String message = "";
		
		String callIndex = "";
		try 
		{
			JSONObject mP = new JSONObject(option);
			String dbname = mP.getString("dbName");
			String mSql = mP.getString("sql");
			// callIndex is read last, so if dbName, sql or callIndex itself is missing, the error
			// callback goes to a function name with an empty suffix.
			callIndex  = mP.getString("callIndex"); 			
			
			SQLiteDatabase sdb = getDatabase(dbname);
			if(sdb == null)
			{
				throw new Exception("打开数据库失败");
			}
			
			// A missing params key throws JSONException and is reported as a parse failure; an
			// empty array binds nothing.
			String[] bindArgs = getParaArray(mP.getJSONArray("params"));
			
			sdb.execSQL(mSql,bindArgs);
			
			code = "1";
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
			code = "-1";
			message = "解释参数失败";
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			code = "-1";
			message = "操作失败";
		}
		JsCcallBack(callIndex, code, message, null);
	}
	
	public void executeBatch(String option)
	{
		
		String code;
		String message = "";
		
		String callIndex = "";
		String dbname = "";
		SQLiteDatabase sdb = null;
		try 
		{
			JSONObject mP = new JSONObject(option);
			dbname = mP.getString("dbName");
			JSONArray mSql = mP.getJSONArray("sql");
			JSONArray mParam = mP.getJSONArray("params");
			callIndex  = mP.getString("callIndex"); 			
			
			sdb = getDatabase(dbname);
			if(sdb == null)
			{
				throw new Exception("打开数据库失败");
			}
			// If any statement fails, setTransactionSuccessful is skipped, so endTransaction in
			// finally rolls back the whole batch.
			sdb.beginTransaction();
			for(int i = 0;i < mSql.length();i++)
			{
				// A null or absent entry, including indexes past the end of a shorter params
				// array, runs that statement with no bind arguments.
				if(mParam.isNull(i))
					sdb.execSQL(mSql.getString(i), new String[0]);
				else
					sdb.execSQL(mSql.getString(i), getParaArray(mParam.getJSONArray(i)));
			}
			sdb.setTransactionSuccessful();
			code = "1";
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
			code = "-1";
			message = "解释参数出错";
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			code = "-1";
			message = "操作失败";
		}
		finally
		{
			// the database is only opened once the parameters parsed
			if(sdb != null)
				sdb.endTransaction();
			// Every batch closes the database and drops it from the map, so the next call on that
			// name reopens it.
			closeDatabase(dbname);
		}
		JsCcallBack(callIndex, code, message, null);
	}
	
	public void executeQuery(String option)
	{
		String code;
		String message = "";
		
		String callIndex = "";
		Object rows = "";
		
		Cursor cursor = null;
		try 
		{
			JSONObject mP = new JSONObject(option);
			String dbname = mP.getString("dbName");
			String mSql = mP.getString("sql");
			callIndex  = mP.getString("callIndex"); 	
			
			SQLiteDatabase sdb = getDatabase(dbname);
			String[] selectionArgs = getParaArray(mP.getJSONArray("params"));
			cursor = sdb.rawQuery(mSql,selectionArgs);
			// Only the rows array is passed on; an empty result gives [] rather than null, so the
			// success callback still receives an argument.
			rows = getRowsResultFromQuery(cursor).getJSONArray("rows");
			code = "1";
			cursor.close();
	
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
			code = "-1";
			message = "解释参数出错";
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			code = "-1";
			message = "操作失败";
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
				cursor.close();
		}
	
		JsCcallBack(callIndex, code, message, rows);
	}

	private void JsCcallBack(String callIndex, String code, String message, Object result) 
	{
		String jsCall = "";
		JSONObject mR = new JSONObject();
		try 
		{
			// A null result calls the success function with no argument, while a rowset is
			// inserted as its JSON text, e.g. cbSuccessSqlite_7([{"id":"1"}]) for callIndex 7;
			// errors pass the message as a single-quoted string.
			if(code.equals("1"))
			{
				if (result == null) {
					jsCall = "javascript:window.cbSuccessSqlite_"
							+ callIndex + "();";
				} else {
					mR.put("rowset",result);
					jsCall = "javascript:window.cbSuccessSqlite_"
							+ callIndex + "("
							+ mR.get("rowset").toString() + ");";
				}
			}
			else
			{
				mR.put("message",message);
				jsCall = "javascript:window.cbErrorSqlite_"
						+ callIndex+"('" + mR.getString("message") + "');";
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			jsCall = "javascript:window.cbErrorSqlite_"
					+ callIndex+"('操作失败');";
		} 
		finally 
		{
			// Running in finally gives the page exactly one callback per request, even when
			// building the script fails.
			SacApp.appHandler.callMethod(mCtx, "callJS", jsCall);
		}
	
	}
	
	/**
	 * Null entries become empty strings, so ["a", null] binds "a" and ""; a null array yields no
	 * arguments.
	 */
	private String[] getParaArray(JSONArray jsonArray) throws JSONException
	{
		String[] bindArgs = new String[0];
		if(jsonArray != null)
		{
			bindArgs = new String[jsonArray.length()];
			for(int j = 0 ; j < jsonArray.length() ; j++)
			{
				if(jsonArray.isNull(j))
				{
					bindArgs[j] = "";
				}
				else
				{
					bindArgs[j] = jsonArray.getString(j);
				}
			}
			return bindArgs;
		}
		return bindArgs;
	}
	
	
	private JSONObject getRowsResultFromQuery(Cursor cur)
	{
		JSONObject rowsResult = new JSONObject();
		if(cur != null && cur.moveToFirst())
		{
			JSONArray rowsArrayResult = new JSONArray();
			int colCount= cur.getColumnCount();
			do
			{
				JSONObject row = new JSONObject();
				try 
				{
					for(int i = 0; i < colCount; i++)
					{
						String key = cur.getColumnName(i);
						// Every column is read as text; a NULL column gives null, which
						// JSONObject.put treats as removing the key, so that column is absent from
						// the row, and a duplicate column name keeps the last value.
						String value = cur.getString(i);
						row.put(key, value);
					}		
					rowsArrayResult.put(row);
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}while (cur.moveToNext());
			try {
				rowsResult.put("rows", rowsArrayResult);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else
		{
			IncUtil.JPut(rowsResult, "rows", new JSONArray());
		}
		return rowsResult;
		
	}
	public void destroy() 
	{
		// Takes one key at a time because closeDatabase changes the map; the extra remove keeps
		// the loop moving even for an entry whose value is null.
		while(!dbmap.isEmpty()) 
		{
			String dbname = dbmap.keySet().iterator().next();
			closeDatabase(dbname);
			dbmap.remove(dbname);
		}
	}

	public void close(String dbName) 
	{
		closeDatabase(dbName);
	}
	

	private void openDatabase(String dbname,String password) 
	{
		SQLiteDatabase msdb = SQLiteDatabase.openOrCreateDatabase(mCtx.getDatabasePath(dbname+".db"), null);
		dbmap.put(dbname, msdb);
	}
	
	private void closeDatabase(String dbName) 
	{
		SQLiteDatabase mydb = dbmap.get(dbName);
		if(mydb != null)
		{
			mydb.close();
			dbmap.remove(dbName);
			SQLiteDatabase.releaseMemory();
		}
	}
	
	private SQLiteDatabase getDatabase(String dbname) 
	{
		if(!dbmap.containsKey(dbname))
		{
			openDatabase(dbname,"");
		}
		return dbmap.get(dbname);
	}	
	
}
