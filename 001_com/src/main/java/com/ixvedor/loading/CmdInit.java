/*
 * Passes args[0] as a boolean to LoadingExtension.setDebug; a bad or missing argument is only
 * logged, and the function returns null.
 */
package com.ixvedor.loading;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * Turns the extension's log on or off.
 */
public class CmdInit implements FREFunction 
{
	@Override
	public FREObject call(FREContext context, FREObject[] args) 
	{
		try 
		{
			LoadingExtension.setDebug(args[0].getAsBool());
		}
		catch (Exception e) 
		{
			LoadingExtension.log(e);
		}
		return null;
	}
}
