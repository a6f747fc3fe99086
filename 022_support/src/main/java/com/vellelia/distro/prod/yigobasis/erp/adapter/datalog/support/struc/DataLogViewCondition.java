/*
 * Holds the filters and paging window of one data-log query as plain get/set pairs. No value is
 * checked, defaulted or copied.
 */
package com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.struc;

import java.util.Date;
import java.util.List;

/**
 * Filter and paging values of the data-log version query. Null or blank values add no filter.
 */
public class DataLogViewCondition {
    /**
     * Nothing here ensures that beginTime lies before endTime.
     */
    private Date beginTime;
    private Date endTime;
    private String formKey;
    private String formCaption;
    private String docNo;
    /**
     * As primitives, startRow and pageSize default to 0, so an unset window cannot be told apart
     * from an explicit zero.
     */
    private int startRow;
    private int pageSize;
    /**
     * The list is kept and returned as the same reference, so later changes by the caller show
     * through.
     */
    private List<String> operaterIdList;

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

    public List<String> getOperaterIdList() {
        return operaterIdList;
    }

    public void setOperaterIdList(List<String> operaterIdList) {
        this.operaterIdList = operaterIdList;
    }
}
