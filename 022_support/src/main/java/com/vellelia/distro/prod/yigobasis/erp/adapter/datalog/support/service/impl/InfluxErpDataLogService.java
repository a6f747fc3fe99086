/*
 * Stores ERP document change records as points in the InfluxDB measurement YBS_DataLog_Diff and
 * reads them back for paged views, version lists and per-document history. The constructor
 * registers the connection, creates the database and may turn on batched writes; every later call
 * reaches that connection through the connection name in the config. Writes flatten a VO into an
 * upper-case key map. Reads build InfluxQL strings, run them through one helper that keeps the
 * first result's series, and copy the rows into DataTables or VOs by matching column names.
 */
package com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.config.DataLogInfluxConfig;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.service.ErpDataLogService;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.struc.DataLogDiffVO;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.struc.DataLogViewCondition;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.struc.DiffDataJson;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.struc.ErpDataLogDiffVO;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.util.ErpDataLogUtil;
import com.vellelia.distro.tech.commons.basis.data.PagingSearchResult;
import com.vellelia.distro.tech.influx.util.InfluxDbUtils;
import com.vellelia.distro.tech.influx.util.PointsUtils;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.DataUtils;
import com.vellelia.yes.log.LogSvr;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.influxdb.dto.Point;
import org.influxdb.dto.QueryResult;

public class InfluxErpDataLogService implements ErpDataLogService {

	/**
	 * Set once in the constructor; its connection name and database are passed to every query and
	 * insert.
	 */
	private final DataLogInfluxConfig influxDbConfig;

	public InfluxErpDataLogService(DataLogInfluxConfig influxDbConfig) {
		this.influxDbConfig = influxDbConfig;
		// Must run before any query or insert, since those look up the connection by name.
		buildInfluxDB();
	}

	@Override
	public void saveDataDiffLog(DataLogDiffVO vo) {
		// Write failures are only logged, so the caller goes on even when the point was not
		// stored.
		try {
			saveDataDiff(vo);
		} catch (Exception e) {
			LogSvr.getInstance().error("save data diff log error" + e.getMessage(), e);
		}
	}

	private void buildInfluxDB() {
		InfluxDbUtils.buildInfluxDB(influxDbConfig);
		InfluxDbUtils.createDatabase(influxDbConfig.getConnName(), influxDbConfig.getDatabase());
		// Batching is enabled only when a batch config exists and is marked enabled; otherwise
		// enableBatch is never called.
		if (null != influxDbConfig.getBatchConfig() && influxDbConfig.getBatchConfig().isEnable()) {
			InfluxDbUtils.enableBatch(influxDbConfig.getConnName(), influxDbConfig.getBatchConfig().getActions(),
					influxDbConfig.getBatchConfig().getFlushDuration());
		}
	}

	@Override
	public PagingSearchResult<DataTable> queryDataLogView(
			DefaultContext ctx, DataLogViewCondition dataLogViewCondition
	) {
		DataTable dataTable = null;
		PagingSearchResult<DataTable> pageResult = null;
		try {
			DataTable ybsDataTable = DataUtils.createEmptyDataTable(ctx, "YBS_DataLog_ChVer_View", "YBS_DataLog_ChVer_View");
			dataTable = queryDataLog(dataLogViewCondition, ybsDataTable);
			// Integer division gives the page: startRow 40 and pageSize 20 give 40/20+1 = 3, and
			// startRow 45 also gives 3. A pageSize of 0 throws ArithmeticException, which the
			// catch wraps.
			int pageNo = dataLogViewCondition.getStartRow() / dataLogViewCondition.getPageSize() + 1;
			// The total comes from a separate COUNT query with the same conditions, so it counts
			// every matching row, not just this page.
			pageResult = new PagingSearchResult<>(pageNo, dataLogViewCondition.getPageSize(),
					getCount(dataLogViewCondition));
			pageResult.setData(dataTable);
		} catch (Throwable throwable) {
			throw new RuntimeException("influxdb query datalog failed!",throwable);
		}
		return pageResult;
	}

