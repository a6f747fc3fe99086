/*
 * Holds a single IAccessSaveLogTask in a static field that can be set only once and read through
 * getInstance.
 */
package com.vellelia.distro.prod.components.accesslog.api.proxy;

import com.vellelia.distro.prod.components.accesslog.api.intf.IAccessSaveLogTask;

public class AccessSaveLogTaskRegister {
	private static IAccessSaveLogTask accessSaveLogTask = null;

	public static IAccessSaveLogTask getInstance() {
		if (null == accessSaveLogTask) {
			throw new NullPointerException("IAccessSaveLogTask has not been inited");
		}
		return accessSaveLogTask;
	}

	public static void setInstance(IAccessSaveLogTask accessSaveLogTask) {
		// A second registration throws a RuntimeException naming the registered class, where the
		// other registers only warn. A null first call still leaves the slot empty, so a later set
		// succeeds.
		if (null != AccessSaveLogTaskRegister.accessSaveLogTask) {
			throw new RuntimeException("IAccessSaveLogTask has been inited,class:" + AccessSaveLogTaskRegister.accessSaveLogTask.getClass().getName());
		}
		AccessSaveLogTaskRegister.accessSaveLogTask = accessSaveLogTask;
	}
}
