/*
 * Schedules one-shot RTC_WAKEUP alarms through the system AlarmManager, records each one as a task
 * in DB, and handles the broadcast when it fires. setAlarm takes a new or given task id, writes it
 * and the wake flag into the intent extras, and uses the id as the PendingIntent request code so
 * that cancelAlarm can rebuild a matching intent. setDB must come before setAlarm or cancelAlarm,
 * since both use _db directly. On receive, the wake flag and task id are read back from the
 * extras, a partial wake lock is optionally taken, and doYourTask deletes the task; subclasses can
 * override the hook methods.
 */
package com.dravevel.alarmManager.alarmTypes;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.dravevel.alarmManager.AirCommand;
import com.dravevel.alarmManager.WakeActivity;
import com.dravevel.alarmManager.db.DB;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Alarm extends BroadcastReceiver {
	
	/**
	 * Task row id, also used as the PendingIntent request code; it is cast to int both for that
	 * code and for the return value of setAlarm.
	 */
	protected long _taskId;
	/**
	 * Carried in the intent extras, because the instance that receives the broadcast gets its
	 * state only from the intent.
	 */
	protected boolean _tryToWakeUpDevice = false;
	protected DB _db;
	
	/**
	 * Acquired only in onReceive when waking is requested, and released in doYourTask.
	 */
	protected PowerManager.WakeLock _wakeLock;
	
	@Override
	public void onReceive(Context context, Intent intent){
		
		//#/////////////////////////////////
		getExtras(intent);
		
		//#/////////////////////////////////
		if (_tryToWakeUpDevice)
		{
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            _wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
            _wakeLock.acquire();
			
			// WakeActivity is started only when the screen is off; FLAG_ACTIVITY_NEW_TASK is
			// needed to start an activity from a receiver context.
			if (!pm.isScreenOn())
			{
				Intent i = new Intent(context, WakeActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				context.startActivity(i);
			}
		}
		
		//#/////////////////////////////////
		doYourTask(context, intent);
	}
	
	//#/////////////////////////////////////////////////////////////////////////////////////////////////////////
	// PUBLIC FUNCTIONS
	//#/////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	//#/////////////////////////////////
	public int setAlarm(Context context, Long timestamp)
	{
		// The timestamp is also stored as text, and the new row's id becomes the alarm's id.
		_taskId = _db.createTask(taskDescription(timestamp), "" + timestamp).getId();
		
		Intent intent = new Intent(context, this.getClass());
		setExtras(intent);
		
		//using _taskId as request code, due to cancelation
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int)_taskId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		int type = AlarmManager.RTC_WAKEUP; // AlarmManager.RTC - does not wake device | AlarmManager.RTC_WAKEUP - does wake device
		
		// set schedules a single alarm at the absolute wall-clock time in milliseconds.
		alarmManager.set(type, timestamp, pendingIntent);
		
		return (int)_taskId;
	}
	
	//#/////////////////////////////////
	public int setAlarm(Context context, Long timestamp, Long taskId, JSONArray alarmProperties)
	{
		if (AirCommand.DEBUGGING) Log.i(AirCommand.TAG, this.getClass().getName());
		
		Intent intent = new Intent(context, this.getClass());
		
		setAlarmProperties(alarmProperties);
		
		// A negative taskId creates a new task; otherwise the given id is reused, so rescheduling
		// task 5 replaces the pending intent with request code 5 and FLAG_UPDATE_CURRENT updates
		// its extras.
		if (taskId < 0) _taskId = _db.createTask(taskDescription(timestamp), "" + timestamp).getId();
		else _taskId = taskId;
		setExtras(intent);
		
		//using _taskId as request code, due to cancelation
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int)_taskId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		int type = AlarmManager.RTC_WAKEUP; // AlarmManager.RTC - does not wake device | AlarmManager.RTC_WAKEUP - does wake device
		
		alarmManager.set(type, timestamp, pendingIntent);
		
		return (int)_taskId;
	}
	
	//#/////////////////////////////////
	public void cancelAlarm(Context context, int taskId)
	{
		if (AirCommand.DEBUGGING) Log.i(AirCommand.TAG, this.getClass().getName());
		
		Intent intent = new Intent(context, this.getClass());
		// Extras are not part of intent matching, so the same component plus the same request code
		// finds the scheduled PendingIntent.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, taskId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		pendingIntent.cancel();
		alarmManager.cancel(pendingIntent);
		
		// The task row is removed along with the alarm.
		_db.deleteTaskByID(taskId);
	}
	
	//#/////////////////////////////////
	public void toWakeUp(boolean b)
	{
		_tryToWakeUpDevice = b;
	}
	
	//#/////////////////////////////////////////////////////////////////////////////////////////////////////////
	// GET/SET
	//#/////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	//#/////////////////////////////////
	protected JSONObject toWakeUp_json()
	{
		// Stays null if building the object throws JSONException.
		JSONObject prop = null;

		try
		{
			JSONArray params = new JSONArray();
			params.put(_tryToWakeUpDevice);
			
			prop = new JSONObject();
			prop.put("name", "toWakeUp");
			prop.put("params", params);
			
		} catch (JSONException e) { }
		
		return prop;
	}
	
	//#/////////////////////////////////
	protected void getExtras(Intent intent)
	{
		// Missing keys read as false and 0.
		toWakeUp(intent.getExtras().getBoolean("_tryToWakeUpDevice"));
		_taskId = intent.getExtras().getLong("_taskId");
	}
	
	//#/////////////////////////////////
	protected void setExtras(Intent intent)
	{
		intent.putExtra("_taskId", _taskId);
		intent.putExtra("_tryToWakeUpDevice", _tryToWakeUpDevice);
	}
	
	//#/////////////////////////////////////////////////////////////////////////////////////////////////////////
	// FUNCTIONS
	//#/////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	//#/////////////////////////////////
	public void setDB(DB db)
	{
		_db = db;
	}
	
	//#/////////////////////////////////
	protected void doYourTask(Context context, Intent intent){
		// The wake lock is released as soon as the task starts, so it is held only for the
		// dispatch in onReceive.
		if (_wakeLock != null) _wakeLock.release();
		
		if (_db == null)
		{
			// A DB is opened here when no DB has been set, which is the case for an instance
			// created to handle the broadcast.
			_db = new DB(context);
			_db.open();
		}
		
		_db.deleteTaskByID(_taskId);
		
		// Closes the DB even when it was supplied through setDB.
		_db.close();
	}
	
	//#/////////////////////////////////
	protected void setAlarmProperties(JSONArray alarmProperties){}
	
	//#/////////////////////////////////
	protected String taskDescription(Long timestamp)
	{
		// The default description is empty.
		return "";
	}
}
