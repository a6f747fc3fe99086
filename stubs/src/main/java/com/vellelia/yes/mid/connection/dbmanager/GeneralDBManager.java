/*
 * Stand-in (stubs/) for the Yigo platform's GeneralDBManager: runs SQL over the JDBC connection it
 * is given (prepared statements with the parameters in order) and reads results into a DataTable.
 * Each statement is logged at debug level through sqlLog. The database-specific managers add nothing.
 */
package com.vellelia.yes.mid.connection.dbmanager;

import com.vellelia.yes.log.LogSvr;
import com.vellelia.yigo.mid.connection.IConnectionProfile;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

public class GeneralDBManager implements IDBManager {
	private final IConnectionProfile profile;
	private final Connection connection;
	private String key;

	public GeneralDBManager(IConnectionProfile profile, Connection connection) {
		this.profile = profile;
		this.connection = connection;
	}

	protected void sqlLog(String sql, List<Object> params) {
		LogSvr.getInstance().debug("[" + key + "] " + sql + (null == params || params.isEmpty() ? "" : " - " + params));
	}

	private PreparedStatement prepare(String sql, List<Object> params) throws Exception {
		sqlLog(sql, params);
		PreparedStatement ps = connection.prepareStatement(sql);
		if (null != params) {
			for (int i = 0; i < params.size(); i++) {
				Object p = params.get(i);
				if (p instanceof Date && !(p instanceof java.sql.Date) && !(p instanceof Timestamp)) {
					p = new Timestamp(((Date) p).getTime());
				}
				ps.setObject(i + 1, p);
			}
		}
		return ps;
	}

	@Override
	public DataTable execPrepareQuery(String sql, List<Object> params) throws Throwable {
		try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
			return DataTable.fromResultSet(rs);
		}
	}

	@Override
	public int execPrepareUpdate(String sql, List<Object> params) throws Throwable {
		try (PreparedStatement ps = prepare(sql, params)) {
			return ps.executeUpdate();
		}
	}

	@Override
	public DataTable execQuery(String sql) throws Throwable {
		sqlLog(sql, null);
		try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return DataTable.fromResultSet(rs);
		}
	}

	@Override
	public int getDBType() {
		return profile.getDBType();
	}

	@Override
	public void setKey(String key) {
		this.key = key;
	}

	@Override
	public Connection getConnection() {
		return connection;
	}
}
