/*
 * Runs every S3 read through one retry loop, call, which the three public methods share. The SDK
 * client underneath makes a single attempt, so all retries and waits come from here. The layer
 * owns the client, and close, visible only within the package, releases it.
 */
package com.lanrarix.aws.s3;

import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Supplier;

import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.core.exception.SdkServiceException;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;

/**
 * The S3 calls of the stores. A call that fails for want of the host (no answer, a server error or
 * throttling) is tried again up to maxRetries times, after a random wait between the two given
 * bounds; "not found" is reported at once as S3NotFoundException, other refusals as the SDK's
 * exception.
 */
public class S3ReliabilityLayer
{
	private final S3Client s3;
	private final int maxRetries;
	private final int retryMinWaitMillis;
	private final int retryMaxWaitMillis;

	S3ReliabilityLayer(S3Client s3, int maxRetries, int retryMinWaitMillis, int retryMaxWaitMillis)
	{
		this.s3 = s3;
		this.maxRetries = maxRetries;
		this.retryMinWaitMillis = retryMinWaitMillis;
		// Raised to at least the minimum so the random wait range in call is never empty; for
		// example, a min of 500 and a max of 100 give a fixed 500 ms wait.
		this.retryMaxWaitMillis = Math.max(retryMinWaitMillis, retryMaxWaitMillis);
	}

	public HeadObjectResponse getObjectMetadata(String bucket, String key) throws S3NotFoundException
	{
		return call(() -> s3.headObject(r -> r.bucket(bucket).key(key)));
	}

	/**
	 * The caller closes the stream.
	 */
	public ResponseInputStream<GetObjectResponse> getObject(String bucket, String key) throws S3NotFoundException
	{
		// Retries cover only getting the stream; a failure while the caller later reads it is not
		// retried.
		return call(() -> s3.getObject(r -> r.bucket(bucket).key(key)));
	}

	public ListObjectsV2Response listObjects(ListObjectsV2Request request) throws S3NotFoundException
	{
		return call(() -> s3.listObjectsV2(request));
	}

	void close()
	{
		s3.close();
	}

	private <T> T call(Supplier<T> request) throws S3NotFoundException
	{
		for (int attempt = 0;; attempt++)
		{
			try
			{
				return request.get();
			}
			catch (SdkException e)
			{
				// Client-side failures, such as a timeout or no answer, carry no status and count
				// as 0, so they are retried.
				int status = e instanceof SdkServiceException ? ((SdkServiceException) e).statusCode() : 0;
				if (status == 404)
				{
					throw new S3NotFoundException(e.getMessage(), e);
				}
				// attempt counts from 0, so maxRetries 2 allows three calls in all, and zero or
				// less allows one; 429 and 5xx are retried, and any other 4xx is thrown at once.
				if (attempt >= maxRetries || (status >= 400 && status < 500 && status != 429))
				{
					throw e;
				}
			}
			try
			{
				// nextLong excludes its upper bound, hence the +1, so the maximum wait itself can
				// be drawn.
				Thread.sleep(ThreadLocalRandom.current().nextLong(retryMinWaitMillis, retryMaxWaitMillis + 1L));
			}
			catch (InterruptedException e)
			{
				// Restores the interrupt flag and stops retrying, surfacing as an unchecked
				// exception.
				Thread.currentThread().interrupt();
				throw new IllegalStateException("Interrupted waiting to retry S3", e);
			}
		}
	}

	/**
	 * The bucket or key does not exist.
	 */
	public static class S3NotFoundException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public S3NotFoundException(String message, Throwable cause)
		{
			super(message, cause);
		}
	}
}
