/*
 * Exposes the extension's one AIR-callable function, AirCommand, under that name. getFunctions
 * builds a new map and a new AirCommand on each call.
 */
package com.dravevel.alarmManager;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

public class MyExtensionContext extends FREContext
{

	@Override
	public void dispose() { }

	@Override
	public Map<String, FREFunction> getFunctions()
	{
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();

		functionMap.put("AirCommand", new AirCommand());
				
		return functionMap;
	}
}
