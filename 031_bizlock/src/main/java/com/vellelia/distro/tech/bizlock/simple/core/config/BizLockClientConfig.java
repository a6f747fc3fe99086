/*
 * Copies the lock server host and port from Spring properties into static fields. Once both are
 * injected, it publishes them as a ClientConfig through ConfigTools.
 */
package com.vellelia.distro.tech.bizlock.simple.core.config;

import com.vellelia.distro.tech.bizlock.api.cfg.ClientConfig;
import com.vellelia.distro.tech.bizlock.api.cfg.ConfigTools;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class BizLockClientConfig {

	private static String host;
	private static int port;

	/**
	 * Runs after the setters have been called, so the ClientConfig gets the injected values
	 * instead of null and 0.
	 */
	@PostConstruct
	public void postConstruct() {
		ClientConfig clientConfig = new ClientConfig(host, port);
		ConfigTools.setConfig(clientConfig);
	}

	public static String getHost() {
		return host;
	}

	@Value("${distro.bizlock.server.host}")
	public void setHost(String host) {
		BizLockClientConfig.host = host;
	}

	public static int getPort() {
		return port;
	}

	@Value("${distro.bizlock.server.port}")
	public void setPort(int port) {
		BizLockClientConfig.port = port;
	}

}
