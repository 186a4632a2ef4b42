/*
 * Turns a template-source string into a FetchOnDemandTemplateStoreAdapter: a case-insensitive
 * scheme prefix (s3:, azureblob:, google:) selects a cloud adapter, and any other string is
 * treated as a local file-system path. The part after the scheme is split on ';' by extractSpec
 * and parsed by the matching params class, whose constructors throw RuntimeException on bad input.
 * getAdapter builds and initialises the adapter, while validate runs the same parsing only to
 * return a user-facing error message, or null when nothing is wrong.
 */
package com.lanrarix.webserver.server.templates.store;

import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.webserver.server.templates.store.aws.AWSS3TemplateStoreAdapter;
import com.lanrarix.webserver.server.templates.store.azure.MSBlobStoreTemplateStoreAdapter;
import com.lanrarix.webserver.server.templates.store.google.GoogleStorageParams;
import com.lanrarix.webserver.server.templates.store.google.GoogleStorageTemplateStoreAdapter;
import com.lanrarix.webserver.server.templates.store.localfile.LocalFileSystemTemplateStoreAdapter;

public class FetchOnDemandTemplateStoreAdapterFactory
{
	private static final Logger log = LogManager.getLogger(FetchOnDemandTemplateStoreAdapterFactory.class);

	/**
	 * Any RuntimeException from parsing or adapter construction becomes a TemplateStoreException
	 * carrying only the expected-format hint; initialise is outside the try blocks, so its
	 * TemplateStoreException propagates as thrown.
	 */
	public static FetchOnDemandTemplateStoreAdapter getAdapter(String templatesSource) throws TemplateStoreException
	{
		FetchOnDemandTemplateStoreAdapter adapter;
		// The scheme is matched on a lower-cased copy, but the original string is passed on, so
		// bucket and key case is kept.
		if (templatesSource.toLowerCase().startsWith("s3:"))
		{
			try
			{
				AWSS3Params ts = extractS3Params(templatesSource);
				log.info("initializing AWS S3 template source ["+ ts +"]");

				adapter = new AWSS3TemplateStoreAdapter(ts);
			}
			catch (RuntimeException ex)
			{
				throw new TemplateStoreException(
						"Invalid AWS S3 template source.  Expected: Use either s3:bucket;prefix or s3:bucket;prefix;accessKey;privateKey");
			}
		}
		else if (templatesSource.toLowerCase().startsWith("azureblob:"))
		{
			try
			{
				AzureBlobStoreParams ts = extractAzureParams(templatesSource);
				log.info("initializing Azure Blob Store template source ["+ ts +"]");
				adapter = new MSBlobStoreTemplateStoreAdapter(ts.containerName, ts.prefix, ts.accountName, ts.accountKey);
			}
			catch (RuntimeException ex)
			{
				throw new TemplateStoreException(
						"Invalid Azure Blob Store template source.  Expected: Use either azureblob:containerName;prefix;accountName or azureblob:containerName;prefix;accountName;accountKey");
			}
		}
		else if (templatesSource.toLowerCase().startsWith("google:"))
		{
			try
			{
				GoogleStorageParams ts = extractGoogleStorageParams(templatesSource);
				log.info("initializing Google Storage template source ["+ ts +"]");
				adapter = new GoogleStorageTemplateStoreAdapter(ts);
			}
			catch (RuntimeException ex)
			{
				throw new TemplateStoreException(
						"Invalid Google Storage template source.  Expected: Use either google:bucket;prefix;accessKey;secretKey or google:bucket;prefix;accessKey;secretKey;region=...");
			}
		}
		else
		{
			log.info("initializing Local File Store template source ["+ templatesSource +"]");
			// No check is made here; a string with an unknown scheme also lands in this branch as
			// a local path.
			adapter = new LocalFileSystemTemplateStoreAdapter(templatesSource);
		}

		// Every branch leaves a constructed adapter here, so initialise runs exactly once per
		// returned adapter.
		adapter.initialise();

		return adapter;
	}

