/*
 * Wraps a JDBC Connection, passing each call through to the inner one. With execution-timeout
 * control on, it registers a TRANSACTION StartTimeObject with ExecutionTimeoutManager from
 * construction onward. It replaces that object after each commit or rollback and removes it on
 * close or abort. Every statement-creating method passes its result through control. control logs
 * the SQL at INFO when DB trace is on, and sets a query timeout from the execution time still
 * remaining. The current transaction object is plain instance state with no locking.
 */
package com.vellelia.distro.tech.bootsupport.starter.wrapper;

import com.vellelia.distro.tech.bootsupport.starter.execctl.ExecutionTimeoutManager;
import com.vellelia.distro.tech.bootsupport.starter.execctl.model.StartTimeObject;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 包装数据源连接: 启用执行超时控制时, 连接上的事务计入执行时间, 创建的语句按剩余执行时间设置超时;
 * 启用 DB 跟踪时, 记录连接上准备执行的 SQL.
 */
public class WrappedConnection implements Connection {
	private static final Logger log = LoggerFactory.getLogger(WrappedConnection.class);

	/**
	 * Appears only as a log prefix together with instanceId.
	 */
	private final String datasourceId;
	private final Connection conn;
	/**
	 * The key under which this connection's time is tracked by ExecutionTimeoutManager. It is also
	 * written in trace logs.
	 */
	private final String instanceId;
	/**
	 * When true, control logs each SQL string at INFO.
	 */
	private final boolean dbTraceCacheEnabled;
	/**
	 * When false, no start-time objects are registered and no statement timeouts are set.
	 */
	private final boolean execTimeoutControlEnabled;

	/**
	 * 当前事务的开始时间对象, 仅在启用执行超时控制时使用
	 */
	private StartTimeObject transactionSTO;

	public WrappedConnection(String datasourceId, Connection conn, String instanceId, boolean dbTraceCacheEnabled,
			boolean execTimeoutControlEnabled) {
		this.datasourceId = datasourceId;
		this.conn = conn;
		this.instanceId = instanceId;
		this.dbTraceCacheEnabled = dbTraceCacheEnabled;
		this.execTimeoutControlEnabled = execTimeoutControlEnabled;
		// The clock starts at construction, so time spent before the first statement also counts
		// against the transaction.
		beginTransaction();
	}

	/**
	 * Registers a new transaction start time under this connection's instanceId. When control is
	 * off it does nothing and transactionSTO stays null.
	 */
	private void beginTransaction() {
		if (execTimeoutControlEnabled) {
			transactionSTO = StartTimeObject.buildTransactionStartTimeObject(instanceId);
			ExecutionTimeoutManager.addStartTimeObject(transactionSTO);
		}
	}

	/**
	 * The null check makes this safe to call twice. For example, close after abort removes the
	 * object only once.
	 */
	private void endTransaction() {
		if (null != transactionSTO) {
			ExecutionTimeoutManager.removeStartTimeObject(transactionSTO);
			transactionSTO = null;
		}
	}

	/**
	 * 按剩余执行时间设置语句超时(秒, 向上取整); 已超时时抛出 ExecTimeoutException
	 */
	private <T extends Statement> T control(T stmt, String sql) throws SQLException {
		// Statements made by createStatement pass a null SQL string, so the log shows 'null'.
		if (dbTraceCacheEnabled) {
			log.info("[{}/{}] {}", datasourceId, instanceId, sql);
		}
		if (execTimeoutControlEnabled) {
			long remainedMs = ExecutionTimeoutManager.allocRemainedTime(instanceId);
			// A result of 0 or less leaves the driver's timeout untouched.
			if (remainedMs > 0) {
				// Milliseconds become whole seconds, rounded up. 1500 ms gives (1500+999)/1000 = 2
				// s, and 1 ms gives 1 s. Math.max keeps the value at least 1, since JDBC reads 0
				// as no limit.
				stmt.setQueryTimeout((int) Math.max(1, (remainedMs + 999) / 1000));
			}
		}
		return stmt;
	}

	@Override
	public Statement createStatement() throws SQLException {
		// There is no SQL yet, so only the timeout and a null trace entry apply.
		return control(conn.createStatement(), null);
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return control(conn.prepareStatement(sql), sql);
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		return control(conn.prepareCall(sql), sql);
	}

