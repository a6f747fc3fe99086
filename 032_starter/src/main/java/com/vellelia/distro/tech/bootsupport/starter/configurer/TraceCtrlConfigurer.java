/*
 * When Spring creates this configuration, the autowired method copies the database log level from
 * TraceConfig into DataSourceAwareDBManagerFactory's static setting, which applies to the factory
 * as a whole.
 */
package com.vellelia.distro.tech.bootsupport.starter.configurer;

import com.vellelia.distro.tech.bootsupport.starter.config.TraceConfig;
import com.vellelia.distro.tech.bootsupport.starter.datasource.DataSourceAwareDBManagerFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TraceCtrlConfigurer {

    @Autowired
    private void setDBLogLevel(TraceConfig traceConfig) {
        DataSourceAwareDBManagerFactory.setLogLevel(traceConfig.getDb().getLogLevel());
    }

}
