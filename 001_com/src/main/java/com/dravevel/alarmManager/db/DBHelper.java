/*
 * Opens the SQLite database that stores scheduled alarms. On first use it creates a single alarms
 * table whose rows hold an autoincrement id plus the task and the time, both as non-null text.
 * SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the stored version is below 1.
 * Upgrading drops the table and recreates it, so every saved alarm is discarded.
 */
package com.dravevel.alarmManager.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "com.dravevel.air.extensions.alarmManager.db";
	private static final int DATABASE_VERSION = 1;
	public static final String TABLE_ALARMS = "alarms";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_TASK = "task";
	public static final String COLUMN_TIME = "time";
	private static final String DATABASE_CREATE = "create table " + TABLE_ALARMS + "(" + COLUMN_ID + " integer primary key autoincrement, " + COLUMN_TASK + " text not null, " + COLUMN_TIME + " text not null);";

	public DBHelper(Context context) { super(context, DATABASE_NAME, null, DATABASE_VERSION); }
	

	@Override
	public void onCreate(SQLiteDatabase database) { database.execSQL(DATABASE_CREATE); }

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		Log.w(DBHelper.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_ALARMS);
		onCreate(database);
	}
}
