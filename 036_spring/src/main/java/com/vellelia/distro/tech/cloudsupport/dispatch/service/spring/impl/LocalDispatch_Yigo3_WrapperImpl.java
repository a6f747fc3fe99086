/*
 * Runs a wrapped request in-process on a local Yigo dispatcher. processService first turns the
 * wrapper into a Yigo request. makeFilterWork then resolves the service ID from the request's
 * service and cmd parameters and attaches the matching filter and custom command to the
 * dispatcher. Only after that is the request processed and the response's result returned.
 */
package com.vellelia.distro.tech.cloudsupport.dispatch.service.spring.impl;

import com.vellelia.distro.tech.cloudsupport.dispatch.service.intf.ILocalDispatchWrapper;
import com.vellelia.distro.tech.cloudsupport.dispatch.service.intf.IServiceRequestWrapper;
import com.vellelia.yes.common.struct.StringHashMap;
import com.vellelia.yes.mid.base.DefaultMidVEFactory;
import com.vellelia.yes.mid.service.cmd.CustomCmdFactory;
import com.vellelia.yes.mid.service.filter.ServiceFilterFactory;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.IServiceContext;
import com.vellelia.yigo.mid.server.IServiceRequest;
import com.vellelia.yigo.mid.server.IServiceResponse;
import com.vellelia.yigo.mid.server.dispatcher.IServiceDispatcher;
import com.vellelia.yigo.mid.server.dispatcher.util.ServiceUtil;
import com.vellelia.yigo.mid.service.ICustomCmd;
import com.vellelia.yigo.mid.service.IServiceFilter;
import com.vellelia.yigo.mid.service.IServiceProvider;
import com.vellelia.yigo.mid.service.provider.ServiceProviderFactory;

import java.util.Map;

public class LocalDispatch_Yigo3_WrapperImpl
        implements ILocalDispatchWrapper<IServiceRequest> {

    public Object processService(IServiceRequestWrapper<IServiceRequest> requestWrapper) throws Throwable {
        IServiceRequest serviceRequest = requestWrapper.transformServiceRequest();
        IServiceDispatcher dispatcher = ServiceUtil.createLocalDispatcher(serviceRequest);
        IServiceResponse response = ServiceUtil.createResponse();
        // The filter and custom command have to be set before processService below, or the
        // dispatcher runs without them.
        makeFilterWork(dispatcher, serviceRequest);

        dispatcher.processService(serviceRequest, response);
        return response.getResult();
    }

    /**
     * 为调度器设置服务过滤器和自定义命令
     */
    public static void makeFilterWork(IServiceDispatcher dispatcher, IServiceRequest yigoReq) throws Throwable {
        // Both values are read from the request parameters: the service name selects the provider
        // prototype, and cmd feeds the service-ID lookup.
        String service = TypeConvertor.toString(yigoReq.getParameter("service"));
        String cmd = TypeConvertor.toString(yigoReq.getParameter("cmd"));

        String host = yigoReq.getHost();
        String port = yigoReq.getPort();
        DefaultMidVEFactory midVEFac = new DefaultMidVEFactory(host, port);
        IServiceProvider<IServiceContext> serviceProvider = ServiceProviderFactory.getPrototype(service, midVEFac);

        IServiceContext serviceContext = serviceProvider.newServiceContext(midVEFac);
        // The context opened above is closed in finally, even when the service-ID lookup, the cast
        // of the parameter map to StringHashMap, or a factory call throws.
        try {
            // 从服务提供者获取serviceID
            @SuppressWarnings("unchecked")
            StringHashMap<Object> paraMap = (StringHashMap<Object>) yigoReq.getParameterMap();
            // The filter and the custom command are both created from this computed service ID and
            // the same parameter map, not from the raw service name.
            String serviceId = serviceProvider.getServiceId(serviceContext, cmd, paraMap);
            // 创建过滤器
            IServiceFilter serviceFlter = ServiceFilterFactory.getInstance().create(serviceId, (Map) paraMap);
            dispatcher.setFilter(serviceFlter);

            // 创建自定义命令
            ICustomCmd custCmd = CustomCmdFactory.getInstance().create(serviceId, (Map) paraMap);
            dispatcher.setCustomCmd(custCmd);
        } finally {
            serviceContext.close();
        }
    }

}
