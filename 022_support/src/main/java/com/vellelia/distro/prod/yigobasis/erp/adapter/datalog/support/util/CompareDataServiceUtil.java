/*
 * Builds a field-level change report for one document by replaying a sequence of stored change
 * snapshots. compareData reads each log row's file and deserializes it through a stream that only
 * resolves classes from an accepted package list. It folds each snapshot's tables into a map of
 * table key to row id to merged Row. The merged rows then drive compareDataTable, which sends each
 * row by status to a fill method that appends detail rows to dtlDt, resolving dictionary fields to
 * captions through DictUtil. One head row carrying the last operator id is appended after the
 * details.
 */
package com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.util;

import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.struc.DiffDataJson;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.struc.Row;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.struc.Table;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.StorageUtil;
import com.vellelia.yes.log.LogSvr;
import com.vellelia.yigo.meta.dataobject.MetaColumn;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.meta.form.MetaForm;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class CompareDataServiceUtil {
    /**
     * Package of DiffDataJson plus a trailing dot. The prefix match therefore covers Table, Row
     * and the other snapshot types, but not a sibling package whose name merely starts the same
     * way.
     */
    private static final String STRUC_PACKAGE_PREFIX = DiffDataJson.class.getPackage().getName() + ".";
    /**
     * Class-name prefixes that deserialization may resolve: the snapshot model, plus JDK packages
     * for boxed values, collections, BigDecimal and java.sql types.
     */
    private static final String[] ACCEPTED_PACKAGE_PREFIXES = {
            STRUC_PACKAGE_PREFIX, "java.lang.", "java.util.", "java.math.", "java.sql."
    };

    private static ObjectInputStream newDiffDataInputStream(InputStream in) throws IOException {
        // Every class descriptor in the stream passes through resolveClass before loading. Any
        // class outside the accepted prefixes is rejected with InvalidClassException, which aborts
        // readObject.
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!isAcceptedClass(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "unexpected class in diff data");
                }
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * Normalizes array descriptor names before the prefix test. Example: "[[Ljava.util.Map;" loses
     * both brackets, then the L and the semicolon, leaving "java.util.Map", which matches
     * "java.util.". "[I" reduces to the single letter "I", a primitive element type, and is
     * accepted at once.
     */
    private static boolean isAcceptedClass(String className) {
        String name = className;
        while (name.startsWith("[")) {
            name = name.substring(1);
        }
        if (name.length() == 1) {
            return true;
        }
        if (name.startsWith("L") && name.endsWith(";")) {
            name = name.substring(1, name.length() - 1);
        }
        for (String prefix : ACCEPTED_PACKAGE_PREFIXES) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 数据比对服务
     *
     * @param ctx
     * @param dtlDt        明细表
     * @param headDt       头表
     * @param ybsLogDt
     * @param tableKeyCond
     * @param fieldKeyCond
     * @throws Throwable
     */
    public static void compareData(DefaultContext ctx, DataTable dtlDt, DataTable headDt, DataTable ybsLogDt,
                                   String tableKeyCond, String fieldKeyCond) throws Throwable {
        // Accumulates across all log rows in ybsLogDt order as table key to row id to the Row
        // merged so far, so later snapshots refine earlier ones.
        Map<String, Map<String, Row>> map = new HashMap<>();
        String formKey = "";
        // Overwritten on each pass, so the head row gets the OperID of the last log row, or -1
        // when ybsLogDt is empty.
        Long diffVerEditor = -1L;
        for (int i = 0; i < ybsLogDt.size(); i++) {
            String fileId = ybsLogDt.getString(i, "DocJsonFilePath");
            diffVerEditor = ybsLogDt.getLong(i, "OperID");
            byte[] bytes = null;
            try {
                // Any storage failure is rethrown as a RuntimeException with a fixed message, and
                // a null result as one naming the file id. Both escape compareData, unlike errors
                // raised after the loop.
                bytes = StorageUtil.readFile(ctx, "Operator", fileId);
            } catch (Throwable throwable) {
                throw new RuntimeException("access log read file failed!");
            }
            if (null == bytes) {
                throw new RuntimeException("file:" + fileId + " is not found!");
            }
            ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
            ObjectInputStream ois = newDiffDataInputStream(bis);
            // Throws InvalidClassException for a rejected class, and ClassCastException if the
            // top-level object is not a DiffDataJson.
            DiffDataJson diffDataJson = (DiffDataJson) ois.readObject();
            Map<String, Table> diffMap = diffDataJson.getDataTableMap();
            // The first snapshot fixes formKey; any later snapshot from a different form aborts
            // the whole comparison.
            if (StringUtils.isNotBlank(formKey) && !diffDataJson.getFormKey().equals(formKey)) {
                throw new RuntimeException("不是相同单据版本的比较");
            }
            formKey = diffDataJson.getFormKey();
            dealDataTable(map, diffMap);
        }
        // Failures while building the report are only logged. dtlDt may then be left partly
        // filled, and because the head row is appended after the details, headDt may get no row at
        // all.
        try {
            //输出明细比对结果
            MetaForm metaForm = ctx.getVE().getMetaFactory().getMetaForm(formKey);
            compareDataTable(ctx, metaForm, dtlDt, map, tableKeyCond, fieldKeyCond);
            //输出头表比对结果
            _fillHeadTable(headDt, diffVerEditor);
        } catch (Throwable throwable) {
            LogSvr.getInstance().error(throwable.getMessage(), throwable);
        }
    }

    /**
     * 处理两次数据间的关系
     *
     * @param map
     * @param diffDataMap
     */
    private static void dealDataTable(Map<String, Map<String, Row>> map, Map<String, Table> diffDataMap) {
        // Merges one snapshot into the accumulator, creating the per-table row map the first time
        // a table key is seen. Tables absent from this snapshot keep their earlier rows untouched.
        for (Map.Entry<String, Table> entry : diffDataMap.entrySet()) {
            String tableKey = entry.getKey();
            Table table = entry.getValue();
            Map<String, Row> rowMap = map.computeIfAbsent(tableKey, k -> new HashMap<>());
            dealRowData(rowMap, table.getRowDataMap());
        }
    }

    /**
     * 处理行数据中的新增、修改、删除数据
     *
     * @param rowMap
     * @param diffRowDataMap
     */
    private static void dealRowData(Map<String, Row> rowMap, Map<String, Row> diffRowDataMap) {
        // Row status codes follow editStatus: 1 added, 2 modified, 3 deleted. The incoming Row
        // object itself is changed and stored, replacing any earlier Row with the same id.
        for (Map.Entry<String, Row> entry : diffRowDataMap.entrySet()) {
            String rowOid = entry.getKey();
            Row row = entry.getValue();
            //删除的行，清空当前数据
            if (row.getStatus() == 3) {
                row.setRowData(null);
            }
            //新增的行，清空原始数据
            if (row.getStatus() == 1) {
                row.setOriginalRowData(null);
            }
            // Merges with the earlier state of the same row. Example: modified {Qty:1}→{Qty:2},
            // then modified {Qty:2}→{Qty:3}, gives status 2 with original {Qty:1} and current
            // {Qty:3}. A row added then modified stays an add with current data only, and a row
            // added then deleted drops out of the map.
            Row oldRow = rowMap.get(String.valueOf(rowOid));
            if (null != oldRow) {
                if (oldRow.getStatus() == 1) {
                    if (row.getStatus() == 3) {
                        rowMap.remove(String.valueOf(rowOid));
                        continue;
                    }
                    row.setStatus(1);
                    row.setOriginalRowData(null);
                } else {
                    // Keeps the earliest original values, so the report compares the state before
                    // the first snapshot with the state after the last.
                    row.setOriginalRowData(oldRow.getOriginalRowData());
                }
            }
            rowMap.put(String.valueOf(rowOid), row);
        }
    }

    private static void compareDataTable(DefaultContext ctx, MetaForm metaForm, DataTable dtlDt, Map<String, Map<String, Row>> map, String tableKeyCond, String fieldKeyCond) throws Throwable {
        // A non-blank tableKeyCond limits output to that one table; a blank one reports every
        // table that appears in any snapshot.
        for (Map.Entry<String, Map<String, Row>> entry : map.entrySet()) {
            String tableKey = entry.getKey();

            //指定唯一表，则唯一
            if (StringUtils.isNotBlank(tableKeyCond) && !tableKey.equals(tableKeyCond)) {
                continue;
            }
            compareDataTable(ctx, metaForm, dtlDt, entry, tableKey, fieldKeyCond);
        }
    }

    private static void compareDataTable(DefaultContext ctx, MetaForm metaForm, DataTable dtlDt, Map.Entry<String, Map<String, Row>> entry, String tableKey, String fieldKeyCond) throws Throwable {
        //获取表。
        MetaTable metaTable = metaForm.getDataSource().getDataObject().getTableCollection().get(tableKey);
        Map<String, Row> mapRow = entry.getValue();
        for (Map.Entry<String, Row> rowEntry : mapRow.entrySet()) {
            String rowOid = rowEntry.getKey();
            Row row = rowEntry.getValue();
            // Statuses other than 1, 2 and 3 produce no detail rows.
            int status = row.getStatus();
            Map<String, Object> originalRowDataMap = row.getOriginalRowData();
            Map<String, Object> rowDataMap = row.getRowData();
            //第二次操作是新增，第一次记录不存在
            if (status == 1) {
                fillNewDataTable(ctx, metaForm, metaTable, dtlDt, tableKey, fieldKeyCond, rowOid, status, rowDataMap);
            }
            //第二次操作的删除，第二次记录不存在
            if (status == 3) {
                fillDeleteDataTable(ctx, metaForm, metaTable, dtlDt, tableKey, fieldKeyCond, rowOid, status, originalRowDataMap);
            }
            //第二次为更新，需要对两组数据进行比较。
            if (status == 2) {
                fillModifyDataTable(ctx, metaForm, metaTable, dtlDt, tableKey, fieldKeyCond, rowOid, status, originalRowDataMap, rowDataMap);
            }
        }
    }

    /**
     * 对第二次操作为删除后的数据，原始方式加载
     *
     * @param ctx
     * @param metaForm
     * @param metaTable
     * @param dtlDt
     * @param tableKey
     * @param fieldKeyCond
     * @param rowOid
     * @param status
     * @param originalRowDataMap
     * @throws Throwable
     */
    private static void fillDeleteDataTable(DefaultContext ctx, MetaForm metaForm, MetaTable metaTable, DataTable dtlDt, String tableKey, String fieldKeyCond, String rowOid, int status, Map<String, Object> originalRowDataMap) throws Throwable {
        // Emits every original field of a deleted row, with the old value in DiffDocVerVal and an
        // empty current value. Each logged field key is expected to be a column of metaTable,
        // whose caption labels the row.
        for (Map.Entry<String, Object> originalRowDataEntry : originalRowDataMap.entrySet()) {
            String fieldKey = originalRowDataEntry.getKey();
            Object fieldValue = originalRowDataEntry.getValue();
            //指定唯一字段，则唯一字段
            if (isNotEqualsFieldKey(fieldKeyCond, fieldKey))
                continue;
            String tableName = metaTable.getCaption();
            String fieldName = metaTable.get(fieldKey).getCaption();
            // Dictionary values are stored as Integer, as for added and modified rows. A dictionary
            // field gives two detail rows: fieldKey + "_Text" with the caption, then the raw value.
            if (DictUtil.isDictControl(metaForm, tableKey, fieldKey)) {
                String itemKey = DictUtil.getItemKey(metaForm, tableKey, fieldKey);
                String dictVal = DictUtil.getDictCaption(ctx, itemKey, ((Integer) fieldValue).longValue());
                _fillDtlTable(dtlDt, tableKey, tableName, rowOid, status, dictVal, fieldKey + "_Text", fieldName, "");
            }
            // The raw value goes through String.valueOf, so a null original becomes the text
            // "null".
            _fillDtlTable(dtlDt, tableKey, tableName, rowOid, status, String.valueOf(fieldValue), fieldKey, fieldName, "");
        }
    }

    /**
     * 对新增的数据做加载
     *
     * @param ctx
     * @param metaForm
     * @param metaTable
     * @param dtlDt
     * @param tableKey
     * @param fieldKeyCond
     * @param rowOid
     * @param status
     * @param rowDataMap
     * @throws Throwable
     */
    private static void fillNewDataTable(DefaultContext ctx, MetaForm metaForm, MetaTable metaTable, DataTable dtlDt, String tableKey, String fieldKeyCond, String rowOid, int status, Map<String, Object> rowDataMap) throws Throwable {
        // Mirror of the delete case for an added row: current values go to CurrentDocVerVal and
        // DiffDocVerVal gets the empty string. A dictionary field adds a _Text row holding the
        // caption first.
        for (Map.Entry<String, Object> rowDataEntry : rowDataMap.entrySet()) {
            String fieldKey = rowDataEntry.getKey();
            Object fieldValue = rowDataEntry.getValue();
            //指定唯一字段，则唯一字段
            if (isNotEqualsFieldKey(fieldKeyCond, fieldKey))
                continue;
            String tableName = metaTable.getCaption();
            String fieldName = metaTable.get(fieldKey).getCaption();
            //日志中存的值是int类型的。
            if (DictUtil.isDictControl(metaForm, tableKey, fieldKey)) {
                String itemKey = DictUtil.getItemKey(metaForm, tableKey, fieldKey);
                // A dictionary value of any type other than Integer throws ClassCastException
                // here, which ends the rest of the report.
                String dictVal = DictUtil.getDictCaption(ctx, itemKey, ((Integer) fieldValue).longValue());
                _fillDtlTable(dtlDt, tableKey, tableName, rowOid, status, "", fieldKey + "_Text", fieldName, dictVal);
            }
            _fillDtlTable(dtlDt, tableKey, tableName, rowOid, status, "", fieldKey, fieldName, fieldValue);
        }
    }

    /**
     * Reports only the changed fields of a modified row. For each original field that passes the
     * field filter, it scans the current map for the same key, so a key present in just one map
     * yields no row. The cost grows with the product of the two map sizes.
     */
    private static void fillModifyDataTable(DefaultContext ctx, MetaForm metaForm, MetaTable metaTable, DataTable dtlDt, String tableKey, String fieldKeyCond, String rowOid, int status, Map<String, Object> originalRowDataMap, Map<String, Object> rowDataMap) throws Throwable {
        for (Map.Entry<String, Object> originalRowDataEntry : originalRowDataMap.entrySet()) {
            String originalFieldKey = originalRowDataEntry.getKey();
            Object originalFieldValue = originalRowDataEntry.getValue();
            //指定唯一字段，则唯一字段
            if (isNotEqualsFieldKey(fieldKeyCond, originalFieldKey))
                continue;
            for (Map.Entry<String, Object> rowDataEntry : rowDataMap.entrySet()) {
                String fieldKey = rowDataEntry.getKey();
                Object fieldValue = rowDataEntry.getValue();
                if (originalFieldKey.equals(fieldKey) && !checkFieldValueIsEquals(originalFieldValue, fieldValue)) {
                    String tableName = metaTable.getCaption();
                    String fieldName = metaTable.get(fieldKey).getCaption();
                    if (DictUtil.isDictControl(metaForm, tableKey, fieldKey)) {
                        String itemKey = DictUtil.getItemKey(metaForm, tableKey, fieldKey);
                        String originalDictVal = DictUtil.getDictCaption(ctx, itemKey, ((Integer) originalFieldValue).longValue());
                        String dictVal = DictUtil.getDictCaption(ctx, itemKey, ((Integer) fieldValue).longValue());
                        // For a dictionary field both the old and the new codes are translated,
                        // giving a _Text row of captions before the row of raw codes.
                        _fillDtlTable(dtlDt, tableKey, tableName, rowOid, status, originalDictVal, fieldKey + "_Text", fieldName, dictVal);
                    }
                    _fillDtlTable(dtlDt, tableKey, tableName, rowOid, status, originalFieldValue, fieldKey, fieldName, fieldValue);
                }
            }
        }
    }

    /**
     * Decimals compare by value and ignore scale, so 1.0 and 1.00 count as equal here although
     * BigDecimal.equals says they differ. Two nulls are equal; null against a value counts as a
     * change.
     */
    private static boolean checkFieldValueIsEquals(Object originalFieldValue, Object fieldValue) {
        if (originalFieldValue instanceof BigDecimal && fieldValue instanceof BigDecimal) {
            return ((BigDecimal) originalFieldValue).compareTo((BigDecimal) fieldValue) == 0;
        }
        return originalFieldValue == null ? fieldValue == null : originalFieldValue.equals(fieldValue);
    }

    /**
     * True means skip, and only when a non-blank filter names a different field; a blank or null
     * filter lets every field through.
     */
    private static boolean isNotEqualsFieldKey(String fieldKeyCond, String fieldKey) {
        if (StringUtils.isNotBlank(fieldKeyCond) && !fieldKeyCond.equals(fieldKey))
            return true;
        return false;
    }

    /**
     * Maps status 1, 2 and 3 to the add, modify and delete labels shown in EditStatus; any other
     * code gives an empty string.
     */
    private static String editStatus(int status) {
        String changeStatus = "";
        if (status == 2)
            changeStatus = "修改";
        if (status == 3)
            changeStatus = "删除";
        if (status == 1)
            changeStatus = "新增";
        return changeStatus;
    }

    //填充明细列表
    private static void _fillDtlTable(DataTable dtlDt, String tableKey, String tableName, String rowOid, int status, Object orgianlFieldValue, String fieldKey, String fieldName, Object fieldValue) {
        // Appends a new row and writes to it. CurrentDocVerVal holds the later value and
        // DiffDocVerVal the earlier one, both through String.valueOf, so null values show as
        // "null" while the empty strings passed by the add and delete cases stay empty.
        dtlDt.append();
        dtlDt.setString("TableKey", tableKey);
        dtlDt.setString("TableName", tableName);
        dtlDt.setString("RowID", rowOid);
        dtlDt.setString("EditStatus", editStatus(status));
        dtlDt.setString("FieldName", fieldName);
        dtlDt.setString("CurrentDocVerVal", String.valueOf(fieldValue));
        dtlDt.setString("DiffDocVerVal", String.valueOf(orgianlFieldValue));
        dtlDt.setString("FieldKey", fieldKey);
    }


    //填充表头数据
    private static void _fillHeadTable(DataTable headDt, Long diffVerEditor) {
        // Appends one head row holding only the operator id of the last snapshot.
        headDt.append();
        headDt.setLong("DiffVerEditor", diffVerEditor);
    }
}
