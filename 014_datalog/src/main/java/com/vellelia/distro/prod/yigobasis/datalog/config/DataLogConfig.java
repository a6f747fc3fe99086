/*
 * Mutable settings of the data change log: whether logs are saved asynchronously, whether
 * unchanged rows are recorded, which system fields are left out and which forms are not logged.
 * The list fields start with their defaults and are replaced whole by their setters.
 */
package com.vellelia.distro.prod.yigobasis.datalog.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 变更日志配置, bound from distro.prod.components.yigobasis.yigo-basis-data-log.
 */
public class DataLogConfig {

    /**
     * 是否异步保存日志
     */
    private boolean async = true;

    /**
     * 是否记录未修改的数据
     */
    private boolean recordUnmodified = false;

    /**
     * 不记录变更的系统字段
     */
    private List<String> systemFields = new ArrayList<>(Arrays.asList("OID", "SOID", "POID", "VERID", "DVERID",
            "Creator", "CreateTime", "Modifier", "ModifyTime", "ClusterID"));

    /**
     * 不记录日志的单据(FormKey)
     */
    private List<String> externalIgnoreBills = new ArrayList<>();

    public boolean isAsync() {
        return async;
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    /**
     * Defaults to false, so rows without changes produce no log entry.
     */
    public boolean isRecordUnmodified() {
        return recordUnmodified;
    }

    public void setRecordUnmodified(boolean recordUnmodified) {
        this.recordUnmodified = recordUnmodified;
    }

    /**
     * Returns the live list, so changes made through it alter this config.
     */
    public List<String> getSystemFields() {
        return systemFields;
    }

    /**
     * Replaces the default list entirely; the defaults are not merged in.
     */
    public void setSystemFields(List<String> systemFields) {
        this.systemFields = systemFields;
    }

    public List<String> getExternalIgnoreBills() {
        return externalIgnoreBills;
    }

    /**
     * Starts empty, so no form is ignored unless a list is set.
     */
    public void setExternalIgnoreBills(List<String> externalIgnoreBills) {
        this.externalIgnoreBills = externalIgnoreBills;
    }
}
