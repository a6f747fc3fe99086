/*
 * Stand-in (stubs/) for the Yigo platform's ICustomCmd: replaces the service a CustomCmdFactory
 * matcher found it for.
 */
package com.vellelia.yigo.mid.service;

import com.vellelia.yigo.mid.base.IServiceContext;

import java.util.Map;

public interface ICustomCmd {

	public Object doCmd(IServiceContext context, Map<String, Object> args) throws Throwable;
}
