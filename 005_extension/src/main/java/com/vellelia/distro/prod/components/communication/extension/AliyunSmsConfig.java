/*
 * Binds the Aliyun SMS credentials, region and endpoint from Spring properties into static fields
 * and exposes them through static getters. AliyunSMSAdapter is built with new, so it reads these
 * values at send time through the getters. The class also registers the adapter bean and a
 * classpath solution, each behind its own enable property, and logs the loaded settings once the
 * setters have run.
 */
package com.vellelia.distro.prod.components.communication.extension;

import com.vellelia.distro.prod.components.communication.extension.impl.AliyunSMSAdapter;
import com.vellelia.distro.prod.components.communication.sms.intf.SMSAdapter;
import com.vellelia.distro.tech.bootsupport.starter.api.YigoRawConfiger;
import com.vellelia.distro.tech.bootsupport.starter.api.ctx.ConfigerContext;
import com.vellelia.distro.tech.bootsupport.starter.deployment.SpringResourceMultiSolutionMetaResolverFactory;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AliyunSmsConfig {
    private Logger log = LoggerFactory.getLogger(AliyunSmsConfig.class);

    private static String accessKeyId;
    private static String accessKeySecret;
    private static String regionId;
    private static String endpoint;



    /**
     * Registered only when the sms enable property is present and not false, which is the Spring
     * default when havingValue is empty.
     */
    @Bean
    @ConditionalOnProperty(prefix = "distro.prod.components.communication.sms", value = "enable")
    public SMSAdapter smsAdapter() {
        return new AliyunSMSAdapter();
    }

    /**
     * Guarded by its own solution enable property, independent of the adapter bean above.
     */
    @Bean
    @ConditionalOnProperty(prefix = "distro.prod.components.communication.sms.solution", value = "enable")
    public YigoRawConfiger appenappendAliyunSmsSolutiondSmsSolution() {

        return new YigoRawConfiger() {
            @Override
            public void prepare(ConfigerContext context) {
                context.addSolution("sln-yigo-aliyun-sms-support",
                        SpringResourceMultiSolutionMetaResolverFactory.class,
                        SpringResourceMultiSolutionMetaResolverFactory.buildParas("classpath:/yigo-aliyun-sms-support-solution"));
            }
        };
    }

    @PostConstruct
    public void postConstruct() {
        // the secret itself is never written to the log
        log.info("aliyun print configuration -> {accessKeyId：" + accessKeyId + "," + "accessKeySecret:"
                + (accessKeySecret == null || accessKeySecret.isEmpty() ? "" : "******")
                + ",regionId:" + regionId + "}");
    }

    @Value("${distro.prod.components.communication.sms.aliyun.accessKeyId:}")
    public void setAccessKeyId(String accessKeyId) {
        AliyunSmsConfig.accessKeyId = accessKeyId;
    }

    @Value("${distro.prod.components.communication.sms.aliyun.accessKeySecret:}")
    public void setAccessKeySecret(String accessKeySecret){
        AliyunSmsConfig.accessKeySecret = accessKeySecret;
    }

    @Value("${distro.prod.components.communication.sms.aliyun.regionId:cn-hangzhou}")
    public void setRegionId(String regionId){
        AliyunSmsConfig.regionId = regionId;
    }

    /**
     * The SendSms endpoint (host[:port]); unset, it is the public Aliyun one.
     */
    @Value("${distro.prod.components.communication.sms.aliyun.endpoint:dysmsapi.aliyuncs.com}")
    public void setEndpoint(String endpoint){
        AliyunSmsConfig.endpoint = endpoint;
    }

    public static String getAccessKeyId() {
        return accessKeyId;
    }

    public static String getAccessKeySecret() {
        return accessKeySecret;
    }

    public static String getRegionId() {
        return regionId;
    }

    public static String getEndpoint() {
        return endpoint;
    }
}
