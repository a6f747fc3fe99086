/*
 * Holds the execution-timeout settings as a plain bean with getters and setters. Control is off by
 * default, and the default SQL timeout is 0. The four lists of service and data-object groups and
 * controls have no defaults and stay null until they are set.
 */
package com.vellelia.distro.tech.bootsupport.starter.execctl.config;

import com.vellelia.distro.tech.bootsupport.starter.execctl.config.dataobject.DataObjectCtrl;
import com.vellelia.distro.tech.bootsupport.starter.execctl.config.dataobject.DataObjectGroup;
import com.vellelia.distro.tech.bootsupport.starter.execctl.config.service.ServiceCtrl;
import com.vellelia.distro.tech.bootsupport.starter.execctl.config.service.ServiceGroup;

import java.util.List;

/**
 * 执行超时控制配置, 绑定 yigoee.tech.bootsupport.execution-control
 */
public class ExecutionTimeoutControl {
    /**
     * 是否启用执行超时控制
     */
    private boolean enabled = false;
    /**
     * 匹配规则未指定 SQL 超时(0)时使用的默认 SQL 超时, 0 表示不限制
     */
    private long defaultDbSqlTimeoutMs = 0L;
    /**
     * Named groups of service-ID patterns. This list is null when it is not configured.
     */
    private List<ServiceGroup> serviceGroups;
    /**
     * Per-service control entries. This list is null when it is not configured.
     */
    private List<ServiceCtrl> serviceCtrls;
    /**
     * Named groups of data-object path patterns. This list is null when it is not configured.
     */
    private List<DataObjectGroup> dataObjectGroups;
    /**
     * Per-data-object control entries. This list is null when it is not configured.
     */
    private List<DataObjectCtrl> dataObjectCtrls;
    public boolean isEnabled() {
        return enabled;
    }
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    /**
     * A value of 0 here means no limit. It applies only where a matching rule gives an SQL timeout
     * of 0.
     */
    public long getDefaultDbSqlTimeoutMs() {
        return defaultDbSqlTimeoutMs;
    }
    public void setDefaultDbSqlTimeoutMs(long defaultDbSqlTimeoutMs) {
        this.defaultDbSqlTimeoutMs = defaultDbSqlTimeoutMs;
    }
    public List<ServiceGroup> getServiceGroups() {
        return serviceGroups;
    }
    public void setServiceGroups(List<ServiceGroup> serviceGroups) {
        this.serviceGroups = serviceGroups;
    }
    public List<ServiceCtrl> getServiceCtrls() {
        return serviceCtrls;
    }
    public void setServiceCtrls(List<ServiceCtrl> serviceCtrls) {
        this.serviceCtrls = serviceCtrls;
    }
    public List<DataObjectGroup> getDataObjectGroups() {
        return dataObjectGroups;
    }
    public void setDataObjectGroups(List<DataObjectGroup> dataObjectGroups) {
        this.dataObjectGroups = dataObjectGroups;
    }
    public List<DataObjectCtrl> getDataObjectCtrls() {
        return dataObjectCtrls;
    }
    public void setDataObjectCtrls(List<DataObjectCtrl> dataObjectCtrls) {
        this.dataObjectCtrls = dataObjectCtrls;
    }
}
