/*
 * Registers the web layer: servlet filters in three order bands, and the servlets for /servlet,
 * /attach and /manage. Trace preparation runs at order 1000 and GZIP at 2000. The init, login,
 * security and instance-ready filters all share order 3000, so these constants do not rank those
 * four against each other. The injected YigoInstanceManager is passed to the init filter, the
 * manage servlet and the ready filter, so all three work with one manager object.
 */
package com.vellelia.distro.tech.bootsupport.starter;

import com.vellelia.distro.tech.bootsupport.starter.config.YigoInstanceReadyConfig;
import com.vellelia.distro.tech.bootsupport.starter.datasource.DataSourceAwareDBManagerFactory;
import com.vellelia.distro.tech.bootsupport.starter.filter.DefaultSecurityFilter;
import com.vellelia.distro.tech.bootsupport.starter.filter.InitListenerFilter;
import com.vellelia.distro.tech.bootsupport.starter.filter.YigoInstanceReadyFilter;
import com.vellelia.distro.tech.bootsupport.starter.generator.FullBeanNameGenerator;
import com.vellelia.distro.tech.bootsupport.starter.patch.LoginFilter4SpringBoot;
import com.vellelia.distro.tech.bootsupport.starter.patch.ManageServlet4SpringBoot;
import com.vellelia.distro.tech.bootsupport.starter.runtime.YigoInstanceManager;
import com.vellelia.distro.tech.yigosupport.extension.filter.TracePrepareFilter;
import com.vellelia.yes.mid.filter.GZIPFilter;
import com.vellelia.yes.mid.servlet.AttachmentServlet;
import com.vellelia.yes.mid.servlet.ServiceDispatch;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@Configuration
@PropertySource(value = {"classpath:/com/vellelia/distro/tech/bootsupport/starter/beans/ServletContextBean.properties"})
@ComponentScan(nameGenerator = FullBeanNameGenerator.class)
public class YigoServerConfiguration {
	
	/** 默认在GZIPFilter之前发生，用于准备traceId */
	private static final int FILTER_ORDER_BEFORE_GZIP = 1000;
	
	/** GZIPFilter 的顺序 */
	private static final int FILTER_ORDER_GZIP = 2000;

	/** 默认在GZIPFilter之后发生 */
	private static final int FILTER_ORDER_AFTER_GZIP = 3000;
	
	// These four placeholders have no default, so startup fails unless the environment defines
	// them; the property file added above is part of that environment. loginpage and style become
	// LoginFilter init parameters, and the two page paths become its URL patterns.
	@Value("${yigo.springboot.LoginFilter.loginpage}")
	private String loginFilter_loginPage;
	@Value("${yigo.springboot.LoginFilter.style}")
	private String loginFilter_style;
	@Value("${yigo.springboot.LoginFilter.mainpage}")
	private String loginFilter_mainPage;
	@Value("${yigo.springboot.LoginFilter.mainsrcpage}")
	private String loginFilter_mainsrcPage;
	
	@Autowired
	private YigoInstanceManager yigoInstanceManager;

	// This is read as text with a default of false. init converts it with Boolean.parseBoolean, so
	// only "true" in any letter case enables tracing; values such as "yes" or "1" give false.
	@Value("${distro.tech.bootsupport.dbtrace.enable:false}")
	private String dbTraceCacheEnabled;
	
	@PostConstruct
	public void init() {
		DataSourceAwareDBManagerFactory.setDbTraceCacheEnabled(Boolean.parseBoolean(this.dbTraceCacheEnabled));
	}
	
	// A lower order runs earlier, so mapping this filter to every path at 1000 puts it ahead of
	// GZIP and of every filter in the 3000 band.
	@Bean
	public FilterRegistrationBean<TracePrepareFilter> registerTracePrepareFilter() {
		FilterRegistrationBean<TracePrepareFilter> filter = new FilterRegistrationBean<TracePrepareFilter>(new TracePrepareFilter());
		filter.setUrlPatterns(Collections.singletonList("/*"));
		filter.setOrder(FILTER_ORDER_BEFORE_GZIP);
		return filter;
	}
	
