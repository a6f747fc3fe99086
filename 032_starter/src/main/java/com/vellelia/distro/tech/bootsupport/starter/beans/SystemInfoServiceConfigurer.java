/*
 * Registers a SystemInfoService built with its no-argument constructor, which AppServerInfoService
 * receives through its constructor.
 */
package com.vellelia.distro.tech.bootsupport.starter.beans;

import com.vellelia.distro.tech.yigosupport.extension.system.SystemInfoService;

import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@Component
public class SystemInfoServiceConfigurer {

	@Bean
	public SystemInfoService systemInfoService() {
		return new SystemInfoService();
	}
}
