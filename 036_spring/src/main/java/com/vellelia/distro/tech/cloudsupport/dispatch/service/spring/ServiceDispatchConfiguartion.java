/*
 * Spring configuration that, when the dispatcher's enabled property is set, registers the beans
 * used to dispatch service requests: dispatcher settings bound from YAML, a service rule built
 * from those settings, a service-id calculator, a local dispatch wrapper, a request wrapper
 * factory, a reply service and two named auth handlers. Most of these beans use
 * ConditionalOnMissingBean, so an application can supply its own. After injection, the application
 * context is handed to ServiceDispatchRegister. The "admin" handler uses the lazily injected
 * wrapper factory and the admin user code to move each request onto a backend login session cached
 * per user.
 */
package com.vellelia.distro.tech.cloudsupport.dispatch.service.spring;

import com.vellelia.distro.tech.cloudsupport.dispatch.service.cfg.ServiceDispatcherSetting;
import com.vellelia.distro.tech.cloudsupport.dispatch.service.impl.DefaultServiceIdCalculator;
import com.vellelia.distro.tech.cloudsupport.dispatch.service.impl.ServiceRuleImpl;
import com.vellelia.distro.tech.cloudsupport.dispatch.service.intf.ILocalAuthHandler;
import com.vellelia.distro.tech.cloudsupport.dispatch.service.intf.ILocalDispatchWrapper;
import com.vellelia.distro.tech.cloudsupport.dispatch.service.intf.IServiceRequestWrapper;
import com.vellelia.distro.tech.cloudsupport.dispatch.service.intf.IServiceRequestWrapperFactory;
import com.vellelia.distro.tech.cloudsupport.dispatch.service.intf.IServiceRule;
import com.vellelia.distro.tech.cloudsupport.dispatch.service.service.CloudDispatchReplyService;
import com.vellelia.distro.tech.cloudsupport.dispatch.service.spring.factory.ServiceRequestWrapperFactory;
import com.vellelia.distro.tech.cloudsupport.dispatch.service.spring.impl.LocalDispatch_Yigo3_WrapperImpl;
import com.vellelia.distro.tech.cloudsupport.dispatch.service.spring.register.ServiceDispatchRegister;
import com.vellelia.distro.tech.yigosupport.extension.exception.Misc;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.SessionUtils;
import com.vellelia.yigo.cache.CacheFactory;
import com.vellelia.yigo.cache.ICache;
import com.vellelia.yigo.mid.server.IServiceRequest;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

@Configuration
@ComponentScan("com.vellelia.distro.tech.cloudsupport.dispatch.service")
@ConditionalOnProperty(name = ServiceDispatchConfiguartion.YML_PREFIX
        + "enabled", matchIfMissing = false)
public class ServiceDispatchConfiguartion {
    /**
     * Prefix shared by every property this class reads, including enabled, setting and admin-user.
     * It ends with a dot, so property names are appended directly.
     */
    public static final String YML_PREFIX = "distro.tech.cloudsupport.dispatch.service-dispatcher.";

    private static Logger log = LoggerFactory
            .getLogger(ServiceDispatchConfiguartion.class);

    @Autowired
    private ApplicationContext applicationContext;

    // 管理员用户标识
    @Value("${"+ServiceDispatchConfiguartion.YML_PREFIX+"admin-user:admin}")
    private String adminUserCode;

    /**
     * Injected lazily through a proxy because this same class declares the factory bean. The
     * reference is resolved on first use inside the admin handler, not while the configuration
     * itself is being built.
     */
    @Autowired
    @Lazy
    private IServiceRequestWrapperFactory<IServiceRequest> serviceRequestWrapperFactory;

    /**
     * Fields under the "setting" sub-prefix are bound onto the new instance, which serviceIdRule
     * then receives as its argument.
     */
    @Bean
    @ConfigurationProperties(prefix = ServiceDispatchConfiguartion.YML_PREFIX
    + "setting")
    public ServiceDispatcherSetting serviceDispatcherSetting() {
        return new ServiceDispatcherSetting();
    }

