/*
 * Writes each access record as one row of the platform database and reads the rows back for the
 * paged log view and for request counts. saveLog and getRequestNumber get a context from
 * SessionUtils.processWithContext, while queryLogView uses the caller's context. queryLogView and
 * getRequestNumber share one WHERE builder that adds each SQL fragment and its bound value in the
 * same order, so placeholders and params always line up.
 */
package com.vellelia.distro.prod.components.accesslog.support.log;

import com.vellelia.distro.prod.components.accesslog.api.intf.IAccessLogDBIO;
import com.vellelia.distro.prod.components.accesslog.api.struc.AccessLogServiceConstant;
import com.vellelia.distro.prod.components.accesslog.api.struc.AccessLogVO;
import com.vellelia.distro.prod.components.accesslog.api.struc.AccessLogViewCondition;
import com.vellelia.distro.tech.commons.basis.data.PagingSearchResult;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.DataUtils;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.SessionUtils;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Keeps access logs in the table YBS_AccessLog of the platform database.
 */
public class BasicAccessLogDBIO implements IAccessLogDBIO {
	private static final String TABLE = AccessLogServiceConstant.YBS_ACCESSLOG_TABLENAME;

	@Override
	public void saveLog(AccessLogVO vo) {
		SessionUtils.processWithContext(null, ctx -> {
			// The statement lists 29 columns and 29 placeholders. The value array below must keep
			// exactly the same order, so a column added in one place needs a value at the same
			// position in the other.
			String sql = "INSERT INTO " + TABLE + " (OID, OptTime, OperatorID, FormKey, FormCaption, FormType, "
					+ "OptKey, OptType, OptName, OptDesc, Service, ServiceCmd, ServiceArgs, ServiceResult, "
					+ "DataKey, DataName, DocOID, DocVerID, DocNo, DocStatus, DocIsNew, ErrorFile, SysIdentity, "
					+ "CostTime, TraceId, SpanId, ParentSpanId, EntryPath, OptTimeStamp) VALUES "
					+ "(?,?,?,?,?,?, ?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?)";
			// Each row gets a fresh OID. OptTimeStamp stores the same moment as OptTime, in
			// milliseconds, so a null optTime makes this line throw.
			ctx.getDBManager().execPrepareUpdate(sql, new Object[] { ctx.applyNewOID(), vo.getOptTime(),
					vo.getOperatorId(), vo.getFormKey(), vo.getFormCaption(), vo.getFormType(), vo.getOptKey(),
					vo.getOptType(), vo.getOptName(), vo.getOptDesc(), vo.getService(), vo.getServiceCmd(),
					vo.getServiceArgs(), vo.getServiceResult(), vo.getDataKey(), vo.getDataName(), vo.getDocOId(),
					vo.getDocVerId(), vo.getDocNo(), vo.getDocStatus(), vo.getDocIsNew(), vo.getErrorFile(),
					vo.getSysIdentity(), vo.getCostTime(), vo.getTraceId(), vo.getSpanId(), vo.getParentSpanId(),
					vo.getEntryPath(), vo.getOptTime().getTime() });
			// The callback has to return a value, and saving has none.
			return null;
		});
	}

	@Override
	public PagingSearchResult<DataTable> queryLogView(DefaultContext ctx, AccessLogViewCondition condition) {
		try {
			List<Object> params = new ArrayList<>();
			// Built first because the same where and params serve both the page query and the
			// count.
			String where = getWhere(condition, params);
			DataTable view = DataUtils.createEmptyDataTable(ctx, YBS_ACCESSLOG_VIEW, YBS_ACCESSLOG_VIEW);
			// pageQuery is given startRow and startRow + pageSize, for example 40 and 60 for the
			// third page of 20. Rows come newest first, and OID breaks ties between equal times so
			// that pages stay in a stable order.
			DataTable rows = DataUtils.pageQuery(ctx, "SELECT * FROM " + TABLE + where, "OptTime DESC, OID DESC", true,
					condition.getStartRow(), condition.getStartRow() + condition.getPageSize(), params.toArray());
			for (int i = 0; i < rows.size(); i++) {
				view.append();
				// Only the view's columns are copied. A view column that the table lacks stays
				// empty, and table columns outside the view are dropped.
				for (int col = 0; col < view.getMetaData().getColumnCount(); col++) {
					String key = view.getMetaData().getColumnInfo(col).getColumnKey();
					if (rows.getMetaData().constains(key)) {
						view.setObject(key, rows.getObject(i, key));
					}
				}
			}
			// The page number is startRow / pageSize + 1. The total comes from a count with the
			// same filter, so it ignores the paging.
			PagingSearchResult<DataTable> result = new PagingSearchResult<>(
					condition.getStartRow() / condition.getPageSize() + 1, condition.getPageSize(),
					count(ctx, where, params));
			result.setData(view);
			return result;
		} catch (Throwable e) {
			// Any failure, including a pageSize of 0 in the division above, reaches the caller as
			// a RuntimeException with the cause attached.
			throw new RuntimeException("query access log failed!", e);
		}
	}

	@Override
	public int getRequestNumber(Date beginTime, Date endTime) {
		// Only the time bounds are set, so the count covers every form, operator and command in
		// that period.
		AccessLogViewCondition condition = new AccessLogViewCondition();
		condition.setBeginTime(beginTime);
		condition.setEndTime(endTime);
		List<Object> params = new ArrayList<>();
		String where = getWhere(condition, params);
		return SessionUtils.processWithContext(null, ctx -> count(ctx, where, params));
	}

	private static int count(DefaultContext ctx, String where, List<Object> params) throws Throwable {
		// COUNT without GROUP BY always returns one row, so a period with no logs gives 0 rather
		// than an empty result.
		DataTable dt = ctx.getDBManager().execPrepareQuery("SELECT COUNT(OID) RequestNumber FROM " + TABLE + where,
				params.toArray());
		// TypeConvertor accepts whatever numeric type the driver returns for the count.
		return TypeConvertor.toInteger(dt.getObject(0, "RequestNumber"));
	}

	/**
	 * Both time bounds are inclusive; text values match exactly.
	 */
	private static String getWhere(AccessLogViewCondition condition, List<Object> params) {
		// 1=1 lets every real filter start with AND. With no filter set, the clause matches every
		// row.
		StringBuilder sql = new StringBuilder(" WHERE 1=1");
		addCondition(sql, params, " AND OptTime >= ?", condition.getBeginTime());
		addCondition(sql, params, " AND OptTime <= ?", condition.getEndTime());
		addCondition(sql, params, " AND FormKey = ?", condition.getFormKey());
		addCondition(sql, params, " AND DocNo = ?", condition.getDocNo());
		addCondition(sql, params, " AND OptType = ?", condition.getOptType());
		addCondition(sql, params, " AND ServiceCmd = ?", condition.getServiceCmd());
		List<String> operators = condition.getOperatorIdList();
		if (null != operators && !operators.isEmpty()) {
			// One placeholder per operator: three ids give OperatorID IN (?,?,?). The ids are then
			// appended to params, after the values already added, so their positions match.
			sql.append(" AND OperatorID IN (").append(StringUtils.join(Collections.nCopies(operators.size(), "?"), ","))
					.append(")");
			params.addAll(operators);
		}
		return sql.toString();
	}

	private static void addCondition(StringBuilder sql, List<Object> params, String condition, Object value) {
		// A blank string adds no filter. A Date's toString is never blank, so any time that is set
		// adds its bound.
		if (null != value && StringUtils.isNotBlank(value.toString())) {
			sql.append(condition);
			params.add(value);
		}
	}
}
