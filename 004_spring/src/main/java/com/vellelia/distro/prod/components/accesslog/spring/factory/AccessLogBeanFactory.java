/*
 * Declares the beans the access-log startup configuration autowires: the DB IO, rule and save-task
 * implementations, plus two property-bound config objects. The DB IO comes from Influx when its
 * property is true; each default implementation is created only when no other bean of that type is
 * present, so an application can supply its own. Two YigoRawConfiger beans add classpath solution
 * folders during Yigo configuration. A YigoAdditionalInitiator installs a service-filter matcher
 * that puts an access-log filter on every service call.
 */
package com.vellelia.distro.prod.components.accesslog.spring.factory;

import com.vellelia.distro.prod.components.accesslog.api.intf.IAccessLogDBIO;
import com.vellelia.distro.prod.components.accesslog.api.intf.IAccessLogRule;
import com.vellelia.distro.prod.components.accesslog.api.intf.IAccessSaveLogTask;
import com.vellelia.distro.prod.components.accesslog.support.check.DefaultAccessLogRule;
import com.vellelia.distro.prod.components.accesslog.support.config.AccessLogInfluxConfig;
import com.vellelia.distro.prod.components.accesslog.support.config.AccessLogTaskConfig;
import com.vellelia.distro.prod.components.accesslog.support.filter.AccessLogServiceFilter;
import com.vellelia.distro.prod.components.accesslog.support.log.BasicAccessLogDBIO;
import com.vellelia.distro.prod.components.accesslog.support.log.InfluxAccessLogDBIO;
import com.vellelia.distro.prod.components.accesslog.support.task.DefaultAccessSaveLogTask;
import com.vellelia.distro.tech.bootsupport.starter.api.YigoAdditionalInitiator;
import com.vellelia.distro.tech.bootsupport.starter.api.YigoRawConfiger;
import com.vellelia.distro.tech.bootsupport.starter.api.ctx.ConfigerContext;
import com.vellelia.distro.tech.bootsupport.starter.deployment.SpringResourceMultiSolutionMetaResolverFactory;
import com.vellelia.yes.mid.service.filter.IFilterMatcher;
import com.vellelia.yes.mid.service.filter.ServiceFilterFactory;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IServiceFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
public class AccessLogBeanFactory
{
    /**
     * Built only when the Influx enable property is exactly "true"; its settings come from the
     * bean bound under the influx prefix below.
     */
    @Bean
    @ConditionalOnProperty(name="distro.prod.components.yigobasis.yigo-basis-access-log.cfg.influx.enable",havingValue="true")
    @Order(0)
    public IAccessLogDBIO getInfluxAccessLogDBIO(AccessLogInfluxConfig influxConfig)
    {
        return new InfluxAccessLogDBIO(influxConfig);
    }
    
    /**
     * Skipped when any other IAccessLogDBIO bean exists, such as the Influx one or one the
     * application defines, so one implementation stays for autowiring.
     */
    @Bean
    @ConditionalOnMissingBean
    public IAccessLogDBIO getBasicAccessLogDBIO()
    {
        return new BasicAccessLogDBIO();
    }
    
    /**
     * Default rule used unless the application registers its own IAccessLogRule bean.
     */
    @Bean
    @ConditionalOnMissingBean
    public IAccessLogRule getAccessLogRule()
    {
        return new DefaultAccessLogRule();
    }
    
    /**
     * Default save task used unless the application registers its own IAccessSaveLogTask bean.
     */
    @Bean
    @ConditionalOnMissingBean
    public IAccessSaveLogTask getSaveLogTask()
    {
        return new DefaultAccessSaveLogTask();
    }
    
    /**
     * Spring binds the properties under this prefix onto the new object after construction, so the
     * empty constructor's values are only defaults.
     */
    @Bean
    @ConfigurationProperties(prefix="distro.prod.components.yigobasis.yigo-basis-access-log.cfg.influx")
    public AccessLogInfluxConfig getAccessLogInfluxConfig()
    {
        return new AccessLogInfluxConfig();
    }
    
    /**
     * Bound from the task prefix and later passed to initExecutorServicePool by the startup
     * configuration.
     */
    @Bean
    @ConfigurationProperties(prefix="distro.prod.components.yigobasis.yigo-basis-access-log.cfg.task")
    public AccessLogTaskConfig getAccessLogTaskConfig()
    {
        return new AccessLogTaskConfig();
    }
    
    /**
     * matchIfMissing makes this solution load by default; only an explicit value other than "true"
     * leaves it out.
     */
    @Bean
    @ConditionalOnProperty(name="distro.prod.components.yigobasis.yigo-basis-access-log.cfg.use-default-solution", havingValue = "true",matchIfMissing=true)
    public YigoRawConfiger addYigoBasisAccessLogSolution()
    {
        return new YigoRawConfiger()
        {
            @Override
            public void prepare(ConfigerContext context)
            {
                // Registers the named solution resolved from the given classpath folder through
                // the Spring resource resolver factory.
                context.addSolution("sln-yigo-basis-access-log",
                        SpringResourceMultiSolutionMetaResolverFactory.class,
                        SpringResourceMultiSolutionMetaResolverFactory.buildParas("classpath:/yigo-basis-access-log-solution"));
            }
        };
    }

    /**
     * Unlike the previous solution, this data-object solution has no property condition and is
     * always added.
     */
    @Bean
    public YigoRawConfiger addYigoBasisAccessLogDataObjectSolution()
    {
        return new YigoRawConfiger()
        {
            @Override
            public void prepare(ConfigerContext context)
            {
                context.addSolution("sln-yigo-basis-access-log-dataobject",
                        SpringResourceMultiSolutionMetaResolverFactory.class,
                        SpringResourceMultiSolutionMetaResolverFactory.buildParas("classpath:/yigo-basis-access-log-dataobject-solution"));
            }
        };
    }
    
    @Bean
    public YigoAdditionalInitiator registerAccessLogServiceListener()
    {
        return new YigoAdditionalInitiator()
        {
            @Override
            public void init(DefaultContext context)
            {
                // The matcher set here ignores serviceId and parameters, so every service gets the
                // access-log filter.
                ServiceFilterFactory.getInstance().setMatcher(new IFilterMatcher()
                {
                    @Override
                    public List<IServiceFilter> find(String serviceId, Map<String, Object> parameters)
                    {
                        // A new list with a new filter is built on each call, so no filter state
                        // is shared between service calls.
                        List<IServiceFilter> result = new ArrayList<IServiceFilter>();
                        result.add(new AccessLogServiceFilter());
                        return result;
                    }
                    
                });
            }
            
        };
    }
}
