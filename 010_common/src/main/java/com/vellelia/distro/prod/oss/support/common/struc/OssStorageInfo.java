/*
 * Immutable pair of bucket name and object name that together locate one stored object; both are
 * fixed by the constructor.
 */
package com.vellelia.distro.prod.oss.support.common.struc;

/**
 * 存储位置: 桶名与对象名
 */
public class OssStorageInfo {
  private final String bucketName;
  private final String objectName;

  public OssStorageInfo(String bucketName, String objectName) {
    this.bucketName = bucketName;
    this.objectName = objectName;
  }

  public String getBucketName() {
    return bucketName;
  }

  public String getObjectName() {
    return objectName;
  }
}
