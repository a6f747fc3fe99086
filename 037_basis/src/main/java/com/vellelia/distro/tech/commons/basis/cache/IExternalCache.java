/*
 * String-keyed object store contract; every operation may throw any checked exception.
 */
package com.vellelia.distro.tech.commons.basis.cache;

/**
 * 外部缓存
 *
 */
public interface IExternalCache {

	void put(String key, Object value) throws Exception;

	Object get(String key) throws Exception;

	void remove(String key) throws Exception;

}
