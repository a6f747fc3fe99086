/*
 * Stand-in (stubs/) for the Yigo platform's HighGoDBManager (DB type 11): the plain JDBC work of GeneralDBManager.
 */
package com.vellelia.yes.mid.connection.dbmanager;

import com.vellelia.yigo.mid.connection.IConnectionProfile;

import java.sql.Connection;

public class HighGoDBManager extends GeneralDBManager {

	public HighGoDBManager(IConnectionProfile profile, Connection connection) {
		super(profile, connection);
	}
}
