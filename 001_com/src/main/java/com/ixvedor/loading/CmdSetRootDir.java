package com.ixvedor.loading;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * Sets the folder that packs are saved and unpacked under.
 */
public class CmdSetRootDir implements FREFunction 
{
	@Override
	public FREObject call(FREContext context, FREObject[] args) 
	{
		try 
		{
			LoaderSettings.setRootDir(args[0].getAsString());
		}
		catch (Exception e) 
		{
			LoadingExtension.log(e);
		}
		return null;
	}
}
