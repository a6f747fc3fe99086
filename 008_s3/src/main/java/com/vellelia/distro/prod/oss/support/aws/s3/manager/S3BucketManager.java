/*
 * Creates, removes, checks and lists buckets for the credentials in an S3AutoConfig. Each method
 * opens a client through S3ClientBuilder and closes it in a finally block. Bucket names are
 * lowercased before use so they match the names S3FileStorage puts objects under. Only
 * createBucket rethrows S3Exception; the other methods log the message and fall back to false or
 * null, so their callers cannot tell an error from a negative answer.
 */
package com.vellelia.distro.prod.oss.support.aws.s3.manager;

import com.vellelia.distro.prod.oss.support.aws.s3.client.S3ClientBuilder;
import com.vellelia.distro.prod.oss.support.aws.s3.config.S3AutoConfig;
import com.vellelia.distro.prod.oss.support.common.intf.IFileBucketManager;
import com.vellelia.distro.tech.commons.basis.MiscUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.Bucket;
import software.amazon.awssdk.services.s3.model.CreateBucketConfiguration;
import software.amazon.awssdk.services.s3.model.CreateBucketRequest;
import software.amazon.awssdk.services.s3.model.DeleteBucketRequest;
import software.amazon.awssdk.services.s3.model.ListBucketsRequest;
import software.amazon.awssdk.services.s3.model.S3Exception;

public class S3BucketManager implements IFileBucketManager {

    private final Logger logger = LoggerFactory.getLogger(S3BucketManager.class);

    private final S3AutoConfig s3AutoConfig;

    public S3BucketManager(S3AutoConfig s3AutoConfig) {

        this.s3AutoConfig = s3AutoConfig;
    }

    /**
     * 创建一个新的 Bucket
     *
     * @param bucketName 名称
     */
    public void createBucket(String bucketName) {
        S3Client s3Client = null;
        bucketName = bucketName.toLowerCase();
        Region region = Region.of(s3AutoConfig.getRegionId());
        try {
            s3Client = S3ClientBuilder.buildClient(s3AutoConfig);

            // The location constraint repeats the configured region, so the bucket is created in
            // the same region the client is set up for.
            s3Client.createBucket(CreateBucketRequest
                    .builder()
                    .bucket(bucketName)
                    .createBucketConfiguration(
                            CreateBucketConfiguration.builder()
                                    .locationConstraint(region.id())
                                    .build())
                    .build());
            logger.info("Has created bucket -------> > > {}", bucketName);

        } catch (S3Exception e) {
            throw MiscUtil.toRuntimeException(e);
        } finally {
            if (s3Client != null) {
                s3Client.close();
            }
        }
    }

    /**
     * 删除 Bucket 仅当 Bucket 为空时可以被删除
     */
    public boolean removeBucket(String bucketName) {
        S3Client s3Client = null;
        bucketName = bucketName.toLowerCase();
        try {
            s3Client = S3ClientBuilder.buildClient(s3AutoConfig);

            DeleteBucketRequest deleteBucketRequest = DeleteBucketRequest.builder().bucket(bucketName).build();
            // A rejected delete, such as one on a bucket that still holds objects, is caught below
            // and reported as false.
            s3Client.deleteBucket(deleteBucketRequest);
            return true;
        } catch (Exception e) {
            logger.error(e.getMessage());
        } finally {
            if (s3Client != null) {
                s3Client.close();
            }
        }
        return false;
    }

    /**
     * 确认 Bucket 是否存在
     *
     * @param bucketName 存储桶名称
     * @return 是否存在
     */
    public boolean checkBucketExist(String bucketName) {
        S3Client s3Client = null;
        try {
            s3Client = S3ClientBuilder.buildClient(s3AutoConfig);

            ListBucketsRequest listBucketsRequest = ListBucketsRequest.builder().build();
            // Existence is decided by listing the buckets these credentials own, so a name taken
            // by another account still counts as absent here.
            List<Bucket> bucketList = s3Client.listBuckets(listBucketsRequest).buckets();

            // The argument is lowercased before an exact match, e.g. "Reports" matches a listed
            // bucket named "reports".
            return bucketList.stream().anyMatch(bucket -> bucket.name().equals(bucketName.toLowerCase()));
        } catch (Exception e) {
            // Listing errors give false, the same answer as a missing bucket.
            logger.error(e.getMessage());
        } finally {
            if (s3Client != null) {
                s3Client.close();
            }
        }
        return false;
    }

    /**
     * 列出所有 Bucket
     *
     * @return List<Bucket> 所有者为当前登录账号的AccessKey
     */
    public List<Bucket> listBuckets() {
        S3Client s3Client = null;

        try {
            s3Client = S3ClientBuilder.buildClient(s3AutoConfig);

            ListBucketsRequest listBucketsRequest = ListBucketsRequest.builder().build();
            return s3Client.listBuckets(listBucketsRequest).buckets();
        } catch (Exception e) {
            logger.error(e.getMessage());
        } finally {
            if (s3Client != null) {
                s3Client.close();
            }
        }
        // Null, not an empty list, signals a failed listing, so callers must check for it before
        // iterating.
        return null;
    }
}
