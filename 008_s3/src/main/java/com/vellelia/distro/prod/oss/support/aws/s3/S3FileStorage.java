/*
 * Stores, fetches and deletes objects in an S3-compatible service whose keys, region and endpoint
 * come from the S3AutoConfig passed to the constructor. Every call builds its own S3Client through
 * S3ClientBuilder and closes it in a finally block, so no client is shared between calls or
 * threads. Upload splits its prefix into a bucket name and an object name, makes sure the bucket
 * exists through S3BucketManager, then puts the bytes. Download and delete instead take the bucket
 * name directly as their prefix argument.
 */
package com.vellelia.distro.prod.oss.support.aws.s3;

import com.vellelia.distro.prod.oss.support.aws.s3.client.S3ClientBuilder;
import com.vellelia.distro.prod.oss.support.aws.s3.config.S3AutoConfig;
import com.vellelia.distro.prod.oss.support.aws.s3.manager.S3BucketManager;
import com.vellelia.distro.prod.oss.support.common.struc.OssStorageInfo;
import com.vellelia.distro.prod.oss.support.common.util.OssSupportUtil;
import com.vellelia.distro.tech.commons.basis.MiscUtil;
import com.vellelia.distro.tech.commons.basis.files.IFileStorage;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.core.ResponseBytes;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.utils.IoUtils;

public class S3FileStorage implements IFileStorage {

    private final Logger logger = LoggerFactory.getLogger(S3FileStorage.class);


    /**
     * Bucket checks and creation go through this manager, which opens its own short-lived clients
     * from the same config.
     */
    private final S3BucketManager s3BucketManager;

    private final S3AutoConfig s3AutoConfig;

    public S3FileStorage(S3AutoConfig aliyunAutoConfig) {
        this.s3AutoConfig = aliyunAutoConfig;
        this.s3BucketManager = new S3BucketManager(aliyunAutoConfig);
    }

    /**
     * 上传 任意流
     *
     * @param prefix 前缀
     * @param inputStream 输入流
     * @return 文件ID
     * @throws IOException IO异常
     */
    public String upload(String prefix, InputStream inputStream) throws IOException {

        // Only the object name from this split is returned, so a caller must keep the bucket name
        // itself to download or delete the object later.
        OssStorageInfo storageInfo = OssSupportUtil.getPrefixSplit(prefix);

        final String bucketName = storageInfo.getBucketName();
        final String objectName = storageInfo.getObjectName();
        S3Client s3Client = null;
        try {
            s3Client = S3ClientBuilder.buildClient(s3AutoConfig);
            // The manager answers false both when the bucket is absent and when listing buckets
            // fails, so a listing error also leads to a create attempt.
            boolean haveBucket = s3BucketManager.checkBucketExist(bucketName);
            if (!haveBucket) {
                s3BucketManager.createBucket(bucketName);
            }
            // The bucket name is lowercased here just as the manager lowercases it, so a
            // mixed-case prefix still targets the bucket that was checked or created.
            PutObjectRequest putObjectRequest = PutObjectRequest.builder()
                    .bucket(bucketName.toLowerCase())
                    .key(objectName)
                    .build();
            // The whole stream is read into one byte array before sending, so the object must fit
            // in memory.
            s3Client.putObject(putObjectRequest, RequestBody.fromBytes(IoUtils.toByteArray(inputStream)));
        } catch (S3Exception e) {
            // Only S3Exception is converted to an unchecked exception; other runtime errors from
            // the SDK propagate unchanged.
            throw MiscUtil.toRuntimeException(e);
        } finally {
            if (s3Client != null) {
                s3Client.close();
            }
        }
        return objectName;
    }

    /**
     * 下载 byte[]
     *
     * @param fileId 文件ID
     * @return 字节数组
     */
    public byte[] download(String prefix, String fileId) {
        S3Client s3Client = null;
        try {
            s3Client = S3ClientBuilder.buildClient(s3AutoConfig);
            // The prefix is used as the bucket name without splitting, lowercased to match how
            // upload names buckets.
            GetObjectRequest objectRequest = GetObjectRequest
                    .builder()
                    .key(fileId)
                    .bucket(prefix.toLowerCase())
                    .build();
            // A failed fetch, such as a missing key, surfaces as an S3Exception that is rethrown
            // unchecked, so this method never returns null.
            ResponseBytes<GetObjectResponse> objectBytes = s3Client.getObjectAsBytes(objectRequest);
            return objectBytes.asByteArray();
        } catch (S3Exception e) {
            throw MiscUtil.toRuntimeException(e);
        } finally {
            if (s3Client != null) {
                s3Client.close();
            }
        }
    }

    /**
     * 删除文件
     *
     * @param fileId 文件ID
     * @return 是否删除成功
     */
    public boolean delete(String prefix, String fileId) {
        S3Client s3Client = null;
        try {
            s3Client = S3ClientBuilder.buildClient(s3AutoConfig);
            DeleteObjectRequest deleteObjectRequest = DeleteObjectRequest.builder().bucket(prefix.toLowerCase()).key(fileId).build();
            s3Client.deleteObject(deleteObjectRequest);
            return true;
        } catch (Exception e) {
            // Any failure, not only S3Exception, is logged by message alone and turned into a
            // false return.
            logger.error(e.getMessage());
        } finally {
            if (s3Client != null) {
                s3Client.close();
            }
        }
        return false;
    }

}
