package com.lanrarix.webserver.server.templates.store;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.webserver.server.templates.store.google.GoogleStorageImageStoreAdapter;
import com.lanrarix.webserver.server.templates.store.google.GoogleStorageTemplateStoreAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.checksums.RequestChecksumCalculation;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;

/**
 * Templates-source jobs 1 and 2: s3: and google: sources against s3rver on 127.0.0.1, through the
 * adapter the factory builds from the spec.
 */
class S3TemplateSourceTest
{
	private static final int PORT = 18900;
	private static final String URL = "http://127.0.0.1:" + PORT;
	private static StandInHost s3rver;
	private static S3Client owner;

	@BeforeAll
	static void start() throws Exception
	{
		System.setProperty("aws.disableEc2Metadata", "true");
		s3rver = new StandInHost("s3rver", PORT, Map.of(), "-d", "{dir}", "-a", "127.0.0.1", "-p", "" + PORT, "--silent");
		owner = S3Client.builder().endpointOverride(URI.create(URL)).forcePathStyle(true).region(Region.US_EAST_1)
				.credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("S3RVER", "S3RVER")))
				.requestChecksumCalculation(RequestChecksumCalculation.WHEN_REQUIRED).serviceConfiguration(c -> c.chunkedEncodingEnabled(false))
				.httpClientBuilder(ApacheHttpClient.builder()).build();
	}

	@AfterAll
	static void stop()
	{
		owner.close();
		s3rver.close();
	}

	@Test
	void s3Source() throws Exception
	{
		fetchListAndChange("s3-templates", "s3:s3-templates;docs;S3RVER;S3RVER;url=" + URL + ";region=us-east-1;pathStyleAccess=true");
	}

	/** Google's defaults fill the region; the url option points it here. */
	@Test
	void googleSource() throws Exception
	{
		FetchOnDemandTemplateStoreAdapter adapter =
				fetchListAndChange("gcs-templates", "google:gcs-templates;docs;S3RVER;S3RVER;url=" + URL + ";pathStyleAccess=true");
		assertInstanceOf(GoogleStorageTemplateStoreAdapter.class, adapter);
		assertInstanceOf(GoogleStorageImageStoreAdapter.class, adapter.getImageAdaptor());
	}

	private static FetchOnDemandTemplateStoreAdapter fetchListAndChange(String bucket, String spec) throws Exception
	{
		owner.createBucket(b -> b.bucket(bucket));
		put(bucket, "docs/templates/letters/Letter.docx", "v1");
		put(bucket, "docs/images/logo.png", "png");
		put(bucket, "docs/secret.txt", "outside");

		FetchOnDemandTemplateStoreAdapter adapter = FetchOnDemandTemplateStoreAdapterFactory.getAdapter(spec);
		assertTrue(adapter.isRemoteStorage());
		assertArrayEquals(new String[] { "letters/Letter.docx" }, paths(adapter.listTemplates()));
		FetchOnDemandFileDetails first = adapter.getTemplateDetails("letters/Letter.docx", true);
		// the object's ETag, for a single upload its MD5, in the checksum form of the template store
		assertEquals("6654c734ccab8f440ff0825eb443dc7f", first.md5());
		assertEquals("v1", download(adapter, "letters/Letter.docx"));

		// last-modified has whole seconds: the change comes in a later second
		Thread.sleep(1100);
		put(bucket, "docs/templates/letters/Letter.docx", "v2");
		assertTrue(adapter.getTemplateDetails("letters/Letter.docx", false).lastModified() > first.lastModified());
		assertEquals("v2", download(adapter, "letters/Letter.docx"));
		assertThrows(TemplateNotFoundException.class, () -> adapter.getTemplateDetails("letters/None.docx", false));
		assertThrows(TemplateNotFoundException.class, () -> adapter.getTemplateDetails("../secret.txt", false));

		FetchOnDemandImageStoreAdapter images = adapter.getImageAdaptor();
		assertArrayEquals(new String[] { "logo.png" }, paths(images.listImages()));
		File img = File.createTempFile("img", ".png");
		images.downloadImage("logo.png", img);
		assertEquals("png", Files.readString(img.toPath()));
		assertThrows(FileNotFoundException.class, () -> images.getImageDetails("none.png"));
		return adapter;
	}

	private static void put(String bucket, String key, String content)
	{
		owner.putObject(b -> b.bucket(bucket).key(key), RequestBody.fromString(content));
	}

	static String[] paths(FetchOnDemandFileDetails[] details)
	{
		return Arrays.stream(details).map(FetchOnDemandFileDetails::path).sorted().toArray(String[]::new);
	}

	static String download(FetchOnDemandTemplateStoreAdapter adapter, String path) throws Exception
	{
		File f = File.createTempFile("tmpl", ".docx");
		adapter.downloadTemplate(path, f);
		return Files.readString(f.toPath());
	}
}
