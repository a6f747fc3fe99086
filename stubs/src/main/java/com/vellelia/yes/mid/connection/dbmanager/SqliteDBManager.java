/*
 * Stand-in (stubs/) for the Yigo platform's SqliteDBManager (DB type 7): the plain JDBC work of GeneralDBManager.
 */
package com.vellelia.yes.mid.connection.dbmanager;

import com.vellelia.yigo.mid.connection.IConnectionProfile;

import java.sql.Connection;

public class SqliteDBManager extends GeneralDBManager {

	public SqliteDBManager(IConnectionProfile profile, Connection connection) {
		super(profile, connection);
	}
}
