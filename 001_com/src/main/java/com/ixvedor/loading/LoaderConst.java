/*
 * Event code strings that LoaderWorker passes to dispatchStatusEventAsync, each time with an empty
 * level, to report download and unpack results.
 */
package com.ixvedor.loading;

public class LoaderConst 
{
	public static final String DOWNLOAD_COMPLETE = "download_complete";
	public static final String DOWNLOAD_PROGRESS = "download_progress";
	public static final String DOWNLOAD_ERROR = "download_error";
	public static final String UNPACK_COMPLETE = "unpack_complete";
	public static final String COMPLETE = "complete";
}
