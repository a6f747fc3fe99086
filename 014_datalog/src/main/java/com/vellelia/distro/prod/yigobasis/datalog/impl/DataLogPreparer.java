/*
 * Fills the pending log head that DataLogUtil holds for a document with the row changes found in
 * it. prepare takes the per-form config from a static cache, building it on first use from the
 * persisted tables and their non-system columns, then walks every row of those tables, deleted
 * rows included, and asks buildDetail for one detail per logged row by comparing original and
 * current values field by field. display shows dictionary ids as captions. When nothing is logged,
 * or any step fails, the pending log is removed.
 */
package com.vellelia.distro.prod.yigobasis.datalog.impl;

import com.vellelia.distro.prod.yigobasis.datalog.api.intf.IDataLogPreparer;
import com.vellelia.distro.prod.yigobasis.datalog.api.stuct.DataLogDetail;
import com.vellelia.distro.prod.yigobasis.datalog.api.stuct.DataLogDetail.DataLogFieldDetail;
import com.vellelia.distro.prod.yigobasis.datalog.api.stuct.DataLogHead;
import com.vellelia.distro.prod.yigobasis.datalog.api.stuct.YBSDataLogFormConfig;
import com.vellelia.distro.prod.yigobasis.datalog.api.stuct.YBSDataLogFormConfig.FieldConfig;
import com.vellelia.distro.prod.yigobasis.datalog.api.stuct.YBSDataLogFormConfig.TableConfig;
import com.vellelia.distro.prod.yigobasis.datalog.util.DataLogUtil;
import com.vellelia.distro.prod.yigobasis.datalog.yigoext.service.BillMetaDataFormula;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.util.DictUtil;
import com.vellelia.yigo.meta.dataobject.MetaColumn;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.meta.form.MetaForm;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.datatable.DataTableMetaData;
import com.vellelia.yigo.struct.document.Document;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 数据日志准备: fills the log that the Pre process registered for the document with one detail
 * per added, changed or deleted row (and, with recordUnmodified, per unchanged row), each holding
 * its changed fields. Without changes and without recordUnmodified no log is kept.
 */
public class DataLogPreparer implements IDataLogPreparer {

    /**
     * 行状态 0 未修改, 1 新增, 2 修改, 3 删除
     */
    private static final String[] ROW_OPT_TYPES = {"未修改", "新增", "修改", "删除"};

    /**
     * 单据日志配置缓存, by form key
     */
    private static final Map<String, YBSDataLogFormConfig> FORM_CONFIGS = new ConcurrentHashMap<>();

    /**
     * Also makes an unchanged row (state 0) yield a detail with no fields, and keeps the head when
     * no detail was found.
     */
    private final boolean recordUnmodified;

    public DataLogPreparer(boolean recordUnmodified) {
        this.recordUnmodified = recordUnmodified;
    }

