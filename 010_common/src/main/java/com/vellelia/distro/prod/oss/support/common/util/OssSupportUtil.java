/*
 * Splits a storage prefix into a bucket name and an object name, and substitutes a random UUID
 * when no object name is given.
 */
package com.vellelia.distro.prod.oss.support.common.util;

import com.vellelia.distro.prod.oss.support.common.struc.OssStorageInfo;

import java.util.UUID;

public class OssSupportUtil {

  public static OssStorageInfo getPrefixSplit(String prefix){
    String bucketName = null;
    String objectName = null;
    int splitIdx = prefix.indexOf("/");
    // A slash at index 0 counts as none; e.g. "docs/a/-1" gives bucket "docs" and object "a/" plus
    // a UUID.
    if(splitIdx > 0){
      bucketName = prefix.substring(0,splitIdx);
      objectName = prefix.substring(splitIdx + 1);
      int lastSplitIdx = objectName.lastIndexOf("/");
      if("-1".equals(objectName.substring(lastSplitIdx + 1))){
        objectName = objectName.substring(0,lastSplitIdx + 1) + UUID.randomUUID().toString();
      }
    } else {
      // Only this branch lowercases the bucket name, e.g. "Docs" becomes "docs".
      bucketName = prefix.toLowerCase();
      objectName = UUID.randomUUID().toString() ;
    }
    return new OssStorageInfo(bucketName,objectName);
  }

}
