/*
 * Runs a paged read query. It translates the SQL once with QueryActionProcessor.transSql, then
 * runs a count query and a range-limited query built from that same SQL and parameter list. It
 * packs page number, page size, total and rows into a PagingSearchResult. DBTypeUtils rewrites the
 * SQL for both steps, with the JDBC URL from YigoDBHelper passed along.
 */
package com.vellelia.distro.tech.bootsupport.yigoaction.yigo.query;

import com.vellelia.distro.tech.action.Action;
import com.vellelia.distro.tech.action.ActionProcessor;
import com.vellelia.distro.tech.bootsupport.yigoaction.annotation.YigoTransaction;
import com.vellelia.distro.tech.bootsupport.yigoaction.aspect.YigoTransactionAspect;
import com.vellelia.distro.tech.commons.basis.MiscUtil;
import com.vellelia.distro.tech.commons.basis.data.PagingSearchResult;
import com.vellelia.distro.tech.commons.basis.jdbc.DBTypeUtils;
import com.vellelia.distro.tech.commons.basis.jdbc.SQLTools;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.DataUtils;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.YigoDBHelper;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class QueryPageActionProcessor implements
        ActionProcessor<QueryPageAction, PagingSearchResult<List<Map<String, Object>>>, QueryPageActionRequest> {

    /**
     * Used when the request is null or asks for a page size of zero or less.
     */
    private static final int DEFAULT_PAGESIZE = 20;

    public boolean support(Action action) {
        return QueryPageAction.TYPE.equals(action.getType());
    }

    @Override
    @YigoTransaction
    public PagingSearchResult<List<Map<String, Object>>> perform(QueryPageAction action,
            QueryPageActionRequest data) {
        DefaultContext ctx = YigoTransactionAspect.getCurrent();

        try {

            Map<String, Object> params = null != data ? data.getParams() : new HashMap<>();
            SQLTools.TransSqlResult sqlRes = QueryActionProcessor.transSql(ctx, action.getSql(), params);
            List<Object> pList = sqlRes.getParameterValues();
            String pSql = sqlRes.getPreparableSql();
            String jdbcUrl = YigoDBHelper.getJdbcUrl(ctx);

            int pageSize = null != data ? data.getPageSize() : -1;
            pageSize = pageSize <= 0 ? DEFAULT_PAGESIZE : pageSize;

            int pageNo = null != data ? data.getPageNo() : -1;
            // Pages count from zero: a missing or non-positive page number becomes 0. For example,
            // pageNo 2 with pageSize 20 passes offset 40 and size 20 to adaptSqlRange.
            pageNo = pageNo <= 0 ? 0 : pageNo;

            // Get Total Count
            String countSql = DBTypeUtils.getCountSql(pSql, "REC_COUNT", jdbcUrl);
            // The count query wraps the same SQL, so it reuses pList unchanged. If it returns no
            // row, totalRecords stays 0.
            DataTable dtPage = ctx.getDBManager().execPrepareQuery(countSql, pList);
            int totalRecords = 0;
            if (dtPage.first()) {
                totalRecords = dtPage.getInt("REC_COUNT");
            }

            pSql = DBTypeUtils.adaptSqlRange(pSql, pageNo * pageSize, pageSize, jdbcUrl);
            DataTable dt = ctx.getDBManager().execPrepareQuery(pSql, pList);
            List<Map<String, Object>> resultData =
                    DataUtils.wrapDataTable(dt, action.isForceUpperCase());

            // The result records the normalized page values, not the raw values from the request.
            PagingSearchResult<List<Map<String, Object>>> result =
                    new PagingSearchResult<List<Map<String, Object>>>(pageNo, pageSize, totalRecords);
            result.setData(resultData);

            return result;
        } catch (Throwable e) {
            throw MiscUtil.toRuntimeException(e);
        }


    }

}
