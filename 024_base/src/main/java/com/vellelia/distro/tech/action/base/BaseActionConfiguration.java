/*
 * Spring configuration that is active unless the property yigo2-distro.action.base.enabled is set
 * to something other than true. It scans its own package, loads a properties file and registers a
 * fallback ActionDataProvider. After the bean is built, init copies the develop flag into a static
 * field, so isDevModel can be read without a bean reference.
 */
package com.vellelia.distro.tech.action.base;

import com.vellelia.distro.tech.action.base.ctx.BaseWebActionDataProvider;
import com.vellelia.distro.tech.action.ctx.ActionDataProvider;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@Configuration
@ConditionalOnProperty(prefix = BaseActionConfiguration.ACTION_BASE_NAMESPACE,
        name = "enabled",
        havingValue = "true",
        matchIfMissing = true)
@ComponentScan
@PropertySource(value = { "classpath:/com/vellelia/distro/tech/action/base/BaseActionConfiguration.properties" })
public class BaseActionConfiguration {

    public static final String ACTION_BASE_NAMESPACE = "yigo2-distro.action.base";
    public static final String ACTION_LOADER_RESOURCE_PREFIX = "yigo2-distro.action.base.resource";

    @Value("${yigo.distro.develop.enabled:false}")
    private String isDevp;

    @PostConstruct
    public void init() {
        // Boolean.valueOf gives true only for "true" in any letter case, so a value such as "yes"
        // or "1" leaves dev mode off.
        BaseActionConfiguration.MODEL_DEV = Boolean.valueOf(isDevp);
    }

    @Bean
    @ConditionalOnMissingBean
    public ActionDataProvider defaultActionDataProvider() {
        // Only created when no other ActionDataProvider bean exists, so an application-defined
        // provider replaces this one.
        return new BaseWebActionDataProvider();
    }

    // Static and shared by the whole JVM; it reads false until init has run.
    private static boolean MODEL_DEV = false;

    public static boolean isDevModel() {
        return MODEL_DEV;
    }
}
