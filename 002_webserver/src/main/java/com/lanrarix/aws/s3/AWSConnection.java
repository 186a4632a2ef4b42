/*
 * Holds the process's single S3ReliabilityLayer in a static volatile field. init builds and swaps
 * it under the class lock, and getS3Connection reads it without locking. init must run before any
 * caller asks for the connection. After that, every caller shares the same layer and its HTTP
 * connection pool.
 */
package com.lanrarix.aws.s3;

import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.net.URI;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.awscore.retry.AwsRetryStrategy;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;

/**
 * The process's one S3 connection (AWS, or any S3-compatible host such as Google's interop
 * endpoint): init builds it, getS3Connection hands it out.
 */
public class AWSConnection
{
	private static final Logger log = LogManager.getLogger(AWSConnection.class);

	/**
	 * Volatile so that a thread calling getS3Connection sees the layer only after init on another
	 * thread has fully built it.
	 */
	private static volatile S3ReliabilityLayer connection;

	private AWSConnection()
	{
	}

	/**
	 * Builds the connection, replacing (and closing) any earlier one. A blank key pair leaves the
	 * SDK's default credentials chain, a blank region the SDK's default region chain, a blank url
	 * the regional AWS endpoint.
	 *
	 * @param maxRetries times a failed call is tried again (not for "not found")
	 * @param retryMinWaitMillis least wait before a retry
	 * @param retryMaxWaitMillis most wait before a retry
	 * @param pathStyleAccess true for host/bucket/key URLs; null leaves the SDK's choice
	 * @param maxConnections pooled HTTP connections; -1 for the HTTP client's default
	 */
	public static synchronized void init(String accessKey, String secretKey, int maxRetries, int retryMinWaitMillis,
			int retryMaxWaitMillis, String endpointUrl, String region, Boolean pathStyleAccess, int maxConnections)
			throws Exception
	{
		ApacheHttpClient.Builder http = ApacheHttpClient.builder();
		// Zero or a negative value, such as -1, skips this setting, so the HTTP client keeps its
		// own pool size.
		if (maxConnections > 0)
		{
			http.maxConnections(maxConnections);
		}
		// retries are the reliability layer's, so the SDK makes one attempt per call
		S3ClientBuilder builder = S3Client.builder().httpClientBuilder(http)
				.overrideConfiguration(c -> c.retryStrategy(AwsRetryStrategy.doNotRetry()));
		if (!StringUtilities.isEmpty(accessKey))
		{
			// The secret key is read only when the access key is non-blank; a secret given alone
			// is ignored.
			builder.credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKey, secretKey)));
		}
		if (!StringUtilities.isEmpty(region))
		{
			builder.region(Region.of(region));
		}
		if (!StringUtilities.isEmpty(endpointUrl))
		{
			// A malformed url throws URISyntaxException here, before the field is touched, so the
			// earlier connection stays in use.
			builder.endpointOverride(new URI(endpointUrl));
		}
		if (pathStyleAccess != null)
		{
			builder.forcePathStyle(pathStyleAccess);
		}

		S3ReliabilityLayer previous = connection;
		// The new layer is published before the old one is closed, so callers arriving from now on
		// get the new client. A caller still holding the previous layer finds its client closed.
		connection = new S3ReliabilityLayer(builder.build(), maxRetries, retryMinWaitMillis, retryMaxWaitMillis);
		log.info("S3 connection ready" + (StringUtilities.isEmpty(endpointUrl) ? "" : " (" + endpointUrl + ")"));
		if (previous != null)
		{
			previous.close();
		}
	}

	/**
	 * @throws IllegalStateException before init
	 */
	public static S3ReliabilityLayer getS3Connection()
	{
		S3ReliabilityLayer s3 = connection;
		if (s3 == null)
		{
			throw new IllegalStateException("S3 connection not initialised");
		}
		return s3;
	}
}
