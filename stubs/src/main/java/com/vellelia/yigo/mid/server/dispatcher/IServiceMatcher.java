/*
 * Stand-in (stubs/) for the Yigo platform's IServiceMatcher: a dispatcher for a service id (e.g. one
 * that sends the call to another instance), or null to run it here.
 */
package com.vellelia.yigo.mid.server.dispatcher;

import java.util.Map;

public interface IServiceMatcher {

	public IServiceDispatcher find(String serviceID, Map<String, Object> args) throws Throwable;
}