    @Override
    public void prepare(DefaultContext ctx, String formKey) {
        Document doc = ctx.getDocument();
        // Without a pending log there is nothing to fill, and the document is left as is.
        DataLogHead head = DataLogUtil.getPendingLog(doc);
        if (null == head) {
            return;
        }
        try {
            MetaForm metaForm = ctx.getVE().getMetaFactory().getMetaForm(formKey);
            MetaDataObject dataObject = doc.getMetaDataObject();
            // Built once per form key from the first document seen and reused for every later
            // document of that form.
            YBSDataLogFormConfig config = FORM_CONFIGS.computeIfAbsent(formKey, k -> buildFormConfig(k, metaForm, doc));
            // A delete logs every row as state 3 whatever its own state; either the head's optType
            // or the document's delete flag triggers it.
            boolean delete = "delete".equals(head.getOptType()) || doc.isDelete();
            List<DataLogDetail> details = new ArrayList<>();
            for (TableConfig tableConfig : config.getTableConfigs().values()) {
                DataTable dt = doc.get(tableConfig.getTableKey());
                if (null != dt) {
                    // Caption of the table, copied into each of its details.
                    String tableName = dataObject.getTableCollection().get(tableConfig.getTableKey()).getCaption();
                    // Deleted rows are otherwise hidden from size and row access; showing them
                    // lets deleted rows be visited and logged, and the flag is reset after the
                    // loop.
                    dt.setShowDeleted(true);
                    for (int i = 0; i < dt.size(); i++) {
                        // Example: a changed row of a saved document gives state 2; the same row
                        // in a deleted document gives 3.
                        DataLogDetail detail = buildDetail(ctx, metaForm, tableConfig, dt, i, delete ? 3 : dt.getState(i));
                        if (null != detail) {
                            // Numbering runs on across tables from 1, so the first detail of a
                            // second table follows the last detail of the first.
                            detail.setSequence((long) details.size() + 1);
                            detail.setTableName(tableName);
                            details.add(detail);
                        }
                    }
                    dt.setShowDeleted(false);
                }
            }
            // With recordUnmodified set, the head is kept even when it has no details.
            if (details.isEmpty() && !recordUnmodified) {
                DataLogUtil.removePendingLog(doc);
                return;
            }
            head.setOperCode(ctx.getEnv().getUserCode());
            head.setOperName(ctx.getEnv().getUserName());
            head.setFormKey(formKey);
            head.setFormCaption(config.getFormCaption());
            head.setFormType(String.valueOf(metaForm.getFormType()));
            head.setOptKey(DataLogUtil.toText(ctx.getHeadInfo("Sys_Opt")));
            head.setOptName(delete ? "删除" : "保存");
            head.setDataObjKey(dataObject.getKey());
            head.setDataObjName(dataObject.getCaption());
            head.setDocOID(String.valueOf(doc.getOID()));
            // The document number comes from the first row of the main table, in column Code or NO
            // as the config chose, and stays unset when that column is absent.
            DataTable mainTable = doc.get(dataObject.getMainTable().getKey());
            if (null != mainTable && mainTable.size() > 0 && mainTable.getMetaData().constains(config.getFormNoKey())) {
                head.setDocNo(mainTable.getString(0, config.getFormNoKey()));
            }
            head.setOptTime(new Date());
            head.setDetailList(details);
        } catch (Throwable e) {
            // Removing the pending log first leaves no half-filled head pending; the
            // RuntimeException then passes the failure to the caller.
            DataLogUtil.removePendingLog(doc);
            throw new RuntimeException("data log prepare failed:" + e.getMessage(), e);
        }
    }

    /**
     * One row's detail with its changed fields; null when the row is not logged.
     */
    private DataLogDetail buildDetail(DefaultContext ctx, MetaForm metaForm, TableConfig tableConfig, DataTable dt,
                                      int row, int state) {
        if (state == 0 && !recordUnmodified) {
            // an unchanged row has no changed field
            return null;
        }
        Map<String, DataLogFieldDetail> fields = new LinkedHashMap<>();
        for (FieldConfig field : tableConfig.getFieldConfigs()) {
            String key = field.getFieldKey();
            // An added row has no original value and a deleted row no current one, so that side is
            // null. Example: an added row with Amount 5 gives old null and new 5, which differ and
            // are logged.
            Object oldValue = state == 1 ? null : dt.getOriginalObject(row, key);
            Object newValue = state == 3 ? null : dt.getObject(row, key);
            // Unchanged rows record no fields, even with recordUnmodified; equality is decided by
            // DataLogUtil.isEqual.
            if (state != 0 && !DataLogUtil.isEqual(oldValue, newValue)) {
                fields.put(key, new DataLogFieldDetail(key, field.getFieldName(), oldValue, newValue,
                        display(ctx, metaForm, tableConfig.getTableKey(), key, oldValue),
                        display(ctx, metaForm, tableConfig.getTableKey(), key, newValue)));
            }
        }
        // A modified row whose configured fields all compare equal yields no detail, because
        // system fields are not in the config.
        if (fields.isEmpty() && !recordUnmodified) {
            return null;
        }
        DataLogDetail detail = new DataLogDetail();
        detail.setTableKey(tableConfig.getTableKey());
        detail.setDataOID(dt.getLong(row, "OID"));
        // Uses the Sequence column when the table has one, else the 1-based row index; example:
        // row index 0 without Sequence gives "1". The index also counts deleted rows, since they
        // are shown during the walk.
        detail.setDataLineNo(null == tableConfig.getSequenceField() ? String.valueOf(row + 1)
                : DataLogUtil.toText(dt.getObject(row, tableConfig.getSequenceField())));
        // state is 0 to 3 here, matching the four entries of ROW_OPT_TYPES.
        detail.setOptType(ROW_OPT_TYPES[state]);
        detail.setLogFieldDetailMap(fields);
        return detail;
    }

