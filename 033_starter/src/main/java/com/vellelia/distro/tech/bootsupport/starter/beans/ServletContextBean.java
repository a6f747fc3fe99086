/*
 * The login filter's page paths and style come from a properties file on the classpath. The same
 * main-page and login-page properties also set the paths PagesController maps. A login filter
 * guards the main page and the root, and a GZIP filter covers all paths unless switched off. Two
 * servlets take the /servlet and /attach trees.
 */
package com.vellelia.distro.tech.bootsupport.starter.beans;

import com.vellelia.distro.tech.bootsupport.starter.patch.LoginFilter4SpringBoot;
import com.vellelia.yes.mid.filter.GZIPFilter;
import com.vellelia.yes.mid.servlet.AttachmentServlet;
import com.vellelia.yes.mid.servlet.ServiceServlet;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

/**
 * 用来替换因无法使用 web.xml 而无法注册的 servlet 与 filter
 */
@Configuration
@PropertySource("classpath:/com/vellelia/distro/tech/bootsupport/starter/beans/ServletContextBean.properties")
@ComponentScan
public class ServletContextBean {

    @Value("${yigo2.springboot.LoginFilter.loginpage}")
    private String loginFilter_loginPage;
    @Value("${yigo2.springboot.LoginFilter.style}")
    private String loginFilter_style;
    @Value("${yigo2.springboot.LoginFilter.mainpage}")
    private String loginFilter_mainPage;

    @Bean
    public FilterRegistrationBean<LoginFilter4SpringBoot> loginFilter() {
        FilterRegistrationBean<LoginFilter4SpringBoot> filter = new FilterRegistrationBean<>(new LoginFilter4SpringBoot());
        Map<String, String> initParameters = new LinkedHashMap<>();
        // These init parameters are handed to the filter when it starts, and LinkedHashMap keeps
        // them in insertion order.
        initParameters.put("encoding", "UTF-8");
        initParameters.put("loginpage", loginFilter_loginPage);
        initParameters.put("style", loginFilter_style);
        filter.setInitParameters(initParameters);
        // Only the main page and the bare root pass the login filter; other paths, such as
        // /servlet or /attach, do not match these exact patterns.
        filter.setUrlPatterns(Arrays.<String> asList(loginFilter_mainPage, "/"));
        return filter;
    }

    @Bean
    @ConditionalOnProperty(prefix = "yigo2-distro.springboot.gzipFilter", value = "enabled", matchIfMissing = true)
    public FilterRegistrationBean<GZIPFilter> gzipFilter(){
        FilterRegistrationBean<GZIPFilter> filter = new FilterRegistrationBean<>(new GZIPFilter());
        filter.setUrlPatterns(Arrays.<String> asList("/*"));
        return filter;
    }

    @Bean
    public ServletRegistrationBean<ServiceServlet> serviceDispatch(){
        // Both patterns are given so that the bare /servlet path and everything below it reach the
        // same servlet instance.
        ServletRegistrationBean<ServiceServlet> servlet = new ServletRegistrationBean<>(new ServiceServlet(),"/servlet","/servlet/*" );
        return servlet;
    }

    @Bean
    public ServletRegistrationBean<AttachmentServlet> attachmentServlet(){
        ServletRegistrationBean<AttachmentServlet> servlet = new ServletRegistrationBean<>(new AttachmentServlet(),"/attach","/attach/*" );
        return servlet;
    }
}
