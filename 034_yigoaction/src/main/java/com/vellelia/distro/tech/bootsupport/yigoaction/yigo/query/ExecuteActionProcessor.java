/*
 * Runs an update statement for an ExecuteAction and returns the count that execPrepareUpdate
 * reports. The SQL and parameters go through QueryActionProcessor.transSql just as queries do, so
 * both accept the same parameter references.
 */
package com.vellelia.distro.tech.bootsupport.yigoaction.yigo.query;

import com.vellelia.distro.tech.action.Action;
import com.vellelia.distro.tech.action.ActionProcessor;
import com.vellelia.distro.tech.bootsupport.yigoaction.annotation.YigoTransaction;
import com.vellelia.distro.tech.bootsupport.yigoaction.aspect.YigoTransactionAspect;
import com.vellelia.distro.tech.commons.basis.MiscUtil;
import com.vellelia.distro.tech.commons.basis.jdbc.SQLTools;
import com.vellelia.yigo.mid.base.DefaultContext;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class ExecuteActionProcessor
        implements ActionProcessor<ExecuteAction, Integer, QueryActionRequest> {

    public boolean support(Action action) {
        return ExecuteAction.TYPE.equals(action.getType());
    }

    @Override
    @YigoTransaction
    public Integer perform(ExecuteAction action, QueryActionRequest data) {
        DefaultContext ctx = YigoTransactionAspect.getCurrent();
        try {
            // A null request becomes an empty map, so every parameter the SQL names resolves to
            // null instead of failing here.
            Map<String, Object> params = null != data ? data.getParams() : new HashMap<>();
            String sql = action.getSql();
            SQLTools.TransSqlResult sqlRes = QueryActionProcessor.transSql(ctx, sql, params);
            // forceUpperCase, inherited from QueryAction, has no effect here because only the row
            // count is returned.
            int crows = ctx.getDBManager().execPrepareUpdate(sqlRes.getPreparableSql(),
                    sqlRes.getParameterValues());

            return crows;
        } catch (Throwable e) {
            throw MiscUtil.toRuntimeException(e);
        }
    }

}
