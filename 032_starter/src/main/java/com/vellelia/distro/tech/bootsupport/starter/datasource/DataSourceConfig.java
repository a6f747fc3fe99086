package com.vellelia.distro.tech.bootsupport.starter.datasource;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.annotation.Configuration;

/**
 * Only active when a DataSource bean exists. It passes that bean to the static factory.
 */
@Configuration
@ConditionalOnBean(DataSource.class)
public class DataSourceConfig {

	@Autowired
	public void setDataSource(DataSource datasource) {
		DataSourceAwareDBManagerFactory.setDataSource(datasource);
	}
}
