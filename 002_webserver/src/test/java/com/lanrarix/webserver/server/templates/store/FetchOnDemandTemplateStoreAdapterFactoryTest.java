/*
 * Checks the wording of both refusal paths of the factory for malformed specs. validate returns a
 * message that ends in the expected format, or null when the spec is accepted, while getAdapter
 * throws a TemplateStoreException whose text begins "Invalid ..." and continues with "Expected:"
 * and the format. The cases cover a missing bucket, a four-part S3 spec, an Azure spec without an
 * account, square brackets in a Google spec, and a five-part S3 spec with a region that is
 * accepted.
 */
package com.lanrarix.webserver.server.templates.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanrarix.template.TemplateStoreException;

import org.junit.jupiter.api.Test;

/**
 * Templates-source job 4: malformed remote specs are refused with the factory's messages, as the
 * console's save (validate) and the startup (getAdapter) show them.
 */
class FetchOnDemandTemplateStoreAdapterFactoryTest
{
	@Test
	void malformedSpecsRefused()
	{
		// Two spaces separate the reason from the format, in every message.
		String s3Format = "  Format: Use either s3:bucket;prefix or s3:bucket;prefix;accessKey;privateKey";
		// The upper-case "S3:" still gets the S3 message, and an empty bucket is refused first.
		assertEquals("Bucket is mandatory." + s3Format, FetchOnDemandTemplateStoreAdapterFactory.validate("S3:"));
		// Four parts with the literal key names are refused, while the five-part spec with region=
		// below is accepted.
		assertEquals("AWS S3 not specified correctly." + s3Format,
				FetchOnDemandTemplateStoreAdapterFactory.validate("s3:bucket;prefix;accessKey;privateKey"));
		assertEquals("Account Name is mandatory.  Format: Use either azureblob:containerName;prefix;accountName or azureblob:containerName;prefix;accountName;accountKey",
				FetchOnDemandTemplateStoreAdapterFactory.validate("azureblob:container;prefix"));
		// The brackets in the secret part cause the refusal; the format shown is the Google one.
		assertEquals("Square brackets [ and ] do not belong in this value. Remove them.  Format: Use either google:bucket;prefix;accessKey;secretKey or google:bucket;prefix;accessKey;secretKey;region=...",
				FetchOnDemandTemplateStoreAdapterFactory.validate("google:bucket;prefix;key;[secret]"));
		assertNull(FetchOnDemandTemplateStoreAdapterFactory.validate("s3:bucket;prefix;key;secret;region=us-east-1"));

		// The same spec that validate refuses throws at getAdapter, with different wording.
		assertEquals("Invalid AWS S3 template source.  Expected: Use either s3:bucket;prefix or s3:bucket;prefix;accessKey;privateKey",
				assertThrows(TemplateStoreException.class,
						() -> FetchOnDemandTemplateStoreAdapterFactory.getAdapter("s3:bucket;prefix;accessKey;privateKey")).getMessage());
		assertEquals("Invalid Azure Blob Store template source.  Expected: Use either azureblob:containerName;prefix;accountName or azureblob:containerName;prefix;accountName;accountKey",
				assertThrows(TemplateStoreException.class,
						() -> FetchOnDemandTemplateStoreAdapterFactory.getAdapter("azureblob:container;prefix;accountName;accountKey")).getMessage());
	}
}
