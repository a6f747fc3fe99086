/*
 * Stand-in (stubs/) for the Yigo platform's IServiceDispatcher: runs a service request, here or
 * elsewhere, and puts the result (or the error) into the response.
 */
package com.vellelia.yigo.mid.server.dispatcher;

import com.vellelia.yigo.mid.server.IServiceRequest;
import com.vellelia.yigo.mid.server.IServiceResponse;
import com.vellelia.yigo.mid.service.ICustomCmd;
import com.vellelia.yigo.mid.service.IServiceFilter;

public interface IServiceDispatcher {

	public void processService(IServiceRequest request, IServiceResponse response) throws Throwable;

	public void setCustomCmd(ICustomCmd customCmd);

	public void setFilter(IServiceFilter filter);
}
