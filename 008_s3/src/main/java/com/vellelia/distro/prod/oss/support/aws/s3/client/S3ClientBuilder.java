/*
 * Builds a new S3Client from an S3AutoConfig, using static access and secret keys, the configured
 * region and an endpoint override so that any S3-compatible service can be addressed. The caller
 * owns the returned client and must close it, as every caller in S3FileStorage and S3BucketManager
 * does in a finally block.
 */
package com.vellelia.distro.prod.oss.support.aws.s3.client;

import com.vellelia.distro.prod.oss.support.aws.s3.config.S3AutoConfig;
import com.vellelia.distro.tech.commons.basis.MiscUtil;

import java.net.URI;
import java.net.URISyntaxException;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;

public class S3ClientBuilder {

    /**
     * 获取S3Client
     *
     * @return S3Client
     */
    public static S3Client buildClient(S3AutoConfig s3AutoConfig) {
        S3Client s3Client = null;
        Region region = Region.of(s3AutoConfig.getRegionId());

        try {
            s3Client = S3Client.builder()
                    .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(
                            s3AutoConfig.getAccessKey(),
                            s3AutoConfig.getSecretKey())))
                    .region(region)
                    .endpointOverride(new URI(s3AutoConfig.getEndpoint()))
                    .build();
        } catch (URISyntaxException e) {
            // A malformed endpoint string surfaces as an unchecked exception instead of the
            // checked URISyntaxException.
            throw MiscUtil.toRuntimeException(e);
        }
        return s3Client;
    }
}
