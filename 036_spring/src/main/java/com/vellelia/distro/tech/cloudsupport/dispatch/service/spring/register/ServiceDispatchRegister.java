/*
 * Routes Yigo service calls by installing a matcher on the shared ServiceDispatcherFactory, which
 * decides for each service ID whether a dispatcher handles the call. On each lookup it fetches the
 * IServiceRule bean and parses the ID into ServiceIdParts. It then lets YigoDispatcherUtil patch
 * the call and asks the rule for a provider, whose wrapper produces the dispatcher. A null result
 * at any step means the call runs locally.
 */
package com.vellelia.distro.tech.cloudsupport.dispatch.service.spring.register;

import com.vellelia.distro.tech.cloudsupport.dispatch.service.intf.IServiceDispatcherProvider;
import com.vellelia.distro.tech.cloudsupport.dispatch.service.intf.IServiceDispatcherWrapper;
import com.vellelia.distro.tech.cloudsupport.dispatch.service.intf.IServiceRule;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.struct.ServiceIdParts;
import com.vellelia.distro.tech.cloudsupport.dispatch.service.util.YigoDispatcherUtil;
import com.vellelia.yes.mid.server.dispatcher.ServiceDispatcherFactory;
import com.vellelia.yigo.mid.server.dispatcher.IServiceDispatcher;
import com.vellelia.yigo.mid.server.dispatcher.IServiceMatcher;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

/**
 * 安装Yigo服务分发
 */
public class ServiceDispatchRegister {

    private final static Logger log = LoggerFactory.getLogger(YigoDispatcherUtil.class);

    /**
     * The application context must be able to supply an IServiceRule bean, because the matcher
     * looks it up on every call rather than at install time.
     */
    public static void installServiceDispatcher(ApplicationContext applicationContext) {
        ServiceDispatcherFactory instance = ServiceDispatcherFactory.getInstance();

        instance.setServiceMatcher(new IServiceMatcher() {
            @Override
            public IServiceDispatcher find(String serviceID, Map<String, Object> args) throws Throwable {

                // A null or empty ID is never parsed and always falls back to a local call.
                if(StringUtils.isEmpty(serviceID)) {
                    log.warn("<Yigo 服务分发> ServiceID 为空 - 将执行本地调用 .");
                    return null;
                }

                // 如果没有配置，直接返回null，走本地调用
                IServiceRule rule = applicationContext.getBean(IServiceRule.class);
                if (!rule.hasRules()) {
                    log.warn("<Yigo 服务分发> ServiceID {} 沒有配置分发规则 - 将执行本地调用 .", serviceID);
                    return null;
                }

                // 解析ServiceID为接口信息
                ServiceIdParts serviceIdParts = ServiceIdParts.build(serviceID);

                // This runs before the rule is consulted, with the same parts, raw ID and args.
                YigoDispatcherUtil.patchServiceId(applicationContext, serviceIdParts, serviceID, args);

                // 获得ServiceDispatcher的生成器
                IServiceDispatcherProvider providerWrapper = rule.getDispatcherProvider(applicationContext, serviceIdParts, serviceID, args);

                // If the rule yields no provider for this service, the call runs locally, as in
                // the no-rules case.
                if(null != providerWrapper) {
                    IServiceDispatcherWrapper<IServiceDispatcher> serviceDispatcherWrapper = providerWrapper.build();
                    return serviceDispatcherWrapper.wrap(serviceIdParts);
                }

                return null;
            }
        });
    }
}
