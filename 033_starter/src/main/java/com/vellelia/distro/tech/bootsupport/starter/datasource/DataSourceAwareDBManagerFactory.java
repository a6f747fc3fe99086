package com.vellelia.distro.tech.bootsupport.starter.datasource;

import com.vellelia.distro.tech.commons.basis.MiscUtil;
import com.vellelia.yes.mid.connection.dbmanager.DB2DBManager;
import com.vellelia.yes.mid.connection.dbmanager.MySqlDBManager;
import com.vellelia.yes.mid.connection.dbmanager.OracleDBManager;
import com.vellelia.yes.mid.connection.dbmanager.SqlServerDBManager;
import com.vellelia.yigo.mid.connection.IConnectionProfile;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.mid.connection.IDBManagerFactory;

import java.sql.Connection;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 基于 Spring 上下文中配置的数据源获取连接的 IDBManagerFactory 实现
 */
public class DataSourceAwareDBManagerFactory implements IDBManagerFactory {
	private static Log log = LogFactory.getLog(DataSourceAwareDBManagerFactory.class);
	/**
	 * This is static, so every factory instance shares one data source. Call setDataSource before
	 * getDBManager.
	 */
	private static DataSource datasource;

	public static DataSource getDataSource() {
		return datasource;
	}

	public static void setDataSource(DataSource datasource) {
		DataSourceAwareDBManagerFactory.datasource = datasource;
	}

	public IDBManager getDBManager(IConnectionProfile cp) throws Throwable {
		// 根据不同的数据库类型获得不同的DBManager
		Object manager = null;
		Connection conn = null;
		// A failure to get a connection is logged and then rethrown unchanged.
		try {
			YigoCloudDSConnFactory fac = new YigoCloudDSConnFactory();
			conn = fac.getConnection();
		} catch (Exception ex) {
			log.error("通过 Bean 创建 IConnectionFactory 失败", ex);
			throw ex;
		}
		// Connections are handed out with auto-commit off, so the DB manager decides when to
		// commit.
		conn.setAutoCommit(false);

		// Only types 1 to 4 are mapped. Any other type returns null, and no key is set on it.
		switch (cp.getDBType()) {
		case 1: // SQL Server
			manager = new SqlServerDBManager(cp, conn);
			break;
		case 2: // Oracle;
			manager = new OracleDBManager(cp, conn);
			break;
		case 3: // DB2
			manager = new DB2DBManager(cp, conn);
			break;
		case 4: // MySql
			manager = new MySqlDBManager(cp, conn);
			break;
		}

		// dbManager设置Key属性
		if (manager != null) {
			((IDBManager) manager).setKey(cp.getKey());
		}

		return (IDBManager) manager;
	}

	/**
	 * TODO 该实现未处理通过连接池获得连接可能出现的连接超时的异常处理机制
	 */
	public static class YigoCloudDSConnFactory {

		public Connection getConnection() throws Exception {
			MiscUtil.$assert(null == datasource,
					"Spring 上下文中未配置有效的数据源, 无法使用 " + DataSourceAwareDBManagerFactory.class.getName());

			Connection conn = datasource.getConnection();
			// If the driver rejects READ_COMMITTED, the connection falls back to READ_UNCOMMITTED
			// instead of failing.
			try {
				conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			} catch (Exception e) {
				conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
			}
			return conn;
		}
	}
}
