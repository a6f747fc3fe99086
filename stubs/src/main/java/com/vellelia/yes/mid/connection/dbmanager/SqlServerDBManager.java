/*
 * Stand-in (stubs/) for the Yigo platform's SqlServerDBManager (DB type 1): the plain JDBC work of GeneralDBManager.
 */
package com.vellelia.yes.mid.connection.dbmanager;

import com.vellelia.yigo.mid.connection.IConnectionProfile;

import java.sql.Connection;

public class SqlServerDBManager extends GeneralDBManager {

	public SqlServerDBManager(IConnectionProfile profile, Connection connection) {
		super(profile, connection);
	}
}
