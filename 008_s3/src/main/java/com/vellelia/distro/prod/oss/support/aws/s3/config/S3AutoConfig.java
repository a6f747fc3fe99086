/*
 * Mutable holder of the S3 endpoint, the access and secret key pair and the region id, filled
 * through setters and read back through getters.
 */
package com.vellelia.distro.prod.oss.support.aws.s3.config;

/**
 * S3 连接配置, 由 distro.prod.components.oss-support.aws.s3.* 绑定
 */
public class S3AutoConfig {

    private String endpoint;

    private String accessKey;

    /**
     * Secret half of the credential pair whose public half is accessKey.
     */
    private String secretKey;

    private String regionId;

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getRegionId() {
        return regionId;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }
}
