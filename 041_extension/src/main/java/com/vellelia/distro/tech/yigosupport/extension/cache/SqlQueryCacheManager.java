/*
 * Keeps one SqlQueryCache per owner class, created on first request and shared by all later
 * callers.
 */
package com.vellelia.distro.tech.yigosupport.extension.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SqlQueryCache 管理: 每个所有者类一个缓存, 缓存名称为类名
 */
public class SqlQueryCacheManager {

	private static final Map<String, SqlQueryCache> CACHES = new ConcurrentHashMap<>();

	public static SqlQueryCache getCache(Class<?> owner) {
		// computeIfAbsent on a ConcurrentHashMap creates at most one cache per name, even under
		// concurrent calls.
		return CACHES.computeIfAbsent(owner.getName(), SqlQueryCache::new);
	}
}
