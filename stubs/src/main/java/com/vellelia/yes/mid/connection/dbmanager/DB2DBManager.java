/*
 * Stand-in (stubs/) for the Yigo platform's DB2DBManager (DB type 3): the plain JDBC work of GeneralDBManager.
 */
package com.vellelia.yes.mid.connection.dbmanager;

import com.vellelia.yigo.mid.connection.IConnectionProfile;

import java.sql.Connection;

public class DB2DBManager extends GeneralDBManager {

	public DB2DBManager(IConnectionProfile profile, Connection connection) {
		super(profile, connection);
	}
}
