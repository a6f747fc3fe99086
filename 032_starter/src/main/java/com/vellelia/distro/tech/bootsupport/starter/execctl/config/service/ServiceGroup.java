/*
 * A name paired with a list of service-ID patterns. Both fields stay null until their setters are
 * called.
 */
package com.vellelia.distro.tech.bootsupport.starter.execctl.config.service;

import java.util.List;

/**
 * 服务分组: 以名称标识的一组服务 ID 通配
 */
public class ServiceGroup {
    private String name;
    private List<String> patterns;
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public List<String> getPatterns() {
        return patterns;
    }
    public void setPatterns(List<String> patterns) {
        this.patterns = patterns;
    }
}
