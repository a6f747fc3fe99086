/*
 * Spring configuration, active when distro.prod.components.wechat.cp.enable is true or unset, that
 * wires the enterprise-WeChat module into the web app. It registers a login filter on three entry
 * URLs and adds a metadata solution loaded from classpath:/wechat-cp-solution. It also supplies
 * default file storage, callback handler and user-save service beans, each replaced by any bean of
 * the same type defined elsewhere. After injection, init puts the user-save service into the
 * static WechatCpUserSaveOprSvcReg so that code outside Spring can reach it.
 */
package com.vellelia.distro.prod.wechat.cp;

import com.vellelia.distro.prod.wechat.common.intf.WxFileStorage;
import com.vellelia.distro.prod.wechat.cp.filter.WxCpLoginFilter4Yigo;
import com.vellelia.distro.prod.wechat.cp.impl.DefaultCpAppCallbackMessageHandler;
import com.vellelia.distro.prod.wechat.cp.impl.DefaultWxCpFileStorage;
import com.vellelia.distro.prod.wechat.cp.impl.WechatCpUserSaveOprSvcDeftImpl;
import com.vellelia.distro.prod.wechat.cp.intf.CpAppCallbackMessageHandler;
import com.vellelia.distro.prod.wechat.cp.intf.IWechatCpUserSaveOprSvc;
import com.vellelia.distro.prod.wechat.cp.register.WechatCpUserSaveOprSvcReg;
import com.vellelia.distro.tech.bootsupport.starter.api.YigoRawConfiger;
import com.vellelia.distro.tech.bootsupport.starter.api.ctx.ConfigerContext;
import com.vellelia.distro.tech.bootsupport.starter.deployment.SpringResourceMultiSolutionMetaResolverFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Primary;

/**
 * 微信企业号Service Bean扫描初始化编排.
 */
@Configuration
@ConditionalOnProperty(name = "distro.prod.components.wechat.cp.enable", havingValue = "true", matchIfMissing = true)
public class WxCpServiceContextBean {
	
	private static final Logger log = LoggerFactory.getLogger(WxCpServiceContextBean.class);
	/**
	 * Filled by appendWechatCpSolution and read later by the configer's prepare, so both must
	 * share this one list instance.
	 */
	private final List<String> ignoreList = new ArrayList<>();
	
	/**
	 * When true, /WeChatCp/Entry.xml is left out of the loaded solution; the default is false.
	 */
	@Value("${distro.prod.components.wechat.cp.entryignore:false}")
	private boolean entryignore;
	
	@Autowired
	@Lazy
	private IWechatCpUserSaveOprSvc wechatCpUserSaveOperatorService;
	
	@Bean
	@Primary
	public FilterRegistrationBean<WxCpLoginFilter4Yigo> wxCpLoginFilter() {
		// The empty ServletRegistrationBean array binds the filter to no servlet, so only the URL
		// patterns set below decide where it runs.
		FilterRegistrationBean<WxCpLoginFilter4Yigo> filter = new FilterRegistrationBean<>(new WxCpLoginFilter4Yigo(),new ServletRegistrationBean[0]);
        Map<String, String> initParameters = new LinkedHashMap<String, String>();
        initParameters.put("encoding", "UTF-8");
        initParameters.put("style", "default");
        initParameters.put("loginpage", "/login.page");
        filter.setInitParameters(initParameters);
        filter.setUrlPatterns(Arrays.asList("/wx_cp_main_pure.page", "/wx_cp_m_home.html", "/wx_cp_into_yigo"));
        // Order 1 puts this filter early in the chain, since lower orders run first.
        filter.setOrder(1);
        return filter;
    }
	
	@Bean
	public YigoRawConfiger appendWechatCpSolution() {
		// This runs once, when the bean is created and before prepare is called, so the flag has
		// already shaped the list by the time the solution is added.
		if (entryignore) {
			ignoreList.add("/WeChatCp/Entry.xml");
		}
		return new YigoRawConfiger() {
			@Override
			public void prepare(ConfigerContext context) {
				context.addSolution("yigo-wechat-cp-solution", SpringResourceMultiSolutionMetaResolverFactory.class,
						SpringResourceMultiSolutionMetaResolverFactory.buildParas("classpath:/wechat-cp-solution",
								ignoreList));
			}
		};
	}
	
	/**
	 * Default beans like this one are created only if no other bean of the return type exists,
	 * which lets an application supply its own.
	 */
	@Bean
    @ConditionalOnMissingBean
    public WxFileStorage getWxFileStorage() {
        return new DefaultWxCpFileStorage();
    }
	
	@Bean
    @ConditionalOnMissingBean
    public CpAppCallbackMessageHandler getCpCallBackMessageHandler() {
        return new DefaultCpAppCallbackMessageHandler();
    }
	
	
	@Bean
	@ConditionalOnMissingBean
	public IWechatCpUserSaveOprSvc getWechatCpUserSaveOperatorService(){
		return new WechatCpUserSaveOprSvcDeftImpl();
	}
	
	
	/**
	 * This must run after injection so that the registry holds the service before any static
	 * caller uses it.
	 */
	@PostConstruct
	public void init(){
		WechatCpUserSaveOprSvcReg.setInstance(wechatCpUserSaveOperatorService);
		log.info("IWechatCpUserSaveOperatorService impl is " + wechatCpUserSaveOperatorService.getClass().getName());
	}
}
