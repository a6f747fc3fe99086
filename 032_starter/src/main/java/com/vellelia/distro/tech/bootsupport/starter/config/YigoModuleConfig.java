/*
 * Spring binds the ignore-solution-resources list under yigoee.tech.bootsupport.modules into this
 * bean. The list has no default, so its getter returns null when nothing is configured.
 */
package com.vellelia.distro.tech.bootsupport.starter.config;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Yigo 模块相关配置, 绑定 yigoee.tech.bootsupport.modules
 */
@Configuration
@ConfigurationProperties(prefix = "yigoee.tech.bootsupport.modules")
public class YigoModuleConfig {

    /**
     * 全局忽略的 Solution 资源全路径通配(Path Wildcard), 如 classpath*:Solution/OA/META-INF/**
     */
    private List<String> ignoreSolutionResources;

    /**
     * Returns null, not an empty list, when the property is absent, so callers must handle null.
     */
    public List<String> getIgnoreSolutionResources() {
        return ignoreSolutionResources;
    }

    public void setIgnoreSolutionResources(List<String> ignoreSolutionResources) {
        this.ignoreSolutionResources = ignoreSolutionResources;
    }
}
