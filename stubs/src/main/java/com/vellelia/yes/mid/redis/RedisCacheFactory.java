/*
 * Stand-in (stubs/) for the Yigo platform's Redis cache factory. The stand-in keeps its caches in
 * memory only (com.vellelia.yigo.cache.CacheFactory), so this type is never instantiated; callers
 * only test for it.
 */
package com.vellelia.yes.mid.redis;

import com.vellelia.yigo.cache.ICacheFactory;

public abstract class RedisCacheFactory implements ICacheFactory {
}
