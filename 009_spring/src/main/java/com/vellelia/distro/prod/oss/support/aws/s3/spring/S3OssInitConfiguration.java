/*
 * Once injection finishes, writes two pieces of static state that other code reads: the storage
 * instance held by OssFileStorageProxy and the enable flag in OssConfig. Code that reads either
 * one before this bean initializes does not see these values.
 */
package com.vellelia.distro.prod.oss.support.aws.s3.spring;

import com.vellelia.distro.prod.oss.support.aws.s3.S3FileStorage;
import com.vellelia.distro.prod.oss.support.common.constant.OssSupportConstant;
import com.vellelia.distro.prod.oss.support.common.proxy.OssFileStorageProxy;
import com.vellelia.distro.prod.oss.support.common.struc.OssConfig;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the S3 file storage as the instance behind the OSS file storage proxy.
 */
@Configuration
@ComponentScan
public class S3OssInitConfiguration {
    @Autowired
    private S3FileStorage fileStorage;

    /**
     * Resolves the enable key under the OSS support prefix and falls back to false when the key is
     * absent, so support stays off unless configured.
     */
    @Value("${" + OssSupportConstant.OSS_SUPPORT_PREFIX + ".enable:false}")
    private boolean enable;

    @PostConstruct
    public void init() {
        OssFileStorageProxy.setInstance(fileStorage);
        OssConfig.setEnable(enable);
    }
}