	@Override
	public String nativeSQL(String sql) throws SQLException {
		return conn.nativeSQL(sql);
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		// Changing autocommit does not restart the transaction clock. Only commit, rollback, close
		// and abort affect it.
		conn.setAutoCommit(autoCommit);
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		return conn.getAutoCommit();
	}

	@Override
	public void commit() throws SQLException {
		// The clock is stopped only after the commit succeeds. If the commit throws, the old start
		// time stays registered.
		conn.commit();
		endTransaction();
		// A new clock starts for the next transaction on this same connection.
		beginTransaction();
	}

	@Override
	public void rollback() throws SQLException {
		// As with commit, the clock is reset only after a successful rollback.
		conn.rollback();
		endTransaction();
		beginTransaction();
	}

	@Override
	public void close() throws SQLException {
		// The start time is removed before the inner close. It is therefore removed even if close
		// throws.
		endTransaction();
		conn.close();
	}

	@Override
	public boolean isClosed() throws SQLException {
		return conn.isClosed();
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		return conn.getMetaData();
	}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException {
		conn.setReadOnly(readOnly);
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		return conn.isReadOnly();
	}

	@Override
	public void setCatalog(String catalog) throws SQLException {
		conn.setCatalog(catalog);
	}

	@Override
	public String getCatalog() throws SQLException {
		return conn.getCatalog();
	}

	@Override
	public void setTransactionIsolation(int level) throws SQLException {
		conn.setTransactionIsolation(level);
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		return conn.getTransactionIsolation();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return conn.getWarnings();
	}

	@Override
	public void clearWarnings() throws SQLException {
		conn.clearWarnings();
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		return control(conn.createStatement(resultSetType, resultSetConcurrency), null);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException {
		return control(conn.prepareStatement(sql, resultSetType, resultSetConcurrency), sql);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return control(conn.prepareCall(sql, resultSetType, resultSetConcurrency), sql);
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		return conn.getTypeMap();
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		conn.setTypeMap(map);
	}

	@Override
	public void setHoldability(int holdability) throws SQLException {
		conn.setHoldability(holdability);
	}

	@Override
	public int getHoldability() throws SQLException {
		return conn.getHoldability();
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		return conn.setSavepoint();
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException {
		return conn.setSavepoint(name);
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
		// Rolling back to a savepoint leaves the transaction clock running.
		conn.rollback(savepoint);
	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		conn.releaseSavepoint(savepoint);
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		return control(conn.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability), null);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		return control(conn.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability), sql);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		return control(conn.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability), sql);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		return control(conn.prepareStatement(sql, autoGeneratedKeys), sql);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		return control(conn.prepareStatement(sql, columnIndexes), sql);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		return control(conn.prepareStatement(sql, columnNames), sql);
	}

	@Override
	public Clob createClob() throws SQLException {
		return conn.createClob();
	}

	@Override
	public Blob createBlob() throws SQLException {
		return conn.createBlob();
	}

	@Override
	public NClob createNClob() throws SQLException {
		return conn.createNClob();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		return conn.createSQLXML();
	}

	@Override
	public boolean isValid(int timeout) throws SQLException {
		return conn.isValid(timeout);
	}

	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		conn.setClientInfo(name, value);
	}

	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		conn.setClientInfo(properties);
	}

	@Override
	public String getClientInfo(String name) throws SQLException {
		return conn.getClientInfo(name);
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		return conn.getClientInfo();
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		return conn.createArrayOf(typeName, elements);
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		return conn.createStruct(typeName, attributes);
	}

	@Override
	public void setSchema(String schema) throws SQLException {
		conn.setSchema(schema);
	}

	@Override
	public String getSchema() throws SQLException {
		return conn.getSchema();
	}

	@Override
	public void abort(Executor executor) throws SQLException {
		// As in close, the start time is removed before the inner call, which may fail.
		endTransaction();
		conn.abort(executor);
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		conn.setNetworkTimeout(executor, milliseconds);
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		return conn.getNetworkTimeout();
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Returns the inner connection itself when it matches. This wrapper is never what gets
		// returned, even for Connection.class.
		if (iface.isInstance(conn)) {
			return iface.cast(conn);
		}
		return conn.unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// True when the inner connection either is the requested type or wraps it.
		return iface.isInstance(conn) || conn.isWrapperFor(iface);
	}
}