	/**
	 * Returns null when the source parses and its mandatory fields are present, and also for any
	 * local path, which is never checked; otherwise returns the problem followed by the expected
	 * format.
	 */
	public static String validate(String templatesSource)
	{
		if (templatesSource.toLowerCase().startsWith("s3:"))
		{
			try
			{
				AWSS3Params s3Params =
					new AWSS3Params(extractSpec(templatesSource
						.substring("s3:".length())));

				// AWSS3Params accepts a null bucket, so a spec whose first element is empty is
				// caught here rather than in the constructor.
				if(StringUtilities.isEmpty(s3Params.bucket))
				{
					return "Bucket is mandatory." +
							"  Format: Use either s3:bucket;prefix or s3:bucket;prefix;accessKey;privateKey";
				}

			}catch (RuntimeException ex)
			{
				return ex.getMessage() + "  Format: Use either s3:bucket;prefix or s3:bucket;prefix;accessKey;privateKey";
			}
		}
		else if (templatesSource.toLowerCase().startsWith("azureblob:"))
		{
			try
			{
				AzureBlobStoreParams azureBlobStoreParams =
					new AzureBlobStoreParams(extractSpec(templatesSource
						.substring("azureblob:".length())));

				if(StringUtilities.isEmpty(azureBlobStoreParams.containerName))
				{
					return "Container Name is mandatory." +
							"  Format: Use either azureblob:containerName;prefix;accountName or azureblob:containerName;prefix;accountName;accountKey";
				}
				else if(StringUtilities.isEmpty(azureBlobStoreParams.accountName))
				{
					return "Account Name is mandatory." +
							"  Format: Use either azureblob:containerName;prefix;accountName or azureblob:containerName;prefix;accountName;accountKey";
				}

			}catch (RuntimeException ex)
			{
				return ex.getMessage() + "  Format: Use either azureblob:containerName;prefix;accountName or azureblob:containerName;prefix;accountName;accountKey";
			}
		}
		else if (templatesSource.toLowerCase().startsWith("google:"))
		{
			try
			{
				GoogleStorageParams params = extractGoogleStorageParams(templatesSource);
				if(StringUtilities.isEmpty(params.bucket))
				{
					return "Bucket is mandatory." +
							"  Format: Use either google:bucket;prefix;accessKey;secretKey or google:bucket;prefix;accessKey;secretKey;region=...";
				}

			}catch (RuntimeException ex)
			{
				return ex.getMessage() + "  Format: Use either google:bucket;prefix;accessKey;secretKey or google:bucket;prefix;accessKey;secretKey;region=...";
			}
		}

		return null;
	}

	static AWSS3Params extractS3Params(String spec)
	{
		return new AWSS3Params(
				extractSpec(spec.substring("s3:".length())));
	}

	static AzureBlobStoreParams extractAzureParams(String spec)
	{
		return new AzureBlobStoreParams(
				extractSpec(spec.substring("azureblob:".length())));
	}

	static GoogleStorageParams extractGoogleStorageParams(String spec)
	{
	    return GoogleStorageParams.newInstance(
	            extractSpec(spec.substring("google:".length())));
	}

	/**
	 * Splits the spec on ';', trimming each element and replacing empty elements with null.
	 */
	private static String[] extractSpec(String spec)
	{
		// String.split drops trailing empty strings, so b;;; yields just [b] and the params
		// constructors see length 1, leaving prefix and keys null.
		String[] elements = spec.split(";");
		for(int i=0; i<elements.length; i++)
	    {
	        if(StringUtilities.isEmpty(elements[i])) {
	            elements[i] = null;
	        }
	        else
	        {
	            elements[i] = elements[i].trim();
	        }
	    }
		return  elements;
	}

	/**
	 * Positional only: containerName, prefix, accountName, accountKey; elements past the fourth
	 * are ignored and missing ones stay null.
	 */
	static class AzureBlobStoreParams
	{
		final String containerName;
		final String prefix;
		final String accountName;
		final String accountKey;

		public AzureBlobStoreParams(String[] elements)
		{
		int len = elements.length;
		int i = 0;
		this.containerName = elements[i++];
		this.prefix = len <= 1 ? null : elements[i++];
		this.accountName = len <= 2 ? null : elements[i++];
		this.accountKey = len <= 3 ? null : elements[i++];
		validate();
		}

		/**
		 * Both account fields are masked in the logged string.
		 */
		@Override
		public String toString()
		{
		return "AzureBlobStoreParams [" + "containerName="
			+ containerName + ", " + "prefix=" + prefix
			+ ", " + "accountName="
			+ (StringUtilities.isEmpty(accountName) ? "" : "*****")
			+ ", " + "accountKey="
			+ (StringUtilities.isEmpty(accountKey) ? "" : "*****")
			+ "]";
		}

		/**
		 * Rejects an account name and key that still contain the literal words accountName and
		 * accountKey, and bracket endings on the account fields.
		 */
		private void validate()
		{
			if(!StringUtilities.isEmpty(accountName) && accountName.contains("accountName")
				&& !StringUtilities.isEmpty(accountKey) && accountKey.contains("accountKey"))
			{
				  throw new RuntimeException("Azure BlobStore not specified correctly.");
			}
			else if((!StringUtilities.isEmpty(accountName) && accountName.endsWith("["))
			||(!StringUtilities.isEmpty(accountKey) && accountKey.endsWith("]")))
			{
				throw new RuntimeException("Square brackets [ and ] do not belong in this value. Remove them.");
			}
		}
	}

	/**
	 * Runs getAdapter and validate on a spec with trailing empty slots, which by extractSpec's
	 * split becomes a bucket-only S3 spec.
	 */
	public static void main(String[] args) throws Exception
	{
	    getAdapter("s3:com.lanrarix.tornado-test;;;");
	    validate("s3:com.lanrarix.tornado-test;;;");
	}
}
