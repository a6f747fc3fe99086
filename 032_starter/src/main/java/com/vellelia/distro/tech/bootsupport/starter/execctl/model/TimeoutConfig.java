/*
 * Collects the timeouts resolved for one call by ExecutionControlUtils: service, transaction, per
 * data object path, and SQL execution. Boxed fields stay null when no rule matched, and the caller
 * treats null, like 0, as no limit.
 */
package com.vellelia.distro.tech.bootsupport.starter.execctl.model;

import java.util.Map;

public class TimeoutConfig {
    private Long serviceTimeoutMs;
    private Long transactionTimeoutMs;
    /**
     * Keyed by the exact data object path string that matched a rule.
     */
    private Map<String, Long> dataObjectTimeoutMsMap;
    private Long dbExectionTimeoutMs;
    public Long getServiceTimeoutMs() {
        return serviceTimeoutMs;
    }
    public void setServiceTimeoutMs(Long serviceTimeoutMs) {
        this.serviceTimeoutMs = serviceTimeoutMs;
    }
    public Long getTransactionTimeoutMs() {
        return transactionTimeoutMs;
    }
    public void setTransactionTimeoutMs(Long transactionTimeoutMs) {
        this.transactionTimeoutMs = transactionTimeoutMs;
    }
    public Map<String, Long> getDataObjectTimeoutMsMap() {
        return dataObjectTimeoutMsMap;
    }
    public void setDataObjectTimeoutMsMap(Map<String, Long> dataObjectTimeoutMsMap) {
        this.dataObjectTimeoutMsMap = dataObjectTimeoutMsMap;
    }
    public Long getDbExectionTimeoutMs() {
        return dbExectionTimeoutMs;
    }
    public void setDbExectionTimeoutMs(Long dbExectionTimeoutMs) {
        this.dbExectionTimeoutMs = dbExectionTimeoutMs;
    }
}
