/*
 * Factory that produces an IExternalCache for a given domain key string.
 */
package com.vellelia.distro.tech.commons.basis.cache;

public interface IExternalCacheFactory {
	IExternalCache createCache(String domainKey); 
}
