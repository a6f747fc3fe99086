/*
 * Stand-in (stubs/) for the Yigo platform's ConnectionProfile: the settings of one DSN as the DSN
 * file holds them (Name, DBType, Driver, URL, User, Password, ConnectionType, DBFactory).
 */
package com.vellelia.yes.mid.connection;

import com.vellelia.yigo.mid.connection.IConnectionProfile;

import java.util.Properties;

public class ConnectionProfile implements IConnectionProfile {
	private static final String[] DB_TYPE_NAMES = { null, "SqlServer", "Oracle", "DB2", "MySQL", null, "MySqlCluster",
			"Sqlite", "DM", "MyCat", "PostgreSQL", "HighGo", "Gauss", "Kingbase", "Esgyn", "ShenTong" };

	private int dbType;
	private String key;
	private String url;
	private String user;
	private String password;
	private String driver;
	private String dbFactory;

	public ConnectionProfile() {
	}

	/**
	 * A profile from the keys of a DSN file; DBType is a number or a type name (e.g. MySQL).
	 */
	public ConnectionProfile(Properties dsn) {
		this.key = dsn.getProperty("Name");
		this.dbType = toDBType(dsn.getProperty("DBType", ""));
		this.url = dsn.getProperty("URL");
		this.user = dsn.getProperty("User");
		this.password = dsn.getProperty("Password");
		this.driver = dsn.getProperty("Driver");
		this.dbFactory = dsn.getProperty("DBFactory");
	}

	static int toDBType(String type) {
		type = type.trim();
		if (type.matches("\\d+")) {
			return Integer.parseInt(type);
		}
		for (int i = 0; i < DB_TYPE_NAMES.length; i++) {
			if (type.equalsIgnoreCase(DB_TYPE_NAMES[i])) {
				return i;
			}
		}
		return 0;
	}

	@Override
	public int getDBType() {
		return dbType;
	}

	public void setDBType(int dbType) {
		this.dbType = dbType;
	}

	@Override
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getURL() {
		return url;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public String getDriver() {
		return driver;
	}

	public String getDBFactory() {
		return dbFactory;
	}
}
