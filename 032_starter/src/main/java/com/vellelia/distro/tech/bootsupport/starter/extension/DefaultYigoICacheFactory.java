/*
 * Supplies IExternalCache instances by wrapping the requested bucket name in a DefaultIYigoCache
 * adapter.
 */
package com.vellelia.distro.tech.bootsupport.starter.extension;

import com.vellelia.distro.tech.commons.basis.cache.IExternalCache;
import com.vellelia.distro.tech.commons.basis.cache.IExternalCacheFactory;

/**
 * <p>Creates {@link DefaultIYigoCache} instances backed by Yigo cache buckets.</p>
 */
public class DefaultYigoICacheFactory implements IExternalCacheFactory {

    @Override
    public IExternalCache createCache(String bucketName) {
        // Adapters are not kept or reused here, so each call builds a new one.
        return new DefaultIYigoCache(bucketName);
    }
}
