/*
 * Stand-in (stubs/) for the Yigo platform's GaussDBManager (DB type 12): the plain JDBC work of GeneralDBManager.
 */
package com.vellelia.yes.mid.connection.dbmanager;

import com.vellelia.yigo.mid.connection.IConnectionProfile;

import java.sql.Connection;

public class GaussDBManager extends GeneralDBManager {

	public GaussDBManager(IConnectionProfile profile, Connection connection) {
		super(profile, connection);
	}
}
