/*
 * Chooses the leader detector. The Redis-based detector is used only when the platform cache
 * factory is a RedisCacheFactory, and it is built on the platform's NoSQL connection. Any other
 * case gets the in-process SimpleLeaderStatusDetector.
 */
package com.vellelia.distro.tech.yigosupport.extension.coordinate.impl;

import com.vellelia.distro.tech.commons.basis.coordinate.impl.SimpleLeaderStatusDetector;
import com.vellelia.distro.tech.commons.basis.coordinate.intf.ILeaderStatusDetector;
import com.vellelia.distro.tech.commons.basis.coordinate.intf.ILeaderStatusDetectorFactory;
import com.vellelia.distro.tech.yigosupport.extension.coordinate.intf.RedisFactory;
import com.vellelia.yes.mid.redis.RedisCacheFactory;
import com.vellelia.yigo.cache.CacheFactory;
import com.vellelia.yigo.cache.ICacheFactory;
import com.vellelia.yigo.mid.nosql.ConnectionFactory;

/**
 * 通过集群是共享缓存设计的, 只有配置了共享缓存,才能正常的获锁.
 */
public class YigoLeaderStatusDetectorFactory implements ILeaderStatusDetectorFactory {

    @Override
    public ILeaderStatusDetector create() throws Exception {
        ICacheFactory factory = CacheFactory.getInstance();
        // A null factory fails the instanceof test anyway, so both null and non-Redis caches fall
        // through to the simple detector.
        if (factory != null && factory instanceof RedisCacheFactory) {
            // Exceptions thrown here propagate to the caller, which falls back on its own.
            RedisFactory redisFactory = RedisFactory.from(ConnectionFactory.getInstance().getConnection());
            return new RedisLeaderStatusDetector(redisFactory);
        }
        return new SimpleLeaderStatusDetector();
    }
}
