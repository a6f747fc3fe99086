/*
 * Declares the Redis key, expiry and publish/subscribe calls behind one closable interface, so
 * callers use the same methods whatever RedisFactory returns.
 */
package com.vellelia.distro.tech.yigosupport.extension.coordinate.intf;

import redis.clients.jedis.JedisPubSub;

public interface RedisCommands extends AutoCloseable {
    long ttl(String key);
    String get(String key);
    void setNxEx(String key, String value, long wait);
    long expire(String key, long wait);
    boolean publish(String channel, String data);
    void psubscribe(final JedisPubSub jedisPubSub, final String pattern);
    boolean remove(String key);
}
