/*
 * Stand-in (stubs/) for the Yigo platform's IServiceProvider: one service of /servlet (by name):
 * makes its context, names the call (service id) and runs it.
 */
package com.vellelia.yigo.mid.service;

import com.vellelia.yes.common.struct.StringHashMap;
import com.vellelia.yes.mid.base.IMidVEFactory;
import com.vellelia.yigo.mid.base.IServiceContext;

public interface IServiceProvider<C extends IServiceContext> {

	public C newServiceContext(IMidVEFactory veFactory) throws Throwable;

	public String getServiceId(C context, String cmd, StringHashMap<Object> args) throws Throwable;

	public Object process(C context, String cmd, StringHashMap<Object> args) throws Throwable;

	/**
	 * Whether the call needs a logged-in client.
	 */
	public boolean needSession();
}
