/*
 * Serializable snapshot of one document's changes, stored as Java-serialized bytes.
 * CompareDataServiceUtil.compareData reads the bytes back, casts the object to this type and walks
 * dataTableMap from table key to Table. Its formKey must be the same across every snapshot
 * compared in one call.
 */
package com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.struc;

import java.io.Serializable;
import java.util.Map;

/**
 * The stored bytes embed serialVersionUID, so changing it, or changing the field layout
 * incompatibly, makes files written earlier fail to deserialize.
 */
public class DiffDataJson implements Serializable {

	/**
	 *  NotSerializableException 异常
	 *  序列化ID
	 */
	public static final long serialVersionUID = 20230308000001L;
	/** 标准单据formKey */
    private String formKey;
    /** 单据唯一DocGUID */
    private long oid;
    /** 主表key */
    private String mainTableKey;
    /** 标准单据修改对应版本 */
    private Long docVerId;
    /** 数据信息 */
    private Map<String, Table> dataTableMap;

    public String getFormKey() {
        return formKey;
    }

    public void setFormKey(String formKey) {
        this.formKey = formKey;
    }

    public long getOid() {
        return oid;
    }

    public void setOid(long oid) {
        this.oid = oid;
    }

    public String getMainTableKey() {
        return mainTableKey;
    }

    public void setMainTableKey(String mainTableKey) {
        this.mainTableKey = mainTableKey;
    }

    public Long getDocVerId() {
        return docVerId;
    }

    public void setDocVerId(Long docVerId) {
        this.docVerId = docVerId;
    }

    public Map<String, Table> getDataTableMap() {
        return dataTableMap;
    }

    public void setDataTableMap(Map<String, Table> dataTableMap) {
        this.dataTableMap = dataTableMap;
    }
}
