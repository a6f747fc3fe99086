/*
 * Stand-in (stubs/) for the Yigo platform's Redis cluster connection.
 */
package com.vellelia.yes.mid.redis;

import com.vellelia.yigo.mid.nosql.Connection;

import redis.clients.jedis.JedisCluster;

public class RedisClusterConnection implements Connection {
	private final JedisCluster jedisCluster;

	public RedisClusterConnection(JedisCluster jedisCluster) {
		this.jedisCluster = jedisCluster;
	}

	public JedisCluster getJedisCluster() {
		return jedisCluster;
	}
}
