/*
 * Caches instant-messaging data in a local SQLite database: users, groups, group members, chat log
 * summaries and a per-user SJCCM value. Each row is scoped by its QYID and SSYH columns. Every
 * public static method fetches the one shared instance through getInstance, runs SQL on its sdb
 * connection, and calls close when done; most of them also catch and print exceptions. Many
 * methods take their scope from ImManager.mQyid plus either ImManager.mUserid or the "im.userid"
 * setting in ImConfig, so those must be set before such calls. Reads map cursor rows onto Users,
 * Groups, GroupNumber and Chatlog objects, or onto JSON text.
 */
package com.syrerel.im;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syrerel.im.entry.Chatlog;
import com.syrerel.im.entry.GroupNumber;
import com.syrerel.im.entry.Groups;
import com.syrerel.im.entry.Users;
import com.syrerel.rice.comm.AdmsLog;
import com.syrerel.rice.lib.SacApp;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImProvider {
	/**
	 * Static and shared by all code. The constructor sets it to SacApp.mApp, and DBHelper uses it
	 * to locate the database, so SacApp.mApp must be set before the first getInstance call.
	 */
	public static Context ctx = null;
	public static String temp_flag = "";
	public static int PAGENUM = 10;
	public static int OFFSETNUM = 0;

	// 数据表名
	private static final String TABLE_GROUP = "GROUPS";
	private static final String TABLE_USERS = "USERS";
	private static final String TABLE_CHATLOG = "CHATLOG";
	private static final String TABEL_GROUPUSER = "GROUPUSER";
	private static final String IMAGESJC = "IMAGESJC";

	// 单例模式
	static ImProvider INST = null;

	/**
	 * The single connection used by every query. The constructor opens it, and release closes it
	 * and sets it to null.
	 */
	private SQLiteDatabase sdb = null;
	private final String DBNAME = "AdmsImDatabase";

	/**
	 * Opening happens at construction, so the first getInstance call pays the cost of creating or
	 * opening the database file.
	 */
	public ImProvider() {
		ctx = SacApp.mApp;
		open();
	}

	/**
	 * Lazily creates the instance on the first call and returns that same object afterwards. The
	 * synchronized static methods that call it hold the class lock, so they run one at a time
	 * against the shared connection.
	 */
	public static ImProvider getInstance() {
		if (INST != null) {
			return INST;
		}
		INST = new ImProvider();
		return INST;
	}

	/**
	 * 打开数据库 获取SQLiteDatabase连接
	 */
	private void open() {
		// Asks for a writable connection first; if that throws, falls back to a readable one, so
		// sdb may end up unable to take writes.
		DBHelper dbHelper = new DBHelper(ctx);
		try {
			sdb = dbHelper.getWritableDatabase();
		} catch (Exception e) {
			sdb = dbHelper.getReadableDatabase();
		}
	}

	/**
	 * 获得SQLiteDatabase连接
	 */
	private void openRead() {
		// Replaces sdb with a connection from getReadableDatabase. If that throws, sdb keeps its
		// previous value and the trace is only printed.
		DBHelper dbHelper = new DBHelper(ctx);
		try {
			sdb = dbHelper.getReadableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the database file named by DBNAME at schema version 1. The version passed to super
	 * decides whether onCreate or onUpgrade runs.
	 */
	class DBHelper extends SQLiteOpenHelper {
		DBHelper(Context context) {
			super(context, DBNAME, null, 1);
		}

		/**
		 * Runs only when the database file is first created. USERS has the primary key
		 * (QYID,SSYH,USERID) and GROUPUSER has (QYID,SSYH,QZID,JID). GROUPS, CHATLOG and IMAGESJC
		 * have no key, so any one-row-per-key rule there depends on the check-then-write code in
		 * addLog, addGroupdg and insertTxsjc.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// 缓存群组
			db.execSQL("CREATE TABLE IF NOT EXISTS GROUPS (QYID VARCHAR(50) NOT NULL,SSYH VARCHAR(50) NOT NULL,"
					+ "ZMC TEXT,SL INT,MS TEXT,ZT TEXT, ZLB VARCHAR(10),QZJID VARCHAR(100),"
					+ "SFZDDL VARCHAR(1),QZZT  VARCHAR(2))");
			db.execSQL("CREATE TABLE IF NOT EXISTS USERS (QYID VARCHAR(20) NOT NULL,SSYH VARCHAR(50) NOT NULL,"
					+ "JID VARCHAR(100) NOT NULL,USERID VARCHAR(100),NAME VARCHAR(100),SIGN VARCHAR(100),"
					+ "BZ TEXT,GROUPNAME VARCHAR(50),TYPE VARCHAR(10),STATE VARCHAR(50),UNREAD INT,"
					+ "ZJFJR VARCHAR(50),ZJXX TEXT,ZJXXRQ VARCHAR(12),ZJXXSJ VARCHAR(10),BMDM VARCHAR(20),"
					+ "BMMC VARCHAR(50),ZW VARCHAR(20),GH VARCHAR(50),YDDH VARCHAR(50),"
					+ "YHLB VARCHAR(2),YHLX VARCHAR(2),ONLINE VARCHAR(1),GXSJ VARCHAR(25),ZDLX VARCHAR(12)," +
						"PRIMARY KEY(QYID,SSYH,USERID))");
			db.execSQL("CREATE TABLE IF NOT EXISTS CHATLOG (QYID TEXT,SSYH VARCHAR(50) NOT NULL,JID TEXT,"
					+ "YHLX TEXT,NAME TEXT,TIME TEXT,NR TEXT,FLAG TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS GROUPUSER(QYID VARCHAR(20) NOT NULL," +
					"SSYH VARCHAR(50) NOT NULL,QZID VARCHAR(50) NOT NULL,JID VARCHAR(50) NOT NULL," +
					"USERID VARCHAR(100),NICK VARCHAR(50),CSGX VARCHAR(20),ROLE VARCHAR(20)," +
					"PRIMARY KEY(QYID,SSYH,QZID,JID))");// role群身份
			db.execSQL("CREATE TABLE IF NOT EXISTS IMAGESJC (QYID TEXT,SSYH VARCHAR(50) NOT NULL,"
					+ "USERID TEXT,SJCCM TEXT)");

		}

		/**
		 * SQLiteOpenHelper calls this only when the version passed to super is higher than the
		 * stored one. With the version fixed at 1, edits to onCreate reach only fresh installs
		 * unless the version is raised and steps are added here.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}

	}

	/**
	 * 获取缓存用户    
	 */
	public static Users getUser(String userid) {
		// Looks up one user by USERID within the current QYID and the configured "im.userid" as
		// SSYH. If there is no row, it still returns a new Users object whose fields keep their
		// defaults.
		Users u = new Users();
		ImProvider p = getInstance();
		try {
			Cursor c = p.sdb.rawQuery("SELECT * FROM " + TABLE_USERS
					+ " WHERE QYID=? AND SSYH=? AND USERID=?", new String[] {
					ImManager.mQyid, ImConfig.getString("im.userid", ""), userid });
			// The USERS primary key includes all three filter columns, so at most one row can
			// match and a single moveToNext is enough.
			if (c != null && c.moveToNext()) {
				u.qyid = c.getString(c.getColumnIndex("QYID"));
				u.ssyh = c.getString(c.getColumnIndex("SSYH"));
				u.jid = c.getString(c.getColumnIndex("JID"));
				u.userid = c.getString(c.getColumnIndex("USERID"));
				u.name = c.getString(c.getColumnIndex("NAME"));
				u.sign = c.getString(c.getColumnIndex("SIGN"));
				u.bz = c.getString(c.getColumnIndex("BZ"));
				u.groupname = c.getString(c.getColumnIndex("GROUPNAME"));
				u.type = c.getString(c.getColumnIndex("TYPE"));
				u.state = c.getString(c.getColumnIndex("STATE"));
				u.unread = c.getInt(c.getColumnIndex("UNREAD"));
				u.zjfjr = c.getString(c.getColumnIndex("ZJFJR"));
				u.zjxx = c.getString(c.getColumnIndex("ZJXX"));
				u.zjxxrq = c.getString(c.getColumnIndex("ZJXXRQ"));
				u.zjxxrq = c.getString(c.getColumnIndex("ZJXXRQ"));// 直接信息日期
				u.zjxxsj = c.getString(c.getColumnIndex("ZJXXSJ"));// 直接信息时间
				u.yhlb = c.getString(c.getColumnIndex("YHLB"));
				u.yhlx = c.getString(c.getColumnIndex("YHLX"));
				u.gxsj = c.getString(c.getColumnIndex("GXSJ"));
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			p.close();
		}
		return u;
	}

	/**
	 * 获取群组下用户  
	 * @param groupName
	 *            /id
	 * @return
	 */
	public synchronized static Vector<Users> getGroupUsers(String groupName) {
		Vector<Users> mV = new Vector<Users>();
		ImProvider p = getInstance();
		try {
			// Matches GROUPNAME exactly and takes SSYH from ImManager.mUserid rather than from the
			// ImConfig setting. Unlike getUser, it also reads ONLINE.
			Cursor c = p.sdb.rawQuery("SELECT * FROM " + TABLE_USERS
					+ " WHERE QYID=? AND SSYH=? AND GROUPNAME=?", new String[] {
					ImManager.mQyid, ImManager.mUserid, groupName });
			while (c != null && c.moveToNext()) {
				Users u = new Users();
				u.qyid = c.getString(c.getColumnIndex("QYID"));
				u.ssyh = c.getString(c.getColumnIndex("SSYH"));
				u.jid = c.getString(c.getColumnIndex("JID"));
				u.userid = c.getString(c.getColumnIndex("USERID"));
				u.name = c.getString(c.getColumnIndex("NAME"));
				u.sign = c.getString(c.getColumnIndex("SIGN"));
				u.bz = c.getString(c.getColumnIndex("BZ"));
				u.groupname = c.getString(c.getColumnIndex("GROUPNAME"));
				u.type = c.getString(c.getColumnIndex("TYPE"));
				u.state = c.getString(c.getColumnIndex("STATE"));
				u.unread = c.getInt(c.getColumnIndex("UNREAD"));
				u.zjfjr = c.getString(c.getColumnIndex("ZJFJR"));
				u.zjxx = c.getString(c.getColumnIndex("ZJXX"));
				u.zjxxrq = c.getString(c.getColumnIndex("ZJXXRQ"));
				u.zjxxrq = c.getString(c.getColumnIndex("ZJXXRQ"));// 直接信息日期
				u.zjxxsj = c.getString(c.getColumnIndex("ZJXXSJ"));// 直接信息时间
				u.yhlb = c.getString(c.getColumnIndex("YHLB"));
				u.yhlx = c.getString(c.getColumnIndex("YHLX"));
				u.online = c.getString(c.getColumnIndex("ONLINE"));
				u.gxsj = c.getString(c.getColumnIndex("GXSJ"));
				mV.add(u);
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			p.close();
		}
		return mV;
	}

	/**
	 * 更新用户信息 
	 * @param u
	 * @return
	 */
	public synchronized static long updateUser(Users u) {
		ImProvider p = getInstance();
		int line = 0;
		try {
			String[] args = { ImManager.mQyid, ImManager.mUserid, u.userid };
			ContentValues values = getUserContentValues(u);
			// An unread value of -1 resets the column: UNREAD is forced to "0" in the same update
			// that writes the other non-empty fields.
			if (u.unread == -1) {
				values.put("UNREAD", "0");
			}
			// The update touches only columns that getUserContentValues included, so empty strings
			// in u leave stored values as they are. line is the row count from this update alone.
			line = p.sdb
					.update(TABLE_USERS, values, "QYID =? AND SSYH=? AND USERID=?",
							args);
			// A positive unread is added on top of the stored count in a second statement. For
			// example, stored 2 and u.unread 3 gives UNREAD=5. A value of 0 leaves UNREAD
			// unchanged.
			if (u.unread > 0) {
				String sql = "UPDATE USERS SET UNREAD=UNREAD+"
						+ u.unread
						+ " WHERE QYID =? AND SSYH=? AND USERID=?";
				p.sdb.execSQL(sql, args);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			p.close();
		}
		return line;
	}

	/**
	 * 获取用户列表 
	 * @return mResult
	 */
	public synchronized static Vector<Users> getUsers() {
		Vector<Users> mResult = new Vector<Users>();
		ImProvider p = getInstance();
		try {
			// Returns only rows whose YHLX is "0", and fills just seven fields, so the other
			// fields of each Users keep their defaults.
			String sql = "SELECT * from " + TABLE_USERS
					+ " where qyid=? and ssyh=? and YHLX=?";
			Cursor c = p.sdb.rawQuery(sql, new String[] { ImManager.mQyid,
					ImManager.mUserid, "0" });
			while (c != null && c.moveToNext()) {
				Users l = new Users();
				l.qyid = c.getString(c.getColumnIndex("QYID"));
				l.ssyh = c.getString(c.getColumnIndex("SSYH"));
				l.jid = c.getString(c.getColumnIndex("JID"));
				l.name = c.getString(c.getColumnIndex("NAME"));
				l.jid = c.getString(c.getColumnIndex("JID"));
				l.sign = c.getString(c.getColumnIndex("SIGN"));
				l.yhlx = c.getString(c.getColumnIndex("YHLX"));
				l.userid = c.getString(c.getColumnIndex("USERID"));
				mResult.add(l);
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			p.close();
		}
		return mResult;
	}

	/**
	 * 添加用户到数据 
	 * @param mUs
	 */
	public synchronized static void insertUser(Vector<Users> mUs) {
		ImProvider p = getInstance();
		try {
			// The same array is reused for every user: slot 2 is overwritten with each userid
			// before its lookup and update.
			String[] args = { ImManager.mQyid,
					ImConfig.getString("im.userid", ""), "" };
			// The whole batch runs in one transaction. Any exception skips
			// setTransactionSuccessful, so endTransaction in finally rolls back every insert and
			// update made so far.
			p.sdb.beginTransaction();
			for (Users u : mUs) {
				args[2] = u.userid;
				Cursor c = p.sdb.rawQuery("SELECT * FROM "
						+ TABLE_USERS
						+ " WHERE QYID=? AND SSYH=? AND USERID=?", args);
				// The existence check is scoped by the session QYID and the configured user id,
				// not by the u.qyid and u.ssyh values used when inserting.
				boolean isExist = (c != null && c.moveToNext()) ? true : false;
				c.close();
				ContentValues values = getUserContentValues(u);
				// For an existing row, only the non-empty fields change. QYID, SSYH, USERID and
				// UNREAD are left as stored.
				if (isExist) {
					AdmsLog.i("2222222222222222222222222");
					p.sdb.update(TABLE_USERS, values,
							"QYID =? AND SSYH=? AND USERID=?", args);
				} else {
					// A new row takes its key columns and UNREAD from the object itself.
					// getUserContentValues does not add those columns, so they are set here.
					values.put("QYID", u.qyid);
					values.put("SSYH", u.ssyh);
					values.put("USERID", u.userid);
					values.put("UNREAD", u.unread);
					p.sdb.insert(TABLE_USERS, "", values);
					AdmsLog.i("1111111111111111111111111111");
				}
			}
			p.sdb.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			p.sdb.endTransaction();
			p.close();
		}
	}

	/**
	 * 存放用户信息
	 * @param u
	 * @return
	 */
	private static ContentValues getUserContentValues(Users u) {
		// Builds update values with one rule: a string field equal to "" is left out, so it never
		// overwrites a stored column. Every string field it reads must be non-null, because equals
		// is called on each one.
		ContentValues values = new ContentValues();
		if (!u.jid.equals(""))
			values.put("JID", u.jid);
		if (!u.name.equals(""))
			values.put("NAME", u.name);
		if (!u.sign.equals(""))
			values.put("SIGN", u.sign);
		if (!u.bz.equals(""))
			values.put("BZ", u.bz);
		if (!u.groupname.equals(""))
			values.put("GROUPNAME", u.groupname);
		if (!u.type.equals(""))
			values.put("TYPE", u.type);
		if (!u.state.equals(""))
			values.put("STATE", u.state);
		if (!u.yhlb.equals(""))
			values.put("YHLB", u.yhlb);
		if (!u.yhlx.equals(""))
			values.put("YHLX", u.yhlx);// 用户类型 0用户 1群
		if (!u.online.equals("")) {
			values.put("ONLINE", u.online);
			
		}
		// A non-empty zjfjr also writes zjxx, and stamps ZJXXRQ and ZJXXSJ with the current date
		// and time from ImUtils.getDate rather than with values from u.
		if (!u.zjfjr.equals("")) {
			values.put("ZJFJR", u.zjfjr);
			values.put("ZJXX", u.zjxx);
			values.put("ZJXXRQ", ImUtils.getDate("yyyy-MM-dd"));
			values.put("ZJXXSJ", ImUtils.getDate("HH:mm:ss"));
		}
		if(!u.gxsj.equals("")){
			values.put("GXSJ", u.gxsj);
		}
		return values;
	}

	/**
	 * 删除用户 
	 * @param qyid
	 * @param ssyh
	 * @param userid
	 */
	public synchronized static void delUser(String qyid, String ssyh,
			String userid) {
		// Has no try block, so a SQLite exception from delete reaches the caller, and close is
		// skipped in that case.
		ImProvider _p = getInstance();
		_p.sdb.delete(TABLE_USERS, "QYID=? and SSYH=? and USERID=?",
				new String[] { qyid, ssyh, userid });
		_p.close();
	}

	// ---------------------------------------Log
	// BEGIN--------------------------------------

	/**
	 * 增加聊天记录
	 * @param l
	 */
	public synchronized static boolean addLog(Chatlog l) {
		ImProvider p = getInstance();
		boolean isExist = false;
		try {
			// A CHATLOG summary is keyed by QYID, SSYH and FLAG, so each FLAG has at most one row
			// per scope. String.valueOf turns a null field into the text "null" for this lookup.
			String[] args = { String.valueOf(l.qyid), String.valueOf(l.ssyh), String.valueOf(l.flag) };
			Cursor c = p.sdb.rawQuery("SELECT * FROM " + TABLE_CHATLOG + " WHERE QYID=? AND " +
					"SSYH=? and FLAG=?", 
					args);
			int cou = c.getCount();
			if(cou>0){
				isExist = true;
			}else{
				isExist = false;
			}
			c.close();
			// Inserts a full row when none exists. Otherwise it overwrites only TIME and NR,
			// keeping the stored JID and YHLX. Returns true only when an existing row was updated.
			if(!isExist){
				AdmsLog.i("jid1----------------::"+l.jid);
				ContentValues values = new ContentValues();
				values.put("QYID", l.qyid);
				values.put("SSYH", l.ssyh);
				values.put("JID", l.jid);
				values.put("FLAG", l.flag);
				values.put("YHLX", l.yhlx);
				values.put("TIME", l.time);
				values.put("NR", l.nr);
				p.sdb.insert(TABLE_CHATLOG, "", values);
			}else{
				ContentValues values = new ContentValues();
				AdmsLog.i("jid2---------------::"+l.jid);
				values.put("TIME", l.time);
				values.put("NR", l.nr);
				p.sdb.update(TABLE_CHATLOG, values, " QYID=? AND SSYH=? AND FLAG=? ", 
					new  String[]{l.qyid,l.ssyh,l.flag});
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			p.close();
		}
		return isExist;
	}

	/**
	 * 获取消息页面显示数据 
	 * @return
	 */
	public synchronized static String getMessages2() {
		// Builds a JSON array of CHATLOG rows whose JID equals one fixed literal, scoped by the
		// current QYID and configured user id. Both "title" and "message" are filled from NR.
		JSONArray mArray = new JSONArray();
		ImProvider p = getInstance();
		try {
			String sql = "select * from " + TABLE_CHATLOG
					+ " where qyid=? and ssyh=? and jid=?";
			Cursor cur = p.sdb.rawQuery(sql,
					new String[] { ImManager.mQyid,ImConfig.getString("im.userid", ""), "admin@mia.com" });
			while (cur != null && cur.moveToNext()) {
				JSONObject mRow = new JSONObject();
				mRow.put("id", cur.getString(cur.getColumnIndex("JID")));
				mRow.put("date", cur.getString(cur.getColumnIndex("TIME")));
				mRow.put("title", cur.getString(cur.getColumnIndex("NR")));
				mRow.put("message", cur.getString(cur.getColumnIndex("NR")));
				mRow.put("flag", cur.getString(cur.getColumnIndex("FLAG")));
				mArray.put(mRow);
			}
			cur.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			p.close();
		}
		// With no matching rows, or after a caught failure, the result is the empty array text
		// "[]".
		return mArray.toString();
	}
	/**
	 * 获取消息页面显示数据   
	 * @param qyid
	 * @param ssyh
	 * @return
	 */
	public synchronized static Vector<Chatlog> getLog(String qyid, String ssyh) {
		Vector<Chatlog> mResult = new Vector<Chatlog>();
		ImProvider p = getInstance();
		try {
			// A LEFT JOIN keeps every chat row even when no user matches. USERNAME and UNREAD then
			// come back NULL for that row.
			String sql = "SELECT A.*,B.NAME USERNAME,B.UNREAD UNREAD FROM " + TABLE_CHATLOG + " A LEFT JOIN "
					+ TABLE_USERS + " B ON ";
			// The join pairs a chat row's FLAG with a user's USERID, so FLAG holds the id of the
			// other party for one-to-one chats.
			sql += "(A.QYID=B.QYID AND A.SSYH=B.SSYH AND A.FLAG=B.USERID) ";
			sql += "WHERE A.QYID=? AND A.SSYH=?";
			Cursor c = p.sdb.rawQuery(sql, new String[] { qyid, ssyh });
			while (c != null && c.moveToNext()) {
				Chatlog l = new Chatlog();
				l.qyid = c.getString(c.getColumnIndex("QYID"));
				l.ssyh = c.getString(c.getColumnIndex("SSYH"));
				l.flag = c.getString(c.getColumnIndex("FLAG"));
				l.jid = c.getString(c.getColumnIndex("JID"));
				l.name = c.getString(c.getColumnIndex("USERNAME"));
				AdmsLog.v("name::::"+l.name);
				l.time = c.getString(c.getColumnIndex("TIME"));
				l.yhlx = c.getString(c.getColumnIndex("YHLX"));
				l.nr = c.getString(c.getColumnIndex("NR"));
				l.unread = c.getInt(c.getColumnIndex("UNREAD"));
				mResult.add(l);
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			p.close();
		}
		return mResult;
	}

	/**
	 * 删除数据 
	 * 
	 * @param qyid
	 * @param ssyh
	 * @param flag
	 * @param _iids
	 * @return
	 */
	public synchronized static int delLog(String qyid, String ssyh,
			String flag, String... _iids) {
		ImProvider p = getInstance();
		int rows = 0;
		try {
			// An empty qyid, ssyh or flag returns -1 before any delete. A null one makes equals
			// throw, which is caught and gives 0.
			if (qyid.equals("") || ssyh.equals("") || flag.equals("")) {
				rows = -1;
				return rows;
			}
			// With no ids given, every CHATLOG row for this FLAG in the scope is removed.
			if (_iids.length == 0) {
				rows = p.sdb.delete(TABLE_CHATLOG,
						"QYID=? AND SSYH=? AND FLAG=?", new String[] { qyid,
						ssyh, flag });
			} else {

				// With ids, each one is matched against SQLite's ROWID and flag is not used. rows
				// ends up as the count from the last id's delete. For example, ids "3" and "9"
				// where only 3 exists return 0.
				for (String id : _iids) {
					rows = p.sdb.delete(TABLE_CHATLOG, "QYID=? AND SSYH=? AND ROWID=?",
							new String[] { qyid, ssyh, id });
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			p.close();
		}
		return rows;
	}

	/**
	 * 清空数据
	 */
	public synchronized static void delAll(String tablename) {
		// The table name is concatenated into the SQL, so it must be one of the five tables
		// created in onCreate. There is no try block, so failures propagate.
		ImProvider p = getInstance();
		p.sdb.execSQL("delete from " + tablename);
		p.close();
	}

	// ---------------------------------------Log END--------------------------------------

	public void close() {
	}

	/**
	 * 重置DB SQLiteDatabase连接
	 */
	public void release() {
		// Closes and clears the shared connection. Errors during close are logged through AdmsLog
		// rather than thrown.
		try {
			if (sdb != null) {
				sdb.close();
			}
			sdb = null;
		} catch (Exception e) {
			AdmsLog.e(e.getMessage());
		}
	}

	/**
	 * 添加群组
	 * @param gs
	 */
	public synchronized static void addGroup(Vector<Groups> gs) {
		// Inserts without checking for an existing row. GROUPS has no key, so repeated calls add
		// duplicate rows.
		ImProvider p = getInstance();
		try {
			AdmsLog.i("ggggggggggggggggggggg");
			// A failure on any group skips setTransactionSuccessful, so the whole batch rolls back
			// and none of the groups are stored.
			p.sdb.beginTransaction();
			for (Groups g : gs) {
				ContentValues values = new ContentValues();
				values.put("QYID", g.qyid);
				values.put("SSYH", g.ssyh);
				values.put("ZMC", g.zmc);
				values.put("SL", g.sl);
				values.put("MS", g.ms);
				values.put("ZT", g.zt);
				values.put("ZLB", g.zlb);
				values.put("QZJID", g.qzjid);
				values.put("SFZDDL", g.sfzddl);
				values.put("QZZT", g.qzzt);
				p.sdb.insert(TABLE_GROUP, "", values);
			}
			p.sdb.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			p.sdb.endTransaction();
			p.close();
		}
	}

	/**
	 * 更新群组信息
	 * @param gs
	 */
	public synchronized static void updateGroups(Vector<Groups> gs) {
		// Applies partial updates to groups in one transaction, so a failure on any item rolls
		// back all of them.
		ImProvider p = getInstance();
		try {
			p.sdb.beginTransaction();
			for (Groups g : gs) {
				ContentValues values = new ContentValues();
				// Only fields with content are written: non-empty strings, and SL only when
				// greater than 0, so a count of 0 can never be stored here.
				if (!g.zmc.equals(""))
					values.put("ZMC", g.zmc);
				if (g.sl > 0)
					values.put("SL", g.sl);
				if (!g.ms.equals(""))
					values.put("MS", g.ms);
				if (!g.qzzt.equals(""))
					values.put("QZZT", g.qzzt);
				// Matches rows by QYID, QZJID and ZLB='2' only, ignoring SSYH. If a group has no
				// field set, values is empty; SQLiteDatabase.update rejects that with an
				// exception, which rolls back the batch.
				p.sdb.update(TABLE_GROUP, values, "QYID=? AND QZJID=? AND ZLB='2'", new String[] {
						g.qyid, g.qzjid});
			}
			p.sdb.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			p.sdb.endTransaction();
			p.close();
		}
	}

	/**
	 * 删除群组
	 * @param qyid
	 * @param ssyh
	 * @param zlb
	 */
	public synchronized static void delGroups(String qyid, String ssyh,
			String zlb) {
		ImProvider p = getInstance();
		try {
			// Deletes every group in the scope with the given ZLB value. It is often used before
			// addGroup when the list is reloaded.
			p.sdb.delete(TABLE_GROUP, "qyid=? AND ssyh=? AND zlb=?",
					new String[] { qyid, ssyh, zlb });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			p.close();
		}
	}

	/**
	 * 获取群组列表
	 * @param qyid
	 * @param ssyh
	 * @param zlb
	 * @param qzzt
	 * @return
	 */
	public synchronized static Vector<Groups> getGroupsList(String qyid, String ssyh,
			String zlb, String qzzt) {
		Vector<Groups> mR = new Vector<Groups>();
		ImProvider p = getInstance();
		try {
			// All four filters are exact matches, so a null argument would make rawQuery fail
			// rather than match NULL columns.
			String sql = "SELECT * FROM " + TABLE_GROUP + " WHERE QYID=? AND SSYH=? AND ZLB=? AND QZZT=?";
			String[] args = { qyid, ssyh, zlb, qzzt };
			Cursor c = p.sdb.rawQuery(sql, args);
			while (c != null && c.moveToNext()) {
				Groups l = new Groups();
				// QYID and SSYH are copied from the arguments instead of the cursor. They are
				// equal anyway, because the WHERE clause matched them.
				l.qyid = qyid;
				l.ssyh = ssyh;
				l.zmc = c.getString(c.getColumnIndex("ZMC"));
				l.sl = c.getInt(c.getColumnIndex("SL"));
				l.ms = c.getString(c.getColumnIndex("MS"));
				l.zt = c.getString(c.getColumnIndex("ZT"));
				l.zlb = c.getString(c.getColumnIndex("ZLB"));
				l.qzjid = c.getString(c.getColumnIndex("QZJID"));
				l.sfzddl = c.getString(c.getColumnIndex("SFZDDL"));
				l.qzzt = c.getString(c.getColumnIndex("QZZT"));
				mR.add(l);
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			p.close();
		}
		return mR;
	}

	/**
	 *是否存在该群组 
	 * @param qzjid
	 * @return
	 */
	public synchronized static boolean isGroup(String qzjid) {
		// Scopes the lookup by the session QYID and the configured user id, not by any group
		// object's own QYID and SSYH.
		AdmsLog.i("qzjid::" +qzjid);
		ImProvider p = getInstance();
		boolean isExist = false;
		try {
			String[] args = { String.valueOf(ImManager.mQyid),
					String.valueOf(ImConfig.getString("im.userid", "")), String.valueOf(qzjid) };
			Cursor c = p.sdb.rawQuery("SELECT * FROM GROUPS WHERE QYID=? AND " +
					"SSYH=? AND " +
					"QZJID=?", 
					args);
			if(c != null && c.moveToNext()){
				isExist = true;
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			p.close();
		}
		return isExist;
	}

	/**
	 * 添加群组 
	 * @param g
	 */
	public synchronized static void addGroupdg(Groups g) {
		ImProvider p = getInstance();
		ContentValues values = null;
		try {
			// Skips the insert when the QZJID already exists in the current scope. Calling
			// synchronized isGroup here is allowed because Java locks are reentrant on the same
			// class monitor.
			if(isGroup(g.qzjid)){
				return;
			}
			AdmsLog.i("ggggggggggggggggggggg");
			values = new ContentValues();
			values.put("QYID", g.qyid);
			values.put("SSYH", g.ssyh);
			values.put("ZMC", g.zmc);
			values.put("SL", g.sl);
			values.put("MS", g.ms);
			values.put("ZT", g.zt);
			values.put("ZLB", g.zlb);
			values.put("QZJID", g.qzjid);
			values.put("SFZDDL", g.sfzddl);
			values.put("QZZT", g.qzzt);
			p.sdb.insert(TABLE_GROUP, "", values);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			p.close();
		}
	}

	/**
	 * 获取单挑群组信息
	 * @param qyid
	 * @param ssyh
	 * @param qzjid
	 * @return
	 */
	public synchronized static Groups getGroups(String qyid, String ssyh,
			String qzjid) {
		// If several rows match, the last one wins. With none, an empty Groups is returned. QZZT
		// is not read, so g.qzzt keeps its default.
		ImProvider p = getInstance();
		Groups g = new Groups();
		try {
			String sql = "SELECT * FROM " + TABLE_GROUP
					+ " WHERE QYID=? AND SSYH=? AND QZJID=?";
			Cursor c = p.sdb.rawQuery(sql, new String[] { qyid, ssyh, qzjid });
			while (c != null && c.moveToNext()) {
				g.qyid = c.getString(c.getColumnIndex("QYID"));
				g.ssyh = c.getString(c.getColumnIndex("SSYH"));
				g.zmc = c.getString(c.getColumnIndex("ZMC"));
				g.sl = c.getInt(c.getColumnIndex("SL"));
				g.ms = c.getString(c.getColumnIndex("MS"));
				g.zt = c.getString(c.getColumnIndex("ZT"));
				g.zlb = c.getString(c.getColumnIndex("ZLB"));
				g.qzjid = c.getString(c.getColumnIndex("QZJID"));
				g.sfzddl = c.getString(c.getColumnIndex("SFZDDL"));
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			p.close();
		}
		return g;
	}

	/**
	 * 获取联系人
	 * @param offset
	 * @return
	 */
	public synchronized static Vector<Users> getLxr(int offset) {
		// A non-negative offset pages in steps of 20. For example, offset 40 appends " limit
		// 40,20", which gives rows 41 to 60, while any negative offset returns every matching row.
		String pageIndex = "";
		if (offset > -1) {
			pageIndex = (" limit " + offset + ",20");
		}
		Vector<Users> mLxr = new Vector<Users>();
		ImProvider p = getInstance();
		try {
			// Only users with a GXSJ value appear. They are sorted by YHLB first, then by GXSJ
			// descending as text, so the newest come first only if GXSJ strings sort
			// chronologically.
			String sql = "SELECT * FROM " + TABLE_USERS
					+ " WHERE QYID=? AND SSYH=? AND GXSJ IS NOT NULL ORDER BY YHLB,GXSJ DESC "
					+ pageIndex;
			Cursor c = p.sdb.rawQuery(sql, new String[] { ImManager.mQyid,
					ImManager.mUserid });
			while (c != null && c.moveToNext()) {
				Users u = new Users();
				u.qyid = c.getString(c.getColumnIndex("QYID"));
				u.ssyh = c.getString(c.getColumnIndex("SSYH"));
				u.jid = c.getString(c.getColumnIndex("JID"));
				u.userid = c.getString(c.getColumnIndex("USERID"));
				u.name = c.getString(c.getColumnIndex("NAME"));
				u.sign = c.getString(c.getColumnIndex("SIGN"));
				u.bz = c.getString(c.getColumnIndex("BZ"));
				u.groupname = c.getString(c.getColumnIndex("GROUPNAME"));
				u.type = c.getString(c.getColumnIndex("TYPE"));
				u.state = c.getString(c.getColumnIndex("STATE"));
				u.unread = c.getInt(c.getColumnIndex("UNREAD"));
				u.zjfjr = c.getString(c.getColumnIndex("ZJFJR"));
				u.zjxx = c.getString(c.getColumnIndex("ZJXX"));
				u.zjxxrq = c.getString(c.getColumnIndex("ZJXXRQ"));
				u.zjxxrq = c.getString(c.getColumnIndex("ZJXXRQ"));// 直接信息日期
				u.zjxxsj = c.getString(c.getColumnIndex("ZJXXSJ"));// 直接信息时间
				u.yhlb = c.getString(c.getColumnIndex("YHLB"));
				u.yhlx = c.getString(c.getColumnIndex("YHLX"));
				u.online = c.getString(c.getColumnIndex("ONLINE"));
				u.gxsj = c.getString(c.getColumnIndex("GXSJ"));
				mLxr.add(u);
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			p.close();
		}
		return mLxr;
	}

	// 存放群用户
	public synchronized static void updateGroupUser(String roomJid, JSONArray list) {
		ImProvider p = getInstance();
		try {
			// The room's old members are deleted and the new list inserted with no transaction. A
			// JSONException on a missing key stops the loop, leaving the deletion and any rows
			// inserted so far in place.
			String[] args = { ImManager.mQyid,
					ImConfig.getString("im.userid", ""), roomJid };
			p.sdb.execSQL("DELETE FROM GROUPUSER WHERE QYID=? AND SSYH=? AND QZID=?",
					args);
			for (int i = 0; i < list.length(); i++) {
				JSONObject mR = list.getJSONObject(i);
				ContentValues values = new ContentValues();
				values.put("QYID", ImManager.mQyid);
				values.put("SSYH", ImConfig.getString("im.userid", ""));
				// QZID comes from each JSON object's "qzid", not from roomJid. Rows are only
				// replaced cleanly when the two agree.
				values.put("QZID", mR.getString("qzid"));
				values.put("JID", mR.getString("jid"));
				values.put("USERID", mR.getString("userid"));
				values.put("NICK", mR.getString("nick"));
				values.put("CSGX", mR.getString("csgx"));
				values.put("ROLE", mR.getString("role"));
				p.sdb.insert(TABEL_GROUPUSER, "", values);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			p.close();
		}
	}

	/**
	 * 获取身份
	 * @param userid
	 * @param qzjid
	 * @return
	 */
	public synchronized static String getUserRole(String userid, String qzjid) {
		ImProvider p = getInstance();
		String role = "";
		try {
			// GROUPUSER is keyed by JID, not USERID, so several rows can match one userid within a
			// group.
			String sql = "SELECT * FROM " + TABEL_GROUPUSER + " WHERE QYID=? "
					+ " AND " + "SSYH=?"
					+ " AND " + "USERID=? " + " AND "
					+ "QZID=?";
			Cursor c = p.sdb.rawQuery(sql, new String[] { String.valueOf(ImManager.mQyid),
					String.valueOf(ImConfig.getString("im.userid", "")), String.valueOf(userid),
					String.valueOf(qzjid) });
			// Keeps the ROLE of the last matching row. Returns "" when the user has no row in that
			// group.
			while (c != null && c.moveToNext()) {
				role = c.getString(c.getColumnIndex("ROLE"));

			}
			c.close();
		} catch (Exception e) {

			e.printStackTrace();
		} finally {
			p.close();
		}
		return role;
	}

	/**
	 * 获取某个群
	 * @param roomJid
	 * @return
	 */
	public synchronized static Vector<GroupNumber> getGroupNumber(String roomJid) {
		// Lists the cached members of one group in the current scope, in table order.
		ImProvider p = getInstance();
		Vector<GroupNumber> mR = new Vector<GroupNumber>();
		try {
			String[] args = { ImManager.mQyid,
					ImConfig.getString("im.userid", ""), roomJid };
			String sql = "SELECT * FROM " + TABEL_GROUPUSER
					+ " WHERE QYID=? AND SSYH=? AND QZID=?";
			Cursor c = p.sdb.rawQuery(sql, args);
			while (c != null && c.moveToNext()) {
				GroupNumber u = new GroupNumber();
				u.qyid = ImUtils.Null(c.getString(c.getColumnIndex("QYID")), "");
				u.ssyh = ImUtils.Null(c.getString(c.getColumnIndex("SSYH")), "");
				u.jid = ImUtils.Null(c.getString(c.getColumnIndex("JID")), "");
				u.userid = ImUtils.Null(c.getString(c.getColumnIndex("USERID")), "");
				// userid is passed to ImUtils.Null as the fallback for NICK, and "" as the
				// fallback for the other columns.
				u.nick = ImUtils.Null(c.getString(c.getColumnIndex("NICK")),
						u.userid);
				u.csgx = ImUtils.Null(c.getString(c.getColumnIndex("CSGX")), "");
				u.role = ImUtils.Null(c.getString(c.getColumnIndex("ROLE")), "");
				mR.add(u);
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			p.close();
		}
		return mR;
	}

	/**
	 * 查询联系人
	 * @param keyStr
	 * @return
	 */
	public synchronized static Vector<Users> findUser(String keyStr) {
		Vector<Users> mV = new Vector<Users>();
		ImProvider p = getInstance();
		try {
			// Searches by substring of NAME or USERID, and excludes rows whose NAME equals the
			// configured user id. Under SQL's NULL rules, NAME!=? also drops rows where NAME is
			// NULL.
			String sql = "SELECT * FROM " + TABLE_USERS + " WHERE QYID=? "
					+ "AND " + "SSYH=? " + "AND " + "NAME!=? " + "AND " + "(NAME LIKE ? OR USERID LIKE ?)";
			// keyStr is not escaped, so any % or _ it contains act as LIKE wildcards. An empty
			// keyStr matches every row that passes the other filters.
			String like = "%" + keyStr + "%";
			Cursor c = p.sdb.rawQuery(sql, new String[] { String.valueOf(ImManager.mQyid),
					String.valueOf(ImConfig.getString("im.userid", "")),
					String.valueOf(ImConfig.getString("im.userid", "")), like, like });
			while (c != null && c.moveToNext()) {
				Users u = new Users();
				u.qyid = c.getString(c.getColumnIndex("QYID"));
				u.ssyh = c.getString(c.getColumnIndex("SSYH"));
				u.jid = c.getString(c.getColumnIndex("JID"));
				u.userid = c.getString(c.getColumnIndex("USERID"));
				u.name = c.getString(c.getColumnIndex("NAME"));
				u.sign = c.getString(c.getColumnIndex("SIGN"));
				u.bz = c.getString(c.getColumnIndex("BZ"));
				u.groupname = c.getString(c.getColumnIndex("GROUPNAME"));
				u.type = c.getString(c.getColumnIndex("TYPE"));
				u.state = c.getString(c.getColumnIndex("STATE"));
				u.unread = c.getInt(c.getColumnIndex("UNREAD"));
				u.zjfjr = c.getString(c.getColumnIndex("ZJFJR"));
				u.zjxx = c.getString(c.getColumnIndex("ZJXX"));
				u.zjxxrq = c.getString(c.getColumnIndex("ZJXXRQ"));
				u.zjxxrq = c.getString(c.getColumnIndex("ZJXXRQ"));// 直接信息日期
				u.zjxxsj = c.getString(c.getColumnIndex("ZJXXSJ"));// 直接信息时间
				u.yhlb = c.getString(c.getColumnIndex("YHLB"));
				u.yhlx = c.getString(c.getColumnIndex("YHLX"));
				u.gxsj = c.getString(c.getColumnIndex("GXSJ"));
				mV.add(u);
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			p.close();
		}
		return mV;
	}

	public synchronized static Vector<Groups> QueryGroup(String groupName) {
		Vector<Groups> mV = new Vector<Groups>();
		ImProvider p = getInstance();
		try {
			// Only groups with QZZT '1' are searched, by substring of ZMC or QZJID. The ZT column
			// is not read into the results.
			String sql = "SELECT * FROM " + TABLE_GROUP + " WHERE QYID=? AND QZZT='1' " + "AND " + "SSYH=? "
					+ "AND " + "(ZMC LIKE ? OR QZJID LIKE ?)";
			String like = "%" + groupName + "%";
			Cursor c = p.sdb.rawQuery(sql, new String[] { String.valueOf(ImManager.mQyid),
					String.valueOf(ImConfig.getString("im.userid", "")), like, like });
			while (c != null && c.moveToNext()) {
				Groups u = new Groups();
				u.qyid = c.getString(c.getColumnIndex("QYID"));
				u.ssyh = c.getString(c.getColumnIndex("SSYH"));
				u.zmc = c.getString(c.getColumnIndex("ZMC"));
				u.sl = c.getInt(c.getColumnIndex("SL"));
				u.ms = c.getString(c.getColumnIndex("MS"));
				u.zlb = c.getString(c.getColumnIndex("ZLB"));
				u.qzjid = c.getString(c.getColumnIndex("QZJID"));
				u.sfzddl = c.getString(c.getColumnIndex("SFZDDL"));
				u.qzzt = c.getString(c.getColumnIndex("QZZT"));// 群组状态
				mV.add(u);
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			p.close();
		}
		return mV;
	}

	/**
	 * 查询联系人
	 * @param name
	 * @return
	 */
	public synchronized static Vector<Chatlog> QueryLxr(String qyid, String ssyh, String name) {
		Vector<Chatlog> mResult = new Vector<Chatlog>();
		ImProvider p = getInstance();
		try {
			// Uses the same join as getLog, then filters on the joined user NAME.
			String sql = "SELECT A.*,B.NAME USERNAME,B.UNREAD UNREAD FROM " + TABLE_CHATLOG + " A LEFT JOIN "
					+ TABLE_USERS + " B ON ";
			sql += "(A.QYID=B.QYID AND A.SSYH=B.SSYH AND A.FLAG=B.USERID) ";
			// Chat rows with no matching user have a NULL USERNAME, and NULL LIKE never holds, so
			// those rows are dropped here even though getLog keeps them.
			sql += "WHERE A.QYID=? AND A.SSYH=? AND USERNAME LIKE ?";
			Cursor c = p.sdb.rawQuery(sql, new String[] { qyid, ssyh, "%" + name + "%" });
			while (c != null && c.moveToNext()) {
				Chatlog l = new Chatlog();
				l.qyid = c.getString(c.getColumnIndex("QYID"));
				l.ssyh = c.getString(c.getColumnIndex("SSYH"));
				l.flag = c.getString(c.getColumnIndex("FLAG"));
				l.jid = c.getString(c.getColumnIndex("JID"));
				l.name = c.getString(c.getColumnIndex("USERNAME"));
				l.time = c.getString(c.getColumnIndex("TIME"));
				l.yhlx = c.getString(c.getColumnIndex("YHLX"));
				l.nr = c.getString(c.getColumnIndex("NR"));
				l.unread = c.getInt(c.getColumnIndex("UNREAD"));
				mResult.add(l);
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			p.close();
		}
		return mResult;
	}

	/**
	 * 查询群组或固定群里的成员
	 * @param name
	 * @param lx
	 * @return
	 */
	public synchronized static String QueryUserName(String name, String lx) {
		ImProvider p = getInstance();
		String Username = name;
		try {
			String sql = "";
			// lx "0" looks the id up in USERS and returns NAME. Any other value searches GROUPUSER
			// across all groups and returns NICK.
			if (lx.equals("0")) {
				sql = "SELECT * FROM " + TABLE_USERS + " where QYID=? AND SSYH=? AND USERID=?";
			} else {
				sql = "SELECT * FROM " + TABEL_GROUPUSER
						+ " WHERE QYID=? AND SSYH=? AND USERID=? ";
			}
			Cursor c = p.sdb.rawQuery(sql, new String[] { ImManager.mQyid,
					ImConfig.getString("im.userid", ""), name });
			// The last matching row wins. When nothing matches, the id passed in as name is
			// returned unchanged.
			while (c != null && c.moveToNext()) {
				if (lx.equals("0")) {
					Username = c.getString(c.getColumnIndex("NAME"));
				} else {
					Username = c.getString(c.getColumnIndex("NICK"));
				}
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			p.close();
		}
		return Username;
	}

	/**
	 * 获取所有固定群联系人 
	 * @return
	 */
	public synchronized static Vector<Users> getUserAll() {
		Vector<Users> mV = new Vector<Users>();
		ImProvider p = getInstance();
		try {
			// Returns every USERS row with YHLX '0' in the current scope, each built by
			// getUserValues.
			Cursor c = p.sdb.rawQuery("SELECT * FROM " + TABLE_USERS
					+ " WHERE QYID=? AND SSYH=? AND YHLX='0'", new String[] {
					ImManager.mQyid, ImConfig.getString("im.userid", "") });
			while (c != null && c.moveToNext()) {

				mV.add(getUserValues(c));
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			p.close();
		}
		return mV;
	}

	/**
	 * Copies the cursor's current row without moving it. Columns from SIGN onward, other than
	 * UNREAD, go through ImUtils.Null with a "" fallback. The ZJ-prefixed columns are not read.
	 */
	private synchronized static Users getUserValues(Cursor c) {

		Users u = new Users();
		u.qyid = c.getString(c.getColumnIndex("QYID"));
		u.ssyh = c.getString(c.getColumnIndex("SSYH"));
		u.jid = c.getString(c.getColumnIndex("JID"));
		u.userid = c.getString(c.getColumnIndex("USERID"));
		u.name = c.getString(c.getColumnIndex("NAME"));
		u.sign = ImUtils.Null(c.getString(c.getColumnIndex("SIGN")), "");
		u.bz = ImUtils.Null(c.getString(c.getColumnIndex("BZ")), "");
		u.groupname = ImUtils.Null(c.getString(c.getColumnIndex("GROUPNAME")), "");
		u.type = ImUtils.Null(c.getString(c.getColumnIndex("TYPE")), "");
		u.state = ImUtils.Null(c.getString(c.getColumnIndex("STATE")), "");
		u.unread = c.getInt(c.getColumnIndex("UNREAD"));
		u.yhlb = ImUtils.Null(c.getString(c.getColumnIndex("YHLB")), "");
		u.yhlx = ImUtils.Null(c.getString(c.getColumnIndex("YHLX")), "");
		u.online = ImUtils.Null(c.getString(c.getColumnIndex("ONLINE")), "");
		u.gxsj = ImUtils.Null(c.getString(c.getColumnIndex("GXSJ")), "");

		return u;
	}

	/**
	 * 用户是否存在群中 
	 * @param qzjid
	 * @param jid
	 * @return
	 */
	public synchronized static boolean isUpdataGroup(String qzjid, String jid) {
		// Checks membership by the exact pair of QZID and JID, the last two columns of GROUPUSER's
		// primary key, within the current scope.
		AdmsLog.i("qzjid::" +qzjid+"jid:::"+ jid);
		ImProvider p = getInstance();
		boolean isExist = false;
		try {
			String[] args = { String.valueOf(ImManager.mQyid),
					String.valueOf(ImConfig.getString("im.userid", "")), String.valueOf(qzjid),
					String.valueOf(jid) };
			Cursor c = p.sdb.rawQuery("SELECT * FROM GROUPUSER WHERE QYID=? AND " +
					"SSYH=? AND " +
					"QZID=? and JID=?", 
					args);
			if(c != null && c.moveToNext()){
				isExist = true;
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			p.close();
		}
		return isExist;
	}

	/**
	 * 头像名存入db
	 * @param userid
	 */
	public static synchronized void insertTxsjc(String userid, String sjc) {
		// Delete-then-insert keeps at most one IMAGESJC row per userid in the scope. There is no
		// transaction, so if the insert fails after the delete, the user is left with no row.
		ImProvider p = getInstance();
		try {

			String[] args = { ImManager.mQyid,
					ImConfig.getString("im.userid", ""), userid };
			p.sdb.execSQL("DELETE FROM IMAGESJC WHERE QYID=? AND SSYH=? and USERID=?",
					args);
			ContentValues values = new ContentValues();
			values.put("QYID", ImManager.mQyid);
			values.put("SSYH", ImConfig.getString("im.userid", ""));
			values.put("USERID", userid);
			values.put("SJCCM", sjc);
			p.sdb.insert(IMAGESJC, "", values);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			p.close();
		}

	}

	/**
	 * 得到头像名 
	 * @param userid
	 * @return sjc
	 */
	public static synchronized String getTxsjc(String userid) {
		// Returns the SJCCM of the last matching row, or "" when the user has no stored value or
		// the query fails.
		ImProvider p = getInstance();
		String sql = "SELECT * FROM " + IMAGESJC
				+ " WHERE QYID=? AND SSYH=? and USERID=?";
		String result = "";
		try {
			Cursor c = p.sdb.rawQuery(sql, new String[] { ImManager.mQyid,
					ImConfig.getString("im.userid", ""), userid });
			while (c != null && c.moveToNext()) {
				result = c.getString(c.getColumnIndex("SJCCM"));
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			p.close();
		}
		return result;
	}
}
