/*
 * Stand-in (stubs/) for the Yigo platform's ShenTongDBManager (DB type 15): the plain JDBC work of GeneralDBManager.
 */
package com.vellelia.yes.mid.connection.dbmanager;

import com.vellelia.yigo.mid.connection.IConnectionProfile;

import java.sql.Connection;

public class ShenTongDBManager extends GeneralDBManager {

	public ShenTongDBManager(IConnectionProfile profile, Connection connection) {
		super(profile, connection);
	}
}
