/*
 * Registers a Spring bean whose init step, given a Yigo context, installs a filter matcher on the
 * shared service filter factory, so each later filter lookup yields one new
 * YigoServiceInfoPrepareFilter.
 */
package com.vellelia.distro.tech.bootsupport.starter.configurer;

import com.vellelia.distro.tech.bootsupport.starter.api.YigoAdditionalInitiator;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.filter.YigoServiceInfoPrepareFilter;
import com.vellelia.yes.mid.service.filter.IFilterMatcher;
import com.vellelia.yes.mid.service.filter.ServiceFilterFactory;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IServiceFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class YigoServiceInfoPrepareConfigurer {

	/**
	 * 注册一个附加初始化器，为所有服务设置服务信息准备过滤器
	 */
	@Bean
	public YigoAdditionalInitiator prepareYigoServiceInfo() {
		return new YigoAdditionalInitiator() {
			@Override
			public void init(DefaultContext yigoCtx) throws Throwable {
				// Replaces whatever matcher the singleton factory held; the context argument is
				// unused.
				ServiceFilterFactory.getInstance().setMatcher(new IFilterMatcher() {
					
					@Override
					public List<IServiceFilter> find(String serviceId, Map<String, Object> args) {
						// The service id and arguments are ignored, and every call builds a new
						// list and filter, so callers never share an instance.
						List<IServiceFilter> result = new ArrayList<>();
						result.add(new YigoServiceInfoPrepareFilter());
						return result;
					}
					
				});
			}
		};
	}

}
