/*
 * Stand-in (stubs/) for the Yigo platform's IServiceFilter: runs around a service call
 * (checkSecurity, preProcess, the service, postProcess; errorProcess on failure; finalProcess always).
 */
package com.vellelia.yigo.mid.service;

import com.vellelia.yigo.mid.base.IServiceContext;

import java.util.Map;

public interface IServiceFilter {

	public void preProcess(IServiceContext context, Map<String, Object> args) throws Throwable;

	public void postProcess(IServiceContext context, Map<String, Object> args) throws Throwable;

	public void errorProcess(IServiceContext context, Map<String, Object> args, Throwable ex) throws Throwable;

	public void finalProcess(IServiceContext context, Map<String, Object> args) throws Throwable;

	public void checkSecurity(IServiceContext context, Map<String, Object> args) throws Throwable;

	/**
	 * Filters run in rising order.
	 */
	public default int getOrder() {
		return 0;
	}
}
