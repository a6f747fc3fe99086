/*
 * Adapts a named bucket from the CacheFactory singleton to IExternalCache, forwarding put, get and
 * remove by string key straight to that bucket.
 */
package com.vellelia.distro.tech.bootsupport.starter.extension;

import com.vellelia.distro.tech.commons.basis.cache.IExternalCache;
import com.vellelia.yigo.cache.CacheFactory;
import com.vellelia.yigo.cache.ICache;

/**
 * <p>Exposes a Yigo cache bucket as an {@link IExternalCache}.</p>
 */
public class DefaultIYigoCache implements IExternalCache {

    private ICache<Object> iCache;

    public DefaultIYigoCache(String bucketName) {
        // The bucket is obtained once, at construction, so every later call on this adapter uses
        // the same ICache.
        this.iCache = CacheFactory.getInstance().createCache(bucketName);
    }

    @Override
    public void put(String key, Object value) {
        this.iCache.put(key, value);
    }

    @Override
    public Object get(String key) {
        return this.iCache.get(key);
    }

    @Override
    public void remove(String key) {
        this.iCache.remove(key);
    }
}
