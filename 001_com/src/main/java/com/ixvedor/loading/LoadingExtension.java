package com.ixvedor.loading;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * Entry point of an AIR native extension. createContext builds a LoadingExtensionContext and keeps
 * it in a static field, so LoaderWorker can reach the activity and dispatch events through
 * getContext. Each call replaces the previous context. Both log overloads write to Logcat only
 * after setDebug(true).
 */
public class LoadingExtension implements FREExtension 
{
	private final static String LOG_TAG = "LoadingExtension";
	private static FREContext _context;
	private static Boolean _isDebug = false;

	@Override
	public void initialize() { }

	@Override
	public FREContext createContext(String contextType) 
	{
		_context = new LoadingExtensionContext();
		
		return _context;
	}

	@Override
	public void dispose() { }
	
	public static FREContext getContext()
	{
		return _context;
	}
	
	public static void setDebug(Boolean debug)
	{
		_isDebug = debug;
	}
	
	public static void log(String text)
	{
		if (_isDebug) Log.i(LOG_TAG, text);
	}
	
	public static void log(Throwable throwable) 
	{
		if (!_isDebug) return;
		Log.i(LOG_TAG, Log.getStackTraceString(throwable));
    }
}
