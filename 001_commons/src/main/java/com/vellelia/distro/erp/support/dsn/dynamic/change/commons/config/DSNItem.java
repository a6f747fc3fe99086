/*
 * Describes one named data source in a multi-DSN setup: its name, its URL and its group key items.
 * The connection properties come from DSNItemTemplate, and this item may leave them blank so that
 * the shared values apply.
 */
package com.vellelia.distro.erp.support.dsn.dynamic.change.commons.config;

import java.util.List;

/**
 * 多dsn路由中的一个dsn
 */
public class DSNItem extends DSNItemTemplate {

    /**
     * dsn名称
     */
    private String name;

    /**
     * YigoDSNChanger writes a null URL as an empty string. Unlike the other settings, the URL has
     * no shared fallback.
     */
    private String url;

    /**
     * 分组字段项
     */
    private List<DsnGroupKeyItem> groupKeys;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public List<DsnGroupKeyItem> getGroupKeys() {
        return groupKeys;
    }

    public void setGroupKeys(List<DsnGroupKeyItem> groupKeys) {
        this.groupKeys = groupKeys;
    }
}
