/*
 * Stores the Spring ApplicationContext and Environment in static fields once Spring calls the two
 * setter callbacks. Code that is not a bean, such as the scheduled job and DataSyncConfig's lazy
 * getters, can then look up beans and properties statically. Every static getter depends on those
 * callbacks having run first; before that the fields are null.
 */
package com.vellelia.distro.prod.datasync;

import com.vellelia.distro.prod.datasync.common.IReceiveData;
import com.vellelia.distro.prod.datasync.config.DataSyncConfig;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
@ComponentScan
public class SpringContextUtil implements ApplicationContextAware, EnvironmentAware {
	private static ApplicationContext applicationContext;
	private static Environment environment;
	/**
	 * Cached after the first lookup. If setDataSyncConfig replaces it, later calls return the
	 * replacement instead of the bean.
	 */
	private static DataSyncConfig dataSyncConfig;

	public static ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		SpringContextUtil.applicationContext = applicationContext;
	}

	/**
	 * Each call looks the bean up again; only DataSyncConfig is cached.
	 */
	public static QuartzJobConfig getQuartzJobConfig() {
		return applicationContext.getBean(QuartzJobConfig.class);
	}

	public static IReceiveData getIReceiveData() {
		return applicationContext.getBean(IReceiveData.class);
	}

	@Override
	public void setEnvironment(Environment environment) {
		SpringContextUtil.environment = environment;
	}
	
    public static Environment getEnvironment() {
        return environment;
    }

	public static DataSyncConfig getDataSyncConfig() {
		if (dataSyncConfig == null) {
			dataSyncConfig = applicationContext.getBean(DataSyncConfig.class);
		}
		return dataSyncConfig;
	}

	public static void setDataSyncConfig(DataSyncConfig dataSyncConfig) {
		SpringContextUtil.dataSyncConfig = dataSyncConfig;
	}
}
