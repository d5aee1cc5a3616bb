package com.dravevel.alarmManager.alarmTypes;

import android.content.Context;
import android.content.Intent;

import com.dravevel.alarmManager.MyExtension;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Alarm that stores a message in the intent and, when it fires, sends it to the AIR side as a
 * status event named after this class.
 */
public class Alarm_SimpleDispatch extends Alarm
{
	 private String _msg;
	
	@Override
	protected void setExtras(Intent intent)
	{
		intent.putExtra("_msg", _msg);		
		
		// dont forget to set extras of super class
		super.setExtras(intent);
	}
	
	@Override
	protected void getExtras(Intent intent)
	{
		// Throws if the intent carries no extras bundle; a missing "_msg" key just yields a null
		// message.
		setMessage(intent.getExtras().getString("_msg"));
		
		// dont forget to get extras of super class
		super.getExtras(intent);
	}
	
	/**
	 * Builds {"type", "time", "values"}, where values lists the setter calls that
	 * setAlarmProperties can replay to rebuild this alarm.
	 */
	@Override
	protected String taskDescription(Long timeStamp)
	{	
		JSONArray values = null;
		JSONObject jObject = null;
		try
		{		
			values = new JSONArray();
			values.put(setMessage_json());
			values.put(toWakeUp_json());
			
			jObject = new JSONObject(); 				
			jObject.put("type", this.getClass().getSimpleName());
			jObject.put("time", timeStamp);
			jObject.put("values", values);
		}
		catch (JSONException e) { }
		
		// If a JSONException occurred before jObject was assigned, this throws a
		// NullPointerException.
		return jObject.toString();
	}
	
	/**
	 * Entries that are not objects or lack "name" or "params" are skipped one by one, so the other
	 * entries still apply.
	 */
	@Override
	protected void setAlarmProperties(JSONArray properties)
	{
		int len = properties.length();
		
		for (int i = 0; i < len; i++)
		{
			try
			{
				JSONObject obj = properties.getJSONObject(i);
				String functionName = obj.getString("name");
				JSONArray params = obj.getJSONArray("params");
	
				callMethodDynamically(functionName, params);
			}
			catch (JSONException e) { }
		}
	}
	
	private void callMethodDynamically(String methodName, JSONArray params) throws JSONException
	{
		// Only the first param is read; a stored null message reads back as JSON null. A value of
		// another wrong type throws ClassCastException, which the JSONException catch does not cover.
		if (methodName.equals("setMessage")) { setMessage(params.isNull(0) ? null : (String) params.get(0)); }
		else if (methodName.equals("toWakeUp")) { toWakeUp((Boolean) params.get(0)); }
	}
	
	// functions descriptions
	private JSONObject setMessage_json() 
	{
		JSONArray params = null;
		JSONObject jObject = null;
		try
		{		
			params = new JSONArray();
			params.put(_msg);
			
			jObject = new JSONObject(); 				
			
			jObject.put("name", "setMessage");
			jObject.put("params", params);
		}
		catch (JSONException e) { }
		
		return jObject;
	}
	
	// actionscript functions
	public void setMessage(String msg) { _msg = msg; }

	@Override
	protected void doYourTask(Context context, Intent intent)
	{	
		// The super task runs first, and the event is dispatched only while an AIR context exists.
		super.doYourTask(context, intent);
		
		// dispatch event
		if (MyExtension.AS3_CONTEXT != null) MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(this.getClass().getSimpleName(), _msg);
	}
}
