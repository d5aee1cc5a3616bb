package com.dravevel.alarmManager;

import android.content.Context;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dravevel.alarmManager.alarmTypes.Alarm;
import com.dravevel.alarmManager.db.DB;

import org.json.JSONArray;

/**
 * The function the AIR side calls; args[0] names the command:
 * setAlarm (type, time in ms, task id or -1, properties as a JSON array string) returns the task id,
 * cancelAlarm (type, task id).
 */
public class AirCommand implements FREFunction
{
	public static boolean DEBUGGING = false;
	public static final String TAG = "AlarmManager";

	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
		FREObject result = null;
		Context activity = context.getActivity();
		DB db = new DB(activity);
		db.open();
		
		try
		{
			String command = args[0].getAsString();
			if (DEBUGGING) Log.i(TAG, command);
			
			if (command.equals("setAlarm"))
			{
				Alarm alarm = createAlarm(args[1].getAsString());
				alarm.setDB(db);
				int taskId = alarm.setAlarm(activity, (long) args[2].getAsDouble(), (long) args[3].getAsInt(), new JSONArray(args[4].getAsString()));
				result = FREObject.newObject(taskId);
			}
			else if (command.equals("cancelAlarm"))
			{
				Alarm alarm = createAlarm(args[1].getAsString());
				alarm.setDB(db);
				alarm.cancelAlarm(activity, args[2].getAsInt());
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "AirCommand failed", e);
		}
		finally
		{
			db.close();
		}
		
		return result;
	}
	
	/**
	 * Creates the alarm whose class in alarmTypes has the given simple name.
	 */
	public static Alarm createAlarm(String type) throws Exception
	{
		return (Alarm) Class.forName("com.dravevel.alarmManager.alarmTypes." + type).getDeclaredConstructor().newInstance();
	}
}
