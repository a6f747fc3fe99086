/*
 * Stand-in (stubs/) for the Yigo platform's MyCatDBManager (DB type 9): the plain JDBC work of GeneralDBManager.
 */
package com.vellelia.yes.mid.connection.dbmanager;

import com.vellelia.yigo.mid.connection.IConnectionProfile;

import java.sql.Connection;

public class MyCatDBManager extends GeneralDBManager {

	public MyCatDBManager(IConnectionProfile profile, Connection connection) {
		super(profile, connection);
	}
}
