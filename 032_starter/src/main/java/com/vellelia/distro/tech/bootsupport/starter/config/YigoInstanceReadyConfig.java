/*
 * Spring binds three lists of URL strings under yigoee.tech.bootsupport.instance-ready into this
 * bean. Each list starts out empty, so a getter returns null only if its setter was given null.
 * The getters hand out the stored list itself, so changes a caller makes to it are seen by every
 * later reader.
 */
package com.vellelia.distro.tech.bootsupport.starter.config;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * 实例就绪过滤器配置, 绑定 yigoee.tech.bootsupport.instance-ready
 */
@Configuration
@ConfigurationProperties(prefix = "yigoee.tech.bootsupport.instance-ready")
public class YigoInstanceReadyConfig {

    /**
     * 未就绪时转到 PC 等待页面的页面地址(servlet path)
     */
    private List<String> appPcPageUrls = new ArrayList<>();

    /**
     * 未就绪时转到移动端等待页面的页面地址(servlet path)
     */
    private List<String> appMobilePageUrls = new ArrayList<>();

    /**
     * 不依赖 Yigo 实例状态的地址通配
     */
    private List<String> yigoIndepUrls = new ArrayList<>();

    public List<String> getAppPcPageUrls() {
        return appPcPageUrls;
    }

    public void setAppPcPageUrls(List<String> appPcPageUrls) {
        this.appPcPageUrls = appPcPageUrls;
    }

    public List<String> getAppMobilePageUrls() {
        return appMobilePageUrls;
    }

    public void setAppMobilePageUrls(List<String> appMobilePageUrls) {
        this.appMobilePageUrls = appMobilePageUrls;
    }

    /**
     * Patterns for addresses that do not depend on Yigo instance state. This list is empty unless
     * it is configured.
     */
    public List<String> getYigoIndepUrls() {
        return yigoIndepUrls;
    }

    public void setYigoIndepUrls(List<String> yigoIndepUrls) {
        this.yigoIndepUrls = yigoIndepUrls;
    }
}
