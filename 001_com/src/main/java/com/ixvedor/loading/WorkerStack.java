package com.ixvedor.loading;

import java.util.HashMap;

/**
 * Static registry of workers keyed by file id; adding a second worker with the same id replaces
 * the first in the map.
 */
public class WorkerStack 
{
	private static HashMap<String, LoaderWorker> stack = new HashMap<String, LoaderWorker>();
	
	public static void add(LoaderWorker worker)
	{
		stack.put(worker.getId(), worker);
	}
	
	/**
	 * An id that was never added leaves worker null, and the call then throws
	 * NullPointerException.
	 */
	public static void remove(String fileId)
	{
		LoaderWorker worker = stack.remove(fileId);
		worker.remove();
	}
}
