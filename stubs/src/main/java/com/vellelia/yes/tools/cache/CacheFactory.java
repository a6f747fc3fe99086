/*
 * Stand-in (stubs/) for the Yigo platform's older CacheFactory name: the same in-memory caches as
 * com.vellelia.yigo.cache.CacheFactory.
 */
package com.vellelia.yes.tools.cache;

import com.vellelia.yigo.cache.ICacheFactory;

public class CacheFactory {

	public static ICacheFactory getInstance() {
		return com.vellelia.yigo.cache.CacheFactory.getInstance();
	}
}
