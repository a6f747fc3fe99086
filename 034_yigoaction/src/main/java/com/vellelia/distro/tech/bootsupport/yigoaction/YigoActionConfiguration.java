/*
 * Registers this package's components for scanning and supplies a fallback session provider bean.
 */
package com.vellelia.distro.tech.bootsupport.yigoaction;

import com.vellelia.distro.tech.bootsupport.yigoaction.session.YigoSessionProvider;
import com.vellelia.distro.tech.bootsupport.yigoaction.session.impl.DefaultYigoSessionProvider;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class YigoActionConfiguration {

	
	@Bean
	@ConditionalOnMissingBean
	public YigoSessionProvider defaultYigoSessionProvider() {
		return new DefaultYigoSessionProvider();
	}
	
	
}
