/*
 * Stand-in (stubs/) for the Yigo platform's IConnectionProfile: the settings of one DSN.
 */
package com.vellelia.yigo.mid.connection;

public interface IConnectionProfile {

	/**
	 * 1 SQL Server, 2 Oracle, 3 DB2, 4 MySQL, 6 MySQL cluster, 7 Sqlite, 8 DM, 9 MyCat, 10 PostgreSQL,
	 * 11 HighGo, 12 Gauss, 13 Kingbase, 14 Esgyn, 15 ShenTong.
	 */
	public int getDBType();

	public String getKey();
}
