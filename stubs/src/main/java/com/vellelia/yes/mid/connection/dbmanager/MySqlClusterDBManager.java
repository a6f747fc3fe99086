/*
 * Stand-in (stubs/) for the Yigo platform's MySqlClusterDBManager (DB type 6): the plain JDBC work of GeneralDBManager.
 */
package com.vellelia.yes.mid.connection.dbmanager;

import com.vellelia.yigo.mid.connection.IConnectionProfile;

import java.sql.Connection;

public class MySqlClusterDBManager extends GeneralDBManager {

	public MySqlClusterDBManager(IConnectionProfile profile, Connection connection) {
		super(profile, connection);
	}
}
