/*
 * A name paired with a list of data-object path patterns. Both fields stay null until their
 * setters are called.
 */
package com.vellelia.distro.tech.bootsupport.starter.execctl.config.dataobject;

import java.util.List;

/**
 * 数据对象分组: 以名称标识的一组数据对象路径(projectKey/key)通配
 */
public class DataObjectGroup {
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
