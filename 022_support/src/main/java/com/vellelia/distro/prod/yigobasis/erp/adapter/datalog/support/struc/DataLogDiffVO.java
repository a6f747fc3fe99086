/*
 * Plain mutable bean that holds one logged document change. It records who made the change
 * (operator id), which form and document it touched (key, caption, number, id, version and
 * status), and when it happened. It also carries the data key and object name, trace and span ids,
 * and the storage path of the serialized document data. Every field except optTime and the three
 * trace ids starts non-null, so unset numbers read as -1 or 0 and unset strings as empty.
 * CompareDataServiceUtil reads columns named DocJsonFilePath and OperID from its log table, and
 * these share names with two of the fields here.
 */
package com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.struc;

import java.util.Date;

/**
 * 记录差异数据存储的实体
 *
 */
public class DataLogDiffVO {
	private Long operID = -1L;
	private String formKey = "";
	private String formCaption = "";
	private String docNo = "";
	private Date optTime;
	private String dataKey = "";
	private String dataObjName = "";
	private String traceId;
	private String spanId;
	private String parentSpanId;
	private Long docOID = -1L;
	private Long docVerID = 0L;
	private Integer docStatus = 0;
	private String docJsonFilePath = "";

	public Long getOperID() {
		return operID;
	}

	public void setOperID(Long operID) {
		this.operID = operID;
	}

	public String getFormKey() {
		return formKey;
	}

	public void setFormKey(String formKey) {
		this.formKey = formKey;
	}

	public String getFormCaption() {
		return formCaption;
	}

	public void setFormCaption(String formCaption) {
		this.formCaption = formCaption;
	}

	public String getDocNo() {
		return docNo;
	}

	public void setDocNo(String docNo) {
		this.docNo = docNo;
	}

	public Date getOptTime() {
		return optTime;
	}

	public void setOptTime(Date optTime) {
		this.optTime = optTime;
	}

	public String getDataKey() {
		return dataKey;
	}

	public void setDataKey(String dataKey) {
		this.dataKey = dataKey;
	}

	public String getDataObjName() {
		return dataObjName;
	}

	public void setDataObjName(String dataObjName) {
		this.dataObjName = dataObjName;
	}

	public String getTraceId() {
		return traceId;
	}

	public void setTraceId(String traceId) {
		this.traceId = traceId;
	}

	public String getSpanId() {
		return spanId;
	}

	public void setSpanId(String spanId) {
		this.spanId = spanId;
	}

	public String getParentSpanId() {
		return parentSpanId;
	}

	public void setParentSpanId(String parentSpanId) {
		this.parentSpanId = parentSpanId;
	}

	public Integer getDocStatus() {
		return docStatus;
	}

	public void setDocStatus(Integer docStatus) {
		this.docStatus = docStatus;
	}

	public String getDocJsonFilePath() {
		return docJsonFilePath;
	}

	public void setDocJsonFilePath(String docJsonFilePath) {
		this.docJsonFilePath = docJsonFilePath;
	}

	public Long getDocVerID() {
		return docVerID;
	}

	public void setDocVerID(Long docVerID) {
		this.docVerID = docVerID;
	}

	/**
	 * Returns an unboxed primitive. The default is -1 and the only setter takes a primitive long,
	 * so this field is never null, unlike docVerID, which setDocVerID may set to null.
	 */
	public long getDocOID() {
		return docOID;
	}

	public void setDocOID(long docOID) {
		this.docOID = docOID;
	}
}