	@Override
	public DataTable queryDiffDoc(
			DefaultContext ctx, String docId, String currentDocVerId, String diffDocVerId
	) {
		DataTable ybsAccessTable = null;
		try {
			ybsAccessTable = DataUtils.createEmptyDataTable(ctx, "YBS_DataLog_ChVer_View", "YBS_DataLog_ChVer_View");
		} catch (Throwable throwable) {
			throw new RuntimeException("influxdb initdatatable failed!",throwable);
		}
		String docCond = "";
		// A blank docId drops the document filter. This line is outside any try, so a non-numeric
		// docId fails with an unwrapped NumberFormatException.
		docCond = ErpDataLogUtil.isBlankStr(docId) ? "" : " AND DOCOID=" + numericLiteral(docId);
		String docVerIDCond = "";
		// Without a diff version only the current version is returned. With one, the versions after
		// the diff version up to and including current are returned.
		if (StringUtils.isBlank(diffDocVerId)) {
			docVerIDCond = " AND DOCVERID=" + numericLiteral(currentDocVerId);
		} else {
			// For example, current 7 and diff 4 select versions 5, 6 and 7.
			docVerIDCond = " AND DOCVERID<=" + numericLiteral(currentDocVerId) + " AND DOCVERID>"
					+ numericLiteral(diffDocVerId);
		}
		// The TZ clause makes InfluxDB return the time column as strings in that zone's offset.
		String sql = "SELECT DOCJSONFILEPATH,DOCVERID, OPERID FROM YBS_DataLog_Diff where 1=1 " + docCond + docVerIDCond
				+ " AND DOCOID>-1  TZ('Asia/Shanghai')";
		DataTable dataTable = null;
		try {
			dataTable = queryData(ybsAccessTable, sql);
		} catch (Exception e) {
			throw new RuntimeException("influxdb query diffdoc failed!",e);
		}
		return dataTable;
	}

