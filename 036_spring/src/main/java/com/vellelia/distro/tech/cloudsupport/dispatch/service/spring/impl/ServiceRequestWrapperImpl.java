/*
 * Converts the wrapper into a concrete Yigo request: it serialises itself with toJSON and loads
 * that JSON into a new request from ServiceUtil, so each call yields a separate request.
 */
package com.vellelia.distro.tech.cloudsupport.dispatch.service.spring.impl;

import com.vellelia.distro.tech.cloudsupport.dispatch.service.impl.AbstractServiceRequestWrapper;
import com.vellelia.yigo.mid.server.IServiceRequest;
import com.vellelia.yigo.mid.server.dispatcher.util.ServiceUtil;

public class ServiceRequestWrapperImpl
		extends
		AbstractServiceRequestWrapper<IServiceRequest> {
	@Override
	public IServiceRequest transformServiceRequest() throws Throwable {
		IServiceRequest request = ServiceUtil.createRequest();
		request.formJSON(toJSON());
		return request;
	}

}
