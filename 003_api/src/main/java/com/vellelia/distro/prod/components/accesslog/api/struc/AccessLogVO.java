/*
 * Mutable record for one access log entry, of the type taken by rules, providers and
 * IAccessLogDBIO.saveLog. Fields are package-private and exposed through plain getters and
 * setters. Each field except optTime starts with a default: empty strings, -1 for the two ids and
 * 0 for the numeric values, so a freshly built record holds no null strings.
 */
package com.vellelia.distro.prod.components.accesslog.api.struc;

import java.util.Date;

public class AccessLogVO {

	/**
	 * The only field without a default, so it is null until setOptTime is called.
	 */
	Date optTime;
	/**
	 * -1 marks an operator id that was never set.
	 */
	long operatorId = -1;
	String formKey = "";
	String formCaption = "";
	String formType = "";

	String optKey = "";
	String optType = "";
	String optName = "";
	String optDesc = "";

	String service = "";
	String serviceCmd = "";
	String serviceArgs = "";
	/**
	 * Defaults to 0 when no result has been recorded.
	 */
	int serviceResult = 0;

	String dataKey = "";
	String dataName = "";
	/**
	 * Like operatorId, -1 marks an unset document id.
	 */
	long docOId = -1;
	int docVerId = 0;
	String docNo = "";
	int docStatus = 0;
	/**
	 * Held as an int rather than a boolean, defaulting to 0.
	 */
	int docIsNew = 0;
	String errorFile = "";
	String sysIdentity = "";
	/**
	 * A long, starting at 0 until setCostTime stores a value.
	 */
	long costTime = 0;
	
	/**
	 * Tracing identifiers, all empty strings by default.
	 */
	String traceId = "";
	String spanId = "";
	String parentSpanId = "";
	/**
	 * Empty by default, like the tracing fields above it.
	 */
	String entryPath = "";

	public Date getOptTime() {
		return optTime;
	}

	public void setOptTime(Date optTime) {
		this.optTime = optTime;
	}

	public long getOperatorId() {
		return operatorId;
	}

	public void setOperatorId(long operatorId) {
		this.operatorId = operatorId;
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

	public String getFormType() {
		return formType;
	}

	public void setFormType(String formType) {
		this.formType = formType;
	}

	public String getOptKey() {
		return optKey;
	}

	public void setOptKey(String optKey) {
		this.optKey = optKey;
	}

	public String getOptType() {
		return optType;
	}

	public void setOptType(String optType) {
		this.optType = optType;
	}

	public String getOptName() {
		return optName;
	}

	public void setOptName(String optName) {
		this.optName = optName;
	}

	public String getOptDesc() {
		return optDesc;
	}

	public void setOptDesc(String optDesc) {
		this.optDesc = optDesc;
	}

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

	public String getServiceCmd() {
		return serviceCmd;
	}

	public void setServiceCmd(String serviceCmd) {
		this.serviceCmd = serviceCmd;
	}

	public String getServiceArgs() {
		return serviceArgs;
	}

	public void setServiceArgs(String serviceArgs) {
		this.serviceArgs = serviceArgs;
	}

	public int getServiceResult() {
		return serviceResult;
	}

	public void setServiceResult(int serviceResult) {
		this.serviceResult = serviceResult;
	}

	public String getDataKey() {
		return dataKey;
	}

	public void setDataKey(String dataKey) {
		this.dataKey = dataKey;
	}

	public String getDataName() {
		return dataName;
	}

	public void setDataName(String dataName) {
		this.dataName = dataName;
	}

	public long getDocOId() {
		return docOId;
	}

	public void setDocOId(long docOId) {
		this.docOId = docOId;
	}

	public int getDocVerId() {
		return docVerId;
	}

	public void setDocVerId(int docVerId) {
		this.docVerId = docVerId;
	}

	public String getDocNo() {
		return docNo;
	}

	public void setDocNo(String docNo) {
		this.docNo = docNo;
	}

	public int getDocStatus() {
		return docStatus;
	}

	public void setDocStatus(int docStatus) {
		this.docStatus = docStatus;
	}

	public int getDocIsNew() {
		return docIsNew;
	}

	public void setDocIsNew(int docIsNew) {
		this.docIsNew = docIsNew;
	}

	public String getErrorFile() {
		return errorFile;
	}

	public void setErrorFile(String errorFile) {
		this.errorFile = errorFile;
	}

	public String getSysIdentity() {
		return sysIdentity;
	}

	public void setSysIdentity(String sysIdentity) {
		this.sysIdentity = sysIdentity;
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
	
	public String getParentSpanId() {
		return parentSpanId;
	}
	
	public void setParentSpanId(String parentSpanId) {
		this.parentSpanId = parentSpanId;
	}

	/**
	 * The spanId setter sits after the parentSpanId accessors, but it writes only spanId.
	 */
	public void setSpanId(String spanId) {
		this.spanId = spanId;
	}

	public long getCostTime() {
		return costTime;
	}

	public void setCostTime(long costTime) {
		this.costTime = costTime;
	}

	public String getEntryPath() {
		return entryPath;
	}

	/**
	 * Like every setter here, it stores the value as given, so passing null replaces the
	 * empty-string default with null.
	 */
	public void setEntryPath(String entryPath) {
		this.entryPath = entryPath;
	}
}
