/*
 * Mutable holder that pairs a document id, operation time, version and operator id with the
 * DiffDataJson describing what changed. Every field starts null, so each getter returns null until
 * its setter is called.
 */
package com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.struc;

import java.util.Date;

/**
 * 记录差异数据存储的实体
 *
 */
public class ErpDataLogDiffVO {
    private Long docOid;
    private Date optTime;
    private Long version;
    private Long operId;
    private DiffDataJson diffDataJson;

    public Long getDocOid() {
        return docOid;
    }

    public void setDocOid(Long docOid) {
        this.docOid = docOid;
    }

    public Date getOptTime() {
        return optTime;
    }

    public void setOptTime(Date optTime) {
        this.optTime = optTime;
    }

    /**
     * Null when no version was set. Both setVersion overloads write the same field.
     */
    public Long getVersion() {
        return version;
    }

    /**
     * The primitive is boxed on assignment, so this overload can never store null; use the Long
     * overload to clear the version.
     */
    public void setVersion(long version) {
        this.version = version;
    }

    public DiffDataJson getDiffDataJson() {
        return diffDataJson;
    }

    public void setDiffDataJson(DiffDataJson diffDataJson) {
        this.diffDataJson = diffDataJson;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public Long getOperId() {
        return operId;
    }

    public void setOperId(Long operId) {
        this.operId = operId;
    }
}
