/*
 * Stand-in (stubs/) for the Yigo platform's single-node Redis connection (Jedis pool).
 */
package com.vellelia.yes.mid.redis;

import com.vellelia.yigo.mid.nosql.Connection;

import redis.clients.jedis.JedisPool;

public class RedisSimpleConnection implements Connection {
	private final JedisPool jedisPool;

	public RedisSimpleConnection(JedisPool jedisPool) {
		this.jedisPool = jedisPool;
	}

	public JedisPool getJedisPool() {
		return jedisPool;
	}
}
