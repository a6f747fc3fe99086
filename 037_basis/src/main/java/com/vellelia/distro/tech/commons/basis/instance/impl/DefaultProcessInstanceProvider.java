/*
 * Builds an application instance ID from the host name, or else the MAC address, either suffixed
 * with the process ID. If neither is available, it uses a random UUID. The result is cached in
 * static fields shared by every provider instance and is rebuilt once two hours have passed.
 */
package com.vellelia.distro.tech.commons.basis.instance.impl;

import com.vellelia.distro.tech.commons.basis.NetworkUtil;
import com.vellelia.distro.tech.commons.basis.instance.IProcessInstanceProvider;
import com.vellelia.distro.tech.commons.basis.instance.ProcessInstanceUtil;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultProcessInstanceProvider implements IProcessInstanceProvider {

	private static Logger logger = LoggerFactory.getLogger(DefaultProcessInstanceProvider.class);
	private static String cachedInstanceId;
	// Time (ms) until which cachedInstanceId stays valid
	private static long loadTime = 0;
	/**
	 * 7,200,000 ms is 2 hours.
	 */
	private static final long CACHE_TIMEOUT_MS = 7200000;

	@Override
	public String getInstanceId() {
		long curTime = System.currentTimeMillis();
		// Reuse needs both a non-blank ID and an unexpired deadline. Since loadTime starts at 0,
		// the first call always builds.
		if (StringUtils.isNotBlank(cachedInstanceId) && curTime < loadTime) {
			return cachedInstanceId;
		}
		String processid = ProcessInstanceUtil.getProcessId();
		if (StringUtils.isNotBlank(NetworkUtil.getHost())) {
			logger.debug("使用 HOSTNAME {} 作为默认的应用实例 ID", NetworkUtil.getHost());
			cachedInstanceId = NetworkUtil.getHost() + "_" + processid;
			loadTime = System.currentTimeMillis() + CACHE_TIMEOUT_MS;
			return cachedInstanceId;
		} else if (StringUtils.isNotBlank(NetworkUtil.getMacAddress())) {
			logger.debug("使用网卡MAC地址 {} 作为 应用实例 ID", NetworkUtil.getMacAddress());
			cachedInstanceId = NetworkUtil.getMacAddress() + "_" + processid;
			loadTime = System.currentTimeMillis() + CACHE_TIMEOUT_MS;
			return cachedInstanceId;
		}
		// No process ID is appended here. After each expiry a fresh UUID replaces the previous ID.
		String hostname = UUID.randomUUID().toString();
		logger.debug("无法找到有效的网卡数据, 使用 UUID {} 作为默认的应用实例 ID", hostname);
		cachedInstanceId = hostname;
		loadTime = System.currentTimeMillis() + CACHE_TIMEOUT_MS;
		return cachedInstanceId;
	}
}
