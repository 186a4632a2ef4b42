package com.lanrarix.aws.s3;

import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.s3.model.S3Exception;

import java.util.function.Supplier;

/**
 * Placeholder (step 7) for step 9: S3 calls retried a few times on failure; a missing object is
 * reported as {@link S3NotFoundException} at once.
 */
public class S3ReliabilityLayer {

    /** The object asked for does not exist. */
    public static class S3NotFoundException extends Exception {
        public S3NotFoundException(String message) {
            super(message);
        }
    }

    private final S3Client client;
    private final int retries;
    private final long retryWaitMillis;

    S3ReliabilityLayer(S3Client client, int retries, long retryWaitMillis) {
        this.client = client;
        this.retries = retries;
        this.retryWaitMillis = retryWaitMillis;
    }

    public HeadObjectResponse getObjectMetadata(String bucket, String key) throws S3NotFoundException {
        return call(() -> client.headObject(HeadObjectRequest.builder().bucket(bucket).key(key).build()), key);
    }

    public ResponseInputStream<GetObjectResponse> getObject(String bucket, String key) throws S3NotFoundException {
        return call(() -> client.getObject(GetObjectRequest.builder().bucket(bucket).key(key).build()), key);
    }

    public ListObjectsV2Response listObjects(ListObjectsV2Request request) throws S3NotFoundException {
        return call(() -> client.listObjectsV2(request), request.prefix());
    }

    private <T> T call(Supplier<T> s3Call, String key) throws S3NotFoundException {
        for (int attempt = 0; ; attempt++) {
            try {
                return s3Call.get();
            } catch (NoSuchKeyException e) {
                throw new S3NotFoundException("Not found:" + key);
            } catch (S3Exception e) {
                if (e.statusCode() == 404) {
                    throw new S3NotFoundException("Not found:" + key);
                }
                if (attempt >= retries || e.statusCode() < 500) {
                    throw e;
                }
            } catch (SdkException e) {
                if (attempt >= retries) {
                    throw e;
                }
            }
            try {
                Thread.sleep(retryWaitMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted calling S3", e);
            }
        }
    }
}
