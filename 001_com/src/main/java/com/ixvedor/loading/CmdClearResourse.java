package com.ixvedor.loading;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * Removes the download of a file id and its receiver.
 */
public class CmdClearResourse implements FREFunction 
{
	@Override
	public FREObject call(FREContext context, FREObject[] args) 
	{
		String fileId;
		try 
		{
			fileId = args[0].getAsString();
		}
		catch (Exception e) 
		{
			LoadingExtension.log(e);
			return null;
		}
		
		WorkerStack.remove(fileId);
		return null;
	}
}
