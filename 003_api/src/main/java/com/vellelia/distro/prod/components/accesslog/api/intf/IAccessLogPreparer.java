/*
 * Pairs a support test on a service context and argument map with a prepare step on the same
 * inputs.
 */
package com.vellelia.distro.prod.components.accesslog.api.intf;

import com.vellelia.yigo.mid.base.IServiceContext;

import java.util.Map;

public interface IAccessLogPreparer {
	boolean support(IServiceContext context, Map<String, Object> args);

	void doPrepare(IServiceContext context, Map<String, Object> args);
}
