/*
 * Stand-in (stubs/) for the Yigo platform's DSN settings: the one place that holds the settings of
 * every DSN by name (read from the work dir's "<DSN>.properties" at start; a DSN change replaces them
 * with put). A DB manager asked for a DSN is built from the settings it has at that moment: through
 * the DBFactory class the settings name (e.g. DataSourceAwareDBManagerFactory), or, when DBFactory is
 * blank, over a plain JDBC connection to URL with User/Password.
 */
package com.vellelia.yes.mid.connection;

import com.vellelia.yes.mid.connection.dbmanager.GeneralDBManager;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.mid.connection.IDBManagerFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public class DSNManager {
	private static final DSNManager INSTANCE = new DSNManager();

	private final Map<String, Properties> settings = new ConcurrentHashMap<>();
	private volatile String defaultDSN;

	public static DSNManager getInstance() {
		return INSTANCE;
	}

	public void put(String dsn, Properties dsnSettings) {
		Properties copy = new Properties();
		copy.putAll(dsnSettings);
		copy.setProperty("Name", dsn);
		settings.put(dsn, copy);
	}

	public String getDefaultDSN() {
		return defaultDSN;
	}

	public void setDefaultDSN(String dsn) {
		this.defaultDSN = dsn;
	}

	public IDBManager getDBManager(String dsn) throws Throwable {
		Properties p = settings.get(dsn);
		if (null == p) {
			throw new IllegalStateException("未定义的数据源(DSN): " + dsn);
		}
		ConnectionProfile cp = new ConnectionProfile(p);
		if (StringUtils.isNotBlank(cp.getDBFactory())) {
			IDBManagerFactory factory = (IDBManagerFactory) Class.forName(cp.getDBFactory().trim())
					.getDeclaredConstructor().newInstance();
			return factory.getDBManager(cp);
		}
		if (StringUtils.isNotBlank(cp.getDriver())) {
			Class.forName(cp.getDriver().trim());
		}
		Connection conn = DriverManager.getConnection(cp.getURL(), cp.getUser(), cp.getPassword());
		conn.setAutoCommit(false);
		GeneralDBManager dbm = new GeneralDBManager(cp, conn);
		dbm.setKey(cp.getKey());
		return dbm;
	}
}
