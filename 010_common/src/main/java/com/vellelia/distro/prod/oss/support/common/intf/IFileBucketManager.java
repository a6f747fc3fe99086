/*
 * Declares bucket management for an object store; every operation may throw, and the caller
 * chooses the element type of the bucket list.
 */
package com.vellelia.distro.prod.oss.support.common.intf;

import java.util.List;

public interface IFileBucketManager {
  //创建桶
  void createBucket(String bucketName) throws Exception;
  //删除桶
  boolean removeBucket(String bucketName) throws Exception;
  //是否存在桶
  boolean checkBucketExist(String bucketName) throws Exception;
  //获取桶列表
  <T> List<T> listBuckets() throws Exception;
}
