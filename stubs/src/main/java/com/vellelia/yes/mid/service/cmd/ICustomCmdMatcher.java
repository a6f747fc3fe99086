/*
 * Stand-in (stubs/) for the Yigo platform's ICustomCmdMatcher: a custom command for a service id, or null.
 */
package com.vellelia.yes.mid.service.cmd;

import com.vellelia.yigo.mid.service.ICustomCmd;

import java.util.Map;

public interface ICustomCmdMatcher {

	public ICustomCmd find(String serviceId, Map<String, Object> args) throws Throwable;
}
