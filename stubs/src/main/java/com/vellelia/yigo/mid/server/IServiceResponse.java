/*
 * Stand-in (stubs/) for the Yigo platform's IServiceResponse: the result of a service call, or its
 * error (getResult then throws the error).
 */
package com.vellelia.yigo.mid.server;

import com.vellelia.yigo.common.exception.CoreException;

public interface IServiceResponse {

	public Object getResult();

	public void setResult(Object result);

	public void setException(CoreException exception);
}
