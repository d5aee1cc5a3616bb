package com.dravevel.alarmManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dravevel.alarmManager.alarmTypes.Alarm;
import com.dravevel.alarmManager.db.DB;
import com.dravevel.alarmManager.db.Task;

import org.json.JSONObject;

/**
 * After the device restarts, schedules every stored alarm again under its own task id by replaying
 * its stored description {"type", "time", "values"}.
 */
public class BootReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		DB db = new DB(context);
		db.open();
		
		for (Task task : db.getAllTasks())
		{
			try
			{
				JSONObject description = new JSONObject(task.getTask());
				Alarm alarm = AirCommand.createAlarm(description.getString("type"));
				alarm.setDB(db);
				alarm.setAlarm(context, description.getLong("time"), (long) task.getId(), description.getJSONArray("values"));
			}
			catch (Exception e)
			{
				Log.e(AirCommand.TAG, "Alarm " + task.getId() + " not restored", e);
			}
		}
		
		db.close();
	}
}
