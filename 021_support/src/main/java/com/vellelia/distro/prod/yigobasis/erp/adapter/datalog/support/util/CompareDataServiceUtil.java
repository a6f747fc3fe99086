/*
 * Rebuilds a field-level change report from stored data-log snapshots. Each row of ybsLogDt points
 * to a Java-serialized DiffDataJson file. The files are read in table order and their row changes
 * are merged into one map keyed by table key and row OID. Each merged row is then expanded into
 * detail rows in dtlDt, one per changed field, and a single header row records the last log's
 * operator. Status 1 means new, 2 means modified and 3 means deleted, as showStatus labels them. A
 * non-blank tableKeyCond or fieldKeyCond narrows the output to that table or field.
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
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据比较工具类
 */
public class CompareDataServiceUtil {

    /**
     * 比较数据
     * 
     * @param ctx
     * @param dtlDt
     * @param headDt
     * @param ybsLogDt
     * @param tableKeyCond
     * @param fieldKeyCond
     * @throws Throwable
     */
    public static void compareData(DefaultContext ctx, DataTable dtlDt, DataTable headDt, DataTable ybsLogDt, String tableKeyCond, String fieldKeyCond) throws Throwable {
	// Maps table key to row OID to the merged Row. Each later log overwrites or combines the entry
	// left by the earlier ones.
	Map<String, Map<String, Row>> docMap = new HashMap<String, Map<String, Row>>();
	String fileId;
	byte[] bytes;
	Map<String, Table> diffMap;
	String formKey = "";
	// Ends as the OperID of the last row in ybsLogDt. It stays -1 only when ybsLogDt is empty.
	Long diffVerEditor = -1L;
	for (int i = 0; i < ybsLogDt.size(); i++) {
	    // 读取文件
	    fileId = ybsLogDt.getString(i, "DocJsonFilePath");
	    diffVerEditor = ybsLogDt.getLong(i, "OperID");
	    // A storage failure is replaced by a RuntimeException with a fixed message, and the cause
	    // is not attached.
	    try {
		bytes = StorageUtil.readFile(ctx, "Operator", fileId);
	    } catch (Throwable throwable) {
		throw new RuntimeException("access log read file failed!");
	    }
	    if (null == bytes) {
		throw new RuntimeException("file:" + fileId + " is not found!");
	    }
	    ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
	    // The file content must deserialize into DiffDataJson. Any other stored type fails the
	    // cast.
	    ObjectInputStream ois = new ObjectInputStream(bis);
	    DiffDataJson diffDataJson = (DiffDataJson) ois.readObject();
	    diffMap = diffDataJson.getDataTableMap();
	    // Every file must carry the same form key as the first one. For form keys A, A, B the
	    // third file throws.
	    if (StringUtils.isNotBlank(formKey) && !diffDataJson.getFormKey().equals(formKey)) {
		throw new RuntimeException("不是相同单据版本的比较");
	    }
	    formKey = diffDataJson.getFormKey();
	    dealDataTable(docMap, diffMap);
	}

	// Only failures during the comparison are logged here before they are rethrown. Read and
	// deserialization errors from the loop above are not logged.
	try {
	    MetaForm metaForm = ctx.getVE().getMetaFactory().getMetaForm(formKey);
	    compareDiffData(ctx, metaForm, dtlDt, docMap, tableKeyCond, fieldKeyCond);
	    _fillHeadTable(headDt, diffVerEditor);
	} catch (Throwable throwable) {
	    // 捕获异常并记录日志
	    LogSvr.getInstance().error(throwable.getMessage(), throwable);
	    throw throwable;
	}
    }

    /**
     * 处理数据表
     * 
     * @param docMap
     * @param diffDataMap
     */
    private static void dealDataTable(Map<String, Map<String, Row>> docMap, Map<String, Table> diffDataMap) {
	// Tables that appear for the first time get an empty row map, which dealRowData then fills.
	for (HashMap.Entry<String, Table> entry : diffDataMap.entrySet()) {
	    String tableKey = entry.getKey();
	    Table table = entry.getValue();
	    Map<String, Row> rowMap = docMap.computeIfAbsent(tableKey, k -> new HashMap());
	    dealRowData(rowMap, table.getRowDataMap());
	}
    }

