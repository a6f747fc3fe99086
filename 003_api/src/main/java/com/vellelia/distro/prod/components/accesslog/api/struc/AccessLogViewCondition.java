/*
 * Carries the filter and paging values of the access log view. BasicAccessLogDBIO and
 * InfluxAccessLogDBIO each turn every value that is set into an exact-match clause or an inclusive
 * time clause.
 */
package com.vellelia.distro.prod.components.accesslog.api.struc;

import java.util.Date;
import java.util.List;

/**
 * Filter and paging values for IAccessLogDBIO.queryLogView. Null or blank values add no filter.
 */
public class AccessLogViewCondition {
	/**
	 * Offset of the first row. The page number is derived as startRow / pageSize + 1; for example,
	 * startRow 40 with pageSize 20 gives page 3.
	 */
	private int startRow;
	/**
	 * Rows per page. A value of 0 makes the page-number division throw, and queryLogView reports
	 * that as a RuntimeException.
	 */
	private int pageSize;
	/**
	 * Compared with the OptTime column in the database store, and as milliseconds with the
	 * OPTTIMESTAMP field in the InfluxDB store.
	 */
	private Date beginTime;
	private Date endTime;
	private String formKey;
	private String docNo;
	private String optType;
	private String serviceCmd;
	/**
	 * The InfluxDB store trims each id and parses it with Long.valueOf, so an id that is not a
	 * number fails the query. The database store binds the ids as strings.
	 */
	private List<String> operatorIdList;

	public int getStartRow() {
		return startRow;
	}

	public void setStartRow(int startRow) {
		this.startRow = startRow;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public Date getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(Date beginTime) {
		this.beginTime = beginTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public String getFormKey() {
		return formKey;
	}

	public void setFormKey(String formKey) {
		this.formKey = formKey;
	}

	public String getDocNo() {
		return docNo;
	}

	public void setDocNo(String docNo) {
		this.docNo = docNo;
	}

	public String getOptType() {
		return optType;
	}

	public void setOptType(String optType) {
		this.optType = optType;
	}

	public String getServiceCmd() {
		return serviceCmd;
	}

	public void setServiceCmd(String serviceCmd) {
		this.serviceCmd = serviceCmd;
	}

	public List<String> getOperatorIdList() {
		return operatorIdList;
	}

	public void setOperatorIdList(List<String> operatorIdList) {
		this.operatorIdList = operatorIdList;
	}
}