	@Bean
	@ConditionalOnProperty(prefix = "distro.tech.bootsupport.gzipFilter", value = "enabled", matchIfMissing = true)
	public FilterRegistrationBean<GZIPFilter> gzipFilter() {
		FilterRegistrationBean<GZIPFilter> filter = new FilterRegistrationBean<GZIPFilter>(new GZIPFilter());
		filter.setUrlPatterns(Collections.singletonList("/*"));
		filter.setOrder(FILTER_ORDER_GZIP);
		return filter;
	}

	@Bean
	public FilterRegistrationBean<InitListenerFilter> yigoInitListener() {
		// This filter is hooked only on the root, the login and main page entry points, and the
		// exact and wildcard forms of the /servlet and /attach mappings below. Other paths,
		// including /manage, do not pass through it.
		FilterRegistrationBean<InitListenerFilter> filter = new FilterRegistrationBean<InitListenerFilter>(new InitListenerFilter(yigoInstanceManager));
		filter.setUrlPatterns(Arrays.asList("/", "/login.page", "/main_pure.page", "/login.jsp", "/main_pure.jsp",
				"/servlet", "/servlet/*", "/attach", "/attach/*"));
		filter.setOrder(FILTER_ORDER_AFTER_GZIP);
		return filter;
	}
	
	@Bean
	@ConditionalOnProperty(name = "distro.tech.bootsupport.loginfilter.default.enable", havingValue = "true", matchIfMissing = true)
	public FilterRegistrationBean<LoginFilter4SpringBoot> loginFilter() {
		FilterRegistrationBean<LoginFilter4SpringBoot> filter = new FilterRegistrationBean<LoginFilter4SpringBoot>(
				new LoginFilter4SpringBoot());
		Map<String, String> initParameters = new LinkedHashMap<String, String>();
		initParameters.put("encoding", "UTF-8");
		initParameters.put("loginpage", loginFilter_loginPage);
		initParameters.put("style", loginFilter_style);
		filter.setInitParameters(initParameters);
		// The patterns mix the two configured page paths with the root "/", so the bare site root
		// is also handled by the login filter.
		filter.setUrlPatterns(Arrays.asList(loginFilter_mainPage, loginFilter_mainsrcPage, "/"));
		filter.setOrder(FILTER_ORDER_AFTER_GZIP);
		return filter;
	}
	
	@Bean
	public FilterRegistrationBean<DefaultSecurityFilter> defaultSecurityFilter(){
		FilterRegistrationBean<DefaultSecurityFilter> filter = new FilterRegistrationBean<DefaultSecurityFilter>(
				new DefaultSecurityFilter()
			);
		filter.setUrlPatterns(Collections.singletonList("/*"));
		filter.setOrder(FILTER_ORDER_AFTER_GZIP);
		return filter;
	}

	@Bean
	public ServletRegistrationBean<ServiceDispatch> serviceDispatch() {
		// Both the exact path and the wildcard are mapped so that a bare /servlet also reaches the
		// dispatcher; /attach uses the same pair.
		return new ServletRegistrationBean<ServiceDispatch>(new ServiceDispatch(), "/servlet", "/servlet/*");
	}

	@Bean
	public ServletRegistrationBean<AttachmentServlet> attachmentServlet() {
		return new ServletRegistrationBean<AttachmentServlet>(new AttachmentServlet(), "/attach", "/attach/*");
	}

	@Bean
	public ServletRegistrationBean<ManageServlet4SpringBoot> manageServlet() {
		return new ServletRegistrationBean<ManageServlet4SpringBoot>(new ManageServlet4SpringBoot(yigoInstanceManager), "/manage/*");
	}

	// YigoInstanceReadyConfig is taken as a bean method parameter, so a bean of that type must
	// exist for this registration to be created.
	@Bean
	public FilterRegistrationBean<YigoInstanceReadyFilter> yigoInstanceReadyFilter(YigoInstanceReadyConfig yigoInstanceReadyConfig) {
		// Pages wait on the same waiting page; other requests answer JSON until the instance is ready.
		FilterRegistrationBean<YigoInstanceReadyFilter> filter = new FilterRegistrationBean<YigoInstanceReadyFilter>(
				new YigoInstanceReadyFilter(yigoInstanceManager, "/waitting.html", "/waitting.html", yigoInstanceReadyConfig));
		filter.setUrlPatterns(Collections.singletonList("/*"));
		filter.setOrder(FILTER_ORDER_AFTER_GZIP);
		return filter;
	}
	
}
