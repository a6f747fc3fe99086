/*
 * Holds one process-wide IAccessLogRule in a static field: setInstance stores it and getInstance
 * returns it. Overwriting an earlier rule is allowed, but it logs the caller's stack location and
 * the replaced class.
 */
package com.vellelia.distro.prod.components.accesslog.api.proxy;

import com.vellelia.distro.prod.components.accesslog.api.intf.IAccessLogRule;
import com.vellelia.distro.prod.components.accesslog.api.util.AccessLogUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccessLogRuleRegister {
	private static Logger log = LoggerFactory.getLogger(AccessLogDBIORegister.class.getName());

	private static IAccessLogRule accessLogRule = null;

	public static IAccessLogRule getInstance() {
		// If no rule was ever registered, callers get a NullPointerException here and not a null.
		if (null == accessLogRule) {
			throw new NullPointerException("IAccessLogRule has not been inited");
		}
		return accessLogRule;
	}

	public static void setInstance(IAccessLogRule accessLogRule) {
		if (null != AccessLogRuleRegister.accessLogRule) {
			log.warn(AccessLogUtil.getCaller(AccessLogRuleRegister.class.getName() + "#setInstance",
					Thread.currentThread().getStackTrace()));
			log.warn("IAccessLogDBIO has been inited,class:" + AccessLogRuleRegister.accessLogRule.getClass().getName());
		}

		// The assignment happens after the warnings, and a null argument clears the slot.
		AccessLogRuleRegister.accessLogRule = accessLogRule;
	}
}
