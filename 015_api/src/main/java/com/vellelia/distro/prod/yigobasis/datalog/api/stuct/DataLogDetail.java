/*
 * Carries the change record for one data row inside a data log: which table and row it belongs to,
 * what kind of operation touched it, and a map of per-field before and after values. The outer
 * class is a mutable bean whose fields all start as null and are filled through setters. The
 * nested DataLogFieldDetail is fixed at construction and only read afterwards. Nothing here
 * validates or copies values, so each setter stores exactly the reference it receives.
 */
package com.vellelia.distro.prod.yigobasis.datalog.api.stuct;

import java.util.Map;

/**
 * 操作日志明细
 */

public class DataLogDetail {

    /**
     * 操作日志序号
     */
    private Long sequence;

    /**
     * 表格key
     */
    private String tableKey;

    /**
     * 表格名称
     */
    private String tableName;

    /**
     * 数据OID
     */
    private Long dataOID;

    /**
     * 数据行号
     */
    private String dataLineNo;

    /**
     * 操作类型：删除、新增、修改
     */
    private String optType;

    /**
     * 字段变更明细集合
     */
    private Map<String, DataLogFieldDetail> logFieldDetailMap;

    public Long getSequence() {
        return sequence;
    }

    public void setSequence(Long sequence) {
        this.sequence = sequence;
    }

    public String getTableKey() {
        return tableKey;
    }

    public void setTableKey(String tableKey) {
        this.tableKey = tableKey;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public Long getDataOID() {
        return dataOID;
    }

    public void setDataOID(Long dataOID) {
        this.dataOID = dataOID;
    }

    public String getDataLineNo() {
        return dataLineNo;
    }

    public void setDataLineNo(String dataLineNo) {
        this.dataLineNo = dataLineNo;
    }

    /**
     * Returns the stored map itself, so entries added or removed through it change this detail.
     */
    public Map<String, DataLogFieldDetail> getLogFieldDetailMap() {
        return logFieldDetailMap;
    }

    /**
     * Keeps the caller's map reference; later changes by the caller show up here, and null is
     * accepted.
     */
    public void setLogFieldDetailMap(Map<String, DataLogFieldDetail> logFieldDetailMap) {
        this.logFieldDetailMap = logFieldDetailMap;
    }

    public String getOptType() {
        return optType;
    }

    public void setOptType(String optType) {
        this.optType = optType;
    }

    /**
     * Records one column's change. A different class with the same simple name lives in
     * TableDataLog, so imports must pick the right one.
     */
    public static class DataLogFieldDetail {

        /**
         * Raw and display values are kept apart, and there are no setters, so every value is fixed
         * once this constructor returns.
         */
        public DataLogFieldDetail(String columnKey, String columnName, Object oldValue, Object newValue, Object oldValueDisplay, Object newValueDisplay) {

            this.columnKey = columnKey;
            this.columnName = columnName;
            this.oldValue = oldValue;
            this.newValue = newValue;
            this.oldValueDisplay = oldValueDisplay;
            this.newValueDisplay = newValueDisplay;
        }

        /**
         * 字段key
         */
        private String columnKey;

        /**
         * 字段名称
         */
        private String columnName;

        /**
         * 修改前的值
         */
        private Object oldValue;

        /**
         * 修改后的值
         */
        private Object newValue;

        /**
         * 修改前的显示值
         */
        private Object oldValueDisplay;

        /**
         * 修改后的显示值
         */
        private Object newValueDisplay;

        public String getColumnKey() {
            return columnKey;
        }

        public String getColumnName() {
            return columnName;
        }

        public Object getOldValue() {
            return oldValue;
        }

        public Object getNewValue() {
            return newValue;
        }

        public Object getOldValueDisplay() {
            return oldValueDisplay;
        }

        public Object getNewValueDisplay() {
            return newValueDisplay;
        }
    }
}
