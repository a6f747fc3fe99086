/*
 * Getters for the connection settings: address, credentials, database and connection name.
 */
package com.vellelia.distro.tech.influx.config;

public interface InfluxDbConfig {
	String getUser();

	String getPassword();

	String getDatabase();

	String getUrl();

	String getConnName();

}
