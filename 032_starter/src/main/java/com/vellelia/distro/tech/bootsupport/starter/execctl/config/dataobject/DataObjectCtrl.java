/*
 * Holds one timeout rule for data objects: a group name whose patterns, together with the rule's
 * own patterns, select data object paths, plus the data object timeout and the SQL execution
 * timeout applied to a matching path. ExecutionControlUtils reads these values, and a SQL timeout
 * of 0 falls back to its default.
 */
package com.vellelia.distro.tech.bootsupport.starter.execctl.config.dataobject;

import java.util.List;

public class DataObjectCtrl {
    private String dataObjectGroup;
    private long dataObjectTimeoutMs;
    private long dbExecutionTimeoutMs;
    private List<String> patterns;
    public String getDataObjectGroup() {
        return dataObjectGroup;
    }
    public void setDataObjectGroup(String dataObjectGroup) {
        this.dataObjectGroup = dataObjectGroup;
    }
    public long getDataObjectTimeoutMs() {
        return dataObjectTimeoutMs;
    }
    public void setDataObjectTimeoutMs(long dataObjectTimeoutMs) {
        this.dataObjectTimeoutMs = dataObjectTimeoutMs;
    }
    public long getDbExecutionTimeoutMs() {
        return dbExecutionTimeoutMs;
    }
    public void setDbExecutionTimeoutMs(long dbExecutionTimeoutMs) {
        this.dbExecutionTimeoutMs = dbExecutionTimeoutMs;
    }
    public List<String> getPatterns() {
        return patterns;
    }
    public void setPatterns(List<String> patterns) {
        this.patterns = patterns;
    }
}