    /**
     * 处理数据行
     * 
     * @param rowMap
     * @param diffRowDataMap
     */
    private static void dealRowData(Map<String, Row> rowMap, Map<String, Row> diffRowDataMap) {
	for (HashMap.Entry<String, Row> entry : diffRowDataMap.entrySet()) {
	    String rowOid = entry.getKey();
	    Row row = entry.getValue();
	    // A deleted row keeps only its original data and a new row keeps only its current data, so
	    // the fill methods later read the correct side.
	    if (row.getStatus() == 3) {
		row.setRowData(null);
	    }
	    if (row.getStatus() == 1) {
		row.setOriginalRowData(null);
	    }
	    // 获取原来数据 处理新增 删除数据
	    Row oldRow = rowMap.get(String.valueOf(rowOid));
	    if (null != oldRow) {
		// 之前为新增则仍视为新增
		if (oldRow.getStatus() == 1) {
		    if (row.getStatus() == 3) {
			rowMap.remove(String.valueOf(rowOid));
			continue;
		    }
		    row.setStatus(1);
		    row.setOriginalRowData(null);
		} else {
		    // A row modified from A to B in log 1 and from B to C in log 2 becomes original A with
		    // current C, so the report spans all the logs.
		    row.setOriginalRowData(oldRow.getOriginalRowData());
		}
	    }
	    rowMap.put(String.valueOf(rowOid), row);
	}
    }

    /**
     * 比较差量数据
     * 
     * @param ctx
     * @param metaForm
     * @param dtlDt
     * @param docMap
     * @param tableKeyCond 表格标识
     * @param fieldKeyCond 字段标识
     * @throws Throwable
     */
    private static void compareDiffData(DefaultContext ctx, MetaForm metaForm, DataTable dtlDt, Map<String, Map<String, Row>> docMap, String tableKeyCond, String fieldKeyCond)
            throws Throwable {
	// The named table is the only one compared. If no log touched it, the empty default map yields
	// no detail rows.
	if (StringUtils.isNotBlank(tableKeyCond)) {
	    compareDataTable(ctx, metaForm, dtlDt, docMap.getOrDefault(tableKeyCond, new HashMap<String, Row>()), tableKeyCond, fieldKeyCond);
	    return;
	}
	for (HashMap.Entry<String, Map<String, Row>> entry : docMap.entrySet()) {
	    String tableKey = entry.getKey();
	    compareDataTable(ctx, metaForm, dtlDt, entry.getValue(), tableKey, fieldKeyCond);
	}
    }

    /**
     * 比较表格数据
     * 
     * @param ctx
     * @param metaForm
     * @param dtlDt
     * @param tableData
     * @param tableKey
     * @param fieldKeyCond
     * @throws Throwable
     */
    private static void compareDataTable(DefaultContext ctx, MetaForm metaForm, DataTable dtlDt, Map<String, Row> tableData, String tableKey, String fieldKeyCond)
            throws Throwable {
	MetaTable metaTable = metaForm.getDataSource().getDataObject().getTableCollection().get(tableKey);
	for (HashMap.Entry<String, Row> rowEntry : tableData.entrySet()) {
	    String rowOid = rowEntry.getKey();
	    Row row = rowEntry.getValue();
	    int status = row.getStatus();
	    Map<String, Object> originalRowDataMap = row.getOriginalRowData();
	    Map<String, Object> rowDataMap = row.getRowData();
	    // A status other than 1, 2 or 3 produces no detail rows.
	    if (status == 1) {
		fillNewDataTable(ctx, metaForm, metaTable, dtlDt, tableKey, fieldKeyCond, rowOid, status, rowDataMap);
	    }
	    if (status == 3) {
		fillDeleteDataTable(ctx, metaForm, metaTable, dtlDt, tableKey, fieldKeyCond, rowOid, status, originalRowDataMap);
	    }
	    if (status == 2) {
		fillModifyDataTable(ctx, metaForm, metaTable, dtlDt, tableKey, fieldKeyCond, rowOid, status, originalRowDataMap, rowDataMap);
	    }
	}
    }

