/*
 * Pairs a name with a map of string properties, so that one extension setting is carried as a
 * single value.
 */
package com.vellelia.distro.erp.support.dsn.dynamic.change.commons.config;

import java.util.Map;

/**
 * 扩展配置信息(xa, druid)
 */
public class ExtConfig {

    private String name;

    private Map<String, String> props;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, String> getProps() {
        return props;
    }

    public void setProps(Map<String, String> props) {
        this.props = props;
    }
}
