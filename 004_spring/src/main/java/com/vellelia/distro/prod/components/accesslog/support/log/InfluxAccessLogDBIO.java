/*
 * Stores access records as InfluxDB points and serves the same paged view and counts as the
 * database store, using InfluxQL with bound $name parameters. The constructor builds the client,
 * creates the database and switches on batching when configured, all keyed by the connection name.
 * saveLog writes through InfluxDbUtils under that name, while queries use the client kept here.
 */
package com.vellelia.distro.prod.components.accesslog.support.log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.vellelia.distro.prod.components.accesslog.api.intf.IAccessLogDBIO;
import com.vellelia.distro.prod.components.accesslog.api.struc.AccessLogServiceConstant;
import com.vellelia.distro.prod.components.accesslog.api.struc.AccessLogVO;
import com.vellelia.distro.prod.components.accesslog.api.struc.AccessLogViewCondition;
import com.vellelia.distro.prod.components.accesslog.support.config.AccessLogInfluxConfig;
import com.vellelia.distro.tech.commons.basis.data.PagingSearchResult;
import com.vellelia.distro.tech.influx.util.InfluxDbUtils;
import com.vellelia.distro.tech.influx.util.PointsUtils;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.DataUtils;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.influxdb.InfluxDB;
import org.influxdb.dto.BoundParameterQuery;
import org.influxdb.dto.QueryResult;

/**
 * Keeps access logs as points of the InfluxDB measurement YBS_AccessLog. The fields are the
 * record's properties in upper case plus OPTTIMESTAMP, the operation time in milliseconds.
 */
public class InfluxAccessLogDBIO implements IAccessLogDBIO {
	private static final String MEASUREMENT = AccessLogServiceConstant.YBS_ACCESSLOG_TABLENAME;

	private final AccessLogInfluxConfig config;

	/**
	 * Used for queries only; writes go through InfluxDbUtils by connection name.
	 */
	private final InfluxDB influxDB;

	public InfluxAccessLogDBIO(AccessLogInfluxConfig config) {
		this.config = config;
		this.influxDB = InfluxDbUtils.buildInfluxDB(config);
		InfluxDbUtils.createDatabase(config.getConnName(), config.getDatabase());
		// Batching is switched on only when a batch config exists and is enabled. Its action count
		// and flush duration are passed as given.
		if (null != config.getBatchConfig() && config.getBatchConfig().isEnable()) {
			InfluxDbUtils.enableBatch(config.getConnName(), config.getBatchConfig().getActions(),
					config.getBatchConfig().getFlushDuration());
		}
	}

	@Override
	public void saveLog(AccessLogVO vo) {
		Map<String, Object> fields = new HashMap<>();
		// The JSON round trip turns every property into a field without listing them. fastjson
		// omits null properties by default and writes a Date as a millisecond number.
		JSONObject.parseObject(JSON.toJSONString(vo)).forEach((key, value) -> fields.put(key.toUpperCase(), value));
		// Always written, so COUNT on this field counts every saved point. A null optTime makes
		// this line throw.
		fields.put("OPTTIMESTAMP", vo.getOptTime().getTime());
		InfluxDbUtils.insert(config.getConnName(), PointsUtils.createPoint(MEASUREMENT, fields));
	}

	@Override
	public PagingSearchResult<DataTable> queryLogView(DefaultContext ctx, AccessLogViewCondition condition) {
		try {
			Map<String, Object> params = new HashMap<>();
			String where = getWhere(condition, params);
			DataTable view = DataUtils.createEmptyDataTable(ctx, YBS_ACCESSLOG_VIEW, YBS_ACCESSLOG_VIEW);
			// Filter values are bound, but pageSize and startRow are concatenated as ints. For
			// example, pageSize 20 and startRow 40 give LIMIT 20 OFFSET 40, with the newest points
			// first.
			List<QueryResult.Series> series = query("SELECT * FROM " + MEASUREMENT + where + " ORDER BY time DESC LIMIT "
					+ condition.getPageSize() + " OFFSET " + condition.getStartRow(), params);
			// A query that matches no points returns no series, and the view then stays empty.
			if (null != series) {
				// The SELECT has no GROUP BY, so all rows arrive in the first series.
				List<String> columns = series.get(0).getColumns();
				for (List<Object> values : series.get(0).getValues()) {
					view.append();
					for (int col = 0; col < view.getMetaData().getColumnCount(); col++) {
						String key = view.getMetaData().getColumnInfo(col).getColumnKey();
						// Each view column is compared with every result column, ignoring case,
						// because fields were stored in upper case. For example, the field DOCNO
						// fills the view column DocNo.
						for (int j = 0; j < columns.size(); j++) {
							// OPTTIME was stored as milliseconds, so it is turned back into a
							// Date. This branch is tested first, so the raw number is not written
							// into OptTime.
							if ("OPTTIME".equals(columns.get(j)) && "OptTime".equals(key) && null != values.get(j)) {
								view.setDateTime(key, new Date(((Number) values.get(j)).longValue()));
							} else if (columns.get(j).equalsIgnoreCase(key)) {
								view.setObject(key, values.get(j));
							}
						}
					}
				}
			}
			// The page number is startRow / pageSize + 1. The total comes from a count with the
			// same filter and bindings.
			PagingSearchResult<DataTable> result = new PagingSearchResult<>(
					condition.getStartRow() / condition.getPageSize() + 1, condition.getPageSize(), count(where, params));
			result.setData(view);
			return result;
		} catch (Throwable e) {
			throw new RuntimeException("influxdb query access log failed!", e);
		}
	}

