/*
 * Pairs a support check with a handler; both receive the service context, the argument map and the
 * log record, so the handler can act on the record.
 */
package com.vellelia.distro.prod.components.accesslog.api.intf;

import com.vellelia.distro.prod.components.accesslog.api.struc.AccessLogVO;
import com.vellelia.yigo.mid.base.IServiceContext;

import java.util.Map;

public interface IExtContextInfoProvider {
	boolean support(IServiceContext context, Map<String, Object> args, AccessLogVO logVO);

	void handleExtContextArgs(IServiceContext context, Map<String, Object> args, AccessLogVO logVO);
}