    /**
     * 填充删除数据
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
    private static void fillDeleteDataTable(DefaultContext ctx, MetaForm metaForm, MetaTable metaTable, DataTable dtlDt, String tableKey, String fieldKeyCond, String rowOid, int status,
            Map<String, Object> originalRowDataMap) throws Throwable {

	// Each original field, unless fieldKeyCond filters it out, is written with its old value in
	// DiffDocVerVal and "" in CurrentDocVerVal.
	for (HashMap.Entry<String, Object> originalRowDataEntry : originalRowDataMap.entrySet()) {
	    String fieldKey = originalRowDataEntry.getKey();
	    Object fieldValue = originalRowDataEntry.getValue();
	    long dictOID = getDictOID(fieldValue);
	    if (isNotEqualsFieldKey(fieldKeyCond, fieldKey)) {
		continue;
	    }
	    String tableName = metaTable.getCaption();
	    MetaColumn column = metaTable.get(fieldKey);
	    // When the column is missing from the table metadata, the fixed fallback caption is used
	    // instead of failing.
	    String fieldName = null != column ? column.getCaption() : "配置丢失";

	    // Dictionary fields get an extra "_Text" row holding the caption of the referenced item,
	    // and it is written before the raw OID row.
	    if (DictUtil.isDictControl(metaForm, tableKey, fieldKey)) {
		// 取到字典数据删除前的值
		String itemKey = DictUtil.getItemKey(metaForm, tableKey, fieldKey);
		String dictVal = DictUtil.getDictCaption(ctx, itemKey, dictOID);
		_fillDtlTable(dtlDt, tableKey, tableName, rowOid, status, dictVal, fieldKey + "_Text", fieldName, "");
	    }
	    _fillDtlTable(dtlDt, tableKey, tableName, rowOid, status, String.valueOf(fieldValue), fieldKey, fieldName, "");
	}
    }

    /**
     * 填充新增数据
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
    private static void fillNewDataTable(DefaultContext ctx, MetaForm metaForm, MetaTable metaTable, DataTable dtlDt, String tableKey, String fieldKeyCond, String rowOid, int status,
            Map<String, Object> rowDataMap) throws Throwable {

	// This mirrors the delete case: the new value goes to CurrentDocVerVal and "" goes to
	// DiffDocVerVal.
	for (HashMap.Entry<String, Object> rowDataEntry : rowDataMap.entrySet()) {
	    String fieldKey = rowDataEntry.getKey();
	    Object fieldValue = rowDataEntry.getValue();
	    long dictOID = getDictOID(fieldValue);
	    if (isNotEqualsFieldKey(fieldKeyCond, fieldKey)) {
		continue;
	    }
	    String tableName = metaTable.getCaption();
	    MetaColumn column = metaTable.get(fieldKey);
	    String fieldName = null != column ? column.getCaption() : "配置丢失";

	    if (DictUtil.isDictControl(metaForm, tableKey, fieldKey)) {
		// 取到字典数据新增的值
		String itemKey = DictUtil.getItemKey(metaForm, tableKey, fieldKey);
		String dictVal = DictUtil.getDictCaption(ctx, itemKey, dictOID);
		_fillDtlTable(dtlDt, tableKey, tableName, rowOid, status, "", fieldKey + "_Text", fieldName, dictVal);
	    }
	    _fillDtlTable(dtlDt, tableKey, tableName, rowOid, status, "", fieldKey, fieldName, fieldValue);
	}
    }

    /**
     * 填充修改数据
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
     * @param rowDataMap
     * @throws Throwable
     */
    private static void fillModifyDataTable(DefaultContext ctx, MetaForm metaForm, MetaTable metaTable, DataTable dtlDt, String tableKey, String fieldKeyCond, String rowOid, int status,
            Map<String, Object> originalRowDataMap, Map<String, Object> rowDataMap) throws Throwable {
	// With a field condition only that key is compared. If the key is absent on both sides, null
	// equals null and no row is written.
	if (StringUtils.isNotBlank(fieldKeyCond)) {
	    Object originalFieldValue = originalRowDataMap.get(fieldKeyCond);
	    Object fieldValue = rowDataMap.get(fieldKeyCond);
	    fillHitDiffData(ctx, metaForm, metaTable, dtlDt, tableKey, rowOid, status, fieldKeyCond, originalFieldValue, fieldValue);
	    return;
	}

	// Only keys present in the original data are iterated, so a field that exists only in the
	// current data is not reported.
	for (HashMap.Entry<String, Object> originalRowDataEntry : originalRowDataMap.entrySet()) {
	    String originalFieldKey = originalRowDataEntry.getKey();
	    Object originalFieldValue = originalRowDataEntry.getValue();
	    Object fieldValue = rowDataMap.get(originalFieldKey);
	    fillHitDiffData(ctx, metaForm, metaTable, dtlDt, tableKey, rowOid, status, originalFieldKey, originalFieldValue, fieldValue);
	}
    }

