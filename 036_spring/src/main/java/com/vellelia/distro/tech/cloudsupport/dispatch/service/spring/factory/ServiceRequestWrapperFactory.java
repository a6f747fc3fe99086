/*
 * Supplies request wrappers for Yigo service requests; each call returns a new
 * ServiceRequestWrapperImpl, so callers such as the admin auth handler never share one wrapper
 * instance.
 */
package com.vellelia.distro.tech.cloudsupport.dispatch.service.spring.factory;

import com.vellelia.distro.tech.cloudsupport.dispatch.service.intf.IServiceRequestWrapper;
import com.vellelia.distro.tech.cloudsupport.dispatch.service.intf.IServiceRequestWrapperFactory;
import com.vellelia.distro.tech.cloudsupport.dispatch.service.spring.impl.ServiceRequestWrapperImpl;
import com.vellelia.yigo.mid.server.IServiceRequest;

public class ServiceRequestWrapperFactory implements
    IServiceRequestWrapperFactory<IServiceRequest> {
    @Override
    public IServiceRequestWrapper<IServiceRequest> getServiceRequestWrapper() {
        return new ServiceRequestWrapperImpl();
    }
}
