/*
 * Describes one logged operation on a document: who performed it, on which form and document,
 * which operation it was, and the list of row-level DataLogDetail changes it produced. It extends
 * BasicDataLog, so it can be handed to IDataLogDBIO.saveLog or IDataLogSaveTask.addTask. The form
 * key, caption, data object key and name, document number and time are stored through inherited
 * setters rather than through fields here.
 */
package com.vellelia.distro.prod.yigobasis.datalog.api.stuct;

import java.util.Date;
import java.util.List;

/**
 * 操作日志表头
 */

public class DataLogHead extends BasicDataLog {

    /**
     * 操作人Code
     */
    private String operCode = "";

    /**
     * 操作人名称
     */
    private String operName = "";

    /**
     * 单据类型
     */
    private String formType = "";

    /**
     * 操作执行key
     */
    private String optKey = "";

    /**
     * 操作执行type
     */
    private String optType = "";

    /**
     * 操作名称：保存、删除、审核
     */
    private String optName = "";

    /**
     * 日志描述
     */
    private String optDesc = "";

    /**
     * 单据大版本ID
     */
    private String docClusterID = "";

    /**
     * Read and written through getDocOID and setDocOID; unlike the string fields above, it starts
     * as null, not an empty string.
     */
    private String docID;

    public List<DataLogDetail> getDetailList() {
        return detailList;
    }

    public void setDetailList(List<DataLogDetail> detailList) {
        this.detailList = detailList;
    }

    /**
     * Starts as null, not an empty list, until it is set by the full constructor or by
     * setDetailList.
     */
    private List<DataLogDetail> detailList;

    /**
     * Leaves the string fields at their empty-string defaults and leaves docID and detailList at
     * null.
     */
    public DataLogHead() {

    }

    /**
     * Overwrites every default, and stores null where a null argument is passed. logTime becomes
     * the inherited operation time via setOptTime, and detailList is kept by reference.
     */
    public DataLogHead(String operCode, String operName, String formKey, String formCaption, String formType, String optKey, String optType, String optName, String optDesc, String docClusterID, String dataObjKey, String dataObjName, String docID, String docNo, Date logTime, List<DataLogDetail> detailList) {

        this.operCode = operCode;
        this.operName = operName;
        this.setFormKey(formKey);
        this.setFormCaption(formCaption);
        this.formType = formType;
        this.optKey = optKey;
        this.optType = optType;
        this.optName = optName;
        this.optDesc = optDesc;
        this.docClusterID = docClusterID;
        this.setDataObjKey(dataObjKey);
        this.setDataObjName(dataObjName);
        this.docID = docID;
        this.setDocNo(docNo);
        this.setOptTime(logTime);
        this.detailList = detailList;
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

    public String getDocClusterID() {
        return docClusterID;
    }

    public void setDocClusterID(String docClusterID) {
        this.docClusterID = docClusterID;
    }

    public String getDocOID() {
        return docID;
    }

    /**
     * Writes the docID field, the same one the full constructor sets from its docID argument.
     */
    public void setDocOID(String docOID) {
        this.docID = docOID;
    }
}
