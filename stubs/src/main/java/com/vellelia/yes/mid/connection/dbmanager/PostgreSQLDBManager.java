/*
 * Stand-in (stubs/) for the Yigo platform's PostgreSQLDBManager (DB type 10): the plain JDBC work of GeneralDBManager.
 */
package com.vellelia.yes.mid.connection.dbmanager;

import com.vellelia.yigo.mid.connection.IConnectionProfile;

import java.sql.Connection;

public class PostgreSQLDBManager extends GeneralDBManager {

	public PostgreSQLDBManager(IConnectionProfile profile, Connection connection) {
		super(profile, connection);
	}
}
