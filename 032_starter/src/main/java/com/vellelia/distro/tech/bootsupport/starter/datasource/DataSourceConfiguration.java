/*
 * Passes the application's DataSource bean to DataSourceAwareDBManagerFactory's static setter when
 * Spring injects it during configuration.
 */
package com.vellelia.distro.tech.bootsupport.starter.datasource;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DataSourceConfiguration {
	
	@Autowired
	public void setDataSource(DataSource datasource) {
		DataSourceAwareDBManagerFactory.setDataSource(datasource);
	}
	
}
