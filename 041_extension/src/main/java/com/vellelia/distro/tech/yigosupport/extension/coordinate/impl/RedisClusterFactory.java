/*
 * Adapts a shared JedisCluster to RedisCommands for the coordination code. The cluster is taken
 * from the connection once, at construction. Each getRedis call wraps that same instance in a new
 * RedisCommands whose close is empty, so closing it leaves the shared cluster open for other
 * callers.
 */
package com.vellelia.distro.tech.yigosupport.extension.coordinate.impl;

import com.vellelia.distro.tech.yigosupport.extension.coordinate.intf.RedisCommands;
import com.vellelia.distro.tech.yigosupport.extension.coordinate.intf.RedisFactory;
import com.vellelia.yes.mid.redis.RedisClusterConnection;

import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.params.SetParams;

/**
 * Redis 集群: 共用连接的 JedisCluster, close 不做处理
 */
public class RedisClusterFactory implements RedisFactory {

	private final JedisCluster cluster;

	public RedisClusterFactory(RedisClusterConnection cnn) {
		this.cluster = cnn.getJedisCluster();
	}

	@Override
	public RedisCommands getRedis() {
		return new RedisCommands() {
			public long ttl(String key) {
				return cluster.ttl(key);
			}

			public String get(String key) {
				return cluster.get(key);
			}

			public void setNxEx(String key, String value, long wait) {
				// Writes only if the key is absent (NX) and sets an expiry of wait seconds (EX);
				// the reply is not returned to the caller.
				cluster.set(key, value, SetParams.setParams().nx().ex(wait));
			}

			public long expire(String key, long wait) {
				return cluster.expire(key, wait);
			}

			public boolean publish(String channel, String data) {
				return cluster.publish(channel, data) > 0;
			}

			public void psubscribe(JedisPubSub jedisPubSub, String pattern) {
				cluster.psubscribe(jedisPubSub, pattern);
			}

			public boolean remove(String key) {
				return cluster.del(key) > 0;
			}

			public void close() {
			}
		};
	}
}
