/*
 * Normalises slash-separated template paths and joins them to root paths.
 */
package com.lanrarix.webserver.server.templates.store;

import com.lanrarix.util.StringUtilities;

public class TemplatePathUtils
{
	public static String cleansePath(String path)
	{
		return cleansePath(path, true);
	}
	
	/**
	 * Converts backslashes, strips trailing (and optionally leading) slashes, then adds one
	 * trailing slash; e.g. \a\b\ gives a/b/, and input made only of slashes gives null.
	 */
	public static String cleansePath(String path, boolean stripLeadingSlashes)
	{
		String cleanedPath = null;
		
		if(!StringUtilities.isEmpty(path))
		{
			// swap back-slashes for forward slash
			path = path.replaceAll("\\\\", "/");
			
			if (stripLeadingSlashes)
			{
				while (path.startsWith("/"))
				{
					path = path.substring(1);
				}
			}
			
			while(path.endsWith("/"))
			{
				path = path.substring(0, path.length() - 1);
			}
		
			if(StringUtilities.isEmpty(path))
			{
				cleanedPath = null;
			}
			else
			{
				cleanedPath = path + "/";
			}
		}
		
		return cleanedPath;
	}
	
	public static String combinePaths(String rootPath, String pathSuffix)
	{
		// The root keeps its leading slash while the suffix loses it, so /root and /sub give
		// /root/sub/; an empty suffix returns the cleansed root, possibly null.
		String path = cleansePath(rootPath, false);
		
		pathSuffix = cleansePath(pathSuffix);
		
		if(!StringUtilities.isEmpty(pathSuffix))
		{
			if(path == null)
			{
				path = "";
			}
			
			path = path + pathSuffix;
		}
		
		return path;
	}

    /**
     * Adds no separator, so rootPath must already end with '/', as cleansePath output does.
     */
    public static String prefixPath(String rootPath, String path) {
        String prefixedPath = path;
        
        if(prefixedPath != null) {
	        while(prefixedPath.startsWith("/")) {
	            prefixedPath = prefixedPath.substring(1);
	        }
        }
        
        if (!StringUtilities.isEmpty(rootPath)) {
            prefixedPath = rootPath + prefixedPath;
        }
        
        return prefixedPath;
    }
}
