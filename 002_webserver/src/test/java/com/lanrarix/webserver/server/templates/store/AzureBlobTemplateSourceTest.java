package com.lanrarix.webserver.server.templates.store;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.azure.core.util.BinaryData;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.common.StorageSharedKeyCredential;
import com.lanrarix.web.service.init.ServiceProperties;
import com.lanrarix.web.service.util.MD5Utilities2;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Templates-source job 3: an azureblob: source against azurite on 127.0.0.1, reached through the
 * endpoint setting.
 */
class AzureBlobTemplateSourceTest
{
	private static final int PORT = 18901;
	private static final String ACCOUNT = "lanrarixtest";
	/**
	 * Base64 text, the form a shared-key credential takes; the same value goes to the emulator as
	 * account:key and into the source spec.
	 */
	private static final String KEY = Base64.getEncoder().encodeToString("stand-in account key".getBytes(StandardCharsets.UTF_8));

	@Test
	void azureBlobSource() throws Exception
	{
		// Path-style endpoint with the account name as its first path segment, as the local
		// emulator serves it.
		String endpoint = "http://127.0.0.1:" + PORT + "/" + ACCOUNT;
		try (StandInHost azurite = new StandInHost("azurite-blob", PORT, Map.of("AZURITE_ACCOUNTS", ACCOUNT + ":" + KEY),
				"--blobHost", "127.0.0.1", "--blobPort", "" + PORT, "--location", "{dir}",
				"--silent", "--skipApiVersionCheck", "--disableTelemetry"))
		{
			// Must come before the check, because the adapter built there reads the endpoint from
			// this setting.
			ServiceProperties.initOffline(new String[][] { { "template.store.remote.azure.endpoint", endpoint } });
			BlobContainerClient owner = new BlobServiceClientBuilder().endpoint(endpoint)
					.credential(new StorageSharedKeyCredential(ACCOUNT, KEY)).buildClient().createBlobContainer("templates");
			// The spec reads container;prefix;account;key; the docs prefix matches the keys the
			// check uploads, and azure is the folder under templates/ and images/.
			FetchOnDemandTemplateStoreAdapter adapter = RemoteSourceCheck.check("azureblob:templates;docs;" + ACCOUNT + ";" + KEY,
					"azure", (key, content) -> owner.getBlobClient(key).upload(BinaryData.fromBytes(content), true));
			// the blob's Content-MD5 in the checksum form of the template store
			assertEquals(MD5Utilities2.digest(MD5Utilities2.getMD5Digest(), new ByteArrayInputStream(RemoteSourceCheck.odt("v2"))),
					adapter.getTemplateDetails("azure/Letter.odt", true).md5());
		}
		finally
		{
			// Runs in finally, so even a failed check resets the settings given above.
			ServiceProperties.initOffline(null);
		}
	}
}
