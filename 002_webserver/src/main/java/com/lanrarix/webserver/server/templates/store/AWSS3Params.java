/*
 * Parses a semicolon-split S3 spec into bucket, prefix, keys and optional url, region and
 * path-style settings, then rejects values that still hold placeholder words or square brackets.
 * The first four elements are positional; only elements after them are read as key=value options.
 * The factory logs toString, which masks both keys.
 */
package com.lanrarix.webserver.server.templates.store;

import com.lanrarix.util.StringUtilities;

import software.amazon.awssdk.regions.Region;

public class AWSS3Params
{
	private static final String AWS_S3_URL_PREFIX = "url=";
	private static final String AWS_S3_REGION_PREFIX = "region=";
	private static final String AWS_S3_PATHACC_PREFIX = "pathStyleAccess=";
	private static final String AWS_S3_MINIO_PREFIX = "minioUrl=";
	protected String bucket;
	protected String prefix;
	protected String accessKey;
	protected String privateKey;
	protected String url;
	protected String region;
	protected Boolean pathStyleAccess;

	public AWSS3Params(String[] elements)
	{
		int len = elements.length;
		int i = 0;
		String url = null;
		String region = null;
		Boolean pathStyleAccess = null;

		bucket = elements[i++];
		prefix = len <= 1 ? null : elements[i++];
		accessKey = len <= 2 ? null : elements[i++];
		privateKey = len <= 3 ? null : elements[i++];

		// extract other values
		if (i < len)
		{
			// The minio pass runs first so that explicit url=, region= and pathStyleAccess=
			// options in the later pass override its defaults, whatever their position.
			for (int j = i; j < len; j++)
			{
				if(elements[j].startsWith(AWS_S3_MINIO_PREFIX))
				{
					// seen minio url parameter, set default values for unmodified url, region and path style.
					url = elements[j].substring(AWS_S3_MINIO_PREFIX.length()).trim();
					region = Region.US_EAST_1.id();
					pathStyleAccess = true;
				}
			}

			for (int j = i; j < len; j++)
			{
				int equalsIdx = elements[j].indexOf('=');
				if(equalsIdx != -1)
				{
					// The key keeps its '=' so it can be compared directly with the prefix
					// constants; unknown keys and elements without '=' are ignored.
					String key = elements[j].substring(0, equalsIdx + 1).trim();
					String val = elements[j].substring(equalsIdx + 1).trim();
					if(AWS_S3_URL_PREFIX.equals(key))
					{
						url = val;
					}
					else if(AWS_S3_REGION_PREFIX.equals(key))
					{
						region = val;
					}
					else if(AWS_S3_PATHACC_PREFIX.equals(key))
					{
						pathStyleAccess = Boolean.valueOf(val);
					}
				}
			}
		}

		this.url = url;
		this.region = region;
		this.pathStyleAccess = pathStyleAccess;

		validate();
	}

	public AWSS3Params(AWSS3Params other)
	{
		this.bucket = other.bucket;
		this.prefix = other.prefix;
		this.accessKey = other.accessKey;
		this.privateKey = other.privateKey;
		this.url = other.url;
		this.region = other.region;
		this.pathStyleAccess = other.pathStyleAccess;
		validate();
	}

	public String getBucket()
	{
		return bucket;
	}

	public String getPrefix()
	{
		return prefix;
	}

	public String getAccessKey()
	{
		return accessKey;
	}

	public String getPrivateKey()
	{
		return privateKey;
	}

	public String getUrl()
	{
		return url;
	}

	public String getRegion()
	{
		return region;
	}

	public Boolean getPathStyleAccess()
	{
		return pathStyleAccess;
	}

	/**
	 * Throws RuntimeException when both keys still contain the literal words accessKey and
	 * privateKey (or secret), or when prefix, keys, region or url end with a square bracket as
	 * checked below.
	 */
	private void validate()
	{
		if(!StringUtilities.isEmpty(accessKey) && accessKey.contains("accessKey")
		   && !StringUtilities.isEmpty(privateKey) && privateKey.contains("privateKey"))
		{
			throw new RuntimeException("AWS S3 not specified correctly.");
		}
		else if(!StringUtilities.isEmpty(accessKey) && accessKey.contains("accessKey")
				&& !StringUtilities.isEmpty(privateKey) && privateKey.contains("secret"))
		{
			throw new RuntimeException("Google Storage not specified correctly.");
		}
		else if((!StringUtilities.isEmpty(prefix) && prefix.endsWith("["))
				   || (!StringUtilities.isEmpty(accessKey) && accessKey.endsWith("]"))
				   || (!StringUtilities.isEmpty(privateKey) && (privateKey.endsWith("]") || privateKey.endsWith("[")))
				   || (!StringUtilities.isEmpty(region) && region.endsWith("]"))
				   || (!StringUtilities.isEmpty(url) && url.endsWith("]")))
		{
			throw new RuntimeException("Square brackets [ and ] do not belong in this value. Remove them.");
		}
	}

	@Override
	public String toString()
	{
		return "AWSS3Params " + toStringParams();
	}

	/**
	 * Shared with subclasses; keys show as ***** when set and empty when not, so logged specs
	 * never expose them.
	 */
	protected String toStringParams()
	{
		return "[" + "bucket=" + bucket + ", " + "prefix=" + prefix + ", " + "accessKey="
			   + (StringUtilities.isEmpty(accessKey) ? "" : "*****") + ", " + "privateKey="
			   + (StringUtilities.isEmpty(privateKey) ? "" : "*****") + ", " + "url=" + url + ", " + "region=" + region + ", "
			   + "pathStyleAccess=" + pathStyleAccess + "]";
	}
}
