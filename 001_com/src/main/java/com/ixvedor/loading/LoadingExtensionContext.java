package com.ixvedor.loading;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * Function table the AIR runtime reads to route ActionScript calls by name to the four command
 * objects; each call builds fresh instances.
 */
public class LoadingExtensionContext extends FREContext
{

	@Override
	public void dispose() { }

	@Override
	public Map<String, FREFunction> getFunctions() 
	{
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();

		functionMap.put("CmdInit", new CmdInit());
		functionMap.put("CmdStartLoading", new CmdStartLoading());
		functionMap.put("CmdClearResourse", new CmdClearResourse());
		functionMap.put("CmdSetRootDir", new CmdSetRootDir());
				
		return functionMap;
	}
}
