/*
 * Adds a YigoRawConfiger bean only when the property
 * distro.dsn.dynamic.change.cfg.use-default-solution equals "true". That bean registers a solution
 * bundled on the classpath with the Yigo configuration context.
 */
package com.vellelia.distro.erp.support.dsn.dynamic.change.server.factory;

import com.vellelia.distro.tech.bootsupport.starter.api.YigoRawConfiger;
import com.vellelia.distro.tech.bootsupport.starter.api.ctx.ConfigerContext;
import com.vellelia.distro.tech.bootsupport.starter.deployment.SpringResourceMultiSolutionMetaResolverFactory;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

/**
 * 动态多数据源配置Bean工厂
 */
@Component
public class DSNChangeServerBeanFactory {

    /**
     * 加载配置外置的单据解决方案
     *
     * @return
     */
    @Bean
    @ConditionalOnProperty(name = "distro.dsn.dynamic.change.cfg.use-default-solution", havingValue = "true")
    public YigoRawConfiger addYigoDsnChangeSolution() {
        // If the property is absent or has any other value, no bean is created and this solution
        // is never added.
        return new YigoRawConfiger() {

            // When prepare is invoked, it registers the solution named
            // sln-yigo-dsn-dynamic-change-solution. SpringResourceMultiSolutionMetaResolverFactory
            // resolves it from the classpath:/yigo-dsn-dynamic-change-solution location, passed as
            // parameters built by buildParas.
            @Override
            public void prepare(ConfigerContext ctx) {
                //加载classpath下的解决方案文件
                ctx.addSolution(
                        "sln-yigo-dsn-dynamic-change-solution"
                        ,SpringResourceMultiSolutionMetaResolverFactory.class
                        , SpringResourceMultiSolutionMetaResolverFactory.buildParas("classpath:/yigo-dsn-dynamic-change-solution"));
            }

        };
    }
}
