/*
 * Contract for a compatibility implementation that is discovered through ServiceLoader. The
 * implementation accepts a dispatcher provider and handles a request and response pair locally,
 * with any failure passed on to the caller as a Throwable.
 */
package com.vellelia.distro.tech.yigocompatibility.resolver.servicedispatch;

import com.vellelia.distro.tech.yigocompatibility.IServiceDispatcherProvider;
import com.vellelia.distro.tech.yigocompatibility.shadow.com.vellelia.yigo.mid.server.ServiceRequestShadow;
import com.vellelia.distro.tech.yigocompatibility.shadow.com.vellelia.yigo.mid.server.ServiceResponseShadow;

public interface IServiceDispatchResolver {
    void installServiceDispatcherProvider(IServiceDispatcherProvider provider) throws Throwable;
    void processLocalDispatcher(ServiceRequestShadow cReq, ServiceResponseShadow cResp) throws Throwable;
}
