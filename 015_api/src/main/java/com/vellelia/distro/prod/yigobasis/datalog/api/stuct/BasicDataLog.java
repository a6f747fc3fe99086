/*
 * Holds the form, document identity and operation time shared by every log record. Each string
 * field starts as an empty string, optTime starts as null, and each setter stores its value as
 * given, null included.
 */
package com.vellelia.distro.prod.yigobasis.datalog.api.stuct;

import java.util.Date;

/**
 * 数据日志基类: the form and document a log record belongs to.
 */
public abstract class BasicDataLog {

    /**
     * The empty defaults keep these columns non-null in the head insert when a setter is never
     * called.
     */
    private String formKey = "";

    private String formCaption = "";

    private String dataObjKey = "";

    private String dataObjName = "";

    private String docNo = "";

    /**
     * Has no default: it stays null until set, and the head insert writes it as OptTime.
     */
    private Date optTime;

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

    public String getDataObjKey() {
        return dataObjKey;
    }

    public void setDataObjKey(String dataObjKey) {
        this.dataObjKey = dataObjKey;
    }

    public String getDataObjName() {
        return dataObjName;
    }

    public void setDataObjName(String dataObjName) {
        this.dataObjName = dataObjName;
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
}
