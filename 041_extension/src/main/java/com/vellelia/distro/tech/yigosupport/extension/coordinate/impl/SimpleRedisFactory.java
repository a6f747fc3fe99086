/*
 * Adapts a pooled single-node Redis to RedisCommands. Each getRedis call borrows one Jedis from
 * the pool, and every command on the returned object runs on that connection. The caller must call
 * close when done, which hands the connection back to the pool, and must not use the object after
 * that.
 */
package com.vellelia.distro.tech.yigosupport.extension.coordinate.impl;

import com.vellelia.distro.tech.yigosupport.extension.coordinate.intf.RedisCommands;
import com.vellelia.distro.tech.yigosupport.extension.coordinate.intf.RedisFactory;
import com.vellelia.yes.mid.redis.RedisSimpleConnection;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.params.SetParams;

/**
 * 单机 Redis: 每次 getRedis 从连接池取一个 Jedis, close 时归还
 */
public class SimpleRedisFactory implements RedisFactory {

	private final JedisPool pool;

	public SimpleRedisFactory(RedisSimpleConnection cnn) {
		this.pool = cnn.getJedisPool();
	}

	@Override
	public RedisCommands getRedis() {
		// Borrowed once per getRedis rather than once per command, so the connection stays out of
		// the pool until close is called.
		Jedis jedis = pool.getResource();
		return new RedisCommands() {
			public long ttl(String key) {
				return jedis.ttl(key);
			}

			public String get(String key) {
				return jedis.get(key);
			}

			public void setNxEx(String key, String value, long wait) {
				jedis.set(key, value, SetParams.setParams().nx().ex(wait));
			}

			public long expire(String key, long wait) {
				return jedis.expire(key, wait);
			}

			public boolean publish(String channel, String data) {
				return jedis.publish(channel, data) > 0;
			}

			public void psubscribe(JedisPubSub jedisPubSub, String pattern) {
				// Jedis psubscribe blocks this connection until the subscriber unsubscribes.
				jedis.psubscribe(jedisPubSub, pattern);
			}

			public boolean remove(String key) {
				return jedis.del(key) > 0;
			}

			public void close() {
				jedis.close();
			}
		};
	}
}
