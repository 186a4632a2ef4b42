package com.lanrarix.webserver.server.templates.store;

import static com.lanrarix.webserver.server.templates.store.S3TemplateSourceTest.download;
import static com.lanrarix.webserver.server.templates.store.S3TemplateSourceTest.paths;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.azure.core.util.BinaryData;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.common.StorageSharedKeyCredential;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.web.service.init.ServiceProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Templates-source job 3: an azureblob: source against azurite on 127.0.0.1, reached through the
 * endpoint setting, through the adapter the factory builds from the spec.
 */
class AzureBlobTemplateSourceTest
{
	private static final int PORT = 18901;
	private static final String ACCOUNT = "lanrarixtest";
	private static final String KEY = Base64.getEncoder().encodeToString("stand-in account key".getBytes(StandardCharsets.UTF_8));

	@Test
	void azureBlobSource() throws Exception
	{
		String endpoint = "http://127.0.0.1:" + PORT + "/" + ACCOUNT;
		try (StandInHost azurite = new StandInHost("azurite-blob", PORT, Map.of("AZURITE_ACCOUNTS", ACCOUNT + ":" + KEY),
				"--blobHost", "127.0.0.1", "--blobPort", "" + PORT, "--location", "{dir}",
				"--silent", "--skipApiVersionCheck", "--disableTelemetry"))
		{
			ServiceProperties.initOffline(new String[][] { { "template.store.remote.azure.endpoint", endpoint } });
			BlobContainerClient owner = new BlobServiceClientBuilder().endpoint(endpoint)
					.credential(new StorageSharedKeyCredential(ACCOUNT, KEY)).buildClient().createBlobContainer("templates");
			owner.getBlobClient("docs/templates/letters/Letter.docx").upload(BinaryData.fromString("v1"));
			owner.getBlobClient("docs/images/logo.png").upload(BinaryData.fromString("png"));

			FetchOnDemandTemplateStoreAdapter adapter =
					FetchOnDemandTemplateStoreAdapterFactory.getAdapter("azureblob:templates;docs;" + ACCOUNT + ";" + KEY);
			assertTrue(adapter.isRemoteStorage());
			FetchOnDemandFileDetails[] listed = adapter.listTemplates();
			assertArrayEquals(new String[] { "letters/Letter.docx" }, paths(listed));
			FetchOnDemandFileDetails first = adapter.getTemplateDetails("letters/Letter.docx", true);
			// the blob's Content-MD5 in the checksum form of the template store
			assertEquals("6654c734ccab8f440ff0825eb443dc7f", first.md5());
			assertEquals(first.md5(), listed[0].md5());
			assertEquals("v1", download(adapter, "letters/Letter.docx"));

			Thread.sleep(1100);
			owner.getBlobClient("docs/templates/letters/Letter.docx").upload(BinaryData.fromString("v2"), true);
			assertTrue(adapter.getTemplateDetails("letters/Letter.docx", true).lastModified() > first.lastModified());
			assertEquals("v2", download(adapter, "letters/Letter.docx"));
			assertThrows(TemplateNotFoundException.class, () -> adapter.getTemplateDetails("letters/None.docx", false));

			FetchOnDemandImageStoreAdapter images = adapter.getImageAdaptor();
			assertArrayEquals(new String[] { "logo.png" }, paths(images.listImages()));
			File img = File.createTempFile("img", ".png");
			images.downloadImage("logo.png", img);
			assertEquals("png", Files.readString(img.toPath()));
			assertThrows(FileNotFoundException.class, () -> images.getImageDetails("none.png"));
		}
		finally
		{
			ServiceProperties.initOffline(null);
		}
	}
}
