/*
 * Stand-in (stubs/) for the Yigo platform's IDBManagerFactory: the class a DSN file names in its
 * DBFactory key builds the DB managers of that DSN.
 */
package com.vellelia.yigo.mid.connection;

public interface IDBManagerFactory {

	public IDBManager getDBManager(IConnectionProfile cp) throws Throwable;
}
