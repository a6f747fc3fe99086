/*
 * Stand-in (stubs/) for the Yigo platform's nosql ConnectionFactory. The stand-in configures no
 * nosql store (its caches are in memory), so there is no connection: getConnection gives null.
 */
package com.vellelia.yigo.mid.nosql;

public class ConnectionFactory {
	private static final ConnectionFactory INSTANCE = new ConnectionFactory();

	public static ConnectionFactory getInstance() {
		return INSTANCE;
	}

	public Connection getConnection() {
		return null;
	}
}
