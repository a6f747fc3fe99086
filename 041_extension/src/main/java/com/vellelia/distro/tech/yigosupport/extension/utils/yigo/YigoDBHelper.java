/*
 * Gets the JDBC connection of a Yigo context and reads its URL, which DataUtils.pageQuery uses to
 * choose the paging SQL for the database.
 */
package com.vellelia.distro.tech.yigosupport.extension.utils.yigo;

import com.vellelia.yigo.mid.base.DefaultContext;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Yigo 上下文的 JDBC 连接; 连接的事务与关闭由 Yigo 上下文负责
 */
public class YigoDBHelper {

	protected static Connection getConnection(DefaultContext ctx) throws SQLException {
		try {
			return ctx.getDBManager().getConnection();
		} catch (SQLException e) {
			throw e;
		} catch (Throwable e) {
			// Any other throwable is wrapped, so callers only ever see SQLException.
			throw new SQLException(e.getMessage(), e);
		}
	}

	public static String getJdbcUrl(DefaultContext ctx) throws SQLException {
		return getConnection(ctx).getMetaData().getURL();
	}
}
