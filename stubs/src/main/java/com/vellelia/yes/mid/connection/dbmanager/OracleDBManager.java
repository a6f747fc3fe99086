/*
 * Stand-in (stubs/) for the Yigo platform's OracleDBManager (DB type 2): the plain JDBC work of GeneralDBManager.
 */
package com.vellelia.yes.mid.connection.dbmanager;

import com.vellelia.yigo.mid.connection.IConnectionProfile;

import java.sql.Connection;

public class OracleDBManager extends GeneralDBManager {

	public OracleDBManager(IConnectionProfile profile, Connection connection) {
		super(profile, connection);
	}
}
