/*
 * Accepts one access log context, which bundles the record, the service context and any throwable,
 * as a task.
 */
package com.vellelia.distro.prod.components.accesslog.api.intf;

import com.vellelia.distro.prod.components.accesslog.api.struc.AccessLogContext;

public interface IAccessSaveLogTask {
	void addTask(AccessLogContext accessLogContext);
}
