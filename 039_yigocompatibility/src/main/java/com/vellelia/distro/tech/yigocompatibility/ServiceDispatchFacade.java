/*
 * Static entry points that look up the IServiceDispatchResolver implementation found through
 * ServiceLoader and forward each call to it. Installing a provider and processing a local dispatch
 * both go through the same cached lookup, so both reach one resolver instance.
 */
package com.vellelia.distro.tech.yigocompatibility;

import com.vellelia.distro.tech.yigocompatibility.resolver.servicedispatch.IServiceDispatchResolver;
import com.vellelia.distro.tech.yigocompatibility.shadow.com.vellelia.yigo.mid.server.ServiceRequestShadow;
import com.vellelia.distro.tech.yigocompatibility.shadow.com.vellelia.yigo.mid.server.ServiceResponseShadow;
import com.vellelia.distro.tech.yigocompatibility.utils.YigoCompatibilityUtils;

/**
 * 服务分配管理器
 */
public class ServiceDispatchFacade {
    /**
     * Throws UnsupportedOperationException when no resolver implementation can be loaded.
     */
    public static void installServiceDispatcherProvider(IServiceDispatcherProvider provider) throws Throwable {
        IServiceDispatchResolver dispShadow =
                YigoCompatibilityUtils.selectResolver(IServiceDispatchResolver.class);
        dispShadow.installServiceDispatcherProvider(provider);
    }

    public static void processLocalDispatcher(ServiceRequestShadow cReq, ServiceResponseShadow cResp) throws Throwable {
        IServiceDispatchResolver dispShadow =
                YigoCompatibilityUtils.selectResolver(IServiceDispatchResolver.class);
        dispShadow.processLocalDispatcher(cReq, cResp);
    }
}
