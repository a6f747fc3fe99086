/*
 * Single-method dispatcher that handles a service request together with its response object.
 * IServiceDispatcherProvider.build returns instances of it.
 */
package com.vellelia.distro.tech.yigocompatibility.shadow.com.vellelia.yigo.mid.server.dispatcher;

import com.vellelia.distro.tech.yigocompatibility.shadow.com.vellelia.yigo.mid.server.ServiceRequestShadow;
import com.vellelia.distro.tech.yigocompatibility.shadow.com.vellelia.yigo.mid.server.ServiceResponseShadow;

/**
 * 服务分配器
 */
public interface IServiceDispatcherShadow {
    void processService(ServiceRequestShadow request, ServiceResponseShadow response) throws Throwable;
}
