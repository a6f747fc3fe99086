/*
 * Holds one process-wide IFileStorage, which must be set once through setInstance before any
 * getInstance call. Reading before it is set, or setting it twice, throws.
 */
package com.vellelia.distro.prod.oss.support.common.proxy;

import com.vellelia.distro.tech.commons.basis.files.IFileStorage;

public class OssFileStorageProxy {

    private static IFileStorage fileStorage = null;

    public static IFileStorage getInstance() {
        if (null == fileStorage) {
            throw new RuntimeException("IFileStorage has not been inited");
        }
        return fileStorage;
    }

    public static void setInstance(IFileStorage fileStorage) {
        // Passing null while unset leaves it unset.
        if (null != OssFileStorageProxy.fileStorage) {
            throw new RuntimeException("IFileStorage has been inited,class:" + getInstance().getClass().getName());
        }
        OssFileStorageProxy.fileStorage = fileStorage;
    }
}
