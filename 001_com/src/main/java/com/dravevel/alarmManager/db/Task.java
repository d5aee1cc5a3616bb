/*
 * Holds one alarm row as DB reads or writes it: its id, its task text and its time text, all fixed
 * at construction.
 */
package com.dravevel.alarmManager.db;

/**
 * One stored alarm row.
 */
public class Task
{
	private long _id;
	private String _task;
	private String _time;
	
	public Task(long id, String task, String time)
	{
		_id = id;
		_task = task;
		_time = time;
	}
	
	public long getId() { return _id; }
	
	public String getTask() { return _task; }
	
	public String getTime() { return _time; }
}
