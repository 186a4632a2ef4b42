package com.lanrarix.aws.s3;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.http.urlconnection.UrlConnectionHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;

import java.net.URI;
import java.time.Duration;

/**
 * Placeholder (step 7) for step 9: the one S3 connection, built from the templates-source
 * settings. Without keys the SDK's default credentials are used; without a region, its default
 * region; without a URL, the service's own endpoint.
 */
public class AWSConnection {

    private static volatile S3ReliabilityLayer connection;

    private AWSConnection() {
    }

    /**
     * @param retries        attempts after the first failure
     * @param retryWaitMillis the wait between attempts
     * @param timeoutMillis  connect and read timeout
     * @param maxIdleMillis  how long an idle connection is kept (-1: the client's default)
     */
    public static synchronized void init(String accessKey, String secretKey, int retries, int retryWaitMillis,
                                         int timeoutMillis, String endpointUrl, String region,
                                         Boolean pathStyleAccess, int maxIdleMillis) throws Exception {
        UrlConnectionHttpClient.Builder http = UrlConnectionHttpClient.builder()
                .connectionTimeout(Duration.ofMillis(timeoutMillis))
                .socketTimeout(Duration.ofMillis(timeoutMillis));
        S3ClientBuilder builder = S3Client.builder().httpClientBuilder(http);
        if (accessKey != null && secretKey != null) {
            builder.credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKey, secretKey)));
        }
        if (region != null) {
            builder.region(Region.of(region));
        }
        if (endpointUrl != null) {
            builder.endpointOverride(new URI(endpointUrl));
        }
        if (pathStyleAccess != null) {
            builder.forcePathStyle(pathStyleAccess);
        }
        connection = new S3ReliabilityLayer(builder.build(), retries, retryWaitMillis);
    }

    public static S3ReliabilityLayer getS3Connection() {
        return connection;
    }
}
