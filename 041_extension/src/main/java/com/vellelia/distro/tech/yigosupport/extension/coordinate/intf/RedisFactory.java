/*
 * Picks a RedisCommands source by the runtime type of a nosql Connection: a simple connection is
 * wrapped in a SimpleRedisFactory and a cluster connection in a RedisClusterFactory.
 */
package com.vellelia.distro.tech.yigosupport.extension.coordinate.intf;

import com.vellelia.distro.tech.yigosupport.extension.coordinate.impl.RedisClusterFactory;
import com.vellelia.distro.tech.yigosupport.extension.coordinate.impl.SimpleRedisFactory;
import com.vellelia.yes.mid.redis.RedisClusterConnection;
import com.vellelia.yes.mid.redis.RedisSimpleConnection;
import com.vellelia.yigo.mid.nosql.Connection;

public interface RedisFactory {
    RedisCommands getRedis();

    public static RedisFactory from(Connection cnn) throws Exception {
        if (cnn instanceof RedisSimpleConnection) {
            return new SimpleRedisFactory((RedisSimpleConnection) cnn);
        } else if (cnn instanceof RedisClusterConnection) {
            return new RedisClusterFactory((RedisClusterConnection) cnn);
        }

        // Any other connection type throws, naming its class. A null connection fails both
        // instanceof checks and raises NullPointerException here.
        throw new UnsupportedOperationException(cnn.getClass().getName());
    }
}
