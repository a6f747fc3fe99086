/*
 * Registers a YigoRawConfiger bean whose prepare step adds the datasync solution from the
 * classpath. When the entry-model setting is on, it also adds a separate entry solution. Both
 * solutions load through the same resolver factory, each from its own classpath folder.
 */
package com.vellelia.distro.prod.datasync.starter.yigo;

import com.vellelia.distro.tech.bootsupport.starter.api.YigoRawConfiger;
import com.vellelia.distro.tech.bootsupport.starter.api.ctx.ConfigerContext;
import com.vellelia.distro.tech.bootsupport.starter.deployment.SpringResourceMultiSolutionMetaResolverFactory;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class DataSyncContextBean {
    /**
     * Defaults to true when the entry-model property is absent, so the entry solution is added
     * unless that property is set to false.
     */
    @Value("${vellelia.datasync.solution.entry-model:true}")
    private Boolean entryModel;
    /**
     * Registered when each listed property is missing or not false; setting either one to false
     * leaves the bean out, so neither solution is added.
     */
    @Bean
    @ConditionalOnProperty(prefix = "vellelia.datasync.solution",
            value = {"enbale", "enable"},
            matchIfMissing = true)
    public YigoRawConfiger appendAccessLogSolution() {
        return new YigoRawConfiger() {
            public void prepare(ConfigerContext context) {
                context.addSolution("sln-datasync-solution",
                        SpringResourceMultiSolutionMetaResolverFactory.class,
                        SpringResourceMultiSolutionMetaResolverFactory.buildParas(
                                "classpath:/datasync-solution"
                        ));
                // The base solution is always added first; the entry solution follows only when
                // entryModel is true.
                if(entryModel) {
                    context.addSolution("sln-datasync-entry-solution",
                            SpringResourceMultiSolutionMetaResolverFactory.class,
                            SpringResourceMultiSolutionMetaResolverFactory.buildParas(
                                    "classpath:/datasync-entry-solution"
                            ));
                }
            }
        };
    }
}
