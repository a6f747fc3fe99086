/*
 * Finds one implementation per interface through java.util.ServiceLoader and caches it. The first
 * provider that instantiates without error is used and stored under the interface's class name.
 * Providers that fail are logged and skipped, and if none succeed the lookup throws.
 */
package com.vellelia.distro.tech.yigocompatibility.utils;

import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YigoCompatibilityUtils {
	private static final Logger log = LoggerFactory.getLogger(YigoCompatibilityUtils.class);

	@SuppressWarnings("SpellCheckingInspection")
	private static volatile Map<String, Object> resolverCache = new ConcurrentHashMap<>();

	public static <T> T selectResolver(Class<T> type) {
		String typeName = type.getName();
		return (T) resolverCache.computeIfAbsent(typeName, (interfaceName) -> {
			T found = null;
			ServiceLoader<T> services = ServiceLoader.load(type);
			Iterator<T> itr = services.iterator();
			while (itr.hasNext()) {
				try {
					found = itr.next();
					log.info("找到兼容性接口 {} 的实例: '{}' .", interfaceName, found.getClass().getName());
					return found;
				} catch (Throwable e) {
					String warnMsg = "忽略无效的兼容性接口 " + interfaceName + " 初始化, 错误信息: " + ExceptionUtils.getMessage(e) + ", 原因: "
							+ ExceptionUtils.getRootCauseMessage(e);
					if (log.isDebugEnabled()) {
						log.warn(warnMsg, e);
					} else {
						log.warn(warnMsg);
					}
				}
			}
			// computeIfAbsent stores nothing when this is thrown, so a later call searches again.
			throw new UnsupportedOperationException("Valid implementation not found: " + interfaceName);
		});
	}

}
