/*
 * Stand-in (stubs/) for the Yigo platform's KingbaseManager (DB type 13): the plain JDBC work of GeneralDBManager.
 */
package com.vellelia.yes.mid.connection.dbmanager;

import com.vellelia.yigo.mid.connection.IConnectionProfile;

import java.sql.Connection;

public class KingbaseManager extends GeneralDBManager {

	public KingbaseManager(IConnectionProfile profile, Connection connection) {
		super(profile, connection);
	}
}
