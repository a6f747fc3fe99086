/*
 * Hands out Yigo DB managers built on a data source kept in static state. Static setters store the
 * data source and three flags: log level, DB trace cache and execution timeout control.
 * getDBManager reads all of them at call time and passes them, with the connection profile, to
 * DataSourceAwareDBManagerBuilder. The setters must therefore run before managers are requested.
 * The nested connection factory draws connections from the same static data source.
 */
package com.vellelia.distro.tech.bootsupport.starter.datasource;

import com.vellelia.distro.tech.bootsupport.starter.utils.DataSourceAwareDBManagerBuilder;
import com.vellelia.distro.tech.commons.basis.MiscUtil;
import com.vellelia.yigo.mid.connection.IConnectionProfile;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.mid.connection.IDBManagerFactory;

import java.sql.Connection;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.slf4j.event.Level;

/**
 * 基于 Spring 上下文中配置的数据源获取连接的 IDBManagerFactory 实现
 */
public class DataSourceAwareDBManagerFactory implements IDBManagerFactory {
	private static Log log = LogFactory.getLog(DataSourceAwareDBManagerFactory.class);
	/**
	 * Shared by every instance and by YigoCloudDSConnFactory. It stays null until setDataSource is
	 * called.
	 */
	private static DataSource datasource;

	public static DataSource getDataSource() {
		return datasource;
	}

	public static void setDataSource(DataSource datasource) {
		DataSourceAwareDBManagerFactory.datasource = datasource;
	}

	/**
	 * These flags are static like the data source, and are handed to every DB manager built
	 * afterwards.
	 */
	private static Level logLevel;
	private static boolean dbTraceCacheEnabled;
	private static boolean execTimeoutControlEnabled;

	public static void setLogLevel(Level logLevel) {
		DataSourceAwareDBManagerFactory.logLevel = logLevel;
	}

	public static void setDbTraceCacheEnabled(boolean dbTraceCacheEnabled) {
		DataSourceAwareDBManagerFactory.dbTraceCacheEnabled = dbTraceCacheEnabled;
	}

	public static void setExecTimeoutControlEnabled(boolean execTimeoutControlEnabled) {
		DataSourceAwareDBManagerFactory.execTimeoutControlEnabled = execTimeoutControlEnabled;
	}

	/**
	 * Before any setter runs, the flags are false and logLevel is null.
	 */
	public IDBManager getDBManager(IConnectionProfile cp) throws Throwable {
		// 根据不同的数据库类型获得不同的DBManager, 连接与 DBManager 经过包装(日志、执行超时控制)
		return DataSourceAwareDBManagerBuilder.getDBManager(cp, datasource, logLevel, dbTraceCacheEnabled,
				execTimeoutControlEnabled);
	}

	/**
	 * TODO 该实现未处理通过连接池获得连接可能出现的连接超时的异常处理机制
	 */
	public static class YigoCloudDSConnFactory {

		public Connection getConnection() throws Exception {
			MiscUtil.$assert(null == datasource,
					"Spring 上下文中未配置有效的数据源, 无法使用 " + DataSourceAwareDBManagerFactory.class.getName());

			Connection conn = datasource.getConnection();
			// If the driver rejects READ_COMMITTED, the code falls back to READ_UNCOMMITTED. An
			// exception from that second call propagates to the caller.
			try {
				conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			} catch (Exception e) {
				conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
			}
			// The caller receives an open connection and is responsible for closing it.
			return conn;
		}
	}
}
