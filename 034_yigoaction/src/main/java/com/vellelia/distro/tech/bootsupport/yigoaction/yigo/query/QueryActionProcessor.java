/*
 * Runs a read query for a QueryAction and returns the rows as a list of maps. It also supplies the
 * shared transSql step that ExecuteActionProcessor and QueryPageActionProcessor call. transSql
 * hands the SQL text and a parameter lookup to SQLTools.transferSql, which yields preparable SQL
 * plus a list of parameter values. The query then runs through the context's DBManager, and
 * DataUtils.wrapDataTable turns the DataTable into maps.
 */
package com.vellelia.distro.tech.bootsupport.yigoaction.yigo.query;

import com.vellelia.distro.tech.action.Action;
import com.vellelia.distro.tech.action.ActionProcessor;
import com.vellelia.distro.tech.bootsupport.yigoaction.annotation.YigoTransaction;
import com.vellelia.distro.tech.bootsupport.yigoaction.aspect.YigoTransactionAspect;
import com.vellelia.distro.tech.commons.basis.MiscUtil;
import com.vellelia.distro.tech.commons.basis.jdbc.SQLTools;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.DataUtils;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.YigoDBHelper;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class QueryActionProcessor
        implements ActionProcessor<QueryAction, List<Map<String, Object>>, QueryActionRequest> {

    public boolean support(Action action) {
        // Matching is by exact type string, and both subclasses override getType with their own
        // constants, so an ExecuteAction or QueryPageAction is never accepted here.
        return QueryAction.TYPE.equals(action.getType());
    }

    @Override
    @YigoTransaction
    public List<Map<String, Object>> perform(QueryAction action, QueryActionRequest data) {
        DefaultContext ctx = YigoTransactionAspect.getCurrent();
        try {
            Map<String, Object> params = null != data ? data.getParams() : new HashMap<>();
            String sql = action.getSql();
            SQLTools.TransSqlResult sqlRes = transSql(ctx, sql, params);
            DataTable dt = ctx.getDBManager().execPrepareQuery(sqlRes.getPreparableSql(),
                    sqlRes.getParameterValues());

            return DataUtils.wrapDataTable(dt, action.isForceUpperCase());
        } catch (Throwable e) {
            throw MiscUtil.toRuntimeException(e);
        }
    }

    /**
     * Protected and static so the other processors in this package can reuse it.
     * SQLTools.transferSql resolves parameter names through the anonymous ValueExtractor, which
     * returns null both for an absent key and when params itself is null.
     */
    protected static SQLTools.TransSqlResult transSql(DefaultContext ctx, String sql,
            Map<String, Object> params) throws SQLException {
        SQLTools.TransSqlResult sqlRes =
                SQLTools.transferSql(QueryDBHelper.getConnection(ctx), sql, new SQLTools.ValueExtractor() {
                    public Object get(String key) {
                        if (null != params)
                            return params.get(key);
                        return null;
                    }
                });
        return sqlRes;
    }

    private static class QueryDBHelper extends YigoDBHelper {
        protected static Connection getConnection(DefaultContext ctx) throws SQLException {
            return YigoDBHelper.getConnection(ctx);
        }
    }
}
