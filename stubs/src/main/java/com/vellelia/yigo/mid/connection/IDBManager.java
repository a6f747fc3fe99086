/*
 * Stand-in (stubs/) for the Yigo platform's IDBManager: runs SQL over one JDBC connection
 * (auto-commit off); the context that owns it commits, rolls back and closes that connection.
 */
package com.vellelia.yigo.mid.connection;

import com.vellelia.yigo.struct.datatable.DataTable;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public interface IDBManager {

	public DataTable execPrepareQuery(String sql, List<Object> params) throws Throwable;

	public default DataTable execPrepareQuery(String sql, Object... params) throws Throwable {
		return execPrepareQuery(sql, null == params ? Collections.emptyList() : Arrays.asList(params));
	}

	public int execPrepareUpdate(String sql, List<Object> params) throws Throwable;

	public default int execPrepareUpdate(String sql, Object... params) throws Throwable {
		return execPrepareUpdate(sql, null == params ? Collections.emptyList() : Arrays.asList(params));
	}

	public DataTable execQuery(String sql) throws Throwable;

	public int getDBType();

	public void setKey(String key);

	public Connection getConnection();
}
