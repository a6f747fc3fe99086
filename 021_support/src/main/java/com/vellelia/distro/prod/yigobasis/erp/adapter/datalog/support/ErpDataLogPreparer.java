/*
 * Builds a data-change log record for a saved document and queues it on the current thread.
 * prepare acts only when a form key is set, the data object has a main table with a non-blank key,
 * and the form type is 0 to 3. dealModifyDoc walks every persisted table, snapshots each row's
 * original and current values, and decides the document status. It then serializes the diff,
 * writes it to storage and keeps the file path. buildDataLogDiffVo fills in operator, time and
 * trace fields and appends the record to ErpDataLogServiceFilter.threadLocalDatas, which the
 * commit, rollback and async-save helpers later consume.
 */
package com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support;

import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.filter.ErpDataLogServiceFilter;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.intf.IErpDataLogPreparer;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.struc.DataLogDiffVO;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.struc.DiffDataJson;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.struc.Row;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.struc.Table;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.util.ErpDataLogUtil;
import com.vellelia.distro.tech.commons.basis.trace.TraceUtil;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.StorageUtil;
import com.vellelia.yes.log.LogSvr;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.meta.form.MetaForm;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.struct.datatable.ColumnInfo;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.datatable.DataTableMetaData;
import com.vellelia.yigo.struct.document.Document;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Erp分布式数据日志准则实现
 */
public class ErpDataLogPreparer implements IErpDataLogPreparer {

