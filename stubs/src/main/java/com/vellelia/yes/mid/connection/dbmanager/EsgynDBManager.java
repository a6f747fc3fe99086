/*
 * Stand-in (stubs/) for the Yigo platform's EsgynDBManager (DB type 14): the plain JDBC work of GeneralDBManager.
 */
package com.vellelia.yes.mid.connection.dbmanager;

import com.vellelia.yigo.mid.connection.IConnectionProfile;

import java.sql.Connection;

public class EsgynDBManager extends GeneralDBManager {

	public EsgynDBManager(IConnectionProfile profile, Connection connection) {
		super(profile, connection);
	}
}
