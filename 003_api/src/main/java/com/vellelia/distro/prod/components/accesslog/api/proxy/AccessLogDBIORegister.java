/*
 * Holds one process-wide IAccessLogDBIO in a static field: setInstance stores it and getInstance
 * hands it back. Replacing an existing instance is allowed, but it logs the caller found by
 * AccessLogUtil.getCaller and the old class name.
 */
package com.vellelia.distro.prod.components.accesslog.api.proxy;

import com.vellelia.distro.prod.components.accesslog.api.intf.IAccessLogDBIO;
import com.vellelia.distro.prod.components.accesslog.api.util.AccessLogUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccessLogDBIORegister {

	private static Logger log = LoggerFactory.getLogger(AccessLogDBIORegister.class.getName());

	private static IAccessLogDBIO accessLogDBIO = null;

	public static IAccessLogDBIO getInstance() {
		// Reading before any setInstance call fails fast with a NullPointerException instead of
		// returning null.
		if (null == accessLogDBIO) {
			throw new NullPointerException("IAccessLogDBIO has not been inited");
		}
		return accessLogDBIO;
	}

	public static void setInstance(IAccessLogDBIO accessLogDBIO) {
		if (null != AccessLogDBIORegister.accessLogDBIO) {
			log.warn(AccessLogUtil.getCaller(AccessLogDBIORegister.class.getName() + "#setInstance",
					Thread.currentThread().getStackTrace()));
			log.warn("IAccessLogDBIO has been inited,class:" + AccessLogDBIORegister.accessLogDBIO.getClass().getName());
		}

		// Stores even a null argument, so later getInstance calls throw again.
		AccessLogDBIORegister.accessLogDBIO = accessLogDBIO;
	}
}
