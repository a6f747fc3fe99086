/*
 * Shared names: the access log table name and the prefix for the access log configuration keys.
 */
package com.vellelia.distro.prod.components.accesslog.api.struc;

public class AccessLogServiceConstant {
	public static final String YBS_ACCESSLOG_TABLENAME = "YBS_AccessLog";
	public static final String ACCESS_LOG_CONFIG_PREFIX = "distro.prod.components.yigobasis.yigo-basis-access-log";
}
