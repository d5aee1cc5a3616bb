package com.dravevel.alarmManager;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * AIR native extension entry point; the last created context is kept so fired alarms can dispatch
 * their events to the AIR side.
 */
public class MyExtension implements FREExtension
{
	public static FREContext AS3_CONTEXT;

	@Override
	public void initialize() { }

	@Override
	public FREContext createContext(String contextType)
	{
		AS3_CONTEXT = new MyExtensionContext();
		
		return AS3_CONTEXT;
	}

	@Override
	public void dispose() { }
}