	@Override
	public List<Long> diffVerSelect(String dataKey, Long docOid, String currentDocVerId) {
		List<Long> diffList = null;
		try {
			//转义单引号，防止注入
			String safeDataKey = dataKey == null ? null : dataKey.replace("\\", "\\\\").replace("'", "\\'");
			String sql = "SELECT DISTINCT DOCVERID AS DOCVERID FROM YBS_DataLog_Diff WHERE DOCVERID < "
					+ numericLiteral(currentDocVerId) + " AND DOCOID=" + docOid + " AND DATAKEY='" + safeDataKey + "'";
			diffList = new ArrayList<>();
			List<QueryResult.Series> seriesList = queryData(sql);
			// When nothing matches there is no series, and an empty list is returned rather than
			// null.
			if (null != seriesList) {
				QueryResult.Series series = seriesList.get(0);
				List<String> columns = series.getColumns();
				List<List<Object>> values = series.getValues();
				// Only the DOCVERID column's index adds values, one per row. The cast assumes
				// numeric fields arrive as Double.
				for (int i = 0; i < columns.size(); i++) {
					String columnName = columns.get(i);
					for (int j = 0; j < values.size(); j++) {
						List<Object> valueList = values.get(j);
						if ("DOCVERID".equalsIgnoreCase(columnName)) {
							diffList.add(((Double) valueList.get(i)).longValue());
						}
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException("query datalog different version failed!",e);
		}
		return diffList;
	}

	private int getCount(DataLogViewCondition dataLogViewCondition) {
		String sql = "SELECT COUNT(DOCVERID) FROM YBS_DataLog_Diff WHERE 1=1 " + getSqlCond(dataLogViewCondition);
		int count = 0;
		try {
			List<QueryResult.Series> seriesList = queryData(sql);
			if (null != seriesList && seriesList.size() > 0) {
				// A COUNT row holds time at index 0 and the count at index 1, so a row such as
				// [time, 57.0] gives 57.
				count = (int) ((double) (seriesList.get(0).getValues().get(0)).get(1));
			}
		} catch (Exception e) {
			throw new RuntimeException("influx getcount error:" + e.getMessage(),e);
		}
		return count;
	}

	@Override
	public List<ErpDataLogDiffVO> getErpDataDiff(DefaultContext ctx, String formKey, long docOid) throws Throwable {
		// The value becomes a regex, so it matches anywhere in FORMKEY. Only slashes and
		// backslashes are escaped, so characters such as . or * keep their regex meaning.
		String formKeyCond = ErpDataLogUtil.isBlankStr(formKey) ? "" : " AND FORMKEY=~/" + regexLiteral(formKey) + "/";
		// Any docOid below -1 drops the document filter; -1 and above filter by equality.
		String docOidCond = docOid < -1 ? "" : " AND DOCOID =" + docOid;
		String sqlCond = formKeyCond + docOidCond;
		String sql = "SELECT DOCJSONFILEPATH,DOCVERID,OPERID FROM YBS_DataLog_Diff where 1=1 " + sqlCond
				+ " AND DOCOID>-1  TZ('Asia/Shanghai')";
		// This call is outside the try, so its query errors reach the caller without the wrapping
		// message.
		List<QueryResult.Series> seriesList = queryData(sql);
		List<ErpDataLogDiffVO> erpDataLogDiffVOList = null;
		try {
			if (null != seriesList) {
				QueryResult.Series series = seriesList.get(0);
				List<String> columns = series.getColumns();
				List<List<Object>> values = series.getValues();
				erpDataLogDiffVOList = new ArrayList<>(values.size());
				for (int i = 0; i < values.size(); i++) {
					List<Object> valueList = values.get(i);
					ErpDataLogDiffVO erpDataLogDiffVO = new ErpDataLogDiffVO();
					// Each VO takes docOid from the argument, not from the row.
					erpDataLogDiffVO.setDocOid(docOid);
					for (int j = 0; j < columns.size(); j++) {
						String columnName = columns.get(j);
						if ("DOCJSONFILEPATH".equalsIgnoreCase(columnName)) {
							// The column holds a file path, and ErpDataLogUtil loads the diff JSON
							// from it.
							DiffDataJson diffDataJson = ErpDataLogUtil.getDataJson(ctx, (String) valueList.get(j));
							erpDataLogDiffVO.setDiffDataJson(diffDataJson);
						}
						if ("OPERID".equalsIgnoreCase(columnName)) {
							erpDataLogDiffVO.setOperId(((Double) valueList.get(j)).longValue());
						}
						if ("DocVerID".equalsIgnoreCase(columnName)) {
							erpDataLogDiffVO.setVersion(((Double) valueList.get(j)).longValue());
						}
						// InfluxDB names this column "time" in lower case, hence the exact match.
						if ("time".equals(columnName)) {
							String date = (String) valueList.get(j);
							// The time is an RFC3339 string with any number of fraction digits and
							// a trailing offset such as "+08:00", which is applied when parsing.
							erpDataLogDiffVO.setOptTime(Date.from(OffsetDateTime.parse(date).toInstant()));
						}
					}
					erpDataLogDiffVOList.add(erpDataLogDiffVO);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException("influx query erp datalog diff error" + e.getMessage(), e);
		}
		return erpDataLogDiffVOList;
	}

	/**
	 * For each result row, one table row is appended, and then each table column is matched
	 * case-insensitively against every query column and copied over. Rows are added to the table
	 * passed in, which is also returned.
	 */
	private DataTable queryData(DataTable table, String sql) throws Exception {
		List<QueryResult.Series> seriesList = queryData(sql);
		if (null != seriesList) {
			QueryResult.Series series = seriesList.get(0);
			List<String> columns = series.getColumns();
			List<List<Object>> values = series.getValues();
			for (int i = 0; i < values.size(); i++) {
				List<Object> valueList = values.get(i);
				table.append();
				int colsize = table.getMetaData().getColumnCount();

				for(int ColIdx = 0; ColIdx < colsize;ColIdx++){
					String ColName = table.getMetaData().getColumnInfo(ColIdx).getColumnKey();
					for (int j = 0; j < columns.size(); j++) {
						String columnName = columns.get(j);
						if ("OPTTIME".equals(columnName)) {
							// OPTTIME is stored as epoch milliseconds, the same unit getSqlCond
							// compares against, so 1000.0 becomes a Date one second after the
							// epoch.
							table.setDateTime("OptTime", new Date(((Double) valueList.get(j)).longValue()));
						}
						if (columnName.equalsIgnoreCase(ColName))
							table.setObject(ColName, valueList.get(j));
					}
				}
			}
		}
		return table;
	}

	private List<QueryResult.Series> queryData(String sql) {
		QueryResult queryResult = InfluxDbUtils.query(influxDbConfig.getConnName(), sql, influxDbConfig.getDatabase());
		// Only the first result is used. Its series is null when nothing matches, which every
		// caller checks.
		return queryResult.getResults().get(0).getSeries();
	}

	private String getSqlCond(DataLogViewCondition dataLogViewCondition) {
		// Both time bounds are strict and compare OPTTIME with epoch milliseconds from the
		// condition dates.
		String beginTimeCond = (dataLogViewCondition.getBeginTime() == null) ? ""
				: " AND OPTTIME> " + dataLogViewCondition.getBeginTime().getTime();
		String endTimeCond = (dataLogViewCondition.getEndTime() == null) ? ""
				: " AND OPTTIME < " + dataLogViewCondition.getEndTime().getTime();
		String formKeyCond = ErpDataLogUtil.isBlankStr(dataLogViewCondition.getFormKey()) ? ""
				: " AND FORMKEY=~/" + regexLiteral(dataLogViewCondition.getFormKey()) + "/";
		String formCaptionCond = ErpDataLogUtil.isBlankStr(dataLogViewCondition.getFormCaption()) ? ""
				: " AND FORMCAPTION=~/" + regexLiteral(dataLogViewCondition.getFormCaption()) + "/";
		String docNoCond = ErpDataLogUtil.isBlankStr(dataLogViewCondition.getDocNo()) ? ""
				: " AND DOCNO=~/" + regexLiteral(dataLogViewCondition.getDocNo()) + "/";
		StringBuffer operIdCond = new StringBuffer();
		List<String> operList = dataLogViewCondition.getOperaterIdList();
		if (null != operList && operList.size() > 0) {
			// For ids ["1","2"] the loop builds "AND ( OPERID=1 OR  OPERID=2 OR ", and the delete
			// trims the last four characters " OR " before the closing bracket.
			operIdCond.append("AND (");
			for (String operId : operList) {
				operIdCond.append(" OPERID=" + numericLiteral(operId));
				operIdCond.append(" OR ");
			}
			operIdCond.delete(operIdCond.length() - 4, operIdCond.length());
			operIdCond.append(")");
		}
		String cond = beginTimeCond + endTimeCond + formKeyCond + formCaptionCond + docNoCond + operIdCond;
		return cond;
	}

	private static String numericLiteral(String value) {
		// Trims the text and parses it as a long, so " 12 " gives "12", while "12a" or null throws
		// instead of reaching the query text.
		return String.valueOf(Long.parseLong(value.trim()));
	}

	private static String regexLiteral(String value) {
		// Keeps a value from closing the /.../ literal, so a/b becomes a\/b.
		return value.replace("\\", "\\\\").replace("/", "\\/");
	}

	private DataTable queryDataLog(
			DataLogViewCondition dataLogViewCondition, DataTable ybsDataTable
	) throws Exception {
		String sqlCond = getSqlCond(dataLogViewCondition);
		int startRow = dataLogViewCondition.getStartRow();
		int maxRows = dataLogViewCondition.getPageSize();
		// For example, startRow 40 and pageSize 20 give " LIMIT 20 OFFSET 40".
		String limitCond = " LIMIT " + maxRows + " OFFSET " + startRow;
		// LIMIT/OFFSET selects the page in the inner query's descending time order, and that
		// page is then returned newest first.
		String sql = "SELECT * FROM (SELECT * FROM YBS_DataLog_Diff where 1=1 " + sqlCond + " ORDER BY time DESC" + limitCond
				+ ") order by time desc TZ('Asia/Shanghai')";
		queryData(ybsDataTable, sql);
		return ybsDataTable;
	}

	private void saveDataDiff(DataLogDiffVO vo) {
		JSON jsons = (JSON) JSON.toJSON(vo);
		// Keys are upper-cased so they match the column names the queries filter on, such as
		// DOCOID and FORMKEY.
		Map<String, Object> paramMap = ErpDataLogUtil.transformUpperCase(JSONObject.parseObject(jsons.toString()));
		// 数据对象名称按视图列 DataName 存储
		if (paramMap.containsKey("DATAOBJNAME")) {
			paramMap.put("DATANAME", paramMap.remove("DATAOBJNAME"));
		}
		//额外写入操作时间的unix时间戳
		paramMap.put("OPTTIMESTAMP",vo.getOptTime().getTime());
		// The point goes to the same measurement every query reads, with the map's entries as its
		// data.
		Point point = PointsUtils.createPoint("YBS_DataLog_Diff", paramMap);
		InfluxDbUtils.insert(influxDbConfig.getConnName(), point);
	}
}