	/**
	 * One instance is shared by all threads, so buildRowDataMap only formats dates while holding
	 * its lock.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Override
	public void prepare(DefaultContext ctx, String docOptType) {
		// Any Throwable raised while preparing the log is logged and swallowed, so logging never
		// breaks the caller's save.
		try {
			if (StringUtils.isNotBlank(ctx.getFormKey())) {
				int formType = ctx.getVE().getMetaFactory().getMetaForm(ctx.getFormKey())
						.getFormType();
				if (this.existMainTable(ctx)) {
					// 仅处理表单类型 0、1、2、3
					if (formType == 0 || formType == 1
							|| formType == 2 || formType == 3) {
						// dealModifyDoc returns null when an existing document has no changed row,
						// and buildDataLogDiffVo then queues nothing.
						this.buildDataLogDiffVo(ctx, this.dealModifyDoc(ctx, docOptType, formType));
					}
				}
			}
		} catch (Throwable throwable) {
			LogSvr.getInstance().error(throwable.getMessage(), throwable);
		}
	}

	/**
	 * 验证是否存在主表
	 * @param ctx
	 * @return
	 */
	private boolean existMainTable(DefaultContext ctx) {
		if (null != ctx.getDocument().getMetaDataObject().getMainTable()) {
			String mainTableKey = ctx.getDocument().getMetaDataObject().getMainTable().getKey();
			if (StringUtils.isNotBlank(mainTableKey)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 构造数据日志数据体
	 *
	 * @param ctx
	 * @param vo
	 */
	private void buildDataLogDiffVo(DefaultContext ctx, DataLogDiffVO vo) throws Throwable {
		if (null != vo) {
			MetaForm metaForm = ctx.getVE().getMetaFactory().getMetaForm(ctx.getFormKey());
			// When the header carries Sys_Opt_ID, it is passed to TraceUtil.updateTraceId; the
			// record's trace id is set again from TraceUtil.getTraceId() further down.
			if (null != ctx.getHeadInfo("Sys_Opt_ID")) {
				String optId = (String) ctx.getHeadInfo("Sys_Opt_ID");
				// 更新traceId
				TraceUtil.updateTraceId(optId);
				vo.setTraceId(optId);
			}
			// A single timestamp is used as both the operation time and the document version id,
			// so the two match.
			long timeStamp = System.currentTimeMillis();
			vo.setOperID(ctx.getEnv().getUserID());
			vo.setOptTime(new Date(timeStamp));
			vo.setDocVerID(timeStamp);
			vo.setFormKey(ctx.getFormKey());
			vo.setFormCaption(metaForm.getCaption());
			vo.setDataKey(ctx.getDataObject().getKey());
			vo.setDataObjName(ctx.getDataObject().getCaption());
			vo.setTraceId(TraceUtil.getTraceId());
			vo.setSpanId(TraceUtil.getSpanId());
			vo.setParentSpanId(TraceUtil.getParentSpanId());

			// The list is created on first use; the set call is what stores a newly created list
			// in the ThreadLocal.
			List<DataLogDiffVO> dataLogDiffVOList = ErpDataLogServiceFilter.threadLocalDatas.get();
			if (null == dataLogDiffVOList) {
				dataLogDiffVOList = new LinkedList<DataLogDiffVO>();
			}
			dataLogDiffVOList.add(vo);
			ErpDataLogServiceFilter.threadLocalDatas.set(dataLogDiffVOList);
		}
	}

	/**
	 * 单据修改后执行此方法，计算差值数据。
	 *
	 * @param ctx
	 * @return DataLogDiffVO，无变化时返回null
	 * @throws Throwable
	 */
	private DataLogDiffVO dealModifyDoc(DefaultContext ctx, String docOptType, int formType) throws Throwable {
		DataLogDiffVO vo = new DataLogDiffVO();
		Document document = ctx.getDocument();
		boolean isNew = document.isNew();
		// A document counts as deleted if it is flagged or if the caller passes DELETE in any
		// letter case; every row is then recorded with state 3.
		boolean isDeleted = document.isDelete() || "DELETE".equalsIgnoreCase(docOptType);
		boolean isChanged = false;    // 是否存在更新

		DiffDataJson diffDataJson = new DiffDataJson();
		Map<String, Table> dataTableMap = new HashMap<>(document.size());

		long oid = document.getOID();
		vo.setDocOID(oid);

		MetaDataObject metaDataObject = document.getMetaDataObject();
		// Counts rows across all persisted tables and is used to size the serialization buffer.
		int count = 0;
		for (MetaTable tableMeta : metaDataObject.getTableCollection()) {
			DataTable dataTable = document.get(tableMeta.getKey());
			if (null != dataTable) {
				String tableKey = dataTable.getKey();
				if (tableMeta.isPersist()) {// 只处理物理表
					Table table = new Table();
					Map<String, Row> rowDataMap = new HashMap<>(dataTable.size());
					DataTableMetaData metaData = dataTable.getMetaData();
					// Shows deleted rows so the loop records them as well.
					dataTable.setShowDeleted(true);
					for (int j = 0; j < dataTable.size(); j++) {
						Row row = new Row();
						count++;

						// 行状态：0 未变更，1/2/3 为已变更状态
						int rowState = 0;
						// Only states 1, 2 and 3 are kept and mark the document as changed; any
						// other state is recorded as 0.
						if (dataTable.getState(j) == 2 || dataTable.getState(j) == 1 || dataTable.getState(j) == 3) {
							rowState = dataTable.getState(j);
							isChanged = true;
						}
						if (isDeleted) {
							rowState = 3;
						}

						// 保存每行数据
						buildRowDataMap(dataTable, j, rowDataMap, metaData, row, rowState);
					}

					table.setRowDataMap(rowDataMap);
					dataTableMap.put(tableKey, table);
				}
			}
		}

		/**
		 * 更新状态
		 */
		if (isNew) {
			// Precedence is new (1), then deleted (3), then changed (2). For example, a new
			// document with no changed rows is still logged with status 1, whereas an unchanged
			// existing one returns null before any file is written.
			vo.setDocStatus(1);
		} else if (isDeleted) {
			vo.setDocStatus(3);
		} else {
			if (isChanged) {
				vo.setDocStatus(2);
			} else {
				return null;
			}
		}

		String mainTableKey = ctx.getDocument().getMetaDataObject().getMainTable().getKey();
		/**
		 * 更新单号
		 */
		setDocNo4VO(ctx, vo, mainTableKey);

		diffDataJson.setOid(oid);
		diffDataJson.setFormKey(ctx.getFormKey());
		diffDataJson.setMainTableKey(mainTableKey);
		diffDataJson.setDataTableMap(dataTableMap);
		byte[] bytes = tranDiffData2Bytes(diffDataJson, count);
		// The file name is formKey_oid_currentMillis, so repeated saves of one document produce
		// separate files.
		vo.setDocJsonFilePath(StorageUtil.writeFile(ctx, (ctx.getFormKey() + "_" + oid + "_" + System.currentTimeMillis()), "Operator", -1L, "",
				"datadiff", bytes));

		return vo;
	}

	/**
	 * 差值数据转Byte数组
	 *
	 * @param diffDataJson
	 * @param count        需要计算最终单据的Bytes数组大小
	 * @return Byte数组
	 */
	private byte[] tranDiffData2Bytes(DiffDataJson diffDataJson, int count) throws IOException {
		// The initial capacity is 1 KB per row; for example, 50 rows reserve 51200 bytes, and the
		// stream grows beyond that if needed.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(1024 * count);
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		// DiffDataJson and everything it holds must be Serializable; otherwise the exception
		// propagates up to prepare's catch.
		oos.writeObject(diffDataJson);
		oos.flush();
		byte[] bytes = bos.toByteArray();
		return bytes;
	}

	/**
	 * 更新单号
	 *
	 * @param ctx
	 * @param vo
	 * @param mainTableKey
	 */
	private void setDocNo4VO(DefaultContext ctx, DataLogDiffVO vo, String mainTableKey) {
		String noValue = "";
		// The number field defaults to NO, or to Code for dictionary objects, and is overridden by
		// the cached number-rule field for this form key when one is present.
		String docNumFieldKey = "NO";
		if (this.isDictMetaDataObject(ctx.getDocument())) {
			docNumFieldKey = "Code";
		}
		// The rule table is queried only while ErpDataLogUtil reports no cache; if the query
		// fails, null is passed to the initializer.
		if (!ErpDataLogUtil.isCachedDocNoFields()) {
			ErpDataLogUtil.initDocNoFieldsCache(this.getDocNoFieldByDocumentNumberRule(ctx));
		}
		if (StringUtils.isNotBlank(ErpDataLogUtil.getDocNumFieldinCache(ctx.getFormKey()))) {
			docNumFieldKey = ErpDataLogUtil.getDocNumFieldinCache(ctx.getFormKey());
		}
		DataTable mainDataTable = ctx.getDocument().get(mainTableKey);
		// The number is taken from the first main-table row only when that column exists;
		// otherwise the record keeps an empty string.
		if (null != mainDataTable && mainDataTable.size() > 0 && mainDataTable.getMetaData().constains(docNumFieldKey)) {
			noValue = mainDataTable.getString(0, docNumFieldKey);
		}
		vo.setDocNo(noValue);
	}

	/**
	 * 判断是否是数据字典
	 *
	 * @param document
	 * @return boolean
	 */
	private boolean isDictMetaDataObject(Document document) {
		int dost = document.getMetaDataObject().getSecondaryType();
		// Secondary types 3 and 5 are treated as dictionaries.
		if ((5 == dost) || (3 == dost)) {
			return true;
		}
		return false;
	}

	/**
	 * 获取单号生成规则中字段缓存
	 *
	 * @param ctx
	 */
	private DataTable getDocNoFieldByDocumentNumberRule(DefaultContext ctx) {
		// Returns BillKey and DocumentNumberFieldKey pairs, or null after logging a query failure.
		String sql = "SELECT BillKey,DocumentNumberFieldKey FROM EGS_DocumentNumberRule";
		try {
			return ctx.getDBManager().execQuery(sql);
		} catch (Throwable throwable) {
			LogSvr.getInstance().error("data log query EGS_DocumentNumberRule error!" + throwable.getMessage(), throwable);
		}
		return null;
	}

	/**
	 * 将一行数据放入map
	 *
	 * @param dataTable
	 * @param rowIndex
	 * @param rowMap
	 * @param metaData
	 * @param row
	 */
	private void buildRowDataMap(DataTable dataTable, int rowIndex, Map<String, Row> rowMap, DataTableMetaData metaData, Row row, int state) {
		// Rows are keyed by their OID as a string, so two rows in one table sharing an OID leave
		// only the later one in the map.
		long rowOid = dataTable.getLong(rowIndex, "OID");
		Map<String, Object> map = new HashMap<String, Object>(metaData.getColumnCount());
		Map<String, Object> newMap = new HashMap<String, Object>(metaData.getColumnCount());
		// 遍历metaData中的列，每列值都放入map
		for (int i = 0; i < metaData.getColumnCount(); i++) {
			ColumnInfo columnInfo = metaData.getColumnInfo(i);
			String columnKey = columnInfo.getColumnKey();
			int columnType = columnInfo.getDataType();
			Object originalValue = null;
			Object newValue = null;
			// Types 1003 and 1004 become yyyy-MM-dd HH:mm:ss strings, with null kept as null;
			// every other type goes through TypeConvertor.toDataType.
			if (columnType != 1004 && columnType != 1003) {// date
				originalValue = TypeConvertor.toDataType(columnType, dataTable.getOriginalObject(rowIndex, columnKey));
				newValue = TypeConvertor.toDataType(columnType, dataTable.getObject(rowIndex, columnKey));
			} else {
				// 日期类型直接格式化为字符串
				synchronized (sdf) {
					if (null != dataTable.getOriginalObject(rowIndex, columnKey)) {
						originalValue = sdf.format(dataTable.getOriginalObject(rowIndex, columnKey));
					}
					if (null != dataTable.getObject(rowIndex, columnKey)) {
						newValue = sdf.format(dataTable.getObject(rowIndex, columnKey));
					}
				}
			}
			// Null values are stored too, so both maps hold every column key.
			map.put(columnKey, originalValue);
			newMap.put(columnKey, newValue);
		}

		// 保存原始数据
		row.setOriginalRowData(map);
		// 保存修改后数据
		row.setRowData(newMap);
		row.setStatus(state);

		rowMap.put(String.valueOf(rowOid), row);
	}

}
