/*
 * Holds the settings of one save step as a plain bean: the form or data-object key, a global
 * operation plan, key and return fields, detail-table rules and JSON node renames.
 * DeeSaveActionProcessor reads every getter, replaces some unset values with defaults and passes
 * the rest to a DeeImporter. The setters store each list reference as given and the getters return
 * that same reference, so changing a list after setting it also changes what the processor later
 * sees.
 */
package com.vellelia.distro.tech.bootsupport.yigoaction.yigo.dee;

import com.vellelia.distro.tech.action.Action;

import java.util.List;

// 保存数据操作, 参数来自于参数中进行获取
public class DeeSaveAction implements Action {

    /**
     * DeeSaveActionProcessor.support compares an action's type to this string with equals, so only
     * actions carrying exactly this value are sent to that processor.
     */
    public static final String TYPE = "yigo/deesave"; //$NON-NLS-1$

    // 如果是指定了表单 Key 可以从参数中获取数据对象 Key
    private String formKey;

    // 数据对象的 Key
    private String dataObjectKey;

    // 操作计划
    private String opPlan;

    // 主表数据对应 Id 字段集合
    private List<String> idFields;

    // 返回字段集合
    private List<String> returnFields;

    // 指定了自动删除未知明细表集合
    private List<String> autoDeleteUnknownDetailTables;

    // 配置明细表的操作计划
    private List<DetailOpPlan> detailOpPlan;

    // 配置明细表的 Id 字段集合
    private List<DetailIdFields> detailIdFields;

    // 指定 JSON 节点改名表
    private List<RenameNodeMapping> renameNodes;

    /**
     * Returns the same constant for every instance, whatever the configured fields hold, so
     * routing never depends on the configuration.
     */
    @Override
    public String getType() {
        return TYPE;
    }

    public String getFormKey() {
        return formKey;
    }

    public void setFormKey(String formKey) {
        this.formKey = formKey;
    }

    public String getDataObjectKey() {
        return dataObjectKey;
    }

    public void setDataObjectKey(String dataObjectKey) {
        this.dataObjectKey = dataObjectKey;
    }

    public String getOpPlan() {
        return opPlan;
    }

    public void setOpPlan(String opPlan) {
        this.opPlan = opPlan;
    }

    public List<String> getIdFields() {
        return idFields;
    }

    public void setIdFields(List<String> idFields) {
        this.idFields = idFields;
    }

    public List<String> getReturnFields() {
        return returnFields;
    }

    public void setReturnFields(List<String> returnFields) {
        this.returnFields = returnFields;
    }

    public List<String> getAutoDeleteUnknownDetailTables() {
        return autoDeleteUnknownDetailTables;
    }

    public void setAutoDeleteUnknownDetailTables(List<String> autoDeleteUnknownDetailTables) {
        this.autoDeleteUnknownDetailTables = autoDeleteUnknownDetailTables;
    }

    public List<DetailOpPlan> getDetailOpPlan() {
        return detailOpPlan;
    }

    public void setDetailOpPlan(List<DetailOpPlan> detailOpPlans) {
        this.detailOpPlan = detailOpPlans;
    }

    public List<DetailIdFields> getDetailIdFields() {
        return detailIdFields;
    }

    public void setDetailIdFields(List<DetailIdFields> detailIdFields) {
        this.detailIdFields = detailIdFields;
    }

    public List<RenameNodeMapping> getRenameNodes() {
        return renameNodes;
    }

    public void setRenameNodes(List<RenameNodeMapping> renameMappings) {
        this.renameNodes = renameMappings;
    }

    /**
     * Pairs a detail table key with that table's own operation plan. The processor passes every
     * entry to configDetailOpPlan without checking either value, so a null key or plan is
     * forwarded as it is.
     */
    public static class DetailOpPlan {
        private String tableKey;
        private String opPlan;

        public String getTableKey() {
            return tableKey;
        }

        public void setTableKey(String tableKey) {
            this.tableKey = tableKey;
        }

        public String getOpPlan() {
            return opPlan;
        }

        public void setOpPlan(String opPlan) {
            this.opPlan = opPlan;
        }
    }

    /**
     * Pairs a detail table key with the fields used to match that table's rows. The processor
     * skips any entry whose list is null or empty, so such an entry has no effect.
     */
    public static class DetailIdFields {
        private String tableKey;
        private List<String> idFields;

        public String getTableKey() {
            return tableKey;
        }

        public void setTableKey(String tableKey) {
            this.tableKey = tableKey;
        }

        public List<String> getIdFields() {
            return idFields;
        }

        public void setIdFields(List<String> idFields) {
            this.idFields = idFields;
        }
    }

    /**
     * Describes one rename: the node named nodeName under parentPath is given newName. The
     * processor forwards the three values to DeeImporter.renameNode in list order, before the date
     * conversion and the save.
     */
    public static class RenameNodeMapping {
        private String parentPath;
        private String nodeName;
        private String newName;

        public String getParentPath() {
            return parentPath;
        }

        public void setParentPath(String parentPath) {
            this.parentPath = parentPath;
        }

        public String getNodeName() {
            return nodeName;
        }

        public void setNodeName(String nodeName) {
            this.nodeName = nodeName;
        }

        public String getNewName() {
            return newName;
        }

        public void setNewName(String newName) {
            this.newName = newName;
        }
    }
}