    /**
     * 填充命中的差量数据
     * 
     * @param ctx
     * @param metaForm
     * @param metaTable
     * @param dtlDt
     * @param tableKey
     * @param rowOid
     * @param status
     * @param originalFieldKey
     * @param originalFieldValue
     * @param fieldValue
     * @throws Throwable
     */
    private static void fillHitDiffData(DefaultContext ctx, MetaForm metaForm, MetaTable metaTable, DataTable dtlDt, String tableKey, String rowOid, int status, String originalFieldKey,
            Object originalFieldValue, Object fieldValue) throws Throwable {
	// Rows are written only for values that differ, using the rules of checkFieldValueIsEquals.
	if (!checkFieldValueIsEquals(originalFieldValue, fieldValue)) {
	    String tableName = metaTable.getCaption();
	    String fieldName = "配置丢失";
	    MetaColumn column = metaTable.get(originalFieldKey);
	    if (null != column) {
		fieldName = column.getCaption();
	    }
	    if (DictUtil.isDictControl(metaForm, tableKey, originalFieldKey)) {
		// 取到字典数据修改前后的值
		long orgDictOID = getDictOID(originalFieldValue);
		long dictOID = getDictOID(fieldValue);
		String itemKey = DictUtil.getItemKey(metaForm, tableKey, originalFieldKey);
		String originalDictVal = DictUtil.getDictCaption(ctx, itemKey, orgDictOID);
		String dictVal = DictUtil.getDictCaption(ctx, itemKey, dictOID);
		_fillDtlTable(dtlDt, tableKey, tableName, rowOid, status, originalDictVal, originalFieldKey + "_Text", fieldName, dictVal);
	    }
	    _fillDtlTable(dtlDt, tableKey, tableName, rowOid, status, originalFieldValue, originalFieldKey, fieldName, fieldValue);
	}
    }

    /**
     * Integer and Long values are widened to long; any other type, and null, give 0. For example,
     * Integer 15 gives 15L and the String "15" gives 0.
     */
    private static long getDictOID(Object fieldValue) {
	long dictOID = 0;
	if (null != fieldValue) {
	    if (fieldValue instanceof Integer) {
		dictOID = (long) (Integer) fieldValue;
	    } else if (fieldValue instanceof Long) {
		dictOID = (long) fieldValue;
	    }
	}
	return dictOID;
    }

    /**
     * 验证字段值是否一致
     * 
     * @param originalFieldValue
     * @param fieldValue
     * @return
     */
    private static boolean checkFieldValueIsEquals(Object originalFieldValue, Object fieldValue) {
	// Null equals only null. BigDecimal values are compared numerically, so 1.0 and 1.00 match
	// even though equals would reject them for their different scale. Mixed types such as Integer
	// 1 and Long 1 fall to equals and count as different.
	if (null == originalFieldValue) {
	    return null == fieldValue;
	}
	if (originalFieldValue instanceof BigDecimal && fieldValue instanceof BigDecimal) {
	    return ((BigDecimal) originalFieldValue).compareTo((BigDecimal) fieldValue) == 0;
	}
	return originalFieldValue.equals(fieldValue);
    }

    /**
     * 验证字段标识是否不相等
     * 
     * @param fieldKeyCond
     * @param fieldKey
     * @return
     */
    private static boolean isNotEqualsFieldKey(String fieldKeyCond, String fieldKey) {
	// A blank condition means no filter, so every field key passes.
	return StringUtils.isNotBlank(fieldKeyCond) && !fieldKeyCond.equals(fieldKey);
    }

    /**
     * 显示编辑状态
     * 
     * @param status
     * @return
     */
    private static String showStatus(int status) {
	// Any status other than 1, 2 or 3 gives an empty label.
	String changeStatus = "";
	if (status == 2) {
	    changeStatus = "修改";
	}
	if (status == 3) {
	    changeStatus = "删除";
	}
	if (status == 1) {
	    changeStatus = "新增";
	}
	return changeStatus;
    }

    /**
     * 填充差量日志对比数据表
     * 
     * @param dtlDt
     * @param tableKey          表格标识
     * @param tableName         表格名称
     * @param rowOid            表格行号
     * @param status            操作状态
     * @param orgianlFieldValue 历史文档版本值
     * @param fieldKey          字段标识
     * @param fieldName         字段名称
     * @param fieldValue        当前文档版本值
     */
    private static void _fillDtlTable(DataTable dtlDt, String tableKey, String tableName, String rowOid, int status, Object orgianlFieldValue, String fieldKey, String fieldName,
            Object fieldValue) {
	dtlDt.append();
	dtlDt.setString("TableKey", tableKey);
	dtlDt.setString("TableName", tableName);
	dtlDt.setString("RowID", rowOid);
	dtlDt.setString("EditStatus", showStatus(status));
	dtlDt.setString("FieldName", fieldName);
	// String.valueOf writes the text "null" for null values. A field changed from null to 5
	// therefore shows DiffDocVerVal "null" and CurrentDocVerVal "5".
	dtlDt.setString("CurrentDocVerVal", String.valueOf(fieldValue));
	dtlDt.setString("DiffDocVerVal", String.valueOf(orgianlFieldValue));
	dtlDt.setString("FieldKey", fieldKey);
    }

    /**
     * Each compareData call appends exactly one header row, whatever the number of logs.
     */
    private static void _fillHeadTable(DataTable headDt, Long diffVerEditor) {
	headDt.append();
	headDt.setLong("DiffVerEditor", diffVerEditor);
    }

}
