/*
 * Stand-in (stubs/) for the Yigo platform's DMDBManager (DB type 8): the plain JDBC work of GeneralDBManager.
 */
package com.vellelia.yes.mid.connection.dbmanager;

import com.vellelia.yigo.mid.connection.IConnectionProfile;

import java.sql.Connection;

public class DMDBManager extends GeneralDBManager {

	public DMDBManager(IConnectionProfile profile, Connection connection) {
		super(profile, connection);
	}
}
