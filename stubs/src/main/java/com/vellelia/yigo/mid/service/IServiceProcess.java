/*
 * Stand-in (stubs/) for the Yigo platform's IServiceProcess: a step run before or after a service.
 */
package com.vellelia.yigo.mid.service;

public interface IServiceProcess<T> {

	public void process(T context) throws Throwable;
}