    @Bean
    @ConditionalOnMissingBean
    public IServiceRule serviceIdRule(ServiceDispatcherSetting setting) {
        return new ServiceRuleImpl(setting);
    }

    @Bean
    @ConditionalOnMissingBean
    public DefaultServiceIdCalculator getDefaultServiceIdCalculator() {
        return new DefaultServiceIdCalculator();
    }

    /**
     * Runs once after the fields above are injected and hands the whole context to the register.
     */
    @PostConstruct
    public void setDispatcherRules() {
        ServiceDispatchRegister.installServiceDispatcher(applicationContext);
    }

    // 本地调度实现
    @Bean
    @ConditionalOnMissingBean
    public ILocalDispatchWrapper<IServiceRequest> localDispatchWrapper() {
        return new LocalDispatch_Yigo3_WrapperImpl();
    }

    @Bean
    @ConditionalOnMissingBean
    public IServiceRequestWrapperFactory<IServiceRequest> serviceRequestWrapperFactory() {
        return new ServiceRequestWrapperFactory();
    }

    @Bean
    @ConditionalOnMissingBean
    public CloudDispatchReplyService cloudDispatchReplyService() {
        return new CloudDispatchReplyService();
    }

    @Bean(name = "blank")
    public ILocalAuthHandler<IServiceRequest> buildBlankAuthHandler() {
        // Pass-through handler: the same wrapper object comes back unchanged, so requests routed
        // to "blank" keep their own client ID.
        ILocalAuthHandler<IServiceRequest> authHdl = new ILocalAuthHandler<IServiceRequest>() {
            public IServiceRequestWrapper<IServiceRequest> process(
                    IServiceRequestWrapper<IServiceRequest> serviceRequest) {
                // nothing todo
                return serviceRequest;
            }
        };
        return authHdl;
    }

    @Bean(name = "admin")
    public ILocalAuthHandler<IServiceRequest> buildAdminAuthHandler() {
        ILocalAuthHandler<IServiceRequest> authHdl = new ILocalAuthHandler<IServiceRequest>() {
            public IServiceRequestWrapper<IServiceRequest> process(
                    IServiceRequestWrapper<IServiceRequest> serviceRequest) {
                try {
                    String clientId = fetchClientID(adminUserCode);
                    // 替换请求中的 ClientID
                    log.info("'管理员' 用户 ["+adminUserCode+"] 使用已登录的会话 .");

                    // A fresh wrapper is filled from the incoming request's JSON and only its
                    // client ID is replaced, so the caller's wrapper is left as it was.
                    IServiceRequestWrapper<IServiceRequest> newReq = serviceRequestWrapperFactory
                            .getServiceRequestWrapper();
                    newReq.formJSON(serviceRequest.toJSON());
                    newReq.setClientID(clientId);
                    return newReq;
                } catch (Throwable e) {
                    // Any failure, including one from the backend login, is converted and
                    // rethrown, so the handler never returns a half-built request.
                    throw Misc.convertToYigoException(e, log);
                }
            }
        };
        return authHdl;
    }

    /**
     * Client IDs are cached per user code in a cache named after CloudDispatchReplyService. A
     * cached ID is reused while SessionUtils still finds a login session for it. Otherwise a
     * backend login runs and its new ID overwrites the cache entry, so an expired session is
     * replaced on the next call.
     */
    private static String fetchClientID(String userCode) {
        ICache<String> adminCache = CacheFactory.getInstance().createCache(
                CloudDispatchReplyService.class.getName());
        String cacheKey = userCode;
        String clientId = adminCache.get(cacheKey);
        if (null != SessionUtils.getLoginSession(clientId)) {
            // 已存在会话
        } else {
            // 需要创建会话
            clientId = SessionUtils.loginBackend(userCode);
            // 写入缓存
            adminCache.put(cacheKey, clientId);
        }

        return clientId;
    }
}
