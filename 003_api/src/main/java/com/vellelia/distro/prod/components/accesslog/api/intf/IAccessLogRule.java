/*
 * Two yes-or-no checks over the same service context, argument map and log record: one for
 * ordinary logging and one named for errors.
 */
package com.vellelia.distro.prod.components.accesslog.api.intf;

import com.vellelia.distro.prod.components.accesslog.api.struc.AccessLogVO;
import com.vellelia.yigo.mid.base.IServiceContext;

import java.util.Map;

public interface IAccessLogRule {
	boolean matchLog(IServiceContext context, Map<String, Object> args, AccessLogVO logVO);

	boolean matchLogError(IServiceContext context, Map<String, Object> args, AccessLogVO logVO);
}
