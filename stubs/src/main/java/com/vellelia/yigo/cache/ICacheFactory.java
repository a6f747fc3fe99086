/*
 * Stand-in (stubs/) for the Yigo platform's ICacheFactory.
 */
package com.vellelia.yigo.cache;

public interface ICacheFactory {

	public <V> ICache<V> createCache(String name);
}
