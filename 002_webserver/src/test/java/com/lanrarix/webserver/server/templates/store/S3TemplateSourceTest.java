package com.lanrarix.webserver.server.templates.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.lanrarix.web.service.util.MD5Utilities2;
import com.lanrarix.webserver.server.templates.store.google.GoogleStorageImageStoreAdapter;
import com.lanrarix.webserver.server.templates.store.google.GoogleStorageTemplateStoreAdapter;

import java.io.ByteArrayInputStream;
import java.net.URI;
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
 * Templates-source jobs 1 and 2: s3: and google: sources against s3rver on 127.0.0.1.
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
		// Stops the AWS SDK from contacting the EC2 instance metadata service when it looks up
		// defaults such as region or credentials.
		System.setProperty("aws.disableEc2Metadata", "true");
		// The emulator gets a fresh data folder through {dir}, and binds to the same address and
		// port that StandInHost polls before it returns.
		s3rver = new StandInHost("s3rver", PORT, Map.of(), "-d", "{dir}", "-a", "127.0.0.1", "-p", "" + PORT, "--silent");
		// Path-style addressing keeps the bucket in the URL path of the local endpoint. Computing
		// checksums only when required and turning off chunked encoding send plain request bodies
		// to the emulator.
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
		FetchOnDemandTemplateStoreAdapter adapter = RemoteSourceCheck.check(
				"s3:s3-templates;docs;S3RVER;S3RVER;url=" + URL + ";region=us-east-1;pathStyleAccess=true", "s3", put("s3-templates"));
		// the object's ETag, for a single upload its MD5, in the checksum form of the template store
		assertEquals(MD5Utilities2.digest(MD5Utilities2.getMD5Digest(), new ByteArrayInputStream(RemoteSourceCheck.odt("v2"))),
				adapter.getTemplateDetails("s3/Letter.odt", true).md5());
	}

	/** Google's defaults fill the region; the url option points it here. */
	@Test
	void googleSource() throws Exception
	{
		FetchOnDemandTemplateStoreAdapter adapter = RemoteSourceCheck.check(
				"google:gcs-templates;docs;S3RVER;S3RVER;url=" + URL + ";pathStyleAccess=true", "gcs", put("gcs-templates"));
		assertInstanceOf(GoogleStorageTemplateStoreAdapter.class, adapter);
		assertInstanceOf(GoogleStorageImageStoreAdapter.class, adapter.getImageAdaptor());
	}

	/**
	 * Both tests share one emulator data folder, so each passes its own bucket name.
	 */
	private static RemoteSourceCheck.Upload put(String bucket)
	{
		owner.createBucket(b -> b.bucket(bucket));
		return (key, content) -> owner.putObject(b -> b.bucket(bucket).key(key), RequestBody.fromBytes(content));
	}
}
