package com.lanrarix.webserver.server.templates.store;

/**
 * Details about a file
 */
public class FetchOnDemandFileDetails
{
    /**
     * Instances are immutable once built.
     */
    private final String path;
	private final long lastModified;
	private final String md5;

	public FetchOnDemandFileDetails(String path, long lastModified, String md5)
	{
		this.path = path;
		this.lastModified = lastModified;
		this.md5 = md5;
	}

	public long lastModified()
	{
		return lastModified;
	}

    /**
     * The path of the file relative to the accessor's root path.
     * @return The path of the file relative to the accessor's root path.
     */
	public String path()
	{
		return path;
	}

	public String md5()
	{
		return md5;
	}
}
