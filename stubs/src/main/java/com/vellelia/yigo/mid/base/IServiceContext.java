/*
 * Stand-in (stubs/) for the Yigo platform's IServiceContext: the context a service runs in.
 */
package com.vellelia.yigo.mid.base;

public interface IServiceContext {

	public VE getVE();

	public void close() throws Throwable;
}
