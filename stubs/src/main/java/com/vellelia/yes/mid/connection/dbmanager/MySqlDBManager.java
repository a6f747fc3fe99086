/*
 * Stand-in (stubs/) for the Yigo platform's MySqlDBManager (DB type 4): the plain JDBC work of GeneralDBManager.
 */
package com.vellelia.yes.mid.connection.dbmanager;

import com.vellelia.yigo.mid.connection.IConnectionProfile;

import java.sql.Connection;

public class MySqlDBManager extends GeneralDBManager {

	public MySqlDBManager(IConnectionProfile profile, Connection connection) {
		super(profile, connection);
	}
}
