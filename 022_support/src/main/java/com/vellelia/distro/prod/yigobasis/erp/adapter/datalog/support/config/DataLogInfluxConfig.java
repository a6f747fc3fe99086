package com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.config;

import com.vellelia.distro.tech.influx.config.BasicInfluxDbConfig;

/**
 * InfluxDB settings of the ERP data log (cfg.influx.*). connName keys the shared connection cache
 * of InfluxDbUtils, so its default differs from the one of the access log.
 */
public class DataLogInfluxConfig extends BasicInfluxDbConfig {
	public DataLogInfluxConfig() {
		setDatabase("yigo_basis_data_log");
		setConnName("yigo-basis-data-log");
	}
}
