/*
 * Collects the paging values and filter criteria for a data log search: form, operator, time
 * range, document ID or number, and field name. Every field is set and read directly, with no
 * checks, no defaults beyond Java's and no derived values.
 */
package com.vellelia.distro.prod.yigobasis.datalog.api.stuct;

import java.util.Date;

public class DataLogQueryCondition {

    /**
     * Defaults to 0, like startRow; nothing here rejects zero or negative values.
     */
    private int pageSize;

    private int startRow;

    private String formKey;

    private String formCaption;

    /**
     * 操作人Code
     */
    private String operCode;

    /**
     * 操作人名称
     */
    private String operName;

    /**
     * 操作起始时间
     */
    private Date logTimeBegin;

    /**
     * 操作截止时间
     */
    private Date logTimeEnd;

    /**
     * 单据ID
     */
    private String docID;

    /**
     * 单据编号
     */
    private String docNo;

    private String fieldName;

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getStartRow() {
        return startRow;
    }

    public void setStartRow(int startRow) {
        this.startRow = startRow;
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

    public String getOperCode() {
        return operCode;
    }

    public void setOperCode(String operCode) {
        this.operCode = operCode;
    }

    public String getOperName() {
        return operName;
    }

    public void setOperName(String operName) {
        this.operName = operName;
    }

    public Date getLogTimeBegin() {
        return logTimeBegin;
    }

    /**
     * Both time bounds stay null until set. A Date is stored by reference, so changing it
     * afterwards changes this condition too. Nothing checks that the begin time is not after the
     * end time.
     */
    public void setLogTimeBegin(Date logTimeBegin) {
        this.logTimeBegin = logTimeBegin;
    }

    public Date getLogTimeEnd() {
        return logTimeEnd;
    }

    public void setLogTimeEnd(Date logTimeEnd) {
        this.logTimeEnd = logTimeEnd;
    }

    public String getDocID() {
        return docID;
    }

    /**
     * Kept as a String, matching the docID argument of IDataLogDBIO's query methods.
     */
    public void setDocID(String docID) {
        this.docID = docID;
    }

    public String getDocNo() {
        return docNo;
    }

    public void setDocNo(String docNo) {
        this.docNo = docNo;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
