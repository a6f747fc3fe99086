/*
 * Registers one IBizLock implementation based on the distro.bizlock.lockType property. The value
 * "socket" selects the socket client, "http" selects the HTTP client, and the simple client is the
 * fallback. Component scanning also picks up classes in this package and below, including the
 * config package.
 */
package com.vellelia.distro.tech.bizlock.simple.core;

import com.vellelia.distro.tech.bizlock.api.IBizLock;
import com.vellelia.distro.tech.bizlock.http.impl.BizLockHttpClient;
import com.vellelia.distro.tech.bizlock.simple.BizLockSimpleClient;
import com.vellelia.distro.tech.bizlock.socket.impl.BizLockSocketClient;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;

@Configuration
@ComponentScan
public class RegisterBizLockBean {
	/**
	 * Created only when lockType equals "socket"; any other value, or no value at all, skips this
	 * bean.
	 */
	@Bean
	@ConditionalOnProperty(name = "distro.bizlock.lockType", havingValue = "socket")
	@Order(0)
	public IBizLock bizlockSocketClient() {
		return new BizLockSocketClient();
	}

	@Bean
	@ConditionalOnProperty(name = "distro.bizlock.lockType", havingValue = "http")
	@Order(0)
	public IBizLock bizlockHttpClient() {
		return new BizLockHttpClient();
	}

	/**
	 * The missing-bean condition checks the return type IBizLock, so this bean backs off when the
	 * socket or HTTP client is registered.
	 */
	@Bean
	@ConditionalOnMissingBean
	@Order(1)
	public IBizLock bizlockSimpleClient() {
		return new BizLockSimpleClient();
	}
}