    /**
     * 显示值: the caption of a dictionary item, else the value's text.
     */
    private static String display(DefaultContext ctx, MetaForm metaForm, String tableKey, String key, Object value) {
        try {
            // Only numeric values of dictionary controls are looked up; any failure in the lookup
            // falls through to plain text below.
            if (value instanceof Number && DictUtil.isDictControl(metaForm, tableKey, key)) {
                return DictUtil.getDictCaption(ctx, DictUtil.getItemKey(metaForm, tableKey, key),
                        ((Number) value).longValue());
            }
        } catch (Throwable e) {
            // the value's text is shown instead
        }
        return DataLogUtil.toText(value);
    }

    /**
     * 单据日志配置: every persisted table of the document, with its columns less the system fields.
     */
    private static YBSDataLogFormConfig buildFormConfig(String formKey, MetaForm metaForm, Document doc) {
        MetaDataObject dataObject = doc.getMetaDataObject();
        YBSDataLogFormConfig config = new YBSDataLogFormConfig();
        config.setFormKey(formKey);
        config.setFormCaption(metaForm.getCaption());
        int secondaryType = dataObject.getSecondaryType();
        // As in AccessLogServiceUtil.isDictMetaDataObject, secondary type 3 or 5 marks a
        // dictionary and selects column Code; any other type selects NO.
        config.setFormNoKey(3 == secondaryType || 5 == secondaryType ? "Code" : "NO");
        Map<String, TableConfig> tableConfigs = new LinkedHashMap<>();
        for (MetaTable metaTable : dataObject.getTableCollection()) {
            DataTable dt = doc.get(metaTable.getKey());
            // Non-persisted tables and tables absent from this document are left out of the cached
            // config, so later documents of the form are not logged for such a table.
            if (!metaTable.isPersist() || null == dt) {
                continue;
            }
            DataTableMetaData metaData = dt.getMetaData();
            TableConfig tableConfig = new TableConfig();
            tableConfig.setTableKey(metaTable.getKey());
            tableConfig.setMainTabled(metaTable.getKey().equals(dataObject.getMainTable().getKey()));
            tableConfig.setSequenceField(metaData.constains("Sequence") ? "Sequence" : null);
            List<FieldConfig> fieldConfigs = new ArrayList<>();
            // Columns come from the document's runtime table, so a column with no MetaColumn is
            // still logged, with its key used as its name.
            for (int i = 0; i < metaData.getColumnCount(); i++) {
                String key = metaData.getColumnInfo(i).getColumnKey();
                // Fields that BillMetaDataFormula calls system fields are skipped, so their
                // changes never reach a log.
                if (!BillMetaDataFormula.isSystemField(key)) {
                    MetaColumn column = metaTable.get(key);
                    FieldConfig fieldConfig = new FieldConfig();
                    fieldConfig.setFieldKey(key);
                    fieldConfig.setFieldName(null == column ? key : column.getCaption());
                    fieldConfigs.add(fieldConfig);
                }
            }
            tableConfig.setFieldConfigs(fieldConfigs);
            tableConfigs.put(metaTable.getKey(), tableConfig);
        }
        config.setTableConfigs(tableConfigs);
        return config;
    }
}
