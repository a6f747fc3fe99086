/*
 * Wraps a SELECT so that the database returns only one page of rows, choosing the syntax from the
 * connection's database type code. Codes other than 2, 4 and 1 throw
 * UnsupportedOperationException.
 */
package com.vellelia.distro.prod.wechat.common.util;

import com.vellelia.distro.tech.commons.basis.jdbc.mssql.SQLServerUtils;
import com.vellelia.yigo.mid.base.DefaultContext;

public class DBTypeUtils {

    /*
     * @param ctx 数据库链接
     * @param sql 原始sql
     * @param from 起始游标
     * @param size 条数
     */
    public static String adaptSqlRange(DefaultContext ctx, String sql, int from, int size) throws Throwable {
        int dbType = ctx.getDBManager().getDBType();
        if (dbType == 2) {
            // Oracle
            String result = "SELECT * FROM (SELECT datas_.*, rownum rownum_ FROM (\n\t " + sql + "\n) datas_ WHERE rownum <= "
                    + (from + size) + ") WHERE rownum_ > " + (from);
            return result;
        } else if (dbType == 4) {
            // MySQL
            String result = sql + "\n\t Limit " + from + ", " + size;
            return result;
        } else if (dbType == 1) {
            // SQL Server
            return SQLServerUtils.adaptSqlRange(sql, from, size);
        } else {
            throw new UnsupportedOperationException("Unsupported jdbc connection type: " + dbType);
        }

    }
}
