package com.lanrarix.webserver.server.templates.store;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Adapts an image store that can download files on demand,
 * that has a root path such that the structure underneath is the same
 * regardless of the underlying storage.
 */
public interface FetchOnDemandImageStoreAdapter
{
	/**
	 * Paths here are relative to getRootPath().
	 */
	public FetchOnDemandFileDetails getImageDetails(String path) throws FileNotFoundException, IOException;

	/**
	 * Writes the image content into tmpOut.
	 */
	public void downloadImage(String path, File tmpOut) throws FileNotFoundException, IOException;

	public File getLocalImageFile(String path) throws FileNotFoundException, IOException;

	/**
	 * True when images are fetched from storage outside the local file system.
	 */
	public boolean isRemoteStorage();

	public FetchOnDemandFileDetails[] listImages() throws IOException;

	public String getRootPath();
}
