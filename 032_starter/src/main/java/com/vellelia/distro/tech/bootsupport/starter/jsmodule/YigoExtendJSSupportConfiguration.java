/*
 * Registers a servlet filter for /project/extend.js that is built from the
 * YigoExtendJavascriptProvider beans in the context. The filter bean is created only when at least
 * one such provider exists.
 */
package com.vellelia.distro.tech.bootsupport.starter.jsmodule;

import com.vellelia.distro.tech.bootsupport.starter.api.YigoExtendJavascriptProvider;
import com.vellelia.distro.tech.bootsupport.starter.filter.YigoProjectExtendJSFilter;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class YigoExtendJSSupportConfiguration {

    /**
     * required=false lets this configuration load when no provider is defined; the list then stays
     * null, and the bean condition below keeps the filter from being built with it.
     */
    @Autowired(required = false)
    private List<YigoExtendJavascriptProvider> providers;

    @Bean
    @ConditionalOnBean(YigoExtendJavascriptProvider.class)
    public FilterRegistrationBean<YigoProjectExtendJSFilter> registerYigoProjectExtendJSFilter() {
        YigoProjectExtendJSFilter filter = new YigoProjectExtendJSFilter(providers);
        FilterRegistrationBean<YigoProjectExtendJSFilter> reg = new FilterRegistrationBean<>();
        reg.setFilter(filter);
        // Only this exact path is matched.
        reg.setUrlPatterns(Arrays.asList("/project/extend.js"));
        // Filters with a higher order value run after this one.
        reg.setOrder(0);
        return reg;
    }

}
