package com.ixvedor.loading;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * Starts loading a zip (url, file id) in a new worker kept in WorkerStack under its id.
 */
public class CmdStartLoading implements FREFunction 
{
	@Override
	public FREObject call(FREContext context, FREObject[] args) 
	{
		String url;
		String fileId;
		try 
		{
			url = args[0].getAsString();
			fileId = args[1].getAsString();
		}
		catch (Exception e) 
		{
			LoadingExtension.log(e);
			return null;
		}
		
		LoaderWorker worker = new LoaderWorker();
		worker.loadZipFromUrl(url, fileId);
		WorkerStack.add(worker);
		return null;
	}
}
