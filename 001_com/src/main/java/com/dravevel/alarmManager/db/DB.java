/*
 * Wraps the SQLite table of alarm rows from DBHelper. open gets the writable database, the task
 * methods insert, delete or read rows through it, and close closes the helper. Every method except
 * the constructor and close needs open first, since _database is set only there.
 */
package com.dravevel.alarmManager.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the alarm rows of DBHelper; open before use and close afterwards.
 */
public class DB
{
	private DBHelper _dbHelper;
	private SQLiteDatabase _database;
	
	public DB(Context context) { _dbHelper = new DBHelper(context); }
	
	public void open() { _database = _dbHelper.getWritableDatabase(); }
	
	public void close() { _dbHelper.close(); }
	
	public Task createTask(String task, String time)
	{
		ContentValues values = new ContentValues();
		values.put(DBHelper.COLUMN_TASK, task);
		values.put(DBHelper.COLUMN_TIME, time);
		
		// insert returns the new row id, or -1 on failure, and that value becomes the Task's id.
		return new Task(_database.insert(DBHelper.TABLE_ALARMS, null, values), task, time);
	}
	
	public void deleteTaskByID(long id)
	{
		// The id is bound as a string argument; deleting an id with no row changes nothing.
		_database.delete(DBHelper.TABLE_ALARMS, DBHelper.COLUMN_ID + " = ?", new String[] { "" + id });
	}
	
	public List<Task> getAllTasks()
	{
		List<Task> tasks = new ArrayList<Task>();
		// No selection or order is given, so every row comes back in SQLite's own order.
		Cursor cursor = _database.query(DBHelper.TABLE_ALARMS, new String[] { DBHelper.COLUMN_ID, DBHelper.COLUMN_TASK, DBHelper.COLUMN_TIME }, null, null, null, null, null);
		
		while (cursor.moveToNext()) tasks.add(new Task(cursor.getLong(0), cursor.getString(1), cursor.getString(2)));
		
		cursor.close();
		return tasks;
	}
}
