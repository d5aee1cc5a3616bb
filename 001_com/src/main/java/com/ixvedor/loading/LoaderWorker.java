/*
 * Downloads one zip through the system DownloadManager, extracts it into a folder named after the
 * file id, and reports each stage to the AIR side as status events. loadZipFromUrl enqueues the
 * request, registers a receiver for the completion broadcast and starts a thread that polls the
 * download row every half second; the two share manager, _resourceId and _loaded. On success the
 * receiver dispatches DOWNLOAD_COMPLETE and unpacks, then sends COMPLETE; failures dispatch
 * DOWNLOAD_ERROR. remove needs a prior loadZipFromUrl that reached enqueue, because it uses the
 * manager and the registered receiver.
 */
package com.ixvedor.loading;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class LoaderWorker 
{
	/**
	 * Names both the zip and the extraction folder, and is the key WorkerStack stores this worker
	 * under.
	 */
	private String _fileId;
	private DownloadManager manager;
	/**
	 * Id returned by enqueue; the receiver compares broadcast ids against it so completions of
	 * other downloads are ignored.
	 */
	private long _resourceId;
	/**
	 * Volatile because it is written by the polling thread and by the receiver, which runs on the
	 * main thread; once true, the polling loop exits at its next check.
	 */
	private volatile boolean _loaded = false;
	
	public void loadZipFromUrl(String urlString, String fileId) 
	{
		_fileId = fileId;
		
		// check zip exist?
		LoadingExtension.log("Save zip at: " + LoaderSettings.getRootDir() + _fileId + ".zip");
		
		// Removes a zip left by an earlier load with the same id before downloading it again.
		File zipFile = new File (LoadingExtension.getContext().getActivity().getApplicationContext().getExternalFilesDir(LoaderSettings.getRootDir()), _fileId + ".zip");
		if(zipFile.exists()) zipFile.delete();
		
		// Save zip to local    
		DownloadManager.Request request;    
		
		try 
		{
            File f = new File(LoaderSettings.getRootDir());
			
			// setDestinationInExternalFilesDir comes after setDestinationUri and sets the same
			// destination, so it decides the target; for example, root "packs" and id "level1"
			// give <external files dir>/packs/level1.zip.
			request = new DownloadManager.Request(Uri.parse(urlString))
		    	.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
		    	.setDestinationUri(Uri.fromFile(f))
		    	.setDestinationInExternalFilesDir(LoadingExtension.getContext().getActivity().getApplicationContext(), LoaderSettings.getRootDir(), _fileId+".zip")
				.setAllowedOverMetered(true)
				.setAllowedOverRoaming(true)
		    	.setMimeType(getMimeType(urlString));
		}
		catch (Exception e) 
		{
			// Any failure while building the request returns before enqueue, so no receiver or
			// thread starts and no event is dispatched.
			LoadingExtension.log("error while create download request");
			LoadingExtension.log(e.getMessage());
			LoadingExtension.log(e);
			return;
		}
		LoadingExtension.log("DownloadManager.Request successfully created");
		
		manager = (DownloadManager)LoadingExtension.getContext().getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
		_resourceId = manager.enqueue(request);
		
		// catch end of downloading 
		LoadingExtension.getContext().getActivity().registerReceiver(onDownloadComplete,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		
		// download status thread
		new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				try 
				{
					LoadingExtension.log("status thread started");
					int status = 0;
					// _loaded is written from both this thread and the receiver.
					while(_loaded == false)
					{
						// Each pass re-queries the single row for this download, because the
						// cursor is a snapshot.
						DownloadManager.Query statusQuery =  new DownloadManager.Query().setFilterById(_resourceId);
						Cursor statusCursor = manager.query(statusQuery);
						if (statusCursor.moveToFirst()) 
						{
							status = statusCursor.getInt(statusCursor.getColumnIndex(DownloadManager.COLUMN_STATUS));  
							// The switch only logs; the stopping decision follows below.
							switch (status) 
							{    
						        case DownloadManager.STATUS_PENDING:
						        	LoadingExtension.log("loading status: PENDING");
						            break;    
						        case DownloadManager.STATUS_RUNNING:
						        	LoadingExtension.log("loading status: RUNNING");
						            break;    
						        case DownloadManager.STATUS_PAUSED:
						        	LoadingExtension.log("loading status: PAUSED");
						            break;    
						        case DownloadManager.STATUS_FAILED:
						        	LoadingExtension.log("loading status: FAILED");
						            break;    
						        case DownloadManager.STATUS_SUCCESSFUL:  
						        	LoadingExtension.log("loading status: SUCCESSFUL");
						            break;   
						    } 
							
							// A paused download resumes by itself, so only a failure ends polling here.
							if(status == DownloadManager.STATUS_FAILED)
							{
								LoadingExtension.log("download error");
								LoadingExtension.getContext().dispatchStatusEventAsync(LoaderConst.DOWNLOAD_ERROR, "");
								_loaded = true;
							}
							else if(status == DownloadManager.STATUS_SUCCESSFUL)
							{
								// Success only stops polling; the completion event and unpacking
								// are left to the receiver.
								_loaded = true;
							}
						} 
						// No row means the download was removed.
						else _loaded = true;
						// Closed on every pass so a cursor does not build up for each 500 ms
						// iteration.
						statusCursor.close();

		                // An interruption or any query error jumps to the empty catch and ends the
		                // thread without dispatching anything.
		                Thread.sleep(500); 
					}
				} 
				catch (Exception e) { }
				LoadingExtension.log("status thread stoped");
			}
		}).start();
		LoadingExtension.log("DownloadManager.Request started");
	}
	
    /**
     * Runs onReceive on the main thread, so unpackZip blocks that thread until extraction ends.
     */
    private BroadcastReceiver onDownloadComplete = new BroadcastReceiver() 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
        	LoadingExtension.log("onDownloadComplete");
        	// get the refid from the download manager
            long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            
            // if the downloaded file is what is wanted
            if (referenceId == _resourceId) 
            {
            	// Stops the polling thread even when the thread has not yet seen a final status.
            	_loaded = true;
            	
            	LoadingExtension.log("try get status");
            	DownloadManager.Query statusQuery =  new DownloadManager.Query().setFilterById(referenceId);
    	        Cursor c = manager.query (statusQuery);
    	        // A missing row counts as an error, the same as any status other than SUCCESSFUL.
    	        if(c.moveToFirst() && c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) 
    	        {
    	            LoadingExtension.log("download complete: " + _fileId);
    	            LoadingExtension.getContext().dispatchStatusEventAsync(LoaderConst.DOWNLOAD_COMPLETE, "");
    	            unpackZip();
    	        }
    	        else
    	        {
    	            LoadingExtension.log("download error");
    	            LoadingExtension.getContext().dispatchStatusEventAsync(LoaderConst.DOWNLOAD_ERROR, "");
    	        }
    	        c.close();
            }
        }
    };
    
	/**
	 * Resolves a MIME type from the URL extension, for example ".../a.zip" gives "zip" and then
	 * "application/zip"; a URL with no known extension yields null.
	 */
	private String getMimeType(String url) 
	{
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String type = null;
        if (extension != null) 
        {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }
	
	private void unpackZip()
	{
		// check folder exist
		File rootFolder = new File(LoaderSettings.getRootDir() + _fileId + "/");
		// Clears files from an earlier unpack of the same id so they are not mixed with the new
		// contents.
		if(rootFolder.exists()) deleteFolder(rootFolder);
		rootFolder.mkdirs();
			
		LoadingExtension.log("unpack zip started");
		
		InputStream is;  
        ZipInputStream zis = null;  
        FileOutputStream fout = null;
        try   
        {  
            String filename;  
            // Out File with external storage dir 
            File zipFile = LoadingExtension.getContext().getActivity().getApplicationContext().getExternalFilesDir(LoaderSettings.getRootDir() + _fileId +".zip");
            is = new FileInputStream(zipFile);  
            
            zis = new ZipInputStream(new BufferedInputStream(is));          
            ZipEntry ze;  
            byte[] buffer = new byte[1024];  
            int count;  
            // The trailing separator keeps a sibling folder out of the check below: for root
            // ".../level1/", the entry "../level1x/a" resolves to ".../level1x/a", which does not
            // start with the root path.
            String rootPath = rootFolder.getCanonicalPath() + File.separator;
  
            while ((ze = zis.getNextEntry()) != null)   
            {  
                filename = ze.getName();  
  
                // skip entries that would be written outside the target folder
                if (!new File(LoaderSettings.getRootDir() + _fileId + "/" + filename).getCanonicalPath().startsWith(rootPath))
                {
                    // Skipped entries are dropped silently and do not end the unpack.
                    zis.closeEntry();
                    continue;
                }
  
                // Need to create directories if not exists, or it will generate an Exception...  
                if (ze.isDirectory())   
                {  
                	LoadingExtension.log("create dir: " + LoaderSettings.getRootDir() + _fileId + "/" + filename);
                    File dir = new File(LoaderSettings.getRootDir() + _fileId + "/" + filename);  
                    dir.mkdirs();  
                    continue;  
                }  
                
                LoadingExtension.log("unzip file: " + LoaderSettings.getRootDir() + _fileId + "/" + filename);
  
                // A zip may hold a file entry without a directory entry for its folder.
                new File(LoaderSettings.getRootDir() + _fileId + "/" + filename).getParentFile().mkdirs();
                // A file entry overwrites any file already at that path.
                fout = new FileOutputStream(LoaderSettings.getRootDir() + _fileId + "/" + filename);  
  
                // ZipInputStream.read returns -1 at the end of the current entry, not the end of
                // the archive, so this copies exactly one file.
                while ((count = zis.read(buffer)) != -1)   
                {  
                    fout.write(buffer, 0, count);             
                }  
  
                fout.close();   
                zis.closeEntry();  
            }  
  
            zis.close();  
        }  
        catch(IOException e)   
        {  
        	// Unpack failures are reported with the same DOWNLOAD_ERROR code as download failures,
        	// and the return keeps COMPLETE from being sent; files already extracted stay in
        	// place.
        	LoadingExtension.log("error while unpack zip file");
        	LoadingExtension.log(e.getMessage());
			LoadingExtension.log(e);
			LoadingExtension.getContext().dispatchStatusEventAsync(LoaderConst.DOWNLOAD_ERROR, "");
			return;
        }  
        finally
        {
            // Closes what a failed entry left open; closing twice does no harm.
            try { if (fout != null) fout.close(); if (zis != null) zis.close(); } catch (IOException e) { }
        }
        
        // COMPLETE is sent only after every entry was written.
        LoadingExtension.log("unpack completed");
        LoadingExtension.getContext().dispatchStatusEventAsync(LoaderConst.COMPLETE, "");
	}
	
	/**
	 * Deletes children before their folder, because File.delete fails on a non-empty directory.
	 */
	private void deleteFolder(File fileOrDirectory) 
	{
	    if (fileOrDirectory.isDirectory())
	    {
	        for (File child : fileOrDirectory.listFiles())
	        {
	            deleteFolder(child);
	        }
	    }

	    fileOrDirectory.delete();
	}
	
	/**
	 * DownloadManager.remove cancels the download and deletes its file; the polling thread then
	 * finds no row and stops.
	 */
	public void remove()
	{
		LoadingExtension.log("Removing worker");
		manager.remove(_resourceId);
		LoadingExtension.getContext().getActivity().unregisterReceiver(onDownloadComplete);
	}
	
	public String getId()
	{
		return _fileId;
	}
}
