/*
 * Routes attachment upload, download and deletion to the shared OSS file storage, always under one
 * fixed prefix. Every call fails if OssFileStorageProxy has not been given a storage yet. This
 * provider reports itself as the default only while OSS support is enabled.
 */
package com.vellelia.distro.prod.oss.support.common.mid;

import com.vellelia.distro.prod.oss.support.common.proxy.OssFileStorageProxy;
import com.vellelia.distro.prod.oss.support.common.struc.OssConfig;
import com.vellelia.distro.tech.yigosupport.extension.base.IAttachmentProviderWrapper;
import com.vellelia.yigo.mid.base.DefaultContext;

import java.io.ByteArrayInputStream;

public class OSSCustomAttachmentProvider implements IAttachmentProviderWrapper {


  /**
   * Passed as the storage prefix on every call, so all attachments share it whatever their form or
   * file name.
   */
  private final static String prefix = "yigo-attachment";

  @Override
  public String upload(DefaultContext defaultContext, String fileName, String formKey, long SOID, String oldPath,
      String seriesPath, byte[] bytes, boolean deleteOId) throws Exception {
    // File name, form key, SOID, old path, series path and deleteOId are ignored; the returned
    // path comes unchanged from the storage upload.
    return OssFileStorageProxy.getInstance().upload(prefix, new ByteArrayInputStream(bytes));
  }

  @Override
  public byte[] download(DefaultContext defaultContext, String formKey, String path) throws Throwable {
    return OssFileStorageProxy.getInstance().download(prefix, path);
  }

  @Override
  public void delete(DefaultContext context, String formKey, String path) throws Throwable {
    OssFileStorageProxy.getInstance().delete(prefix, path);
  }


  @Override
  public String getUploadPath(DefaultContext defaultContext, String fileName, String formKey, long SOID, String oldPath) {
    // Gives no path before upload.
    return null;
  }

  @Override
  public String uploadLarge(DefaultContext defaultContext, String fileName, String formKey, long SOID, String oldPath, byte[] bytes) {
    // Large uploads always fail with an unchecked exception.
    throw new RuntimeException("暂不支持");
  }

  @Override
  public boolean isDefault() {
    // Reads the static flag on each call, so a later setEnable changes the answer.
    return OssConfig.isEnable();
  }

  @Override
  public String getShortName() {
    return "OSSCustomAttachmentProvider";
  }

}
