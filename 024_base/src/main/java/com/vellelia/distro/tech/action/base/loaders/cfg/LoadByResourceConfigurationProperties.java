/*
 * Binds the lists of action resource prefixes and suffixes under the configured property prefix.
 * Each list stays null until the properties supply it, and the getter returns the bound list
 * itself.
 */
package com.vellelia.distro.tech.action.base.loaders.cfg;

import com.vellelia.distro.tech.action.base.BaseActionConfiguration;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Action 定义资源的位置: 资源路径 = prefix + "/a/b" (Action ID "a.b") + suffix
 */
@ConfigurationProperties(prefix = BaseActionConfiguration.ACTION_LOADER_RESOURCE_PREFIX)
public class LoadByResourceConfigurationProperties {

    /**
     * 资源前缀, 如 classpath:/actions
     */
    private List<String> prefixes;

    /**
     * 资源后缀, 如 yml, yaml
     */
    private List<String> suffixes;

    public List<String> getPrefixes() {
        return prefixes;
    }

    public void setPrefixes(List<String> prefixes) {
        this.prefixes = prefixes;
    }

    public List<String> getSuffixes() {
        return suffixes;
    }

    public void setSuffixes(List<String> suffixes) {
        this.suffixes = suffixes;
    }
}
