/*
 * Holds one timeout rule for services: a group name and the rule's own patterns select service
 * ids, and a match supplies the request, transaction and SQL execution timeouts.
 * ExecutionControlUtils checks rules in list order and the first match wins, so broad patterns
 * belong after narrow ones.
 */
package com.vellelia.distro.tech.bootsupport.starter.execctl.config.service;

import java.util.List;

public class ServiceCtrl {
    private String serviceGroup;
    /**
     * A value of 0 leaves requests unlimited; only a SQL execution timeout of 0 gets a default.
     */
    private long requestTimeoutMs;
    private long dbTransactionTimeoutMs;
    private long dbExecutionTimeoutMs;
    private List<String> patterns;
    public String getServiceGroup() {
        return serviceGroup;
    }
    public void setServiceGroup(String serviceGroup) {
        this.serviceGroup = serviceGroup;
    }
    public long getRequestTimeoutMs() {
        return requestTimeoutMs;
    }
    public void setRequestTimeoutMs(long requestTimeoutMs) {
        this.requestTimeoutMs = requestTimeoutMs;
    }
    public long getDbTransactionTimeoutMs() {
        return dbTransactionTimeoutMs;
    }
    public void setDbTransactionTimeoutMs(long dbTransactionTimeoutMs) {
        this.dbTransactionTimeoutMs = dbTransactionTimeoutMs;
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
