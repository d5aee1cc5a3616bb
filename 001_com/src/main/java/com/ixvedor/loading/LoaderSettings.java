/*
 * Holds the shared root directory; getRootDir appends a slash so callers can concatenate a file
 * name directly.
 */
package com.ixvedor.loading;

public class LoaderSettings 
{
    private static String _rootDir;    
    public static void setRootDir(String rootDir)
    {
    	_rootDir = rootDir;
    }
    
    public static String getRootDir()
    {
    	return _rootDir + "/";
    }
}
