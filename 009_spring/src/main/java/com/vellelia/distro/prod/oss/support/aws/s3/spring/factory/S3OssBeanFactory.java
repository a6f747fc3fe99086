/*
 * Spring binds properties under the S3 prefix onto a new S3AutoConfig bean, then passes that bean
 * to the S3FileStorage factory method.
 */
package com.vellelia.distro.prod.oss.support.aws.s3.spring.factory;

import com.vellelia.distro.prod.oss.support.aws.s3.S3FileStorage;
import com.vellelia.distro.prod.oss.support.aws.s3.config.S3AutoConfig;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@Component
public class S3OssBeanFactory {
    @Bean
    public S3FileStorage getS3FileStorage(S3AutoConfig s3AutoConfig) {
        return new S3FileStorage(s3AutoConfig);
    }

    @Bean
    @ConfigurationProperties(prefix = "distro.prod.components.oss-support.aws.s3")
    public S3AutoConfig getS3AutoConfig() {
        return new S3AutoConfig();
    }
}
