/*
 * Adds setters for url and region, fields inherited from AWSS3Params, so the parsed values can be
 * overwritten in place.
 */
package com.lanrarix.webserver.server.templates.store;

/**
 * S3 settings parsed as AWSS3Params whose url and region can still be filled in afterwards (e.g.
 * with a provider's defaults) before a copy is taken.
 */
public class AWSS3ParamsMutable extends AWSS3Params
{
	public AWSS3ParamsMutable(String[] elements)
	{
		super(elements);
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public void setRegion(String region)
	{
		this.region = region;
	}
}
