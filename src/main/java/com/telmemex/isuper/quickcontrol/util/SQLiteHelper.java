/*
 * Keeps a small SQLite database with one table that maps an account name, the primary key, to an
 * integer region. getInstance lazily creates the single shared helper, and the instance methods
 * use that static instance, so getInstance must run first. Each read or write opens the database,
 * runs one statement and closes it again. A schema version change in either direction drops the
 * table and recreates it empty, so every stored region is lost.
 */
package com.telmemex.isuper.quickcontrol.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

public class SQLiteHelper extends SQLiteOpenHelper {
	private static final String DATABASENAME = "regioninfo";
	private static final int DB_VERSION = 1;
	    
	public static final int REGION_UNDEFINE = -1;
	public static final int REGION_CHINA = 0;//中国区域
	public static final int REGION_US = 1;//美国区域

	private static final String TABLE_NAME_USERINFO = "USERINFO";//地区表

	private static final String COLUMN_NAME = "NAME";//帐号
	private static final String COLUMN_REGION = "REGION";//地区

	/**
	 * The one shared instance, created on the first getInstance call and reused after that. Later
	 * calls ignore the context they are passed.
	 */
	private static SQLiteHelper sqliteHelper;
	private static String TAG = "SQLiteHelper";
	private boolean D = false;
	
	private SQLiteHelper(Context context) {
		super(context, DATABASENAME, null, DB_VERSION);
	}

	public static SQLiteHelper getInstance(Context context) {
		if (sqliteHelper == null) {
			sqliteHelper = new SQLiteHelper(context);
		}
		return sqliteHelper;
	}
	
	

	/**
	 * Called when the stored version is higher than DB_VERSION. It has the same effect as
	 * onUpgrade.
	 */
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_USERINFO);
		onCreate(db);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			StringBuilder sb = new StringBuilder();
			// Builds CREATE TABLE USERINFO (NAME VARCHAR(100) PRIMARY KEY NOT NULL,REGION INTEGER
			// NOT NULL DEFAULT -1). A row inserted without a region therefore reads back as
			// REGION_UNDEFINE.
			sb.append("CREATE TABLE ").append(TABLE_NAME_USERINFO)
					.append(" (").append(COLUMN_NAME).append(" VARCHAR(100) PRIMARY KEY NOT NULL")
					.append(",").append(COLUMN_REGION).append(" INTEGER NOT NULL")
					.append(" DEFAULT ").append(REGION_UNDEFINE).append(")");
			db.execSQL(sb.toString());
			iLog.d("create table");
		} catch (SQLException e) {
			iLog.e(TAG, "create table SQLException", e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_USERINFO);
		onCreate(db);
	}
	
	public void updateColumn(SQLiteDatabase db,String oldColumnName,String newColumnName,String typeColumnName){
		try{
			StringBuilder sb = new StringBuilder();
			// SQLite renames in place and keeps the column's type, so typeColumnName is not used.
			sb.append("ALTER TABLE ").append(TABLE_NAME_USERINFO).append(" RENAME COLUMN ").append(oldColumnName)
			  .append(" TO ").append(newColumnName);
			// Any SQL error is printed and swallowed, so the caller cannot tell whether the rename
			// happened.
			db.execSQL(sb.toString());
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	public void insertNewUser(String userName,int region){
		try {
			// A null or empty name writes nothing. A name that already exists breaks the primary
			// key, so the insert throws, the error is logged, and the stored region stays as it
			// was.
			if (!TextUtils.isEmpty(userName)) {
				SQLiteDatabase db = sqliteHelper.getWritableDatabase();
				StringBuilder sb = new StringBuilder();
				sb.append("INSERT INTO ").append(TABLE_NAME_USERINFO)
						.append(" (").append(COLUMN_NAME).append(",")
						.append(COLUMN_REGION).append(") VALUES (?,?)");
				db.execSQL(sb.toString(), new Object[] { userName, region });
				iLog.d("inser new user");
				db.close();
			}
		} catch (Exception e) {
			iLog.e(TAG, "Exception insertNewUser", e);
		}
	}
	
	
	public int getUserRegion(String userName){
		int region = REGION_UNDEFINE;
		// Opened outside the try block, so a failure here reaches the caller instead of returning
		// REGION_UNDEFINE.
		SQLiteDatabase db = sqliteHelper.getReadableDatabase();
		String[] columns = {COLUMN_REGION};
		Cursor cursor = null;
		try {
			cursor = db.query(TABLE_NAME_USERINFO, columns, COLUMN_NAME + "=?",
					new String[] { userName }, null, null, null);
			// Only the first matching row is read. Since NAME is the primary key, at most one row
			// can match.
			if (cursor.moveToFirst()) {
				region = cursor.getInt(cursor.getColumnIndex(COLUMN_REGION));
				cursor.close();
				db.close();
				cursor = null;		
				return region;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached when there is no match or a query error. The cursor and database are closed
		// here, and the result is REGION_UNDEFINE (-1).
		if (cursor != null) {
			cursor.close();
		}
		db.close();
		cursor = null;	
		return REGION_UNDEFINE;
	}
	
	
}
