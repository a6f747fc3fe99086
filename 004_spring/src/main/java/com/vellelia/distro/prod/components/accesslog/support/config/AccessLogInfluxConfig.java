package com.vellelia.distro.prod.components.accesslog.support.config;

import com.vellelia.distro.tech.influx.config.BasicInfluxDbConfig;

/**
 * InfluxDB settings of the access log (cfg.influx.*). connName keys the shared connection cache
 * of InfluxDbUtils, so its default differs from the one of the ERP data log.
 */
public class AccessLogInfluxConfig extends BasicInfluxDbConfig {
	public AccessLogInfluxConfig() {
		setDatabase("yigo_basis_access_log");
		setConnName("yigo-basis-access-log");
	}
}
