/*
 * Wraps an IDBManager, and its three exec methods all run through exec. exec logs the SQL at the
 * configured level and, with control on, registers an SQLEXECUTION start time. It checks the
 * remaining time and then runs the call. If the failure has an SQLException cause, a recoverer
 * chosen for the database type runs prepare and then recover on the manager's connection. Time is
 * then checked again, so a timeout surfaces as ExecTimeoutException. The start time is always
 * removed in finally. logLevel is null until setLogLevel is called, so by default no SQL is
 * logged.
 */
package com.vellelia.distro.tech.bootsupport.starter.wrapper;

import com.vellelia.distro.tech.bootsupport.starter.execctl.ExecutionTimeoutManager;
import com.vellelia.distro.tech.bootsupport.starter.execctl.impl.DefaultConnectionRecoveryFactory;
import com.vellelia.distro.tech.bootsupport.starter.execctl.model.StartTimeObject;
import com.vellelia.distro.tech.bootsupport.starter.execctl.recovery.IConnectionRecoverer;
import com.vellelia.distro.tech.bootsupport.starter.execctl.recovery.IConnectionRecoveryFactory;
import com.vellelia.distro.tech.commons.basis.MiscUtil;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * 包装 IDBManager: 按设置的级别输出执行的 SQL; 启用执行超时控制时, 每次 SQL 执行计入执行时间,
 * 超时的执行以 ExecTimeoutException 结束, 出错的连接交给 {@link IConnectionRecoverer} 恢复.
 */
public class WrappedDBManager implements IDBManager {
	private static final Logger log = LoggerFactory.getLogger(WrappedDBManager.class);

	/**
	 * One factory shared by all instances. It chooses a recoverer from the DB type and the
	 * SQLException.
	 */
	private static final IConnectionRecoveryFactory RECOVERY_FACTORY = new DefaultConnectionRecoveryFactory();

	private final IDBManager dbManager;
	private final String instanceId;
	private final boolean execTimeoutControlEnabled;
	private Level logLevel;

	public WrappedDBManager(IDBManager dbManager, String instanceId, boolean execTimeoutControlEnabled) {
		this.dbManager = dbManager;
		this.instanceId = instanceId;
		this.execTimeoutControlEnabled = execTimeoutControlEnabled;
	}

	public void setLogLevel(Level logLevel) {
		this.logLevel = logLevel;
	}

	private interface SqlCall<T> {
		T call() throws Throwable;
	}

	/**
	 * SQL is logged before the time check, so statements that are later refused for timeout still
	 * appear in the log.
	 */
	private <T> T exec(String sql, Object params, SqlCall<T> call) throws Throwable {
		logSql(sql, params);
		if (!execTimeoutControlEnabled) {
			return call.call();
		}
		StartTimeObject sto = StartTimeObject.buildSqlExecutionStartTimeObject(instanceId);
		ExecutionTimeoutManager.addStartTimeObject(sto);
		try {
			// 已超时则直接抛出 ExecTimeoutException
			ExecutionTimeoutManager.allocRemainedTime(instanceId);
			return call.call();
		} catch (Throwable e) {
			// Recovery runs only when findCause yields an SQLException for the error. Other errors
			// are rethrown as they are.
			SQLException sqlEx = MiscUtil.findCause(e, SQLException.class);
			if (null != sqlEx) {
				IConnectionRecoverer recoverer = RECOVERY_FACTORY.buildRecoverer(getDBType(), sqlEx);
				// Both recoverer steps are given the connection returned by
				// dbManager.getConnection().
				recoverer.prepare(dbManager.getConnection());
				recoverer.recover(dbManager.getConnection());
				// 执行时间已用尽时, 以 ExecTimeoutException 结束
				ExecutionTimeoutManager.allocRemainedTime(instanceId);
			}
			// The original error is rethrown, unless the second time check has already thrown
			// ExecTimeoutException.
			throw e;
		} finally {
			// Runs on success and on failure alike, so the SQL start time never stays registered.
			ExecutionTimeoutManager.removeStartTimeObject(sto);
		}
	}

	private void logSql(String sql, Object params) {
		// A null level means setLogLevel was never called or was given null, and nothing is
		// logged.
		if (null == logLevel) {
			return;
		}
		String fmt = "[{}] {} - {}";
		switch (logLevel) {
		case ERROR:
			log.error(fmt, instanceId, sql, params);
			break;
		case WARN:
			log.warn(fmt, instanceId, sql, params);
			break;
		case INFO:
			log.info(fmt, instanceId, sql, params);
			break;
		case DEBUG:
			log.debug(fmt, instanceId, sql, params);
			break;
		// TRACE and any other level fall through to trace logging.
		default:
			log.trace(fmt, instanceId, sql, params);
		}
	}

	@Override
	public DataTable execPrepareQuery(String sql, List<Object> params) throws Throwable {
		return exec(sql, params, () -> dbManager.execPrepareQuery(sql, params));
	}

	@Override
	public int execPrepareUpdate(String sql, List<Object> params) throws Throwable {
		return exec(sql, params, () -> dbManager.execPrepareUpdate(sql, params));
	}

	@Override
	public DataTable execQuery(String sql) throws Throwable {
		// There are no parameters, so the log line shows 'null' in that place.
		return exec(sql, null, () -> dbManager.execQuery(sql));
	}

	@Override
	public int getDBType() {
		return dbManager.getDBType();
	}

	@Override
	public void setKey(String key) {
		dbManager.setKey(key);
	}

	@Override
	public Connection getConnection() {
		return dbManager.getConnection();
	}
}
