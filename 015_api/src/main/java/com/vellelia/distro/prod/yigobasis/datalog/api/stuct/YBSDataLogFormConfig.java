/*
 * Describes which parts of a form take part in data logging: the form's key and caption, the
 * header field holding the document number, and per-table settings keyed by a String. Each
 * TableConfig marks whether it is the main table, names its sequence field and lists FieldConfig
 * entries that pair a field key with its title. All three classes are plain mutable beans with
 * null or false defaults and no checks.
 */
package com.vellelia.distro.prod.yigobasis.datalog.api.stuct;

import java.util.List;
import java.util.Map;

public class YBSDataLogFormConfig {

    /**
     * 单据标识
     */
    private String formKey;

    /**
     * 单据标题
     */
    private String formCaption;

    /**
     * 表头编号字段
     */
    private String formNoKey;

    /**
     * 表格配置
     */
    private Map<String, TableConfig> tableConfigs;

    public String getFormKey() {
        return formKey;
    }

    public String getFormNoKey() {
        return formNoKey;
    }

    public Map<String, TableConfig> getTableConfigs() {
        return tableConfigs;
    }

    public void setFormKey(String formKey) {
        this.formKey = formKey;
    }

    public void setFormNoKey(String formNoKey) {
        this.formNoKey = formNoKey;
    }

    /**
     * Keeps the caller's map; nothing ties a map key to the tableKey inside its TableConfig, so
     * the two can differ.
     */
    public void setTableConfigs(Map<String, TableConfig> tableConfigs) {
        this.tableConfigs = tableConfigs;
    }

    public String getFormCaption() {
        return formCaption;
    }

    public void setFormCaption(String formCaption) {
        this.formCaption = formCaption;
    }

    public static class TableConfig {

        /**
         * 表格标识
         */
        private String tableKey;

        /**
         * 是否主表
         */
        private boolean mainTabled;

        /**
         * 序号字段
         */
        private String sequenceField;

        /**
         * 字段配置
         */
        private List<FieldConfig> fieldConfigs;

        public String getTableKey() {
            return tableKey;
        }

        public void setTableKey(String tableKey) {
            this.tableKey = tableKey;
        }

        public String getSequenceField() {
            return sequenceField;
        }

        public void setSequenceField(String sequenceField) {
            this.sequenceField = sequenceField;
        }

        public List<FieldConfig> getFieldConfigs() {
            return fieldConfigs;
        }

        /**
         * Stores the list reference as given; order and duplicates are kept exactly as the caller
         * built them.
         */
        public void setFieldConfigs(List<FieldConfig> fieldConfigs) {
            this.fieldConfigs = fieldConfigs;
        }

        /**
         * Read as mainTabled(), not isMainTabled(); the flag is false until setMainTabled is
         * called.
         */
        public boolean mainTabled() {
            return mainTabled;
        }

        public void setMainTabled(boolean mainTabled) {
            this.mainTabled = mainTabled;
        }
    }

    /**
     * Holds one field's key and title; both stay null until set.
     */
    public static class FieldConfig {

        /**
         * 字段标识
         */
        private String fieldKey;

        /**
         * 字段标题
         */
        private String fieldName;

        public String getFieldKey() {
            return fieldKey;
        }

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldKey(String fieldKey) {
            this.fieldKey = fieldKey;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }
    }
}
