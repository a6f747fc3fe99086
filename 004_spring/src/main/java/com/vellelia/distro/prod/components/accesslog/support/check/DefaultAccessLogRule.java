package com.vellelia.distro.prod.components.accesslog.support.check;

import com.vellelia.distro.prod.components.accesslog.api.intf.IAccessLogRule;
import com.vellelia.distro.prod.components.accesslog.api.struc.AccessLogVO;
import com.vellelia.yigo.mid.base.IServiceContext;

import java.util.Map;

/**
 * Fallback rule used when no other IAccessLogRule bean exists: every call and every error is
 * logged.
 */
public class DefaultAccessLogRule implements IAccessLogRule {
	@Override
	public boolean matchLog(IServiceContext context, Map<String, Object> args, AccessLogVO logVO) {
		return true;
	}

	@Override
	public boolean matchLogError(IServiceContext context, Map<String, Object> args, AccessLogVO logVO) {
		return true;
	}
}