	@Override
	public int getRequestNumber(Date beginTime, Date endTime) {
		AccessLogViewCondition condition = new AccessLogViewCondition();
		condition.setBeginTime(beginTime);
		condition.setEndTime(endTime);
		Map<String, Object> params = new HashMap<>();
		// Only the time bounds are set, so every point in the period is counted.
		return count(getWhere(condition, params), params);
	}

	private int count(String where, Map<String, Object> params) {
		// Counting OPTTIMESTAMP counts each point, because saveLog writes that field on all of
		// them.
		List<QueryResult.Series> series = query("SELECT COUNT(OPTTIMESTAMP) FROM " + MEASUREMENT + where, params);
		// A COUNT row is [time, count]; no series means no rows.
		return null == series ? 0 : ((Number) series.get(0).getValues().get(0).get(1)).intValue();
	}

	private List<QueryResult.Series> query(String sql, Map<String, Object> params) {
		BoundParameterQuery.QueryBuilder builder = BoundParameterQuery.QueryBuilder.newQuery(sql)
				.forDatabase(config.getDatabase());
		// Each map entry binds to the $name placeholder of the same name in the query text.
		params.forEach(builder::bind);
		QueryResult result = influxDB.query(builder.create());
		// Checks both the overall result and the first statement's result, because InfluxDB can
		// report an error at either level.
		if (result.hasError() || result.getResults().get(0).hasError()) {
			throw new RuntimeException("influxdb query error:" + (result.hasError() ? result.getError()
					: result.getResults().get(0).getError()));
		}
		// Null when nothing matched; both callers treat that as no rows.
		return result.getResults().get(0).getSeries();
	}

	/**
	 * Same filters as the DB store: inclusive time bounds on OPTTIMESTAMP, exact text values.
	 */
	private static String getWhere(AccessLogViewCondition condition, Map<String, Object> params) {
		List<String> conditions = new ArrayList<>();
		// Times are bound as millisecond numbers and compared with the OPTTIMESTAMP field, not
		// with the point's own time.
		addCondition(conditions, params, "OPTTIMESTAMP >= ", "beginTime",
				null == condition.getBeginTime() ? null : condition.getBeginTime().getTime());
		addCondition(conditions, params, "OPTTIMESTAMP <= ", "endTime",
				null == condition.getEndTime() ? null : condition.getEndTime().getTime());
		addCondition(conditions, params, "FORMKEY = ", "formKey", condition.getFormKey());
		addCondition(conditions, params, "DOCNO = ", "docNo", condition.getDocNo());
		addCondition(conditions, params, "OPTTYPE = ", "optType", condition.getOptType());
		addCondition(conditions, params, "SERVICECMD = ", "serviceCmd", condition.getServiceCmd());
		List<String> operators = condition.getOperatorIdList();
		if (null != operators && !operators.isEmpty()) {
			List<String> operatorConditions = new ArrayList<>();
			for (int i = 0; i < operators.size(); i++) {
				operatorConditions.add("OPERATORID = $operator" + i);
				// Each id is trimmed and bound as a Long under $operator0, $operator1 and so on;
				// for example, " 7" becomes 7. An id that is not a number makes Long.valueOf
				// throw.
				params.put("operator" + i, Long.valueOf(operators.get(i).trim()));
			}
			// The parentheses keep the OR group inside the surrounding ANDs, for example
			// (OPERATORID = $operator0 OR OPERATORID = $operator1).
			conditions.add("(" + StringUtils.join(operatorConditions, " OR ") + ")");
		}
		// With no filter no WHERE is added, and every point matches.
		return conditions.isEmpty() ? "" : " WHERE " + StringUtils.join(conditions, " AND ");
	}

	private static void addCondition(List<String> conditions, Map<String, Object> params, String condition,
			String name, Object value) {
		// The placeholder is "$" followed by name, and the same name keys the bound value, so each
		// name must be unique across the conditions.
		if (null != value && StringUtils.isNotBlank(value.toString())) {
			conditions.add(condition + "$" + name);
			params.put(name, value);
		}
	}
}
